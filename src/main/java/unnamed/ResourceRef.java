package unnamed;

/**
 * One batch of stored events: its text, and the mark that DbSession.remove takes to delete it.
 */
final class ResourceRef {
    private final String events;

    private final long lastId;

    ResourceRef(String events, long lastId) {
        this.events = events;
        this.lastId = lastId;
    }

    public String getEvents() {
        return events;
    }

    /**
     * The highest _id in the batch. remove deletes every row up to it.
     */
    public long getLastId() {
        return lastId;
    }
}
