/*
 * Runs the theme's main screen. It either hands off to an external preview activity or builds its
 * own preview: name and info texts, one ImageView per preview image in a sliding container, and a
 * dot indicator. Page images are loaded lazily from the theme package's assets into a five-slot
 * ring cache, which holds the current page and its neighbours. The public static accessors let the
 * handler, listeners and loader thread reach private state. The apply button either installs an
 * already downloaded APK whose checksum matches or shows a download dialog, and download state is
 * shared with other theme packages through the "isDownloading" preference.
 */
package com.qihoo360.launcher.theme.ic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.qihoo360.launcher.theme.gtx.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.DismissOnCancelListener;
import unnamed.DownloadConfirmListener;
import unnamed.LauncherUtils;
import unnamed.OnSlideListener;
import unnamed.StatisticsHelper;
import unnamed.StreamUtils;
import unnamed.ThemeApplier;
import unnamed.ThemeConfirmListener;
import unnamed.ThemeDetailView;
import unnamed.ThemeHandler;
import unnamed.ThemeInfo;
import unnamed.ThemeLoadCallback;
import unnamed.ThemeLoadThread;
import unnamed.ThemesActivityListener;
import unnamed.UpdateInfo;

/**
 * 主界面
 */
public class ThemesActivity extends Activity implements OnSlideListener, View.OnClickListener {

    public ThemeDetailView views;
    /**
     * One-based page number. showPage sets it to position + 1.
     */
    public int currentPage = 1;
    public ProgressDialog progressDialog = null;
    /**
     * Ring cache: page position p lives in slot p % 5. bitmapIndexes records which position each
     * slot currently holds, with -1 meaning the slot is empty.
     */
    private Bitmap[] bitmaps = new Bitmap[5];
    private int[] bitmapIndexes = new int[5];
    /**
     * Preview asset paths taken from the config. The list may be null, and it is indexed by page
     * position.
     */
    private List bitmapPaths = null;
    /**
     * One ImageView per page, in the same order as the image container's children, so that index
     * equals page position.
     */
    private List bitmapViews = new ArrayList();

    private Handler handler = new ThemeHandler(this);

    private boolean downloading = false;
    public ThemeInfo config;
    private UpdateInfo updateInfo;
    private boolean firstStart = false;

    /**
     * Static accessors that expose private fields and methods to the helper classes built with
     * this activity.
     */
    public static Handler getHandler(ThemesActivity activity) {
        return activity.handler;
    }

    public static UpdateInfo setUpdateInfo(ThemesActivity activity, UpdateInfo updateInfo) {
        activity.updateInfo = updateInfo;
        return updateInfo;
    }

    public static void navigateTo(ThemesActivity activity, int position) {
        activity.showPage(position);
    }

    public static void applyTheme(ThemesActivity activity, String downloadPackageName, Context from) {
        activity.applyTheme(downloadPackageName, from);
    }

    public static void setDownloading(ThemesActivity activity, boolean downloading) {
        activity.setDownloading(downloading);
    }

    public static boolean isDownloadingFrom(ThemesActivity activity, String downloadPackageName) {
        return activity.isPackageDownloading(downloadPackageName);
    }

    public static void startDownloadFrom(ThemesActivity activity) {
        activity.startDownload();
    }

    public static UpdateInfo getUpdateInfo(ThemesActivity activity) {
        return activity.updateInfo;
    }

    /**
     * Loads the page and both of its neighbours, current page first. For position 2, currentPage
     * becomes 3 and showPreview runs for 2, 3 and 1. A neighbour outside the page range is skipped
     * by showPreview's bounds check.
     */
    private void showPage(final int position) {
        currentPage = position + 1;
        showPreview(currentPage - 1);
        showPreview(currentPage);
        showPreview(currentPage - 2);
        views.indicator.selectItem(position);

    }

    private void applyTheme(String downloadPackageName, Context from) {
        final UpdateInfo updateInfo = this.updateInfo;
        if (updateInfo == null) {
            // Message 5 is the same one sent after a failed download start. Here it is sent when
            // no update info has been received yet.
            handler.sendEmptyMessage(5);
            return;
        }
        // A ThemeLoadCallback that carries the update info and the source context is handed to
        // ThemeApplier.
        ThemeApplier.apply(ThemesActivity.this, updateInfo, new ThemeLoadCallback(
                ThemesActivity.this, updateInfo, from));
    }

    private void setDownloading(boolean downloading) {
        this.downloading = downloading;
        // The flag is also persisted so that other theme packages can read it through
        // isPackageDownloading.
        LauncherUtils.putBoolPref(ThemesActivity.this, "isDownloading", downloading);
        if (downloading) {
            // Any open dialog is dismissed before a new one is shown, so only one progress dialog
            // stays referenced.
            LauncherUtils.dismissProgressDialog(progressDialog, ThemesActivity.this);
            progressDialog = LauncherUtils.showProgressDialog(ThemesActivity.this,
                    getString(R.string.theme_begin_download),
                    getString(R.string.is_downloading), true, true);
        } else {
            LauncherUtils.dismissProgressDialog(progressDialog, ThemesActivity.this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // onResume calls dispatchStart too, so a fresh launch runs it once here and once on
        // resume.
        dispatchStart();
        StatisticsHelper.init(getApplicationContext());
        // A missing preference reads as true, so the first launch is recorded once and then the
        // flag is written false.
        firstStart = LauncherUtils.getBoolPref(this,
                "FIRST_START_FLAG",
                true);
        if (firstStart) {
            LauncherUtils.putBoolPref(this,
                    "FIRST_START_FLAG",
                    false);
            StatisticsHelper.recordFirstStart();
        }
    }

    /**
     * 判断启动方式 启动预览进行相关操作
     */
    private void dispatchStart() {
        if (hasPreviewActivity()) {
            launchPreviewActivity();
        } else {
            initViews();
        }

        // Message 3 is posted in both branches: after handing off to the preview and after
        // building the in-app views.
        handler.sendEmptyMessage(3);
    }

    /**
     * 启动预览
     */
    private void launchPreviewActivity() {
        try {
            // The preview receives this package's name as EXTRA_KEY_ID, and this activity finishes
            // after starting it. Any exception, such as no matching activity, falls back to the
            // in-app preview.
            Intent openPreview = new Intent("com.qihoo360.launcher.theme.preview_v2");
            openPreview.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            openPreview.putExtra(
                    "REMOVE_WHEN_THE_ENTER_IN_CONFIGURATION_DISABLED",
                    true);
            openPreview.putExtra("EXTRA_KEY_ID", getPackageName());
            startActivity(openPreview);
            finish();
        } catch (Exception e) {
            initViews();
        }
    }

    private void initViews() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.theme_preview);

        config = new ThemeInfo(ThemesActivity.this, getPackageName());

        // All five cache slots are marked empty before pages are built, so showPreview loads every
        // page fresh.
        for (int i = 0; i < 5; i++) {
            bitmapIndexes[i] = -1;
            bitmaps[i] = null;
        }

        views = new ThemeDetailView(ThemesActivity.this);

        // buildPages must run before setupIndicator, because the indicator's size comes from the
        // bitmapPaths set in buildPages.
        updateTexts();
        buildPages();
        setupIndicator();
        showContainer();
        sendInitMessage();
    }

    private boolean isPreviewInstalled() {
        return hasPreviewActivity();
    }

    private boolean hasPreviewActivity() {
        return canResolve(new Intent("com.qihoo360.launcher.theme.preview_v2"));
    }

    private boolean canResolve(Intent intent) {
        List matches = getPackageManager().queryIntentActivities(intent, 0);
        // True when at least one installed activity matches the intent.
        return !matches.isEmpty();
    }

    private boolean hasPendingDownload() {
        final String checksum = LauncherUtils.getStringPref(ThemesActivity.this,
                "last_downloading_checksum", "-1");
        final String fileName = LauncherUtils.getStringPref(ThemesActivity.this,
                "last_downloading_filename", "-1");
        // Both preferences default to "-1", meaning no download was recorded. A download counts as
        // pending only when both values are present and the stored file matches the stored
        // checksum.
        return !"-1".equals(checksum) && !"-1".equals(fileName)
                && StreamUtils.matchesChecksum(LauncherUtils.getUpgradeFile(fileName), checksum);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LauncherUtils.dismissProgressDialog(progressDialog, ThemesActivity.this);
        progressDialog = null;

        // Bitmaps are released only when the activity is finishing and no external preview
        // activity is installed.
        if (isFinishing() && !isPreviewInstalled()) {
            releaseBitmaps();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        dispatchStart();
    }

    /**
     * 清空所有的bitmap信息
     */
    private void releaseBitmaps() {
        // Empties the page container and the view list, recycles every cached bitmap that is not
        // already recycled, and marks all slots empty.
        views.imageContainer.reset();
        bitmapViews.clear();
        for (int i = 0; i < 5; i++) {
            bitmapIndexes[i] = -1;
            final Bitmap b = bitmaps[i];
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
            bitmaps[i] = null;
        }
    }

    protected void updateTexts() {
        views.nameView.setText(config.getName());
        // Shown as author, " | ", then size on a single line.
        views.infoView.setText(config.getAuthor() + " | " + config.getSize());
    }

    protected void buildPages() {
        // Cached bitmaps and old page views are cleared first, so a rebuild never mixes images
        // from an earlier list.
        releaseBitmaps();

        final List paths = config.getPreviewImages();
        bitmapPaths = paths;
        if (paths != null) {
            final int size = paths.size();
            // Only empty, full-size ImageViews are created here. Their images are loaded later by
            // showPreview.
            for (int i = 0; i < size; i++) {
                final ImageView view = new ImageView(ThemesActivity.this);
                bitmapViews.add(view);
                final ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                views.imageContainer.addView(view, p);
            }
        }
    }

    protected void setupIndicator() {
        // This depends on buildPages having set bitmapPaths. A null list from the config gives no
        // items.
        final int size = bitmapPaths == null ? 0 : bitmapPaths.size();
        // Every page starts with dot 0 selected.
        views.indicator.setup(size, 0, new ThemesActivityListener(this));
    }

    protected void showContainer() {
        views.removeButton.setVisibility(View.VISIBLE);
    }

    protected void sendInitMessage() {
        handler.sendEmptyMessage(0);
    }

    public void showPreview(int position) {
        // The bounds check uses the container's child count, so calls for a neighbour beyond
        // either end do nothing.
        if (position < 0 || position >= views.imageContainer.getChildCount()) {
            return;
        }

        Bitmap bitmap = bitmaps[position % 5];
        int index = bitmapIndexes[position % 5];
        // Slot reuse, as an example: position 7 maps to slot 2. If slot 2 holds position 2, that
        // bitmap is recycled, view 2's image is cleared, and position 7 is loaded into the slot.
        // If the slot already holds 7, the cached bitmap is reused without reloading.
        if (index != position) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }

            if (index != -1) {
                final ImageView i = (ImageView) bitmapViews.get(index);
                i.setImageBitmap(null);
            }

            // A failed load stores null, so the slot stays claimed by this position and its view
            // shows no image.
            bitmap = loadScaledBitmap(position);
            bitmaps[position % 5] = bitmap;
            bitmapIndexes[position % 5] = position;
        }

        final ImageView view = (ImageView) bitmapViews.get(position);
        view.setImageBitmap(bitmap);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    protected Bitmap loadBitmap(int position) {
        Bitmap bitmap;
        try {
            final String path = (String) bitmapPaths.get(position);
            // Assets are read from the config's package through a package context. Any failure,
            // including a missing package, a missing asset or a bad path, returns null.
            final Context packageContext = createPackageContext(config.getPackageName(), 0);
            final AssetManager assets = packageContext.getAssets();
            InputStream stream = null;
            try {
                stream = assets.open(path);
                bitmap = BitmapFactory.decodeStream(stream);
            } finally {
                StreamUtils.closeQuietly(stream);
            }
        } catch (Exception e) {
            bitmap = null;
        }
        return bitmap;
    }

    private Bitmap loadScaledBitmap(int position) {
        Bitmap scaled;
        final Bitmap big = loadBitmap(position);
        if (big == null) {
            // A failed load returns null before scaling, so there is nothing to recycle.
            return null;
        }
        scaled = LauncherUtils.scaleBitmapToScreen(this, big, 0.7f);
        // The unscaled bitmap is recycled right after scaling, so only the scaled copy is kept.
        // Scaling to its own size returns the same bitmap, which is kept.
        if (scaled != big) {
            big.recycle();
        }
        return scaled;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LauncherUtils.dismissProgressDialog(progressDialog, ThemesActivity.this);
        progressDialog = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.theme_apply_single:
                // The dialog reference is dropped without being dismissed. The apply flow runs
                // only when no external preview is installed.
                progressDialog = null;
                if (!isPreviewInstalled()) {
                    onApplyClicked();
                }
                break;

            case R.id.theme_remove:
                confirmRemove();
                break;
        }
    }

    private void onApplyClicked() {
        // With a verified pending download, the state is marked not downloading, the current time
        // is stored under "time", and the stored APK file is installed straight away.
        if (hasPendingDownload()) {
            setDownloading(false);
            LauncherUtils.putLongPref(ThemesActivity.this, "time", System.currentTimeMillis());
            final String apk = LauncherUtils.getStringPref(ThemesActivity.this,
                    "last_downloading_filename", "-1");
            final File upgradeFile = LauncherUtils.getUpgradeFile(apk);
            LauncherUtils.installApk(ThemesActivity.this, upgradeFile);
        } else {
            // The same alert shows either "already downloading" texts with an OK button or
            // download texts with a start button. ThemeConfirmListener receives the same flag to
            // choose how it acts.
            final boolean isDownloadRunning = isAnyThemeDownloading() || downloading;
            LauncherUtils.showAlertWithCancel(this,
                    getString(isDownloadRunning ? R.string.is_downloading
                            : R.string.download_launcher),
                    getString(isDownloadRunning ? R.string.is_downloading_msg
                            : R.string.download_launcher_msg),
                    getString(isDownloadRunning ? android.R.string.ok : R.string.theme_begin_download),
                    new ThemeConfirmListener(this, isDownloadRunning),
                    new DismissOnCancelListener(this));
        }
    }

    private boolean isAnyThemeDownloading() {
        final Intent i = new Intent();
        i.setAction("net.qihoo.launcher.theme.apk_action");
        // Each activity that answers the theme APK action is checked by package, and the scan
        // stops at the first package that is downloading.
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(i, 0);
        boolean result = false;
        for (int j = 0, size = list.size(); j < size; j++) {
            result |= isPackageDownloading(list.get(j).activityInfo.packageName);
            if (result) {
                break;
            }
        }
        return result;
    }

    private boolean isPackageDownloading(String pkg) {
        final String key = "isDownloading";
        try {
            Context c = createPackageContext(pkg, Context.CONTEXT_IGNORE_SECURITY);
            final String tid = LauncherUtils.lastSegment(pkg);
            // The preferences file name is built from the package's last segment. For example, the
            // segment "x" gives "launcher_theme_x_preferences".
            SharedPreferences prefs = c.getSharedPreferences("launcher_theme_" + tid + "_preferences", Context.MODE_WORLD_READABLE);
            if (prefs != null) {
                final boolean downloading = prefs.getBoolean(key, false);
                if (downloading) {
                    final long timestamp = prefs.getLong("last_downloading_timestamp", -1);
                    final long now = System.currentTimeMillis();
                    // A download counts only when the flag is true and the timestamp is less than
                    // 4000 ms old. A missing timestamp reads as -1, so the age is huge and the
                    // result is false.
                    if (now - timestamp < 4000) {
                        return true;
                    }
                }
            }
            return false;
        } catch (PackageManager.NameNotFoundException ignore) {
            return false;
        }
    }

    private void startDownload() {
        // Storage is checked first, then the network. Either failure shows an alert, clears the
        // downloading state and posts message 5. Only when both checks pass does a ThemeLoadThread
        // start.
        if (!LauncherUtils.isExternalStorageWritable()) {
            LauncherUtils.showSimpleAlert(this,
                    getString(R.string.download_error),
                    getString(R.string.download_error_not_writeable));
            setDownloading(false);
            handler.sendEmptyMessage(5);
        } else if (!LauncherUtils.isNetworkConnected(this)) {
            LauncherUtils.showSimpleAlert(this,
                    getString(R.string.download_error),
                    getString(R.string.download_checking_connection_failed));
            setDownloading(false);
            handler.sendEmptyMessage(5);
        } else {
            new ThemeLoadThread(this).start();
        }
    }

    protected void confirmRemove() {
        // The same listener handles both the OK and cancel buttons, so it must tell the buttons
        // apart itself.
        final DownloadConfirmListener listener = new DownloadConfirmListener(this);
        String ok = getString(android.R.string.ok);
        String cancel = getString(android.R.string.cancel);
        LauncherUtils.showAlertTwoButtons(this, getString(R.string.theme_remove),
                getString(R.string.theme_confirm_remove),
                ok, listener, cancel, listener);
    }

    /**
     * @param requestCode 忽略
     * @param resultCode  忽略
     * @param data        忽略
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * @param slideView 忽略
     * @param state     忽略
     */
    @Override
    public void onSlideStateChanged(MySlideView2 slideView, int state) {
    }

    @Override
    public void onSlideScrolled(MySlideView2 slideView, int state, int position) {
        // Only state value 4 with a position inside the slide view's children loads that page and
        // moves the indicator.
        if (state == 4
                && position >= 0 && position < slideView.getChildCount()) {
            showPage(position);
        }
    }

}
