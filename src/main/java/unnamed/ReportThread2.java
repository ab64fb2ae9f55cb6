package unnamed;

import android.os.Looper;

/**
 * StatManager2's report thread, as InitThread is StatManager's. start() returns once the handler
 * is set, so that reports can be requested at once.
 */
class ReportThread2 extends Thread {
    final StatManager2 callback;

    ReportThread2(StatManager2 callback) {
        this.callback = callback;
    }

    @Override
    public synchronized void start() {
        super.start();
        // wait() releases this lock, so run() can set the handler and notifyAll. An interrupt
        // returns with the handler possibly still null.
        while (callback.handler == null) {
            try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    public void run() {
        Looper.prepare();
        // Same monitor as start(), so the notify cannot be missed.
        synchronized (this) {
            callback.handler = new ReportHandler(callback);
            notifyAll();
        }
        Looper.loop();
    }
}
