/*
 * Holds one immutable stat event: its policy, behavior, level, id, value type, value and tag, plus
 * a timestamp taken at creation. Separate static helpers build a JSON payload of the app's package
 * name, version name and a user id.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class StatEvent {

    private final int policy;
    private final int behavior;
    private final int level;
    private final String eventId;
    private final int valueType;
    private final Object value;
    private final String tag;
    private final Date date;

    public StatEvent(int policy, int behavior, int level, String eventId, int valueType, Object value, String tag) {
        this.policy = policy;
        this.behavior = behavior;
        this.level = level;
        this.eventId = eventId;
        this.valueType = valueType;
        this.value = value;
        this.tag = tag;
        Calendar calendar = Calendar.getInstance();
        // The creation time is shifted by the difference between the gmt8Zone offset and the
        // device zone's offset, so the Date's local fields read as that zone's clock. Example: if
        // gmt8Zone is eight hours ahead of UTC and the device zone two hours ahead, six hours are
        // added.
        calendar
                .add(Calendar.MILLISECOND,
                        AppUtils.gmt8Zone.getOffset(calendar.getTimeInMillis()) -
                                calendar.getTimeZone().getOffset(calendar.getTimeInMillis()));
        date = calendar.getTime();
    }

    public int getPolicy() {
        return this.policy;
    }

    public int getBehavior() {
        return this.behavior;
    }

    public int getLevel() {
        return this.level;
    }

    public String getEventId() {
        return this.eventId;
    }

    public int getValueType() {
        return this.valueType;
    }

    public Object getValue() {
        return this.value;
    }

    public String getTag() {
        return this.tag;
    }

    /**
     * The value when it is text, else null.
     */
    public String getValueString() {
        return this.value instanceof String ? (String) this.value : null;
    }

    public Date getDate() {
        return this.date;
    }

    @Override
    public String toString() {
        // The date prints in the device's zone, so it shows the already shifted time.
        return "[" + this.policy + ":" + this.behavior + ":" + this.level + ":" + this.eventId + ":" + this.date + ":" +
                this.tag + ":" + this.value + "]";
    }

    public static String buildPayload(Context context, String userId) {
        final String packageName = context.getPackageName();
        String version = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            version = packageInfo == null ? null : packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            /* ignore */
        }
        // If the package lookup fails, version stays null and is passed on as null.
        return buildJson(packageName, version, userId);
    }

    public static String buildJson(String packageName, String version, String userId) {
        JSONObject json = new JSONObject();
        try {
            json.put("pkg", packageName);
            // JSONObject.put with a null value removes the key, so a null version or user id is
            // simply left out of the JSON.
            json.put("ver", version);
            json.put("key", userId);
        } catch (JSONException e) {
            /* ignore */
        }
        return json.toString();
    }

}
