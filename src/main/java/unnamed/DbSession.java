package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One SQLite store of stat events, in the database file of the given name. close() only lets go of
 * the connection: the session opens it again when it is used.
 */
final class DbSession {
    private final Context context;

    private final String name;

    private SQLiteDatabase db = null;

    /**
     * Set when the store could not be opened.
     */
    private boolean closed = false;

    DbSession(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public boolean isClosed() {
        return closed;
    }

    public synchronized void open() {
        if (db == null) {
            try {
                // Opens the file again after close(). The table is created only if it is not there
                // yet.
                db = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
                db.execSQL("CREATE TABLE IF NOT EXISTS events (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " event_id TEXT, value_type INTEGER, behavior INTEGER, extra TEXT, tag TEXT, time INTEGER)");
            } catch (SQLiteException e) {
                // closed is never cleared once set. The exception still reaches the caller.
                closed = true;
                throw e;
            }
        }
    }

    public synchronized void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    /**
     * The other operations use db directly, so they need an open connection, as begin() gives.
     * After close(), db is null.
     */
    public void begin() {
        open();
        db.beginTransaction();
    }

    public void end() {
        // The transaction is always marked successful; nothing here rolls it back.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public boolean insert(String eventId, int valueType, int behavior, String extra, String tag) {
        final ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        values.put("value_type", valueType);
        values.put("behavior", behavior);
        values.put("extra", extra);
        values.put("tag", tag);
        values.put("time", System.currentTimeMillis());
        return db.insert("events", null, values) != -1;
    }

    /**
     * Stores the event in place of those with the same id and tag.
     */
    public boolean replace(String eventId, int valueType, int behavior, String extra, String tag) {
        // The new row gets a new _id, so next() treats the replaced event as the newest.
        db.delete("events", "event_id = ? AND tag = ?", new String[]{eventId, tag});
        return insert(eventId, valueType, behavior, extra, tag);
    }

    /**
     * The extra stored for the id and tag, or null.
     */
    public String query(String eventId, String tag) {
        final Cursor cursor = db.query("events", new String[]{"extra"}, "event_id = ? AND tag = ?",
                new String[]{eventId, tag}, null, null, null);
        try {
            // Only the first matching row is read.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public boolean update(String eventId, String extra, String tag) {
        final ContentValues values = new ContentValues();
        values.put("extra", extra);
        values.put("time", System.currentTimeMillis());
        // True only when a row matched. time is refreshed but _id stays, so the batch order holds.
        return db.update("events", values, "event_id = ? AND tag = ?", new String[]{eventId, tag}) > 0;
    }

    /**
     * The oldest events, limit at the most, as a JSON array; null when there are none. The batch
     * is marked by its last row id.
     */
    public ResourceRef next(int limit) {
        final Cursor cursor = db.query("events", new String[]{"_id", "event_id", "value_type", "behavior", "extra",
                "tag", "time"}, null, null, null, null, "_id", String.valueOf(limit));
        try {
            final JSONArray events = new JSONArray();
            // AUTOINCREMENT ids start at 1, so -1 marks an empty result.
            long last = -1;
            while (cursor.moveToNext()) {
                last = cursor.getLong(0);
                final Map<String, Object> event = new HashMap<String, Object>();
                event.put("k", cursor.getString(1));
                event.put("t", cursor.getInt(2));
                event.put("b", cursor.getInt(3));
                event.put("e", cursor.getString(4));
                event.put("g", cursor.getString(5));
                event.put("d", cursor.getLong(6));
                events.put(new JSONObject(event));
            }
            return last == -1 ? null : new ResourceRef(events.toString(), last);
        } finally {
            cursor.close();
        }
    }

    /**
     * Deletes the batch that next() marked with lastId.
     */
    public void remove(long lastId) {
        // Deletes every row up to lastId. Rows inserted after next() have higher ids and stay.
        db.delete("events", "_id <= ?", new String[]{String.valueOf(lastId)});
    }
}
