/*
 * Checks how the installed app reacts to hardware-key broadcasts and how it reads its settings and
 * motion log. Each test starts from TestSupport.install(), so static service flags and the local
 * broadcast manager from earlier tests do not carry over.
 */
package syvinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syvinix.lbs.utils.AppConfig;
import syvinix.lbs.utils.MotionLog;
import syvinix.lbs.utils.Preferences;
import syvinix.lwp.AlarmActivity;

@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.install();
    }

    /**
     * Consumes the next started activity from the shadow's queue; if none was started, the intent
     * is null and the test fails on it.
     */
    private void assertSosAlarmStarted() {
        Intent alarm = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), alarm.getComponent().getClassName());
        assertEquals(AlarmActivity.ALARM_TYPE_SOS, alarm.getIntExtra("alarmType", 0));
    }

    @Test
    public void cameraButtonAndSosKeyOpenTheSosAlarm() {
        // idle(0) delivers the queued broadcast without advancing the clock.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_CAMERA_BUTTON), null);
        TestSupport.idle(0);
        assertSosAlarmStarted();

        app.sendBroadcast(new Intent(AppConfig.getRedButton(app)));
        // After 500 ms of looper time no alarm has opened, but by 1100 ms it has, so the red
        // button acts only after a delay in that range.
        TestSupport.idle(500);
        assertNull(shadowOf(app).getNextStartedActivity());
        TestSupport.idle(600);
        assertSosAlarmStarted();
    }

    @Test
    public void settingsInSecondsAndTheMotionLogFormat() throws Exception {
        // Settings are stored in seconds and returned in milliseconds: the string "30" yields
        // 30000, and the defaults give 60000 and 10000.
        assertEquals(60000, Preferences.GetLocalizationInterval(app));
        assertEquals(60000, Preferences.GetNonMovementInterval(app));
        assertEquals(10000, Preferences.GetAlarmCountdownTime(app));
        TestSupport.setPreference("alarmCancelInterval", "30");
        assertEquals(30000, Preferences.GetAlarmCountdownTime(app));
        assertEquals(3.0, Preferences.GetImpactDetectionCategory(app), 0);

        MotionLog.Add(app, "one");
        MotionLog.Add(app, "two");
        List<String> entries = MotionLog.GetAll(app);
        assertEquals(2, entries.size());
        // Index 1 is the second entry added, so order is kept; each entry is a time, a colon and a
        // newline, the text, then a line of 16 dashes.
        assertEquals(true, entries.get(1).matches("\\d\\d:\\d\\d:\\d\\d:\ntwo\n-{16}"));
        MotionLog.Remove(app);
        assertEquals(0, MotionLog.GetAll(app).size());

        // a log that can't be written drops the entry instead of hanging
        assertTrue(app.getFileStreamPath(AppConfig.MotionLogFilename(app)).mkdir());
        // A daemon thread cannot keep the JVM alive if Add blocks, and join(5000) bounds the wait
        // before checking that it ended.
        Thread add = new Thread(() -> MotionLog.Add(app, "three"));
        add.setDaemon(true);
        add.start();
        add.join(5000);
        assertFalse(add.isAlive());
    }
}
