/*
 * Runs the app's statistics path end to end under Robolectric against a server that ServerProcess
 * runs on a freshly written file. The test grants READ_PHONE_STATE and sets a device id. It then
 * starts ThemesActivity and expects one first_start event and one accepted token, the digest of
 * the device id and UUID joined by an underscore. After that it checks that the stored count for
 * "r" drains to zero and that a second start leaves nothing stored. Last, it checks that a
 * connectivity broadcast and the send broadcast each schedule an alarm.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.qihoo360.launcher.theme.ic.ThemesActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The first start's event is stored, then reported to the stand-in stat server.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    /**
     * Reports whether sending the broadcast schedules a new alarm.
     */
    private static boolean alarmSetAfter(Context context, Intent broadcast) {
        final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancels any pending alarm for the send action first, so that an alarm from an earlier
        // step can't make the result true.
        alarms.cancel(PendingIntent.getBroadcast(context, 0,
                new Intent("com.qihoo360.launcher.stat.INTENT_ACTIONS_SEND"), PendingIntent.FLAG_NO_CREATE));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        context.sendBroadcast(broadcast);
        // Runs the main looper so that receivers of the broadcast have run before the alarm is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(alarms).getNextScheduledAlarm() != null;
    }

    @Test
    public void firstStartIsStoredThenReportedWithAnAcceptedToken() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
        final File apk = new File("target/stat.apk");
        // The file is written before it is handed to ServerProcess.
        Files.write(apk.toPath(), new byte[]{1, 2, 3});

        try (ServerProcess server = new ServerProcess(apk)) {
            Robolectric.buildActivity(ThemesActivity.class).setup();
            assertEquals(1, server.count("event: first_start", 300));
            final String token = StatCodec.digest("358240051111110_" + DeviceInfo.getUuid(app));
            assertEquals(1, server.count("token accepted: " + token, 0));
            // Polls at most 100 times, 100 ms apart (about 10 seconds), giving the report time to
            // run and empty the stored count for "r".
            for (int i = 0; i < 100 && StatRulesTest.rows(app, "r") > 0; i++) {
                Thread.sleep(100);
            }
            assertEquals(0, StatRulesTest.rows(app, "r"));

            // A second start records none: it would stay stored, as no report is due yet.
            Robolectric.buildActivity(ThemesActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            // Gives any work started by the second start a second to store something before the
            // count is checked.
            Thread.sleep(1000);
            assertEquals(0, StatRulesTest.rows(app, "r"));

            // The connectivity change and the report alarm reach the scheduler, which sets the next alarm.
            final Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
            // The network info is built with detailed state CONNECTED, type Wi-Fi, subtype 0,
            // available true and state CONNECTED.
            connected.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                    NetworkInfo.State.CONNECTED));
            assertTrue(alarmSetAfter(app, connected));
            assertTrue(alarmSetAfter(app, new Intent("com.qihoo360.launcher.stat.INTENT_ACTIONS_SEND")));
            // A refused data post would mean the token header did not match an accepted token.
            assertEquals(0, server.count("data refused", 0));
        }
    }
}
