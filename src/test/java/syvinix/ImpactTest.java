/*
 * Tests ImpactService end to end, and SensorHelper's posture and fall rules directly. The first
 * test feeds accelerometer samples through TestSupport.sample until a spike opens the impact
 * alarm. It then checks that screen-off restarts ImpactService and LocationService, and that a
 * destroyed service ignores a fall broadcast. The second test builds 20-value windows, all 9.8
 * except a chosen head, to pin down where posture classification and fall detection switch.
 */
package syvinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import syvinix.lbs.impact.service.ImpactService;
import syvinix.lbs.location.LocationService;
import syvinix.lbs.utils.SensorHelper;
import syvinix.lwp.AlarmActivity;

@RunWith(RobolectricTestRunner.class)
public class ImpactTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.install();
    }

    @Test
    public void aFallOpensTheImpactAlarmAndScreenOffRestartsTheServices() throws Exception {
        ServiceController<ImpactService> impact = Robolectric.buildService(ImpactService.class).create().startCommand(0, 1);
        assertTrue(ImpactService.IsRunning());
        // Nineteen resting samples at 9.8 open nothing; the twentieth, at 45, opens the alarm.
        for (int i = 0; i < 19; i++) {
            TestSupport.sample(0f, 0f, 9.8f);
        }
        TestSupport.idle(0);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        TestSupport.sample(0f, 0f, 45f);
        TestSupport.idle(0);
        Intent alarm = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), alarm.getComponent().getClassName());
        assertEquals(AlarmActivity.ALARM_TYPE_IMPACT, alarm.getIntExtra("alarmType", 0));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestSupport.idle(600);
        // The assertions expect ImpactService to be started before LocationService.
        assertEquals(ImpactService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        impact.destroy();
        assertFalse(ImpactService.IsRunning());
        // a stopped service no longer reacts to a fall
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(ImpactService.IMPACT_BROADCAST).putExtra(ImpactService.IMPACT_STATUS, "fall"));
        TestSupport.idle(0);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    /**
     * Runs posture recognition on the given window and y value, and returns the state it sets.
     */
    private static String posture(double ay, double... window) {
        SensorHelper helper = new SensorHelper();
        helper.window = window;
        helper.postureRecognition(window, ay);
        return helper.curr_state;
    }

    /**
     * Example: window(39.3) gives 39.3 followed by nineteen values of 9.8.
     */
    private static double[] window(double... head) {
        double[] window = new double[20];
        Arrays.fill(window, 9.8);
        System.arraycopy(head, 0, window, 0, head.length);
        return window;
    }

    @Test
    public void postureAndFallRules() throws Exception {
        // A flat window gives sitting with y 0 and standing with y 9.8. Alternating 12 and 9
        // counts as walking only with four full swings; two swings, or three plus a weaker 10.4
        // swing, give none.
        assertEquals("sitting", posture(0, window()));
        assertEquals("standing", posture(9.8, window()));
        assertEquals("none", posture(0, window(12, 9, 12, 9)));
        assertEquals("none", posture(0, window(12, 9, 12, 9, 12, 9, 10.4, 9)));
        assertEquals("walking", posture(0, window(12, 9, 12, 9, 12, 9, 12, 9)));

        SensorHelper helper = new SensorHelper(app);
        helper.curr_state = "sitting";
        // The sample (3, 4, 0) has magnitude 5, which goes into the window's last slot. The fresh
        // window's minimum is still 0.
        helper.AddData(3, 4, 0);
        assertEquals(5, helper.window[19], 0);
        assertEquals(0, helper.SetMinMax()[0], 0);
        helper.fallDetection();
        assertEquals("sitting", helper.curr_state);
        // At the default setting a head of 39.2, which is four times 9.8, is no fall, but 39.3 is.
        helper.window = window(39.2);
        helper.fallDetection();
        assertEquals("sitting", helper.curr_state);
        helper.window = window(39.3);
        helper.fallDetection();
        assertEquals("fall", helper.curr_state);

        // An impactCategory of 2.0 lowers the threshold so that 29.8 already counts as a fall.
        // curr_state is reset first because the earlier fall would otherwise remain.
        TestSupport.setPreference("impactCategory", "2.0");
        helper.curr_state = "sitting";
        helper.window = window(29.8);
        helper.fallDetection();
        assertEquals("fall", helper.curr_state);
    }
}
