/*
 * Coordinates statistics upload through a stored event database, a sender and a scheduler.
 * requestReport posts message 0 carrying the network type to handler; reportIfDue throttles by the
 * session timeout, checks connectivity and uploads one batch from each bin. Sent events are
 * removed on success; on failure message 0 is posted again ten minutes later, until three failures
 * in a row.
 */
package unnamed;

import android.content.Context;
import android.os.Message;

final class StatManager2 {

    private final DbManager store;

    private final StatEventSender sender;

    private final ReportScheduler scheduler;

    /**
     * Not assigned in this class; requestReport and failed uploads post to it, so it must be set
     * before they run.
     */
    ReportHandler handler;

    private final Context context;

    private Long lastReportTime = null;

    private int failCount = 0;

    public StatManager2(Context context) {
        this.context = context;
        store = new DbManager(this.context);
        sender = new StatEventSender(this, this.context);
        scheduler = new ReportScheduler(this, this.context);
    }

    public void startWorker() {
        new ReportThread2(this).start();
        scheduler.start();
    }

    public void requestReport(int networkType) {
        // An explicit request resets the failure count and drops any queued retry before posting
        // one new message.
        failCount = 0;

        handler.removeMessages(0);

        final Message msg = AppUtils.obtainMessage(handler, 0, null, null);
        msg.arg1 = networkType;
        handler.sendMessage(msg);
    }

    private void uploadFromStore(String type, final int networkType) {
        final DbSession session = store.getOrCreate(type);
        if (!session.isClosed()) {
            session.open();
            try {
                final ResourceRef resource = session.next(1000);
                if (resource != null) {
                    final boolean reported = sender.report(resource.getEvents());
                    if (reported) {
                        failCount = 0;
                    } else {
                        ++failCount;
                    }
                    
                    if (reported) {
                        session.remove(resource.getLastId());
                    } else {
                        // After three failures in a row no retry is posted; the finally block
                        // still closes the session.
                        if (failCount >= 3) {
                            return;
                        }
                        Message msg = AppUtils.obtainMessage(handler, 0, null, null);
                        msg.arg1 = networkType;
                        handler.sendMessageDelayed(msg, 10 * 60 * 1000);
                    }
                }
            } finally {
                session.close();
            }
        }
    }

    final void reportIfDue(int networkType) {
        // Check report timeout.
        final long curTimestamp = System.currentTimeMillis();
        // With no earlier report delta is -1, so the first call always proceeds; lastReportTime is
        // updated even when the network check below then skips the upload.
        final long delta = lastReportTime == null ? -1 : (curTimestamp - lastReportTime);
        if (delta >= 0 && delta < StorageConfig.getSessionTimeout(context)) {
            return;
        }
        
        lastReportTime = curTimestamp;

        if ((networkType == 0 && AppUtils.isWifiConnected(context)) || (networkType == 1 && AppUtils.isNetworkConnected(context))) {
            uploadFromStore("r", networkType);
            uploadFromStore("o", networkType);
            // The third bin is only reported when wifi is connected.
            if (AppUtils.isWifiConnected(context)) {
                uploadFromStore("w", networkType);
            }
        }
    }
}
