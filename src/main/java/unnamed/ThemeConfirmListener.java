package unnamed;

import android.content.DialogInterface;

import com.qihoo360.launcher.theme.ic.ThemesActivity;

/**
 * The button of the Apply alert: while a download runs it only closes the alert, else it starts
 * the launcher's download.
 */
public class ThemeConfirmListener implements DialogInterface.OnClickListener {
    private final ThemesActivity activity;

    private final boolean downloadRunning;

    public ThemeConfirmListener(ThemesActivity activity, boolean downloadRunning) {
        this.activity = activity;
        this.downloadRunning = downloadRunning;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // downloadRunning is fixed when the alert is built. which is not looked at, so any button
        // acts the same.
        if (!downloadRunning) {
            // Marked before the download starts, so a later Apply alert sees it running.
            ThemesActivity.setDownloading(activity, true);
            ThemesActivity.startDownloadFrom(activity);
        }
    }
}
