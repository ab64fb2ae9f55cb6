package unnamed;

import com.qihoo360.launcher.theme.ic.ThemesActivity;

public class ThemeApplier {

    /**
     * Starts the launcher's download; the listener is told how it ends.
     */
    public static void apply(ThemesActivity activity, UpdateInfo info, ThemeLoadListener listener) {
        // Each call starts its own download thread and notification.
        new DownloadTask(activity, info, listener).start();
    }
}
