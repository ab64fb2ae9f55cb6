/*
 * Gives the manager an EventHandler bound to this thread's own Looper, then loops to process its
 * messages.
 */
package unnamed;

import android.os.Looper;

class InitThread extends Thread {
    final StatManager owner;

    InitThread(StatManager manager) {
        owner = manager;
    }

    @Override
    public void run() {
        Looper.prepare();
        owner.handler = new EventHandler(owner);
        Looper.loop();
    }
}
