/*
 * Holds one stored event's fields; a new record starts unsynced, with zero count and timestamp.
 */
package unnamed;

class EventRecord {
    public String  category;
    public String  eventId;
    public String  eventName;
    public String  extra;
    public String  label;
    public boolean synced;
    public int count;
    public long timestamp;

    EventRecord() {
        this.synced = false;
        this.count = 0;
        this.timestamp = 0L;
    }
}
