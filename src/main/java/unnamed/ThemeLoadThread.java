/*
 * Makes one request for the update description on its own thread, parses the JSON reply into an
 * UpdateInfo stored on the activity, and posts message 3 to the activity's handler. A non-200
 * status, a network error or a missing JSON key instead clears the activity's downloading flag and
 * posts message 5.
 */
package unnamed;

import com.qihoo360.launcher.theme.gtx.R;
import com.qihoo360.launcher.theme.ic.ThemesActivity;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

/**
 * Fetches the launcher's download information from the update server, off the main thread; then
 * message 3 applies it. On failure the download state is reset and message 5 closes the dialog.
 */
public class ThemeLoadThread extends Thread {
    private final ThemesActivity activity;

    public ThemeLoadThread(ThemesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        InputStream in = null;
        try {
            final HttpResponse response = LauncherUtils.createHttpClient().execute((HttpUriRequest) LauncherUtils
                    .createHttpRequest(activity, activity.getString(R.string.update_url), true, true));
            // A non-200 reply becomes a StatusException so that it takes the same catch path as
            // I/O and JSON errors.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new StatusException(3);
            }
            in = LauncherUtils.openResponseStream(response);
            final JSONObject json = new JSONObject(StreamUtils.readToString(in));
            ThemesActivity.setUpdateInfo(activity, new UpdateInfo(json.getString("id"), json.getString("title"),
                    json.getString("url"), json.getString("checksum")));
            ThemesActivity.getHandler(activity).sendEmptyMessage(3);
        } catch (Exception e) {
            ThemesActivity.setDownloading(activity, false);
            ThemesActivity.getHandler(activity).sendEmptyMessage(5);
        } finally {
            // Runs on success and on failure; in is still null when the request or the status
            // check failed.
            StreamUtils.closeQuietly(in);
        }
    }
}
