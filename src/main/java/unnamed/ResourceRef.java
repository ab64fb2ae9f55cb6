package unnamed;

/**
 * One batch of stored events: its text, and the mark that DbSession.remove takes to delete it.
 */
final class ResourceRef {
    private final String name;

    private final long timestamp;

    ResourceRef(String name, long timestamp) {
        this.name = name;
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
