/*
 * Forwards message 0 to the manager's reportIfDue, passing arg1. Other codes are ignored, and any
 * exception thrown while handling a message is swallowed.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

class ReportHandler extends Handler {

    final StatManager2 callback;

    ReportHandler(StatManager2 callback) {
        super();
        this.callback = callback;
    }

    @Override
    public void handleMessage(final Message msg) {
        try {
            switch (msg.what) {
                case 0:
                    this.callback.reportIfDue(msg.arg1);
                    break;

                default:
                    break;
            }
        } catch (final Exception e) {
            // DO NOTHING
        }
    }
}
