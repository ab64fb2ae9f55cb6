package unnamed;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.qihoo360.launcher.theme.gtx.R;

import java.io.File;

/**
 * Downloads the launcher on its own thread, showing its progress in a notification. Its
 * DownloadHandler tells the listener how it ends.
 */
class DownloadTask implements Runnable {
    final Context context;

    final int taskId;

    final Notification notification;

    final FileLoader loader;

    final DownloadHandler handler;

    final ThemeLoadListener listener;

    private final UpdateInfo info;

    private volatile boolean running = false;

    /**
     * Puts the progress into the notification and, while the task runs, ticks again two seconds
     * later so that the download's timestamp stays fresh.
     */
    final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (running) {
                notification.contentView.setProgressBar(R.id.file_downloading_progress, 100, loader.getProgress(),
                        false);
                LauncherUtils.notifyNotification(context, taskId, notification);
                // Message 2 re-arms the tick every 2000 ms until running is false.
                handler.sendEmptyMessageDelayed(2, 2000);
            }
        }
    };

    /**
     * Made on the main thread, where its handler runs.
     */
    @SuppressWarnings("deprecation")
    DownloadTask(Context context, UpdateInfo info, ThemeLoadListener listener) {
        this.context = context;
        this.info = info;
        this.listener = listener;
        // The same info id gives the same notification id, so a repeat download replaces its
        // notification.
        taskId = info.getId().hashCode();
        notification = new Notification(android.R.drawable.stat_sys_download, LauncherUtils.getAppName(context),
                System.currentTimeMillis());
        notification.contentView = new RemoteViews(context.getPackageName(), R.layout.download_notification);
        loader = new FileLoader(context, new RequestParams(info.url));
        handler = new DownloadHandler(this);
    }

    void start() {
        // Set before the thread starts so that the first tick already sees it.
        running = true;
        new Thread(this).start();
    }

    /**
     * Called on the main thread when the download has ended: no tick of it writes the timestamp
     * again, and its timestamp no longer counts as a running download.
     */
    void cancelNotification() {
        // Both the pending message and any queued run are removed, so no tick follows the end.
        handler.removeMessages(2);
        handler.removeCallbacks(progressUpdater);
        // -1 stands for no running download.
        LauncherUtils.putLongPref(context, "last_downloading_timestamp", -1L);
        LauncherUtils.cancelNotification(context, taskId);
    }

    @Override
    public void run() {
        // Sent from the download thread; the handler runs it on the main thread.
        handler.sendEmptyMessage(1);
        final File file = LauncherUtils.getUpgradeFile(UpdateInfoUtils.fileNameOf(info));
        try {
            loader.fetch(file, info.getChecksum());
            // Cleared before the end is reported, so the ticks stop.
            running = false;
            // onSuccess runs on the download thread, before message 3 is sent.
            listener.onSuccess();
            handler.sendEmptyMessage(3);
        } catch (StatusException e) {
            running = false;
            final Bundle data = new Bundle();
            // errorNo is FileLoader's code: 1, 2, 3, 5 or 7.
            data.putInt("errorNo", e.getCode());
            handler.sendMessage(LauncherUtils.obtainMessage(handler, 4, data, null));
        }
    }
}
