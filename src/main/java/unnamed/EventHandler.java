/*
 * Drains events queued on a StatManager onto this handler's thread and passes each one to the
 * manager's dispatch method.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

class EventHandler extends Handler {
    final StatManager   manager;

    EventHandler(StatManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void handleMessage(Message msg) {
        ArrayList eventList = null;
        // Swapping in a new list under the lock lets enqueue keep adding while this batch is
        // dispatched unlocked.
        synchronized(this.manager.queueLock) {
            eventList = this.manager.pendingEvents;
            this.manager.pendingEvents = new ArrayList();
        }

        int eventCount = eventList.size();

        for(int n = 0; n < eventCount; ++n) {
            StatEvent statEvent = (StatEvent)eventList.get(n);
            this.manager.dispatch(statEvent);
        }
    }
}
