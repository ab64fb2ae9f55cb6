/*
 * Gathers what identifies the device: a random id kept across runs in preferences, the wifi MAC
 * address, and build fields keyed by name.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * What the device token is made of and sent with.
 */
final class DeviceInfo {

    /**
     * A random id made once and kept in the "utils" preferences.
     */
    static String getUuid(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("utils", Context.MODE_PRIVATE);
        // A null here marks the first call; later calls read the stored id back, so the id stays
        // the same for as long as the preferences keep it.
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            AppUtils.commitQuietly(prefs.edit().putString("uuid", uuid));
        }
        return uuid;
    }

    /**
     * Null when wifi can't be read.
     */
    static String getWlanMac(Context context) {
        // Any exception on this path, such as one from getting the service or its connection info,
        // ends in null instead of reaching the caller.
        try {
            final WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifi.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The context is not used. The SDK level goes in as text (21 becomes "21"), so every value in
     * the map is a String.
     */
    static Map<String, String> getHardwareInfo(Context context) {
        final Map<String, String> info = new HashMap<String, String>();
        info.put("brand", Build.BRAND);
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
        info.put("device", Build.DEVICE);
        info.put("product", Build.PRODUCT);
        info.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
        return info;
    }
}
