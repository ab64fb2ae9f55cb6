package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable record of one stat event; its date is fixed when the event is constructed.
 */
public class StatEvent {

    private final int type;
    private final int code;
    private final int level;
    private final String key;
    private final int flag;
    private final Object data;
    private final String source;
    private final Date date;

    public StatEvent(int type, int code, int level, String key, int flag, Object data, String source) {
        this.type = type;
        this.code = code;
        this.level = level;
        this.key = key;
        this.flag = flag;
        this.data = data;
        this.source = source;
        Calendar calendar = Calendar.getInstance();
        // Shifts the time by the gap between AppUtils.gmt8Zone's offset and the device zone's
        // offset, so the Date's local fields read as that zone's wall clock. If that zone is UTC+8
        // and the device is at UTC+1, 7 hours are added.
        calendar
                .add(Calendar.MILLISECOND,
                        AppUtils.gmt8Zone.getOffset(calendar.getTimeInMillis()) -
                                calendar.getTimeZone().getOffset(calendar.getTimeInMillis()));
        date = calendar.getTime();
    }

    public int getPolicy() {
        return this.type;
    }

    public int getBehavior() {
        return this.code;
    }

    public int getLevel() {
        return this.level;
    }

    public String getEventId() {
        return this.key;
    }

    public int getValueType() {
        return this.flag;
    }

    public Object getValue() {
        return this.data;
    }

    public String getTag() {
        return this.source;
    }

    /**
     * The value when it is text, else null.
     */
    public String getValueString() {
        return this.data instanceof String ? (String) this.data : null;
    }

    public Date getDate() {
        return this.date;
    }

    @Override
    public String toString() {
        return "[" + this.type + ":" + this.code + ":" + this.level + ":" + this.key + ":" + this.date + ":" +
                this.source + ":" + this.data + "]";
    }

    /**
     * Version stays null if the package cannot be found.
     */
    public static String buildPayload(Context context, String userId) {
        final String packageName = context.getPackageName();
        String version = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            version = packageInfo == null ? null : packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            /* ignore */
        }
        return buildJson(packageName, version, userId);
    }

    /**
     * JSONObject.put with a null value removes the key, so a null version or user id is left out
     * of the JSON. Keys put before a JSONException remain.
     */
    public static String buildJson(String packageName, String version, String userId) {
        JSONObject json = new JSONObject();
        try {
            json.put("pkg", packageName);
            json.put("ver", version);
            json.put("key", userId);
        } catch (JSONException e) {
            /* ignore */
        }
        return json.toString();
    }

}
