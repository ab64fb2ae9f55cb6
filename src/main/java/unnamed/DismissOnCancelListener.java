/*
 * Dismisses an alert when it is cancelled; the activity passed to the constructor is neither kept
 * nor used.
 */
package unnamed;

import android.content.DialogInterface;

import com.qihoo360.launcher.theme.ic.ThemesActivity;

/**
 * Closes a cancelled alert of the activity.
 */
public class DismissOnCancelListener implements DialogInterface.OnCancelListener {

    public DismissOnCancelListener(ThemesActivity activity) {
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }
}
