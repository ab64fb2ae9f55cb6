/*
 * Drives the Apply button of ThemesActivity through the launcher download flow under Robolectric,
 * with target/launcher.apk written in setUp as the file a separate server process serves. Each
 * test taps Apply and confirms the alert while the download runs on background threads. It then
 * polls the main looper with waitFor. The outcome is checked through alert and toast texts, the
 * progress dialog, started intents and the launcher_theme_gtx_preferences entries. The server's
 * log, read through ServerProcess.count, tells how many times the file was fetched.
 */
package com.qihoo360.launcher.theme.ic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.qihoo360.launcher.theme.gtx.R;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.ServerProcess;
import unnamed.StatusException;
import unnamed.ThemeLoadCallback;
import unnamed.UpdateInfo;

/**
 * Apply downloads the launcher from the stand-in update server and installs it.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * A relative path, so the file sits under the working directory of the test run; ServerProcess
     * hands this same path to the server.
     */
    private final File apk = new File("target/launcher.apk");

    /**
     * The CRC32 of these bytes, written in decimal, is the checksum the first test expects the
     * activity to store.
     */
    private final byte[] content = "the launcher's package".getBytes(StandardCharsets.UTF_8);

    private ThemesActivity activity;

    @Before
    public void setUp() throws Exception {
        Files.write(apk.toPath(), content);
        // Each test starts with writable external storage; the second test switches to read-only
        // to get the not-writeable message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(ThemesActivity.class).setup().get();
        // Runs the main-looper work posted during startup before any test taps a button.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("launcher_theme_gtx_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Taps Apply and returns the title of the alert it shows.
     */
    private String apply() {
        activity.findViewById(R.id.theme_apply_single).performClick();
        // Idling lets the alert posted by the click appear; its title then tells which alert Apply
        // chose, such as download_launcher or is_downloading.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private void confirm() {
        // Presses the positive button of whichever alert was shown last, then idles so the work
        // that the press posts runs on the main looper.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 300 times at 100 ms, about 30 seconds, and idles the main looper each round so
     * messages posted by background threads are handled. It returns false on time-out so that
     * assertTrue fails.
     */
    private boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    private String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void downloadsChecksAndInstallsTheLauncherThenInstallsAtOnce() throws Exception {
        final CRC32 crc = new CRC32();
        crc.update(content);
        try (ServerProcess server = new ServerProcess(apk)) {
            assertEquals(activity.getString(R.string.download_launcher), apply());
            confirm();
            assertTrue(activity.progressDialog.isShowing());

            final Intent[] started = new Intent[1];
            // The assignment inside the lambda keeps the intent, because getNextStartedActivity
            // takes it off the queue and a second call would return the next one.
            assertTrue(waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null));
            final File file = new File(Environment.getExternalStorageDirectory(), "360launcher/upgrade/launcher.apk");
            assertEquals(Intent.ACTION_VIEW, started[0].getAction());
            assertEquals(file.getAbsolutePath(), started[0].getData().getPath());
            assertArrayEquals(content, Files.readAllBytes(file.toPath()));
            assertEquals(String.valueOf(crc.getValue()), prefs().getString("last_downloading_checksum", null));
            assertEquals("launcher.apk", prefs().getString("last_downloading_filename", null));
            assertEquals(activity.getString(R.string.download_download_finish), ShadowToast.getTextOfLatestToast());
            assertFalse(activity.progressDialog.isShowing());
            assertFalse(prefs().getBoolean("isDownloading", true));
            // With zero tenths, count checks the log once without waiting; exactly one file
            // request shows the file was fetched a single time.
            assertEquals(1, server.count("file: /files/launcher.apk", 0));

            // A second Apply after a finished download installs the saved file at once: an install
            // intent starts right away and the request count stays at one.
            activity.findViewById(R.id.theme_apply_single).performClick();
            assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
            assertEquals(1, server.count("file: /files/launcher.apk", 0));
        }
    }

    @Test
    public void failuresShowTheirErrorAndLetApplyAskAgain() throws Exception {
        // The first attempt fails on read-only storage. It leaves no progress dialog and
        // isDownloading false, so Apply can ask again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        apply();
        confirm();
        assertEquals(activity.getString(R.string.download_error_not_writeable), latestMessage());
        assertFalse(activity.progressDialog.isShowing());
        assertFalse(prefs().getBoolean("isDownloading", true));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the attempt ends with the connection-check message; the saved
        // network is restored afterwards for the later stages.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(activity.getString(R.string.download_launcher), apply());
        confirm();
        assertEquals(activity.getString(R.string.download_checking_connection_failed), latestMessage());
        assertFalse(prefs().getBoolean("isDownloading", true));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // No server: the dialog closes and Apply asks again.
        assertEquals(activity.getString(R.string.download_launcher), apply());
        confirm();
        // No server is listening here, so the test waits for the progress dialog to close instead
        // of for a message.
        assertTrue(waitFor(() -> !activity.progressDialog.isShowing()));
        assertFalse(prefs().getBoolean("isDownloading", true));
        assertEquals(activity.getString(R.string.download_launcher), apply());

        try (ServerProcess server = new ServerProcess(apk)) {
            // The server has already read the file, so rewriting it now makes the served bytes
            // differ from the checksum it reports, and the validate-file toast follows.
            Files.write(apk.toPath(), "changed since the server read it".getBytes(StandardCharsets.UTF_8));
            confirm();
            assertTrue(waitFor(() -> activity.getString(R.string.download_error_validatefile)
                    .equals(ShadowToast.getTextOfLatestToast())));
            // One confirmed download whose checksum never matches is expected to request the file
            // three times.
            assertEquals(3, server.count("file: /files/launcher.apk", 0));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void applyRightAfterAFailedDownloadThatTickedDownloadsAgain() throws Exception {
        // In the stand-in's place: a server that holds the file until the download has ticked, with a
        // checksum that the file doesn't match.
        final CountDownLatch ticked = new CountDownLatch(1);
        final AtomicInteger fileRequests = new AtomicInteger();
        // Binds the same fixed loopback port that the reply's url names, so the file request comes
        // back to this server.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        // A cached pool lets a /files/ handler block on the latch without stopping other requests
        // from being served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/update", exchange -> reply(exchange, "{\"id\":\"1\",\"title\":\"launcher\","
                + "\"url\":\"http://127.0.0.1:8765/files/launcher.apk\",\"checksum\":\"0\"}"));
        server.createContext("/files/", exchange -> {
            fileRequests.incrementAndGet();
            try {
                // The reply is held until the test counts down, so the download is still running
                // while the main looper's clock moves on.
                ticked.await();
            } catch (InterruptedException ignored) {
            }
            reply(exchange, "the launcher's package");
        });
        server.start();
        try {
            apply();
            confirm();
            assertTrue(waitFor(() -> fileRequests.get() == 1));
            // Advancing the main looper clock by 2 seconds runs the posted tick, which the next
            // line expects to have stored a positive last_downloading_timestamp.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertTrue(prefs().getLong("last_downloading_timestamp", -1) > 0);
            ticked.countDown();
            assertTrue(waitFor(() -> activity.getString(R.string.download_error_validatefile)
                    .equals(ShadowToast.getTextOfLatestToast())));
            // The tick queued before the failure comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

            assertEquals(activity.getString(R.string.download_launcher), apply());
            confirm();
            // The second Apply must start a fresh download despite the late tick; the test waits
            // for six file requests across both downloads and for the dialog to close.
            assertTrue(waitFor(() -> fileRequests.get() == 6 && !activity.progressDialog.isShowing()));
        } finally {
            server.stop(0);
        }
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Sends status 200 with the exact body length; close ends the exchange so the client sees
        // a complete reply.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Test
    public void applyWhileADownloadRunsOnlySaysSo() {
        // A set downloading flag with a timestamp 3 seconds old makes Apply show is_downloading
        // instead of offering a download.
        prefs().edit().putBoolean("isDownloading", true)
                .putLong("last_downloading_timestamp", System.currentTimeMillis() - 3000).commit();
        assertEquals(activity.getString(R.string.is_downloading), apply());
        final AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        confirm();
        assertFalse(alert.isShowing());
        // Confirming that alert only closes it: no progress dialog is ever created.
        assertNull(activity.progressDialog);

        // The same flag with a timestamp 4 seconds old no longer counts as running, and Apply
        // offers the download again.
        prefs().edit().putLong("last_downloading_timestamp", System.currentTimeMillis() - 4000).commit();
        assertEquals(activity.getString(R.string.download_launcher), apply());
    }

    @Test
    public void errorCodesMapToTheirMessages() {
        final ThemeLoadCallback callback = new ThemeLoadCallback(activity, new UpdateInfo("1", "t", "u", "0"), activity);
        // Parallel arrays: codes 1 and 5 map to savefile, 2 and 3 to connection, 7 to
        // validatefile, and 4 to the general download_error.
        final int[] codes = {1, 5, 2, 3, 7, 4};
        final int[] messages = {R.string.download_error_savefile, R.string.download_error_savefile,
                R.string.download_error_connection, R.string.download_error_connection,
                R.string.download_error_validatefile, R.string.download_error};
        for (int i = 0; i < codes.length; i++) {
            callback.onError(codes[i]);
            assertEquals(activity.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
        for (int code = 0; code < 9; code++) {
            // Of the codes 0 to 8, only 1, 5, 6 and 7 are retryable.
            assertEquals(code == 1 || code == 5 || code == 6 || code == 7, new StatusException(code).isRetryable());
        }
    }
}
