/*
 * Handles download messages by their what code. Code 1 updates the notification's progress bar,
 * shows a start toast and schedules code 2 on the task's handler two seconds later. Code 2 posts
 * the task's progress updater and records the current time. Codes 3 and 4 cancel the notification
 * and report finish or an error code to the listener, if there is one. Code 5 only cancels the
 * notification.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.qihoo360.launcher.theme.gtx.R;

class DownloadHandler extends Handler {
    final DownloadTask task;

    DownloadHandler(DownloadTask task) {
        this.task = task;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                task.notification.contentView.setProgressBar(R.id.file_downloading_progress, 100, task.loader.getProgress(),
                        false);
                LauncherUtils.notifyNotification(task.context, task.taskId, task.notification);
                LauncherUtils.showShortToast(task.context, R.string.download_download_start);
                task.handler.sendEmptyMessageDelayed(2, 2000);
                return;
            case 3:
                task.cancelNotification();
                LauncherUtils.showShortToast(task.context, R.string.download_download_finish);
                if (task.listener != null) {
                    task.listener.onFinish();
                    return;
                }
                return;
            case 4:
                task.cancelNotification();
                // The error code is read from the message's data bundle under errorNo; a missing
                // key gives 0, the default of getInt.
                int errorNo = msg.getData().getInt("errorNo");
                if (task.listener != null) {
                    task.listener.onError(errorNo);
                    return;
                }
                return;
            case 2:
                task.handler.post(task.progressUpdater);
                LauncherUtils.putLongPref(task.context, "last_downloading_timestamp", System.currentTimeMillis());
                return;
            case 5:
                task.cancelNotification();
                return;
            default:
                return;
        }
    }
}
