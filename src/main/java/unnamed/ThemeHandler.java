package unnamed;

import android.os.Handler;
import android.os.Message;

import com.qihoo360.launcher.theme.ic.ThemesActivity;

/**
 * Codes: 0 views built, 3 apply when the launcher's download information is there, 5 close the
 * progress dialog, 6 install the finished download; any other code is ignored.
 */
public class ThemeHandler extends Handler {
    private final ThemesActivity activity;

    public ThemeHandler(ThemesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                ThemesActivity.navigateTo(activity, 0);
                break;
            case 3:
                // No apply while a download from this package runs.
                if (!ThemesActivity.isDownloadingFrom(activity, activity.getPackageName())) {
                    ThemesActivity.applyTheme(activity, activity.getPackageName(), activity);
                }
                break;
            case 5:
                LauncherUtils.dismissProgressDialog(activity.progressDialog, activity);
                break;
            case 6:
                // As for an install from the Apply button, the start of the install is recorded.
                LauncherUtils.putLongPref(activity, "time", System.currentTimeMillis());
                LauncherUtils.installApk(activity, LauncherUtils.getUpgradeFile(
                        LauncherUtils.getStringPref(activity, "last_downloading_filename", "-1")));
                break;
            default:
                break;
        }
    }
}
