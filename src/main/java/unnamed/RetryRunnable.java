/*
 * Waits for a device id before the monitor fetches its token. While no id is available it reposts
 * itself; once one is found or the attempts run out, it calls fetchToken. Any exception is
 * swallowed and ends the polling.
 */
package unnamed;

class RetryRunnable implements Runnable {
    final NetworkStateMonitor monitor;

    RetryRunnable(NetworkStateMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        try {
            // Polls every 5 seconds, at most 60 times, until a device id is available.
            if (this.monitor.attempts < 60 && AppUtils.isEmpty(LauncherUtils.getDeviceId(this.monitor.context))) {
                this.monitor.attempts = this.monitor.attempts + 1;
                this.monitor.handler.postDelayed(this, 5000);
                return;
            }
            this.monitor.fetchToken();
        } catch (Exception e) {
        }
    }
}
