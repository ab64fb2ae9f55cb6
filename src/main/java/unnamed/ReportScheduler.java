/*
 * Schedules stat reports with one RTC alarm that broadcasts the send action back to its own
 * receiver. start registers that receiver for connectivity changes and the send action, then sets
 * the first alarm. The next time comes first from per-weekday windows stored in the stat
 * preferences, and otherwise from three default daily windows. The pending and retrying flags
 * record which source set the current alarm.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Date;

final class ReportScheduler {
    /**
     * Default windows in minutes since midnight, from start to end: 60-360 is
     * 01:00-06:00, 540-840 is 09:00-14:00, and 1020-1320 is 17:00-22:00.
     */
    private final Dimensions[] windows = new Dimensions[]{new Dimensions(this, 60, 360), new
            Dimensions(this, 540, 840), new Dimensions(this, 1020, 1320)};

    private IntentFilter filter = null;

    private BroadcastReceiver receiver = null;

    /**
     * True while the current alarm comes from a stored window; nextTodayDate sets it and clears it
     * again when no stored window matches.
     */
    private boolean pending = false;

    /**
     * True while the alarm targets an unreported default window today. It is cleared when every
     * window is past or reported and the alarm moves to tomorrow.
     */
    private boolean retrying = false;

    private final StatManager2 callback;

    private final Context context;

    // Entry points used by StatReceiver.
    static void dispatchConnectivityChange(ReportScheduler scheduler, Intent intent) {
        scheduler.onConnectivityChanged(intent);
    }

    static void dispatchStatAction(ReportScheduler scheduler, Intent intent) {
        scheduler.onStatAction(intent);
    }

    public ReportScheduler(StatManager2 callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    public void start() {
        registerReceiver();
        // Passing true lets the window that holds the current minute count, so the first alarm may
        // fall later within that window.
        scheduleAlarm(nextAlarmDate(true));
    }

    private void registerReceiver() {
        if (filter == null) {
            filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction("com.qihoo360.launcher.stat.INTENT_ACTIONS_SEND");
        }
        if (receiver == null) {
            receiver = new StatReceiver(this);
        }
        context.registerReceiver(receiver, filter);
    }

    private void onConnectivityChanged(Intent intent) {
        Bundle extras = intent.getExtras();
        NetworkInfo info = extras == null ? null : (NetworkInfo) extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);
        // On WiFi the report is requested at once. Elsewhere, if no alarm is pending or retrying
        // and the last report is missing or over a day old, an alarm is set within the next ten
        // minutes.
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                callback.requestReport(0);
                scheduleAlarm(nextAlarmDate(false));
            } else if (!pending && !retrying) {
                long last = context.getSharedPreferences("stat", Context.MODE_PRIVATE).getLong("l", 0);
                // A stored time of 0 means no report has been made yet. It becomes -1, so it
                // passes the test below just like a stale report.
                long span = last == 0 ? -1 : System.currentTimeMillis() - last;
                if (span < 0 || span > DateUtils.DAY_IN_MILLIS) {
                    final int m = currentMinute();
                    // Example: at 10:30 currentMinute is 631, so the window 631-641 gives a random
                    // time from 10:31 to 10:40 today.
                    scheduleAlarm(windowStartDate(new Dimensions(this, m, m + 10)));
                }
            }
        }
    }

    /**
     * On WiFi it reports and schedules the next window after now. Otherwise a matching stored
     * window is used without reporting. Failing that, it reports if any network is up and aims at
     * a later default window; with no network it may retry inside the current window.
     */
    private void onStatAction(Intent intent) {
        if (AppUtils.isWifiConnected(context)) {
            callback.requestReport(1);
            scheduleAlarm(nextAlarmDate(false));
        } else {
            Date date = nextTodayDate(true);
            if (pending) {
                scheduleAlarm(date);
            } else if (AppUtils.isNetworkConnected(context)) {
                callback.requestReport(1);
                scheduleAlarm(nextSlotDate(false));
            } else {
                scheduleAlarm(nextSlotDate(true));
            }
        }
    }

    private void scheduleAlarm(Date date) {
        Intent intent = new Intent();
        intent.setAction("com.qihoo360.launcher.stat.INTENT_ACTIONS_SEND");
        // Request code 0 with FLAG_CANCEL_CURRENT cancels the earlier PendingIntent for this
        // action, so only the newest alarm stays set.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, date.getTime(), sender);
    }

    /**
     * Stored windows are comma-separated start:end minute pairs under the weekday key, e.g.
     * 60:120,600:660. For minute 100 that gives 60-120 when today is true, and 600-660 otherwise.
     * A pair that fails to parse ends the search with null, as does a missing or blank value.
     */
    private Dimensions findWindow(int minute, boolean today) {
        try {
            String day = dayKey();
            String times = context.getSharedPreferences("stat", Context.MODE_PRIVATE).getString(day, null);
            if (times != null && times.trim().length() != 0) {
                String[] list = times.split(",");
                for (String time : list) {
                    String[] tl = time.split(":");
                    int start = Integer.parseInt(tl[0]);
                    int end = Integer.parseInt(tl[1]);
                    if (today && minute >= start && minute < end) {
                        return new Dimensions(this, start, end);
                    } else if (minute < start) {
                        return new Dimensions(this, start, end);
                    }
                }
            }
        } catch (Exception e) {
            /* ignore */
        }
        return null;
    }

    private Date nextTodayDate(boolean today) {
        final int minute = currentMinute();
        pending = true;
        Date date;
        Dimensions window = findWindow(minute, today);
        if (window != null) {
            date = randomDateInWindow(0, minute, window);
        } else {
            pending = false;
            date = null;
        }
        return date;
    }

    /**
     * A default window counts as reported when the last report time falls inside today's span of
     * it. Example at 07:00 (minute 421): the 01:00-06:00 window has passed, so an unreported
     * 09:00-14:00 window gives a random time from 09:00 to 13:59.
     */
    private Date nextSlotDate(boolean today) {
        final int minute = currentMinute();
        retrying = true;
        long last = context.getSharedPreferences("stat", Context.MODE_PRIVATE).getLong("l", 0);
        boolean reported;
        for (Dimensions window : windows) {
            reported = last != 0 && last >= timeToDate(window.start).getTime()
                    && last < timeToDate(window.end).getTime();
            if (!reported) {
                if (today && minute >= window.start && minute < window.end) {
                    return randomDateInWindow(0, minute, window);
                } else if (minute < window.start) {
                    return windowStartDate(window);
                }
            }
        }
        // When every window is passed or reported, retrying ends and the alarm goes to a random
        // time in tomorrow's first window.
        retrying = false;
        return windowDate(1, windows[0]);
    }

    /**
     * Example: 540 gives 09:00:00.000 today. Seconds and milliseconds are zeroed so that window
     * bounds compare exactly.
     */
    private Date timeToDate(int time) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, time / 60);
        calendar.set(Calendar.MINUTE, time % 60);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private Date nextAlarmDate(boolean today) {
        Date date = nextTodayDate(today);
        return date == null ? nextSlotDate(today) : date;
    }

    private Date windowStartDate(Dimensions window) {
        return randomDateInWindow(0, window.start, window);
    }

    private Date windowDate(int day, Dimensions window) {
        return randomDateInWindow(day, window.start, window);
    }

    /**
     * Starts at the later of minute and the window start, then adds a random offset below the
     * remaining span; e.g. minute 700 in 540-840 gives a time from 11:40 to 13:59. Seconds and
     * milliseconds keep the current time's values.
     */
    private Date randomDateInWindow(int day, int minute, Dimensions window) {
        minute = Math.max(minute, window.start);
        minute = minute + (int) (Math.random() * (window.end - minute));
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY, minute / 60);
        calendar.set(Calendar.MINUTE, minute % 60);
        return calendar.getTime();
    }

    /**
     * DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so the keys are the strings 1 to 7.
     */
    private String dayKey() {
        Calendar calendar = Calendar.getInstance();
        return String.valueOf(calendar.get(Calendar.DAY_OF_WEEK));
    }

    private int currentMinute() {
        Calendar calendar = Calendar.getInstance();
        int minute = calendar.get(Calendar.MINUTE);
        // The added one points to the next whole minute; e.g. 09:15 gives 556.
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + minute + 1;
    }

}
