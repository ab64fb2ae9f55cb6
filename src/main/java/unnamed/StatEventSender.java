/*
 * Uploads one batch of statistic events. report checks that a token and a data directory exist,
 * builds a small encoded header from the time zone, the current time and the channel, gzips the
 * header and the events separately, and packs them into one data part: a 4-byte header length
 * followed by the two gzip blocks. The packed bytes are sent with the encoded token through a
 * StatRequest; any missing input or failure along the way returns false.
 */
package unnamed;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class StatEventSender {

    private final TokenManager tokenProvider;

    final StatManager2 reporter;

    private final Context context;

    public StatEventSender(StatManager2 reporter, Context context) {
        this.reporter = reporter;
        this.context = context;
        tokenProvider = TokenManager.getInstance(context);
    }

    public boolean report(String events) {
        boolean ret = false;

        final String token = tokenProvider.getToken();
        // A null or blank token or data directory makes report return false without sending
        // anything.
        if (null == token || token.trim().length() == 0) {
            return ret;
        }

        final String dataDir = StorageConfig.getDataDir(context);
        if (null == dataDir || dataDir.trim().length() == 0) {
            return ret;
        }

        List<Pair<String, byte[]>> payload = new ArrayList<Pair<String, byte[]>>();
        
        JSONObject headerJson = new JSONObject();
        
        try {
            fillCommonFields(headerJson);
        } catch (JSONException e) {
            return ret;
        }

        try {
            final byte[] headerBytes = AppUtils.gzip(headerJson.toString());
            final byte[] eventBytes = AppUtils.gzip(events);
            
            // Layout is [header length, big-endian][gzip header][gzip events]; the events block
            // has no length prefix, so it runs to the end of the data.
            final byte[] fullBytes = new byte[headerBytes.length  + eventBytes.length + 4];
            System.arraycopy(intToBytes(headerBytes.length), 0, fullBytes, 0, 4);
            System.arraycopy(headerBytes, 0, fullBytes, 4, headerBytes.length);
            System.arraycopy(eventBytes, 0, fullBytes, 4 + headerBytes.length, eventBytes.length);
            payload.add(new Pair<String, byte[]>("data", fullBytes));
        } catch (Exception e) {
            return ret;
        }

        StatRequest request = new StatRequest(context, dataDir, "qihoo", "stat.EventReporter");
        putParam(request, "token", token);
        boolean status = request.send(null, payload);
        if (status) {
            ret = true;
        }
        
        return ret;
    }

    private void putParam(StatRequest req, String key, String value) {
        req.put(key, StatCodec.encode(value));
    }

    private void fillCommonFields(JSONObject object) throws JSONException {
    	JSONObject rawjson = new JSONObject();
        final Calendar calendar = Calendar.getInstance();
        // Only the raw offset is compared, so any zone at +8 hours, whatever its ID, is not
        // reported.
        if (calendar.getTimeZone().getRawOffset() != AppUtils.gmt8Zone.getRawOffset()) {
            // Report if the timezone is NOT +8h
            rawjson.put("c", calendar.getTimeZone().getID());
        }

        // Time is sent in whole seconds since the epoch.
        rawjson.put("d", AppUtils.toSeconds(calendar.getTimeInMillis()));
        rawjson.put("g", StorageConfig.getChannel(context));
        object.put("c", StatCodec.encode(rawjson.toString()));
    }
    
    /**
     * Big-endian encoding: 300 is 0x0000012C and becomes {0, 0, 1, 0x2C}.
     */
    private byte[] intToBytes(final int value) {
        byte[] ret = new byte[4];
        int tmp = value;
        ret[3] = (byte)(tmp & 0xFF);
        tmp >>= 8;
        ret[2] = (byte)(tmp & 0xFF);
        tmp >>= 8;
        ret[1] = (byte)(tmp & 0xFF);
        tmp >>= 8;
        ret[0] = (byte)(tmp & 0xFF);
        return ret;
    }
}
