/*
 * Robolectric tests of the alarm screens against TestSupport.Portal, which records the queries it
 * receives. The first test runs the SOS program from StartupActivity through its countdown to the
 * SOS report, the confirmation dialog, the ACTION_ANSWER broadcast and the emergency call. The
 * second checks that man-down and impact alarms both report MANDOWN, and that offline an SOS goes
 * to the eventbuffer file instead of the portal. The third checks that cancel prevents any report,
 * and that the keyguard, alarm volume and services are put back when the screens are destroyed.
 */
package syvinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static syvinix.TestSupport.setPreference;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import syvinix.lbs.nonmovement.NonmovementService;
import syvinix.lbs.location.LocationService;
import syvinix.lwp.AlarmActivity;
import syvinix.lwp.R;
import syvinix.sos.StartupActivity;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private Application app;
    @Rule
    public final TestSupport.Portal portal = new TestSupport.Portal();

    @Before
    public void setUp() throws Exception {
        app = TestSupport.install();
        // Every test has this emergency number, so the call is expected to target tel:112.
        setPreference("pref_emergency_phone_number", "112");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Scans every broadcast the application has sent so far in the test, not only the latest one.
     */
    private boolean hasBroadcast(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) return true;
        }
        return false;
    }

    @Test
    public void sosProgramCountsDownAndAtZeroReportsCallsAndArmsAutoAnswer() throws Exception {
        // A whitelisted number makes the alarm send the ACTION_ANSWER broadcast awaited below. The
        // man-down test sets none and asserts that no such broadcast is sent.
        setPreference("whitelistedMobileNumber_0", "0612345678");
        Activity startup = Robolectric.setupActivity(StartupActivity.class);
        Intent started = shadowOf(startup).getNextStartedActivity();
        assertEquals(syvinix.sos.AlarmActivity.class.getName(), started.getComponent().getClassName());
        final Activity alarm = Robolectric.buildActivity(syvinix.sos.AlarmActivity.class, started).setup().get();
        assertEquals("SOS", text(alarm, R.id.label_alarmtype));
        // The countdown label starts at 10. The following idles of 3000 and 8000, 11000 in total,
        // carry it past zero before the report is awaited.
        assertEquals("10", text(alarm, R.id.label_countdown));
        // The first service the SOS alarm starts is LocationService.
        assertTrue(LocationService.class.getName().equals(shadowOf(app).getNextStartedService().getComponent().getClassName()));

        TestSupport.idle(3000);
        TestSupport.waitFor(() -> Integer.parseInt(text(alarm, R.id.label_countdown)) < 10);

        TestSupport.idle(8000);
        // Polled rather than asserted, because the report travels on Network's own request thread.
        TestSupport.waitFor(() -> portal.received("event=SOS&device=" + TestSupport.DEVICE));
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.alarmsend_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        TestSupport.waitFor(() -> hasBroadcast(Intent.ACTION_ANSWER));
        Intent call = shadowOf(alarm).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes to the emergency number set in setUp.
        assertEquals("tel:112", call.getDataString());

        // Confirming the dialog must finish the alarm screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle(0);
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void manDownAlarmsReportManDownAndOfflineTheyAreKeptForLater() throws Exception {
        // Both alarm types must report the same MANDOWN event and differ only in their label.
        int[] types = {AlarmActivity.ALARM_TYPE_MANDOWN, AlarmActivity.ALARM_TYPE_IMPACT};
        String[] labels = {app.getString(R.string.nonmovement), app.getString(R.string.impact)};
        for (int i = 0; i < types.length; i++) {
            final Activity alarm = Robolectric.buildActivity(AlarmActivity.class,
                    new Intent(app, AlarmActivity.class).putExtra("alarmType", types[i])).setup().get();
            TestSupport.idle(1000);
            final String label = labels[i];
            TestSupport.waitFor(() -> text(alarm, R.id.label_alarmtype).equals(label));
            TestSupport.idle(10000);
            // Exactly one query is expected per alarm. The list is cleared so the next iteration
            // counts from zero.
            TestSupport.waitFor(() -> portal.queries.size() == 1);
            assertTrue(portal.received("event=MANDOWN&device=" + TestSupport.DEVICE));
            portal.queries.clear();
        }
        // no whitelisted number: no auto-answer
        assertFalse(hasBroadcast(Intent.ACTION_ANSWER));

        // Offline, the SOS must end up in the eventbuffer file rather than at the portal, and the
        // dialog must show the no-network message.
        TestSupport.setOnline(false);
        final Activity offline = Robolectric.buildActivity(AlarmActivity.class,
                new Intent(app, AlarmActivity.class).putExtra("alarmType", AlarmActivity.ALARM_TYPE_SOS)).setup().get();
        TestSupport.idle(11000);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                        .equals(app.getString(R.string.alarmsend_message_nonetwork)));
        assertTrue(new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath("eventbuffer").toPath())).contains("event=SOS"));
        assertTrue(portal.queries.isEmpty());
    }

    private boolean keyguardEnabled() {
        return shadowOf(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test")).isEnabled();
    }

    @Test
    public void cancelStopsTheCountdownAndPutsTheServicesKeyguardAndVolumeBack() throws Exception {
        // Marks the non-movement service as running, so opening the alarm is expected to stop it,
        // as checked two statements later.
        NonmovementService.isRunning = true;
        setPreference("keyguardBypass", true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume 3 is below the maximum, so both the raise to maximum on open and the return to 3
        // on destroy are visible.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
        ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class).setup();
        assertEquals(NonmovementService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(keyguardEnabled());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        controller.get().findViewById(R.id.button_cancel).performClick();
        assertTrue(controller.get().isFinishing());
        // The lifecycle is driven all the way to destroy before the keyguard and volume are
        // checked.
        controller.pause().stop().destroy();
        assertTrue(keyguardEnabled());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // Idling past the countdown and briefly sleeping gives any stray report time to arrive, so
        // an empty query list shows that cancel stopped it.
        TestSupport.idle(12000);
        Thread.sleep(300);
        TestSupport.idle(0);
        assertTrue(portal.queries.isEmpty());
        // location was not running before the alarm, so it is stopped again
        Intent stopped = shadowOf(app).getNextStoppedService();
        // The second stopped service is LocationService, following the NonmovementService stop
        // seen earlier.
        assertEquals(LocationService.class.getName(), stopped.getComponent().getClassName());

        // The SOS alarm screen is held to the same keyguard and volume restoration.
        ActivityController<syvinix.sos.AlarmActivity> sos = Robolectric.buildActivity(syvinix.sos.AlarmActivity.class).setup();
        assertFalse(keyguardEnabled());
        sos.pause().stop().destroy();
        assertTrue(keyguardEnabled());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }
}
