package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Waits on its own thread for a device id (RetryRunnable counts the attempts), then fetches
 * the device token so that reports can go out.
 */
final class NetworkStateMonitor {
    final Context context;

    Handler handler;

    int attempts = 0;

    NetworkStateMonitor(Context context) {
        this.context = context;
    }

    public void start() {
        // Each call starts another thread.
        final HandlerThread thread = new HandlerThread("stat-monitor");
        thread.start();
        handler = new Handler(thread.getLooper());
        // RetryRunnable runs on the monitor thread, not on the caller's.
        handler.post(new RetryRunnable(this));
    }

    void fetchToken() {
        TokenManager.getInstance(context).getToken();
    }
}
