/*
 * Keeps one DbSession per file name: the first request for a name creates a session with the
 * stored context and caches it, and later requests for that name return the cached instance.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

final class DbManager {

    private final Context context;

    private final Map cache;

    public DbManager(Context context) {
        this.context = context;
        this.cache = new HashMap();
    }

    public DbSession getOrCreate(String file) {
        DbSession session;
        if (cache.containsKey(file)) {
            session = (DbSession) cache.get(file);
        } else {
            session = new DbSession(context, file);
            cache.put(file, session);
        }
        return session;
    }

}
