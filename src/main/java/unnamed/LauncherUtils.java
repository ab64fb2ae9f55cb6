/*
 * Static helpers for a theme package's UI and device plumbing: dialogs that are skipped for
 * finishing activities, one reusable toast, uninstall and install intents, reading assets from
 * another installed package, preference access under one cached file name, bitmap scaling with one
 * out-of-memory retry, and HTTP client and request setup with an optional proxy and gzip handling.
 * The alert helpers all call showAlertDialog, and every preference helper resolves its file
 * through getPrefsName. report ties the HTTP helpers together: it builds a URL with appendParam,
 * creates a GET request and executes it on a fresh client.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.qihoo360.launcher.theme.gtx.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class LauncherUtils {

    /**
     * Storage state strings as returned by Environment.getExternalStorageState;
     * isExternalStorageWritable accepts only states in mountedStates, so a read-only mount counts
     * as not writable.
     */
    static Set mountedStates = new HashSet();
    static Set readableStates = new HashSet();
    
    static {
        readableStates.add("mounted");
        readableStates.add("mounted_ro");
        
        mountedStates.add("mounted");
    }

    /**
     * One toast shared by all callers, so a new message replaces the visible one instead of
     * queuing behind it.
     */
    private static Toast toast;

    public static ProgressDialog showProgressDialog(Context context, CharSequence title, CharSequence message,
            boolean indeterminate, boolean cancelable) {
        // Returns null without creating a dialog when the context is an activity that is
        // finishing; callers must handle that null.
        if (isActivityFinishing(context)) {
            return null;
        }

        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        dialog.setOnKeyListener(new SearchKeyListener());
        // A failure to show is only logged, and the unshown dialog is still returned.
        try {
            dialog.show();
        } catch (Throwable e) {
            Log.d("Utils", "Show progress dialog failed and safe ignored.", e);
        }
        return dialog;
    }

    public static void dismissProgressDialog(ProgressDialog progress, Context context) {
        // Skips dismissal entirely when the activity is finishing; only a dialog that is showing
        // is dismissed, and a runtime failure is logged rather than thrown.
        if (isActivityFinishing(context)) {
            Log.e("Utils", "[Silent Exception] Activity finished. No need to Dismiss progress dialog ");
            return;
        }

        if (progress != null && progress.isShowing()) {
            try {
                progress.dismiss();
            } catch (RuntimeException e) {
                Log.e("Utils", "[Silent Exception] Dismiss progress dialog failed. ", e);
            }
        }
    }

    /**
     * Get last segment in string.
     * E.g: com.qihoo360.launcher____ will return '____' only
     */
    public static String lastSegment(String str) {
        // The dot is escaped because split takes a regex; a string with no dot is returned whole,
        // and trailing empty pieces are dropped, so a.b. yields b.
        String[] split = str.split("\\.");
        return split[split.length - 1];
    }

    /**
     * create url with param
     */
    public static String appendParam(String url, String key, String value) {
        // Adds ? before the first parameter and & after that; neither key nor value is
        // URL-encoded, so callers must pass URL-safe text. Appending id=5 and then type=2 to a URL
        // with no query gives url?id=5&type=2.
        int index = url.indexOf("?");
        String pre = url + (index == -1 ? "?" : "&");

        return pre + key + "=" + value;
    }

    public static void uninstallPackage(Activity activity, String pkg, int reqCode) {
        // Does nothing when no intent can be built; the outcome arrives in the activity's
        // onActivityResult under reqCode.
        Intent intent = createUninstallIntent(activity, pkg);
        if (intent != null) {
            activity.startActivityForResult(intent, reqCode);
        }
    }

    /**
     * Returns null for a system application or for a package that is not installed; otherwise
     * returns a delete action aimed at the package: URI.
     */
    private static Intent createUninstallIntent(Context context, String pkg) {
        Intent intent = null;
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(pkg, 0);
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                // Can't uninstall the system application.
                return intent;
            }
        } catch (NameNotFoundException e) {
            // This app is not even installed
            return intent;
        }

        intent = new Intent();
        intent.setAction(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + pkg));
        return intent;
    }

    public static String readAssetFromPackage(Context context, String pkg, String asset) {
        String value = null;
        InputStream in = null;
        try {
            // Opens the asset through a context created for the other package; a missing package
            // or an unreadable asset yields null, and the stream is closed in every case.
            AssetManager am = getPackageAssets(context, pkg);
            in = am.open(asset);
            value = StreamUtils.readToString(in);
        } catch (NameNotFoundException e) {

        } catch (IOException e) {

        } finally {
            StreamUtils.closeQuietly(in);
        }
        return value;
    }

    public static void installApk(Context context, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // 设置intent的data和Type属性。
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NEW_TASK is needed because the context may not be an activity; the package-archive MIME
        // type routes the file to the system installer.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    public static String getDeviceId(Context context) {
        String devId = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Returns an empty string only when the lookup throws; whatever getDeviceId returns is
            // passed through unchanged.
            devId = tm.getDeviceId();
        } catch (Exception e) {

        }
        return devId;
    }

    public static InputStream openResponseStream(HttpResponse response) {
        InputStream in = null;
        try {
            // A null response yields a null stream; the entity stream is wrapped for decompression
            // only when Content-Encoding is gzip, matched case-insensitively.
            if (response != null) {
                HttpEntity entity = response.getEntity();
                in = entity.getContent();

                // Check gzip header
                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                if (contentEncoding != null) {
                    String encoding = contentEncoding.getValue();
                    if (encoding.equalsIgnoreCase("gzip")) {
                        in = new GZIPInputStream(in);
                    }
                }
            }
        } catch (Throwable e) {
            // Rethrows the original throwable unchanged, checked ones included, even though this
            // method declares none.
            throw sneakyThrow(e);
        }
        return in;
    }

    public static File getUpgradeFile(String fileName) {
        // Resolves to the upgrade/ folder under the external root, so a.apk gives a path ending in
        // upgrade/a.apk; the folder is not created here.
        String upgradeDir = getUpgradeDir();
        return new File(upgradeDir, fileName);
    }

    public static String getUpgradeDir() {
        return getThemeDirPath("upgrade/");
    }

    public static String getThemeDirPath(String dir) {
        return getExternalRootPath() + dir;
    }

    /**
     * The root ends with a slash, so getThemeDirPath can append a relative folder name directly.
     */
    public static String getExternalRootPath() {
        File file = Environment.getExternalStorageDirectory();
        return file.getAbsolutePath() + "/360launcher/";
    }

    public static void putLongPref(Context context, String prefKey, long value) {
        // commit writes synchronously on the calling thread; the other put helpers below do the
        // same.
        SharedPreferences.Editor editor = context.getSharedPreferences(getPrefsName(context),
                Context.MODE_WORLD_READABLE).edit();
        editor.putLong(prefKey, value);
        editor.commit();
    }

    public static boolean getBoolPref(Context context, String prefKey, boolean defaultValue) {
        SharedPreferences pref = context.getSharedPreferences(getPrefsName(context), Context.MODE_WORLD_READABLE);
        return pref.getBoolean(prefKey, defaultValue);
    }

    public static void putBoolPref(Context context, String prefKey, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(getPrefsName(context),
                Context.MODE_WORLD_READABLE).edit();
        editor.putBoolean(prefKey, value);
        editor.commit();
    }

    public static String getStringPref(Context context, String prefKey, String defaultValue) {
        SharedPreferences pref = context.getSharedPreferences(getPrefsName(context), Context.MODE_WORLD_READABLE);
        return pref.getString(prefKey, defaultValue);
    }

    public static void putStringPref(Context context, String prefKey, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(getPrefsName(context),
                Context.MODE_WORLD_READABLE).edit();
        editor.putString(prefKey, value);
        editor.commit();
    }

    /**
     * Computed from the first context passed in and kept while the class stays loaded, so every
     * later caller shares that file name.
     */
    private static String prefsNameCache = null;

    private static String getPrefsName(Context context) {
        if (prefsNameCache == null) {
            // For a package a.b.theme the name is launcher_theme_theme_preferences.
            prefsNameCache = "launcher_theme_" + lastSegment(context.getPackageName()) + "_preferences";
        }
        return prefsNameCache;
    }

    /**
     * Adds only the parts whose labels are non-null: a null title, message or button label leaves
     * that part out, and a button's listener is used only together with its label. Returns null
     * for a finishing activity; otherwise builder.show creates and displays the dialog.
     */
    public static AlertDialog showAlertDialog(Context context, CharSequence title, CharSequence message,
            CharSequence positiveMsg, DialogInterface.OnClickListener positiveListener, CharSequence negativeMsg,
            DialogInterface.OnClickListener negativeListener, CharSequence neutralMsg,
            DialogInterface.OnClickListener neutralListener, final OnCancelListener cancelListener) {
        if (isActivityFinishing(context)) {
            return null;
        }

        Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }

        if (message != null) {
            builder.setMessage(message);
        }

        if (positiveMsg != null) {
            builder.setPositiveButton(positiveMsg, positiveListener);
        }
        if (negativeMsg != null) {
            builder.setNegativeButton(negativeMsg, negativeListener);
        }

        if (neutralMsg != null) {
            builder.setNeutralButton(neutralMsg, neutralListener);
        }

        if (cancelListener != null) {
            builder.setOnCancelListener(cancelListener);
        }

        builder.setOnKeyListener(new SearchKeyListener());
        return builder.show();
    }

    public static boolean isActivityFinishing(Context context) {
        // Only an Activity can be finishing; any other context, including an application context,
        // gives false.
        return context instanceof Activity && ((Activity) context).isFinishing();
    }

    public static AlertDialog showSimpleAlert(Context context, CharSequence title, CharSequence message) {
        return showAlertDialog(context, title, message, null, null, null, null, null, null, null);
    }

    public static AlertDialog showAlertWithCancel(Context context, CharSequence title, CharSequence message,
            CharSequence positiveMsg, DialogInterface.OnClickListener positiveListener,
            OnCancelListener cancelListener) {
        return showAlertDialog(context, title, message, positiveMsg, positiveListener, null, null, null, null,
                cancelListener);
    }

    public static AlertDialog showAlertTwoButtons(Context context, CharSequence title, CharSequence message,
            CharSequence positiveMsg, DialogInterface.OnClickListener positiveListener, CharSequence negativeMsg,
            DialogInterface.OnClickListener negativeListener) {
        return showAlertDialog(context, title, message, positiveMsg, positiveListener, negativeMsg, negativeListener,
                null, null, null);
    }

    /**
     * Checks if external storage is available for read and write
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only mounted passes; mounted_ro and every other state return false.
        if (mountedStates.contains(state)) {
            return true;
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    public static Bitmap scaleBitmapToScreen(Context context, Bitmap source, float scale) {
        WindowManager windowMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        // Target width is the screen width and the height keeps the source aspect ratio; both are
        // multiplied by scale and truncated to int before dividing by the source size. For a
        // 720-pixel screen, a 360x640 source and scale 0.5, h is 1280, the target is 360x640 and
        // both factors are 1.0.
        int w = dm.widthPixels;
        int h = source.getHeight() * w / source.getWidth();

        int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale((float) (int) (w * scale) / srcWidth, (float) (int) (h * scale) / srcHeight);
        return createBitmapSafe(source, 0, 0, srcWidth, srcHeight, matrix, true);
    }

    public static Bitmap createBitmapSafe(Bitmap source, int x, int y, int width, int height, Matrix m,
            boolean filter) {
        Bitmap result;

        // On out-of-memory it asks for a garbage collection and tries once more; a second failure
        // propagates to the caller.
        try {
            result = Bitmap.createBitmap(source, x, y, width, height, m, filter);
        } catch (OutOfMemoryError e) {
            runGc();
            result = Bitmap.createBitmap(source, x, y, width, height, m, filter);
        }

        return result;
    }

    public static void runGc() {
        // Only a request to the runtime; it does not guarantee that memory is freed before
        // returning.
        System.gc();
    }

    final public static String getLocaleName(Context context) {
        // Locale.toString gives forms such as en_US, or just en when the country is empty.
        Locale locale = context.getResources().getConfiguration().locale;
        return locale.toString();
    }

    /**
     * Create package context and retrieve assets.
     * 
     * @return Assets in the context
     */
    public static AssetManager getPackageAssets(Context context, String packageName) throws NameNotFoundException {
        // Throws NameNotFoundException if the package is not installed.
        return context.createPackageContext(packageName, Context.MODE_PRIVATE).getAssets();
    }

    final public static Message obtainMessage(Handler handler, int what, Bundle data, Object obj) {
        // Message.obtain returns a pooled message bound to the handler; obj and data are set only
        // when non-null and stay empty otherwise.
        final Message msg = Message.obtain(handler, what);
        if (null != obj) {
            msg.obj = obj;
        }
        if (null != data) {
            msg.setData(data);
        }
        return msg;
    }

    /**
     * Create default http client.
     * @return Http client.
     */
    public static HttpClient createHttpClient() {
        final HttpParams httpParams = new BasicHttpParams();
        // Connect and read timeouts are both 20 seconds, and the socket buffer is 8 KiB.
        HttpConnectionParams.setConnectionTimeout(httpParams, 20 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);

        // Set the user agent.
        HttpProtocolParams.setUserAgent(httpParams, "360launcher");
        
        return new DefaultHttpClient(httpParams);
    }

    /**
     * Declared to return Object, so callers cast the result to HttpUriRequest, as report does.
     */
    public static Object createHttpRequest(Context context, String uri, boolean getMethod, boolean acceptGzip) {
        final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = null == connMgr ? null : connMgr.getActiveNetworkInfo();
        int port = -1;
        String proxyHost = null;
        boolean useProxy = false;
        // A proxy is considered only on an active network that is not Wi-Fi, and used only when
        // both a host and a positive port are configured; with no active network no proxy is set.
        if (info != null && info.getType() != ConnectivityManager.TYPE_WIFI) {
            proxyHost = Proxy.getHost(context);
            port = Proxy.getPort(context);
            if (proxyHost != null && port > 0) {
                useProxy = true;
            }
        }
        final HttpUriRequest ret = getMethod ? new HttpGet(uri) : new HttpPost(uri);
        if (useProxy) {
            final HttpHost hostObj = new HttpHost(proxyHost, port);
            ConnRouteParams.setDefaultProxy(ret.getParams(), hostObj);
        }
        
        // Requesting gzip pairs with openResponseStream, which unwraps a gzip-encoded response.
        if (acceptGzip) {
            ret.addHeader("Accept-Encoding", "gzip");
        }
        return ret;
    }

    /**
     * Sends a report for the given id to the update server.
     */
    public static void report(Context context, String id, int type) {
        // The base URL comes from a string resource; id and type are appended unencoded as query
        // parameters.
        String url = appendParam(context.getString(R.string.report_url), "id", id);
        url = appendParam(url, "type", String.valueOf(type));
        try {
            // Sends a GET without gzip on a new client each time; only IOException is caught and
            // logged, so runtime failures reach the caller.
            createHttpClient().execute((HttpUriRequest) createHttpRequest(context, url, true, false));
        } catch (IOException e) {
            Log.e("Utils", "[Silent Exception] Report failed. ", e);
        }
    }

    /**
     * Check network connectivity.
     * @return true if network connected, false otherwise.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean connected = false;
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != conMgr) {
            NetworkInfo activeInfo = conMgr.getActiveNetworkInfo();
            // Connected means the active network of any type is in the CONNECTED state; no active
            // network gives false.
            connected = activeInfo != null && activeInfo.getState() == NetworkInfo.State.CONNECTED;
        }
        return connected;
    }
    
    /**
     * When true, notifyNotification posts nothing; cancelNotification is not affected.
     */
    private static boolean notificationsSilenced = false;
    
    public static void notifyNotification(Context context, int id, Notification notification) {
        // A null notification or a missing notification service makes this a no-op.
        if (null == notification) {
            return ;
        }
        
        final NotificationManager mgr = getNotificationManager(context);
        if (null == mgr || notificationsSilenced) {
            return;
        }
        
        mgr.notify(id, notification);
    }
    
    public static void cancelNotification(Context context, int id) {
        NotificationManager mgr = getNotificationManager(context);
        if (null != mgr) {
            mgr.cancel(id);
        }
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void showShortToast(Context context, int res) {
        showToastWithDuration(context, res, Toast.LENGTH_SHORT);
    }

    public static void showToastWithDuration(Context context, int res, int duration) {
        // The first call uses the application context, so the shared toast keeps no reference to
        // the calling activity, and it fixes the duration; any value other than LENGTH_LONG means
        // short. Later calls cancel the showing toast and change only its text, so their duration
        // argument has no effect.
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(), res, Toast.LENGTH_LONG == duration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        } else {
            toast.cancel();
            toast.setText(res);
        }
        toast.show();
    }
    
    public static String getAppName(Context context) {
        // Reads the application_name string resource of the current package.
        return context.getResources().getString(R.string.application_name);
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable leaves unchanged; T is inferred
        // as RuntimeException at the call site, which spares callers a throws clause, and the
        // return type lets them write throw sneakyThrow(e).
        throw (T) thrown;
    }

}
