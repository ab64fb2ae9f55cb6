/*
 * Runs a report call off the calling thread, passing the listener's activity, the id of
 * ThemesActivity's update info, and 1.
 */
package unnamed;

import com.qihoo360.launcher.theme.ic.ThemesActivity;

class ReportThread extends Thread {
    final DownloadConfirmListener   listener;

    ReportThread(DownloadConfirmListener listener)  {
        super();
        this.listener = listener;
    }

    @Override
    public void run() {
        LauncherUtils.report(this.listener.activity, ThemesActivity.getUpdateInfo(this.listener.activity).getId(), 1);
    }
}
