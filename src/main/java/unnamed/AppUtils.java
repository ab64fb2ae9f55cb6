/*
 * Static helpers for the statistics code: time conversion against a fixed GMT+8 zone, reading a
 * channel id from a packaged asset and a value from the manifest meta-data, GZIP compression of
 * UTF-8 text, Wi-Fi and network checks, and close or commit wrappers that swallow failures. Each
 * method stands alone and keeps no state beyond the shared zone constant.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

final class AppUtils {
    
    /**
     * Fixed zone used for the local-day arithmetic here and by StatEventSender, which compares the
     * device zone's raw offset against it.
     */
    public final static TimeZone gmt8Zone = TimeZone.getTimeZone("GMT+8");

	public static long toSeconds(long milliseconds) {
		return milliseconds / 1000l;
	}
	
	/**
	 * Shifts the instant by the zone offset at that instant, then counts whole days since the
	 * epoch; for example 57,600,000 ms (16:00 UTC) plus 28,800,000 gives 86,400,000, which is day
	 * 1.
	 */
	public static long toLocalDay(long milliseconds) {
		return (milliseconds + gmt8Zone.getOffset(milliseconds)) / (3600 * 24 * 1000);
	}

	/**
	 * Returns the trimmed first line of the cid.dat asset; a missing asset, an unreadable stream,
	 * an empty file or a blank line all yield null.
	 */
	public static String readChannelId(Context context) {
		String cid = null;
		
		BufferedReader r = null;
		try {
			r = new BufferedReader(new InputStreamReader(context.getResources().getAssets().open("cid.dat")));
			cid = r.readLine();
			if (null != cid) {
				cid = cid.trim();
			}
			if (cid.length() == 0) cid = null;
		} catch (Throwable e) {
		} finally {
			closeQuietly(r);
		}

		return cid;
	}

	/**
	 * Reads the LC string from the application's manifest meta-data; the result is null when the
	 * key or the whole meta-data bundle is absent, since any failure is swallowed.
	 */
	public static String readLcMetaData(Context context) {
		String lc = null;
		
		try {
			final PackageManager pm = context.getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			lc = appInfo.metaData.getString("LC");
		} catch (Throwable e) {
		}
		
		return lc;
	}

	public static byte[] gzip(String s) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gos = new GZIPOutputStream(baos);
        // Closing the writer also closes the GZIP stream, which writes its trailer, so the
        // returned bytes form a complete GZIP stream of the UTF-8 text.
        BufferedWriter w = new BufferedWriter(new OutputStreamWriter(gos, "UTF-8"));
        w.write(s);
        w.flush();
        w.close();
        gos.finish();
        return baos.toByteArray();
    }
	
	/**
	 * Builds a one-entry object; if put rejects the pair, for example a NaN double, the empty
	 * object is returned.
	 */
	public static JSONObject newJsonNumber(String name, Number value) {
	    JSONObject o = new JSONObject();
	    try {
            o.put(name, value);
        } catch (JSONException e) {
            // Ignore.
        }
	    return o;
	}
	
	/**
	 * Check whether wifi is connected or not.
	 */
	public static boolean isWifiConnected(Context context) {
	
	    boolean isWifiConn = false;
	
	    ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (null != connMgr) {
	        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        if (null != wifi) {
	            isWifiConn = wifi.getState() == NetworkInfo.State.CONNECTED;
	        }
	    }
	    return isWifiConn;
	}
	
	/**
	 * Check whether is network connected or not.
	 */
	public static boolean isNetworkConnected(Context context) {
	    boolean isNetworkConn = false;
	
	    ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (null != connMgr) {
	        // Looks at the active network of any type, unlike isWifiConnected, which checks only
	        // the Wi-Fi network.
	        NetworkInfo netinfo = connMgr.getActiveNetworkInfo();
	        if (null != netinfo) {
	            isNetworkConn = null != netinfo && netinfo.getState() == NetworkInfo.State.CONNECTED;
	        }
	    }
	    return isNetworkConn;
	}
	
	public static void closeQuietly(Reader r) {
	    if (r != null) {
            try {
                r.close();
            } catch (IOException e) {
             // Ignore.
            }
        }
	}
	
	public static void commitQuietly(SharedPreferences.Editor editor) {
	    if (null != editor) {
	        try {
                editor.commit();
            } catch (Exception e) {
                // Ignore.
            }
	    }
	}
	
	public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
	
	public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }
	
	public static Message obtainMessage(Handler handler, int what, Bundle data, Object obj) {
        final Message msg = Message.obtain(handler, what);
        if (null != obj) {
            msg.obj = obj;
        }
        if (null != data) {
            msg.setData(data);
        }
        return msg;
    }
}
