package unnamed;

public class UpdateInfoUtils {

    /**
     * The downloaded file's name under the upgrade folder: the last segment of its address.
     */
    public static String fileNameOf(UpdateInfo info) {
        return info.url.substring(info.url.lastIndexOf('/') + 1);
    }

    public static String titleOf(UpdateInfo info) {
        return info.title;
    }
}
