package unnamed;

import android.content.DialogInterface;

import com.qihoo360.launcher.theme.ic.ThemesActivity;

/**
 * Both buttons of the Remove dialog: OK opens the uninstall screen for this package, Cancel closes.
 */
public class DownloadConfirmListener implements DialogInterface.OnClickListener {
    final ThemesActivity activity;

    public DownloadConfirmListener(ThemesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // OK does not dismiss the dialog itself. Every other button, negative or neutral,
            // closes it.
            LauncherUtils.uninstallPackage(activity, activity.getPackageName(), 1);
        } else {
            dialog.dismiss();
        }
    }
}
