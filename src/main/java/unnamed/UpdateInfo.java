package unnamed;

/**
 * The launcher's download information from the update server.
 */
public class UpdateInfo {
    private final String id;

    /**
     * These are package-visible so UpdateInfoUtils reads them without getters.
     */
    final String title;

    final String url;

    private final String checksum;

    public UpdateInfo(String id, String title, String url, String checksum) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.checksum = checksum;
    }

    public String getId() {
        return id;
    }

    /**
     * The file's CRC32 in decimal, as StreamUtils.checksumString gives it.
     */
    public String getChecksum() {
        return checksum;
    }
}
