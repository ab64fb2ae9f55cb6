package unnamed;

import android.content.Context;

import com.qihoo360.launcher.theme.gtx.R;

/**
 * The app's entry to the statistics: one StatManager for the process.
 */
public final class StatisticsHelper {
    private static StatManager manager = null;

    /**
     * Once per process. Returns when the event thread can take events.
     */
    public static synchronized void init(Context context) {
        // manager is set before the wait below. A later call, even after an interrupted wait,
        // returns at once.
        if (manager != null) {
            return;
        }
        StorageConfig.setRootDir(context.getString(R.string.stat_root));
        manager = new StatManager(context);
        manager.init();
        // Polls every 5 ms while holding the class lock, so other callers of init wait too.
        while (manager.handler == null) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Records the first-start event, to be reported as soon as a network allows.
     */
    public static boolean recordFirstStart() {
        final Integer value = Integer.valueOf(1);
        final StatEvent event = new StatEvent(0, 0, 1, "first_start", ValueTypes.getValueType(0, value), value,
                "theme");
        // Needs init() first: manager is null until then.
        return manager.submit(event, true);
    }
}
