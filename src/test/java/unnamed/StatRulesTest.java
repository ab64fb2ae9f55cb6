/*
 * Checks the statistics rules through StatManager, DbSession, StatManager2 and ReportScheduler
 * under Robolectric. It covers which store each policy writes to, how behaviors combine repeated
 * events, how failed reports keep their rows and stop retrying, and where report alarms fall in
 * the day. Stored values are read back through DbSession with event ids encoded by StatCodec.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the statistics rest on: policies, behaviors and levels, retries, report windows.
 */
@RunWith(RobolectricTestRunner.class)
public class StatRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static int rows(Context context, String store) throws Exception {
        final DbSession session = new DbSession(context, store);
        session.open();
        try {
            // Reads one batch of at most 100 rows and counts its JSON events; a null batch counts
            // as 0, so counts above 100 are capped.
            final ResourceRef batch = session.next(100);
            return batch == null ? 0 : new JSONArray(batch.getEvents()).length();
        } finally {
            session.close();
        }
    }

    private String stored(String store, String eventId) {
        final DbSession session = new DbSession(app, store);
        session.open();
        try {
            return session.query(StatCodec.encode(eventId), "tag");
        } finally {
            session.close();
        }
    }

    private static StatEvent event(int policy, int behavior, int level, String id, Object value) {
        // The value type is derived from the behavior and the value; every event carries the tag
        // "tag".
        return new StatEvent(policy, behavior, level, id, ValueTypes.getValueType(behavior, value), value, "tag");
    }

    @Test
    public void policiesPickTheStoreAndBehaviorsAccumulateReplaceOrInsert() throws Exception {
        // Events are submitted with no active network; the counts below are taken in that state.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final StatManager manager = new StatManager(app);
        // Level 0 is rejected and nothing is stored.
        assertFalse(manager.submit(event(0, 0, 0, "low", 1), false));
        assertEquals(0, rows(app, "r"));

        assertTrue(manager.submit(event(0, 0, 1, "p0", 1), false));
        assertTrue(manager.submit(event(2, 0, 1, "p2", 1), false));
        assertTrue(manager.submit(event(3, 0, 1, "p3", 1), false));
        // Policies 0, 2 and 3 are accepted, each adding one row to a different store; policy 5 is
        // rejected.
        assertFalse(manager.submit(event(5, 0, 1, "p5", 1), false));
        assertEquals(1, rows(app, "r"));
        assertEquals(1, rows(app, "w"));
        assertEquals(1, rows(app, "o"));

        manager.submit(event(1, 1, 1, "sum", 2), false);
        // Behavior 1 adds values: 2 and then 3 leave the single row "5".
        manager.submit(event(1, 1, 1, "sum", 3), false);
        assertEquals("5", stored("o", "sum"));
        manager.submit(event(1, 4, 1, "last", "a"), false);
        // Behavior 4 replaces, so the later "b" is kept.
        manager.submit(event(1, 4, 1, "last", "b"), false);
        assertEquals("b", stored("o", "last"));
        manager.submit(event(1, 0, 1, "each", 7), false);
        manager.submit(event(1, 0, 1, "each", 7), false);
        // Policy 1 also writes to store o: p3's row, one sum row, one last row and two rows from
        // behavior 0, which inserts on each submit, make 5.
        assertEquals(1 + 1 + 1 + 2, rows(app, "o"));

        // Behavior 1 on JSON adds key by key: k gives 2 + 3 = 5 as a long, d gives 1 + 0.5 = 1.5,
        // and the keys are stored encoded.
        manager.submit(event(1, 1, 1, "json", new JSONObject().put("k", 2).put("d", 1)), false);
        assertTrue(manager.submit(event(1, 1, 1, "json", new JSONObject().put("k", 3L).put("d", 0.5)), false));
        final JSONObject sums = new JSONObject(stored("o", "json"));
        assertEquals(5L, sums.getLong(StatCodec.encode("k")));
        assertEquals(1.5, sums.getDouble(StatCodec.encode("d")), 0);
    }

    @Test
    public void failedReportsKeepTheRowsAndRetryThreeTimesAtMost() throws Exception {
        final DbSession store = new DbSession(app, "r");
        // One row is written straight into store r, between begin and end.
        store.begin();
        store.insert("id", 2, 0, "1", "tag");
        store.end();
        store.close();
        final StatManager2 reporter = new StatManager2(app);
        reporter.handler = new ReportHandler(reporter);
        // The private lastReportTime is reached through reflection and set to null before each
        // retry round.
        final Field lastReport = StatManager2.class.getDeclaredField("lastReportTime");
        lastReport.setAccessible(true);

        reporter.reportIfDue(1);
        for (int failures = 1; failures < 3; failures++) {
            // Each failed report leaves message 0 queued; after the third failure none is queued
            // and the row is still stored.
            assertTrue(reporter.handler.hasMessages(0));
            lastReport.set(reporter, null);
            // Ten minutes of looper time bring the queued retry due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        }
        assertFalse(reporter.handler.hasMessages(0));
        assertEquals(1, rows(app, "r"));
    }

    @Test
    public void reportAlarmsFallInTheirWindows() {
        final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        final ReportScheduler scheduler = new ReportScheduler(new StatManager2(app), app);
        scheduler.start();
        final Calendar alarm = Calendar.getInstance();
        alarm.setTimeInMillis(shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        // Minutes of the day: the first alarm must fall in 01:00 to 06:00, 09:00 to 14:00 or 17:00
        // to 22:00.
        final int minute = alarm.get(Calendar.HOUR_OF_DAY) * 60 + alarm.get(Calendar.MINUTE);
        assertTrue(minute + " in no window", minute >= 60 && minute < 360 || minute >= 540 && minute < 840
                || minute >= 1020 && minute < 1320);

        final Calendar now = Calendar.getInstance();
        final int start = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // An entry under today's day-of-week number, "start:start+10", makes the next alarm fall
        // within those ten minutes.
        app.getSharedPreferences("stat", 0).edit()
                .putString(String.valueOf(now.get(Calendar.DAY_OF_WEEK)), start + ":" + (start + 10)).commit();
        scheduler.start();
        alarm.setTimeInMillis(shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        final int chosen = alarm.get(Calendar.HOUR_OF_DAY) * 60 + alarm.get(Calendar.MINUTE);
        // The mod 1440 handles midnight: a start of 1435 and a chosen minute of 3 give (3 - 1435 +
        // 1440) % 1440 = 8.
        assertTrue(chosen + " outside " + start, (chosen - start + 1440) % 1440 < 10);
    }
}
