/*
 * Reacts to a theme download's outcome for a ThemesActivity. Success saves the update's checksum
 * and file name to preferences. Finish also sends message 6, clears the downloading flag and loads
 * the package assets named by the update's title. An error clears the flag and shows a toast
 * chosen by its code.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

import com.qihoo360.launcher.theme.gtx.R;
import com.qihoo360.launcher.theme.ic.ThemesActivity;

/**
 * Every outcome sends message 5 to the activity's handler and clears its update info.
 */
public class ThemeLoadCallback implements ThemeLoadListener {

    final ThemesActivity activity;

    final UpdateInfo updateInfo;

    final Context context;

    public ThemeLoadCallback(ThemesActivity activity, UpdateInfo updateInfo, Context context) {
        this.activity = activity;
        this.updateInfo = updateInfo;
        this.context = context;
    }

    @Override
    public void onSuccess() {
        ThemesActivity.getHandler(activity).sendEmptyMessage(5);
        // Stores the finished download's checksum and file name under the last_downloading_
        // preference keys.
        LauncherUtils.putStringPref(activity, "last_downloading_checksum", updateInfo.getChecksum());
        LauncherUtils.putStringPref(activity, "last_downloading_filename", UpdateInfoUtils.fileNameOf(updateInfo));
        ThemesActivity.setUpdateInfo(activity, null);
    }

    @Override
    public void onFinish() {
        ThemesActivity.getHandler(activity).sendEmptyMessage(5);
        ThemesActivity.getHandler(activity).sendEmptyMessage(6);
        ThemesActivity.setUpdateInfo(activity, null);
        // Download state is reset before the package assets are loaded for the update's title.
        ThemesActivity.setDownloading(activity, false);
        try {
            // A NameNotFoundException from the asset lookup is ignored; the activity's state has
            // already been reset by this point.
            LauncherUtils.getPackageAssets(activity, UpdateInfoUtils.titleOf(updateInfo));
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    @Override
    public void onError(int error) {
        ThemesActivity.getHandler(activity).sendEmptyMessage(5);
        ThemesActivity.setUpdateInfo(activity, null);
        ThemesActivity.setDownloading(activity, false);
        int errorId;
        // Codes 1 and 5 map to the save-file message, 2 and 3 to the connection message and 7 to
        // the validation message. Any other code, including 4 and 6, gets the generic download
        // error.
        switch (error) {
            case 1:
            case 5:
                errorId = R.string.download_error_savefile;
                break;
            case 2:
            case 3:
                errorId = R.string.download_error_connection;
                break;
            case 7:
                errorId = R.string.download_error_validatefile;
                break;
            default:
                errorId = R.string.download_error;
                break;
        }
        LauncherUtils.showShortToast(context, errorId);
    }
}
