package unnamed;

import android.os.Handler;
import android.os.Message;

import com.qihoo360.launcher.theme.gtx.R;

/**
 * Codes: 1 start, 2 progress tick, 3 finished, 4 error, 5 cancel; any other code is ignored.
 */
class DownloadHandler extends Handler {
    final DownloadTask service;

    DownloadHandler(DownloadTask task) {
        service = task;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                service.notification.contentView.setProgressBar(R.id.file_downloading_progress, 100, service.loader.getProgress(),
                        false);
                LauncherUtils.notifyNotification(service.context, service.taskId, service.notification);
                LauncherUtils.showShortToast(service.context, R.string.download_download_start);
                // Two seconds after start, message 2 posts the progress updater and records the
                // timestamp preference.
                service.handler.sendEmptyMessageDelayed(2, 2000);
                return;
            case 3:
                service.cancelNotification();
                LauncherUtils.showShortToast(service.context, R.string.download_download_finish);
                if (service.listener != null) {
                    service.listener.onFinish();
                    return;
                }
                return;
            case 4:
                service.cancelNotification();
                // A missing "errorNo" reads as 0.
                int errorNo = msg.getData().getInt("errorNo");
                if (service.listener != null) {
                    service.listener.onError(errorNo);
                    return;
                }
                return;
            case 2:
                service.handler.post(service.progressUpdater);
                LauncherUtils.putLongPref(service.context, "last_downloading_timestamp", System.currentTimeMillis());
                return;
            case 5:
                service.cancelNotification();
                return;
            default:
                return;
        }
    }
}
