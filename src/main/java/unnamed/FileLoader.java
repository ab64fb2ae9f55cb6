/*
 * Downloads one URL to a file and verifies it against a checksum, trying again on retryable
 * failures. fetch loops over fetchOnce, which runs the request, the status check, the file
 * creation, the copy and the checksum in that order, each with its own failure code. Progress is a
 * volatile percentage, so another thread can poll it while the copy runs.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;

/**
 * Fetches one file over HTTP and checks it. Failures come as StatusException: 1 the file can't be
 * made, 2 no connection, 3 the server refused, 5 the transfer broke, 7 the checksum doesn't match.
 */
class FileLoader {
    private static final int TRIES = 3;

    private final Context context;

    private final RequestParams params;

    private volatile int progress = 0;

    FileLoader(Context context, RequestParams params) {
        this.context = context;
        this.params = params;
    }

    /**
     * 0 to 100.
     */
    int getProgress() {
        return progress;
    }

    /**
     * A retryable failure is tried again, TRIES times at the most.
     */
    void fetch(File file, String checksum) throws StatusException {
        // With TRIES at 3, a retryable failure on tries 1 and 2 loops again, and a third is thrown
        // because tried has reached 3; a failure that is not retryable is thrown at once.
        for (int tried = 1; ; tried++) {
            try {
                fetchOnce(file, checksum);
                return;
            } catch (StatusException e) {
                if (!e.isRetryable() || tried >= TRIES) {
                    throw e;
                }
            }
        }
    }

    private void fetchOnce(File file, String checksum) throws StatusException {
        // Reset on every try so that a retry starts its progress from zero, not from where the
        // failed try stopped.
        progress = 0;
        final HttpResponse response;
        try {
            response = LauncherUtils.createHttpClient().execute(new RequestBuilder().createRequest(context, params));
        } catch (IOException e) {
            throw new StatusException(2);
        }
        if (response.getStatusLine().getStatusCode() != 200) {
            throw new StatusException(3);
        }
        final OutputStream out;
        try {
            // The parent directories are made first so the stream can open on a new path; mkdirs'
            // result is not checked, and a failed open comes out as code 1.
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
        } catch (IOException e) {
            throw new StatusException(1);
        }
        InputStream in = null;
        try {
            in = LauncherUtils.openResponseStream(response);
            final long length = response.getEntity().getContentLength();
            final byte[] buffer = new byte[8192];
            long done = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                // Content length is -1 when the server doesn't send one; progress then stays at 0
                // until the copy ends. Example: 4096 of 16384 bytes gives 25.
                if (length > 0) {
                    progress = (int) (done * 100 / length);
                }
            }
        } catch (IOException e) {
            throw new StatusException(5);
        } finally {
            // Both streams are closed on every path, and a failed close of the file is dropped so
            // that it can't replace code 5.
            StreamUtils.closeQuietly(in);
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
        // Set to 100 once the copy ends, even when no length was known; the checksum is checked
        // only afterwards, so code 7 can follow a full bar.
        progress = 100;
        if (!StreamUtils.matchesChecksum(file, checksum)) {
            throw new StatusException(7);
        }
    }
}
