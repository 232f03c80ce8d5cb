/*
 * Exercises the non-movement service. setUp starts the service with a 30-second interval. The
 * tests then feed accelerometer samples, fire its short-request alarm, send motion and charger
 * broadcasts, and check four things: the isAlarmScheduled flag, the newest motion log entry, any
 * recorded alarm activity, and the status notification. The order matters: a still window
 * schedules the alarm, firing the short request registers the sensor listener, and only then does
 * idle time run the countdown.
 */
package syvinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import syvinix.lbs.location.LocationService;
import syvinix.lbs.nonmovement.NonmovementService;
import syvinix.lbs.utils.MotionLog;
import syvinix.lwp.AlarmActivity;

@RunWith(RobolectricTestRunner.class)
public class NonmovementTest {

    private Application app;
    private NonmovementService service;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.install();
        // Set before the service is created, so its countdown is 30 s. The 29000 and 1500 ms idles
        // bracket that time.
        TestSupport.setPreference("manDownInterval", "30");
        service = Robolectric.buildService(NonmovementService.class).create().startCommand(0, 1).get();
    }

    /** One window of samples; shake adds to x on every other sample. */
    private void window(float x, float y, float z, float shake) {
        // Twenty samples per window. With shake 5, even indices give x = 14.8 and odd ones x =
        // 9.8. idle(0) then runs the queued main-thread work so the service has judged the window
        // before any assertion.
        for (int i = 0; i < 20; i++) {
            TestSupport.sample(x + (i % 2 == 0 ? shake : 0), y, z);
        }
        TestSupport.idle(0);
    }

    private void fireShortRequest() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Asserts that the next scheduled alarm is the service's short request, so the helper
        // fails if any other alarm was queued first.
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertEquals(service.shortRequestIntent, next.operation);
        alarms.fireAlarm(next);
        TestSupport.idle(0);
    }

    private String newestLogEntry() {
        // The log is appended in order, so the last element is the newest and the list must not be
        // empty.
        List<String> entries = MotionLog.GetAll(app);
        return entries.get(entries.size() - 1);
    }

    @Test
    public void aPhoneLyingStillGetsTheNonmovementAlarmAfterTheInterval() throws Exception {
        assertTrue(NonmovementService.IsRunning());
        // Steady gravity on x with a small z and no shake counts as lying still.
        window(9.8f, 0f, 0.5f, 0f);
        assertTrue(service.isAlarmScheduled);
        assertTrue(newestLogEntry().contains("SCHEDULE ALARM"));
        fireShortRequest();
        assertTrue(shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).hasListener(service));

        TestSupport.idle(29000);
        assertNull(shadowOf(app).getNextStartedActivity());
        // 29 s brings nothing, but a further 1.5 s (30.5 s in total) passes the interval and the
        // man-down alarm opens.
        TestSupport.idle(1500);
        Intent alarm = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), alarm.getComponent().getClassName());
        assertEquals(AlarmActivity.ALARM_TYPE_MANDOWN, alarm.getIntExtra("alarmType", 0));
    }

    @Test
    public void aShakeRemovesThePendingAlarm() throws Exception {
        window(9.8f, 0f, 0.5f, 0f);
        fireShortRequest();
        // A shaken window after scheduling cancels the alarm, and idling past 30 s then starts
        // nothing.
        window(9.8f, 0f, 0.5f, 5f);
        assertFalse(service.isAlarmScheduled);
        assertTrue(newestLogEntry().contains("REMOVE ALARM"));
        TestSupport.idle(31000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private boolean afterMotion(boolean scheduled, boolean shaken, double z, String status) {
        // Forces the starting state by calling scheduleAlarm or removeAlarm only when it differs,
        // then broadcasts one motion event and returns the resulting state. Each call reads as:
        // start state, shaken, z, status, giving the end state.
        if (scheduled != service.isAlarmScheduled) {
            if (scheduled) service.scheduleAlarm(); else service.removeAlarm();
        }
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(NonmovementService.MOTION_BROADCAST)
                .putExtra("isShaken", shaken).putExtra("zAxis", z).putExtra("motionStatus", status));
        TestSupport.idle(0);
        return service.isAlarmScheduled;
    }

    @Test
    public void motionReceiverBranches() {
        // Starting unscheduled, only the case that is unshaken, with z 0.5 and sitting, schedules.
        // A z of 9.8, a shake or standing each leave the alarm off.
        assertTrue(afterMotion(false, false, 0.5, "sitting"));
        assertFalse(afterMotion(false, false, 9.8, "sitting"));
        assertFalse(afterMotion(false, true, 0.5, "sitting"));
        assertFalse(afterMotion(false, false, 0.5, "standing"));
        // Once scheduled, standing keeps the alarm, but a shake or a z of 9.8 removes it.
        assertTrue(afterMotion(true, false, 0.5, "standing"));
        assertFalse(afterMotion(true, true, 0.5, "sitting"));
        assertFalse(afterMotion(true, false, 9.8, "sitting"));
        // With desktopMode off, a z of 9.8 no longer blocks or removes the alarm. The earlier rows
        // ran with whatever value install leaves, and under that value it does.
        TestSupport.setPreference("desktopMode", false);
        assertTrue(afterMotion(false, false, 9.8, "sitting"));
        assertTrue(afterMotion(true, false, 9.8, "sitting"));
    }

    private String statusText() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Reads the sub-text of the first notification and returns null when none is posted.
        return all.isEmpty() ? null : all.get(0).extras.getString(Notification.EXTRA_SUB_TEXT);
    }

    @Test
    public void chargerStopsAndStartsTheServiceAndTheStatusNotificationCounts() throws Exception {
        assertEquals("1 Services running...", statusText());
        // Plugging in the charger stops the service and its notification goes away.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        TestSupport.idle(0);
        assertEquals(NonmovementService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(statusText());

        // The static flag is set by hand, so the restarted service counts location as running too
        // and the text reads 2.
        LocationService.IsRunning = true;
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        TestSupport.idle(0);
        assertEquals(NonmovementService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("2 Services running...", statusText());

        // With non-movement disabled, a disconnect leaves only location counted.
        TestSupport.setPreference("enableNonMotion", false);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        TestSupport.idle(0);
        assertEquals("1 Services running...", statusText());
    }
}
