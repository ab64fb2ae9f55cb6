/*
 * Routes two broadcasts to the scheduler by their action: network connectivity changes and the
 * app's report send action.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Hands connectivity changes and the report alarm's broadcast to the ReportScheduler.
 */
final class StatReceiver extends BroadcastReceiver {
    private final ReportScheduler scheduler;

    /**
     * The scheduler is fixed at construction, so each receiver serves one scheduler.
     */
    StatReceiver(ReportScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            ReportScheduler.dispatchConnectivityChange(scheduler, intent);
        } else if ("com.qihoo360.launcher.stat.INTENT_ACTIONS_SEND".equals(intent.getAction())) {
            ReportScheduler.dispatchStatAction(scheduler, intent);
        }
    }
}
