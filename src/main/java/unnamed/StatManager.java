/*
 * Stores statistics events in local tables and asks a reporter to upload once the network an event
 * needs is present. submit filters by level, then either dispatches on the caller's thread or
 * queues under queueLock for EventHandler, which calls dispatch on its own thread. dispatch turns
 * an event's policy into a table and a network rule. persist writes the event through writeEvent,
 * then records the send time and triggers the reporter when the rule holds. init must run before
 * any policy 4 event, as lastSendTime stays null until then.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class StatManager {
    public StatManager(Context context) {
        store = new DbManager(context);
        reporter = new StatManager2(context);
        monitor = new NetworkStateMonitor(context);
        this.context = context;
    }

    public void init() {
        // Reads the time persist saves under "l"; 0 means nothing has been sent.
        SharedPreferences sharedPreferences = context.getSharedPreferences("stat", Context.MODE_PRIVATE);
        lastSendTime = Long.valueOf(sharedPreferences.getLong("l", 0L));
        monitor.start();
        (new InitThread(this)).start();
        reporter.startWorker();
    }

    /**
     * Events with a level at or below the minimum, which StorageConfig gives as 0, are dropped
     * with false. With synchronize true the event is only queued and true comes back at once;
     * otherwise the storage result is returned.
     */
    public boolean submit(StatEvent event, boolean synchronize) {
        int minLevel = StorageConfig.getMinLevel(context);
        boolean result = false;
        if(event.getLevel() <= minLevel) {
            return result;
        } else if(synchronize) {
            return enqueue(event);
        } else {
            return dispatch(event);
        }
    }

    /**
     * Posts message 1 to handler, which must be set first; EventHandler takes the whole list at
     * once, so events queued before it runs share one batch.
     */
    private boolean enqueue(StatEvent event) {
        synchronized(this.queueLock) {
            pendingEvents.add(event);

            if(pendingEvents.size() > 0) {
                handler.sendEmptyMessage(1);
            }

            return true;
        }
    }

    /**
     * Policy 0 goes to "r" needing any network, 1 to "o" and 2 to "w" needing Wi-Fi. Policies 3
     * and 4 go to "o" and need any network for the manager's first dispatched event (3) or the
     * first send of a new day (4), and Wi-Fi otherwise. Other policies store nothing and return
     * false.
     */
    final boolean dispatch(StatEvent event) {
        boolean eventStored = false;
        // Every dispatch clears the flag whatever its policy, so a policy 3 event gets the looser
        // rule only if it comes first overall.
        boolean firstEvent = this.firstEvent;
        this.firstEvent = false;
        if (3 == event.getPolicy()) {
        	if (firstEvent) {
        		eventStored = persist(event, "o", 1);
        	} else {
        		eventStored = persist(event, "o", 0);
        	}
        } else if (4 == event.getPolicy()) {
        	if (!isSameDay()) {
        		eventStored = persist(event, "o", 1);
        	} else {
        		eventStored = persist(event, "o", 0);
        	}
        } else if (2 == event.getPolicy()) {
            eventStored = persist(event, "w", 0);
        } else if (event.getPolicy() == 0) {
            eventStored = persist(event, "r", 1);
        } else if (1 == event.getPolicy()) {
            eventStored = persist(event, "o", 0);
        }

        return eventStored;
    }

    /**
     * Compares year, month and day in the default time zone; a send at 23:59 yesterday gives
     * false. A stored 0 also gives false.
     */
    private boolean isSameDay() {
        boolean lastSendSameAsTodayInfo = false;
        if (this.lastSendTime.longValue() == 0L) {
            return lastSendSameAsTodayInfo;
        }

        Calendar lastSendDateInfo = Calendar.getInstance();
        lastSendDateInfo.setTimeInMillis(this.lastSendTime.longValue());

        Calendar todayDateInfo = Calendar.getInstance();

        if (todayDateInfo.get(Calendar.YEAR) != lastSendDateInfo.get(Calendar.YEAR)) {
            return lastSendSameAsTodayInfo;
        }
        if (todayDateInfo.get(Calendar.MONTH) != lastSendDateInfo.get(Calendar.MONTH)) {
            return lastSendSameAsTodayInfo;
        }
        if (todayDateInfo.get(Calendar.DAY_OF_MONTH) != lastSendDateInfo.get(Calendar.DAY_OF_MONTH)) {
            return lastSendSameAsTodayInfo;
        }

        lastSendSameAsTodayInfo = true;
        return lastSendSameAsTodayInfo;
    }

    /**
     * mustConnected 1 needs any network, 0 needs Wi-Fi. The send time is saved before the reporter
     * is asked, so later policy 4 events on the same day get the Wi-Fi rule. The result reflects
     * storage only.
     */
    private boolean persist(StatEvent statEvent, String tableName, int mustConnected) {

        boolean eventStored = writeEvent(tableName, statEvent);

        if (eventStored) {
            if ((mustConnected == 1 && AppUtils.isNetworkConnected(this.context))
                            || (mustConnected == 0 && AppUtils.isWifiConnected(this.context))) {
                this.lastSendTime = Long.valueOf(System.currentTimeMillis());

                SharedPreferences sharedPreferences = this.context.getSharedPreferences("stat", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong("l", this.lastSendTime.longValue());
                AppUtils.commitQuietly(editor);
                reporter.requestReport(mustConnected);
            }
        }
        return eventStored;
    }

    /**
     * number2 is cast to number1's class, so a mismatch throws and writeEvent returns false; a
     * null number2 gives null, and an unlisted class returns number1.
     */
    private Number addNumbers(Number number1, Number number2) {
        if (number2 == null) {
            return null;
        }

        Number result = number1;
        if (number1 instanceof Byte) {
            // byte and short sums are int arithmetic, so these branches box an Integer; for
            // example Byte 100 plus Byte 27 gives Integer 127.
            result = ((Byte) number1).byteValue() + ((Byte) number2).byteValue();
        } else if (number1 instanceof Short) {
            result = ((Short) number1).shortValue() + ((Short) number2)
                            .shortValue();
        } else if (number1 instanceof Integer) {
            result = Integer.valueOf(((Integer) number1).intValue() + ((Integer) number2).intValue());
        } else if (number1 instanceof Long) {
            result = Long.valueOf(((Long) number1).longValue() + ((Long) number2).longValue());
        } else if (number1 instanceof Float) {
            result = Float.valueOf(((Float) number1).floatValue() + ((Float) number2).floatValue());
        } else if (number1 instanceof Double) {
            result = Double.valueOf(((Double) number1).doubleValue() + ((Double) number2)
                            .doubleValue());
        } else if (number1 instanceof BigInteger) {
            result = ((BigInteger) number1).add((BigInteger) number2);
        } else if (number1 instanceof BigDecimal) {
            result = ((BigDecimal) number1).add((BigDecimal) number2);
        }

        return result;
    }

    /**
     * Behavior 1 sums into an existing row keyed by encoded id and tag, behavior 4 replaces, and
     * others insert; any exception, such as a failed parse or cast, returns false.
     */
    private boolean writeEvent(String tableName, StatEvent statEvent) {
        try {
            String eventId = StatCodec.encode(statEvent.getEventId());
            String extra = null;
            JSONObject jsonObject = null;

            // Only the JSON keys are encoded; values stay raw so later events can be summed into
            // them.
            if (1 == statEvent.getBehavior()) {
                if (9 == statEvent.getValueType()) {
                    if (statEvent.getValue() != null) {
                        jsonObject = (JSONObject) statEvent.getValue();
                    } else {
                        jsonObject = (JSONObject) parseValue(statEvent.getValueType(), statEvent.getValueString());
                    }

                    JSONObject encodedJsonObject = new JSONObject();
                    String plainText = null;
                    Iterator<String> iterator = jsonObject.keys();

                    while (iterator.hasNext()) {
                        plainText = iterator.next();
                        encodedJsonObject.put(StatCodec.encode(plainText), jsonObject.get(plainText));
                    }

                    jsonObject = encodedJsonObject;
                }

            } else if (4 == statEvent.getBehavior()) {
                if (statEvent.getValue() != null) {
                    extra = valueToString(statEvent.getValueType(), statEvent.getValue());
                } else {
                    extra = statEvent.getValueString();
                }
            } else if (3 == statEvent.getBehavior()) {
                if (statEvent.getValue() != null) {
                    extra = valueToString(statEvent.getValueType(), statEvent.getValue());
                } else {
                    extra = statEvent.getValueString();
                }
            } else if (statEvent.getValue() != null) {
                extra = StatCodec.encode(valueToString(statEvent.getValueType(), statEvent.getValue()));
            } else {
                extra = StatCodec.encode(statEvent.getValueString());
            }

            // end sits in finally, so it runs after every begin even when a write throws.
            DbSession statDatabase = this.store.getOrCreate(tableName);
            statDatabase.begin();
            boolean eventStored = false;

            try {
                if (1 != statEvent.getBehavior()) {
                    if (4 == statEvent.getBehavior()) {
                        eventStored = statDatabase.replace(eventId, statEvent.getValueType(), statEvent.getBehavior(), extra, statEvent
                                        .getTag());
                    } else {
                        eventStored = statDatabase.insert(eventId, statEvent.getValueType(), statEvent.getBehavior(), extra, statEvent
                                        .getTag());
                    }
                } else {
                    // No stored row yet means the first value is inserted unencoded, with the JSON
                    // keys already encoded above.
                    String extraFound = statDatabase.query(eventId, statEvent.getTag());

                    if (extraFound == null) {
                        String newEventStr = null;
                        if (9 == statEvent.getValueType()) {
                            newEventStr = valueToString(statEvent.getValueType(), jsonObject);
                        } else {
                            // The string form is preferred here, the reverse of the merge branch
                            // below.
                            if (statEvent.getValueString() != null) {
                                newEventStr = statEvent.getValueString();
                            } else {
                                newEventStr = valueToString(statEvent.getValueType(), statEvent.getValue());
                            }
                        }

                        eventStored = statDatabase.insert(eventId, statEvent.getValueType(), statEvent.getBehavior(), newEventStr, statEvent
                                        .getTag());
                    } else {
                        String newEventStrCode = null;
                        if (9 == statEvent.getValueType()) {
                            // Keys only in the new object are added and shared keys are summed:
                            // stored {"a":2} plus new {"a":1.5,"b":1} gives {"a":3.5,"b":1}. A
                            // non-numeric new value fails the cast.
                            JSONObject statValueJo = (JSONObject) parseValue(statEvent
                                            .getValueType(), extraFound);
                            Iterator<String> iterator = jsonObject.keys();

                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                Number newEventValue = (Number) jsonObject.get(key);

                                if (statValueJo.has(key)) {
                                    // Stored values parse back as Integer, Long or Double whatever
                                    // type was put, so whole numbers are summed as long, others as
                                    // double.
                                    Number storedValue = (Number) statValueJo.get(key);
                                    Number value = storedValue instanceof Double || newEventValue instanceof Double
                                                    || newEventValue instanceof Float
                                                    ? (Number) Double.valueOf(storedValue.doubleValue() + newEventValue.doubleValue())
                                                    : (Number) Long.valueOf(storedValue.longValue() + newEventValue.longValue());
                                    statValueJo.put(key, value);
                                } else {
                                    statValueJo.put(key, newEventValue);
                                }
                            }

                            newEventStrCode = valueToString(statEvent.getValueType(), statValueJo);
                        } else {
                            // Stored text is parsed with the event's value type, so with type 2 a
                            // stored "5" plus Integer 3 updates the row to "8".
                            Number statValue = (Number) parseValue(statEvent.getValueType(), extraFound);

                            Number newEventValue = null;
                            if (statEvent.getValue() != null) {
                                newEventValue = (Number) statEvent.getValue();
                            } else {
                                newEventValue = (Number) parseValue(statEvent.getValueType(), statEvent
                                                .getValueString());
                            }

                            newEventValue = addNumbers(statValue, newEventValue);
                            newEventStrCode = valueToString(statEvent.getValueType(), newEventValue);
                        }

                        eventStored = statDatabase.update(eventId, newEventStrCode, statEvent.getTag());
                    }
                }

            } finally {
                statDatabase.end();
            }

            return eventStored;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Type 10 gives bytes in the platform charset, 9 a JSONObject, 0 to 7 Byte, Short, Integer,
     * Long, Float, Double, BigInteger and BigDecimal, and others the text itself; bad numbers
     * throw NumberFormatException.
     */
    private static Object parseValue(int valueType, String value) throws JSONException {
        Object result = null;

        if (10 == valueType) {
            result = value.getBytes();
        } else if (9 == valueType) {
            result = new JSONObject(value);
        } else if (valueType == 0) {
            result = Byte.valueOf(Byte.parseByte(value));
        } else if (1 == valueType) {
            result = Short.valueOf(Short.parseShort(value));
        } else if (2 == valueType) {
            result = Integer.valueOf(Integer.parseInt(value));
        } else if (3 == valueType) {
            result = Long.valueOf(Long.parseLong(value));
        } else if (4 == valueType) {
            result = Float.valueOf(Float.parseFloat(value));
        } else if (5 == valueType) {
            result = Double.valueOf(Double.parseDouble(value));
        } else if (6 == valueType) {
            result = new BigInteger(value);
        } else if (7 == valueType) {
            result = new BigDecimal(value);
        } else {
            result = value;
        }

        return result;
    }

    /**
     * Mirrors parseValue for storage; a null value throws, which writeEvent turns into false.
     */
    private static String valueToString(int valueType, Object value) {
        return 10 == valueType ? new String((byte[]) value) : value.toString();
    }

    /**
     * Guards pendingEvents between enqueue and EventHandler.
     */
    final Object queueLock = new Object();
    /**
     * EventHandler replaces this list rather than clearing it, so enqueue never touches a drained
     * batch again.
     */
    ArrayList pendingEvents = new ArrayList();
    private final DbManager store;
    private final StatManager2 reporter;
    private final NetworkStateMonitor monitor;
    private final Context context;
    /**
     * Set until the first dispatch and used by policy 3.
     */
    private boolean firstEvent = true;
    /**
     * Null until init; 0 means no send is recorded.
     */
    private Long lastSendTime = null;
    /**
     * Receives enqueue's messages; it is not assigned in this class.
     */
    EventHandler handler;
}
