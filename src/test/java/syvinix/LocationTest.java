/*
 * Robolectric tests of LocationService and its location screen, with GPS and network providers
 * enabled on a shadow LocationManager. The tests check the following: starting the service sets
 * two alarms, the first requesting a fix and the second reporting it; a simulated fix becomes
 * LastLocation and is sent as FIXEDTIMEREPORT; and the network provider takes over when GPS gives
 * no fix. They also cover the pure rules for choosing, validating and measuring fixes. Some steps
 * set LocationService's static LastLocation and IsRunning directly, so the screen and the validity
 * rules read that shared state.
 */
package syvinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

import syvinix.lbs.location.LocationService;
import syvinix.lwp.MainActivity;
import syvinix.lwp.R;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private Application app;
    @Rule
    public final TestSupport.Portal portal = new TestSupport.Portal();
    private ShadowLocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.install();
        locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> startLocationService() {
        Robolectric.buildService(LocationService.class,
                new Intent(app, LocationService.class).putExtra("locationsendinterval", 60000)).create().startCommand(0, 1);
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        TestSupport.idle(0);
    }

    @Test
    public void alarmsRequestAFixThatBecomesLastLocationAndIsReported() throws Exception {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = startLocationService();
        assertTrue(LocationService.IsRunning());
        assertEquals(2, alarms.size());
        assertEquals(60000, alarms.get(0).getIntervalMs());
        // The second alarm triggers about 30000 after the first, half the interval, within a
        // tolerance of 1000.
        assertEquals(30000, alarms.get(1).getTriggerAtMs() - alarms.get(0).getTriggerAtMs(), 1000);

        // Firing the first alarm asks for a fix, and the simulated GPS fix then becomes
        // LastLocation.
        fire(alarms.get(0));
        Location fix = TestSupport.location(LocationManager.GPS_PROVIDER, 52.5, 4.25, 8f, System.currentTimeMillis());
        locationManager.simulateLocation(fix);
        TestSupport.idle(0);
        assertEquals(52.5, LocationService.LastLocation.getLatitude(), 0);

        // Firing the second alarm reports the last fix, so its provider and coordinates appear in
        // the query.
        fire(alarms.get(1));
        TestSupport.waitFor(() -> portal.received("event=FIXEDTIMEREPORT&device=" + TestSupport.DEVICE));
        assertTrue(portal.received("&provider=gps&lat=52.5&lon=4.25"));
    }

    @Test
    public void withoutAGpsFixTheNetworkProviderTakesOverAfterTheIntervalRule() throws Exception {
        fire(startLocationService().get(0));
        // There is no network listener at 29000 but there is one by 31000, so the fallback comes
        // at about 30000 without a GPS fix.
        TestSupport.idle(29000);
        assertTrue(locationManager.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        TestSupport.idle(2000);
        assertFalse(locationManager.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        locationManager.simulateLocation(TestSupport.location(LocationManager.NETWORK_PROVIDER, 51, 4, 500f, System.currentTimeMillis()));
        TestSupport.idle(0);
        assertEquals(LocationManager.NETWORK_PROVIDER, LocationService.LastLocation.getProvider());

        // with GPS off the network provider is asked at once
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Broadcasting straight to LocationRequester asks for a fix without waiting for an alarm.
        app.sendBroadcast(new Intent(app, syvinix.lbs.location.LocationRequester.class));
        TestSupport.idle(0);
        assertTrue(locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertFalse(locationManager.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());

        // without the location permission no fix is asked for
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        app.sendBroadcast(new Intent(app, syvinix.lbs.location.LocationRequester.class));
        TestSupport.idle(0);
        assertTrue(locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void locationScreenShowsTheLastFixOrNoLocationAndSendsIt() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        activity.findViewById(R.id.button_location).performClick();
        activity.getFragmentManager().executePendingTransactions();
        // With no LastLocation, the provider label reads "No location". The send pressed here
        // reaches nothing, since only one query is counted after the second press.
        TestSupport.waitFor(() -> text(activity, R.id.label_provider).equals("No location"));
        activity.findViewById(R.id.button_sendfix).performClick();
        TestSupport.idle(0);

        // A fix 90000 old with a speed of 10 m/s: the screen shows 10.00 m/s and 36.00 km/h (10 ×
        // 3.6), and coordinates to six decimals.
        Location fix = TestSupport.location("gps", 52.5, 4.25, 8f, System.currentTimeMillis() - 90000);
        fix.setSpeed(10f);
        LocationService.LastLocation = fix;
        // Set directly, without starting the service, for the screen to read.
        LocationService.IsRunning = true;
        TestSupport.waitFor(() -> text(activity, R.id.label_provider).equals("Gps"));
        assertEquals("52.500000\r\n4.250000", text(activity, R.id.label_location));
        assertEquals("8.0", text(activity, R.id.label_accuracy));
        assertEquals("10.00", text(activity, R.id.label_ms));
        assertEquals("36.00", text(activity, R.id.label_kmh));
        assertFalse(text(activity, R.id.label_relativedate).isEmpty());

        activity.findViewById(R.id.button_sendfix).performClick();
        TestSupport.waitFor(() -> portal.received("event=FIXEDTIMEREPORT"));
        assertEquals(1, portal.queries.size());
        controller.pause();
    }

    @Test
    public void bestFixValidityAndDistanceRules() throws Exception {
        long now = System.currentTimeMillis();
        Location best = TestSupport.location("gps", 52, 4, 10f, now);
        // A null on either side yields the other fix. With equal accuracy, the more recent fix is
        // kept, and on equal time and accuracy the second argument is returned.
        assertSame(best, LocationService.GetBestLocation(null, best));
        assertSame(best, LocationService.GetBestLocation(best, null));
        assertSame(best, LocationService.GetBestLocation(best, TestSupport.location("gps", 52, 4, 20f, now + 1000)));
        assertSame(best, LocationService.GetBestLocation(best, TestSupport.location("gps", 52, 4, 10f, now - 1000)));
        Location older = TestSupport.location("gps", 52, 4, 10f, now - 1000);
        assertSame(older, LocationService.GetBestLocation(TestSupport.location("gps", 52, 4, 10f, older.getTime()), older));
        Location worseNewer = TestSupport.location("gps", 52, 4, 40f, now + 1000);
        assertSame(worseNewer, LocationService.GetBestLocation(worseNewer, best));
        assertSame(best, LocationService.GetBestLocation(TestSupport.location("network", 52, 4, 40f, now + 1000), best));
        assertSame(best, LocationService.GetBestLocation(TestSupport.location("gps", 52, 4, 15f, now + 1000), best));

        // One degree of latitude at the same longitude is about 111.13 km, and a null second fix
        // gives 0.
        assertEquals(111.13, LocationService.GetDistanceFromLatLongInKm(best, TestSupport.location("gps", 53, 4, 1f, now)), 0.01);
        assertEquals(0, LocationService.GetDistanceFromLatLongInKm(best, null), 0);

        assertTrue(LocationService.IsLocationValid(best));
        // With the last fix 60000 old, a jump of 0.02° (about 2.22 km) is valid and 0.03° (about
        // 3.33 km) is not.
        LocationService.LastLocation = TestSupport.location("gps", 52, 4, 10f, now - 60000);
        assertTrue(LocationService.IsLocationValid(TestSupport.location("gps", 52.02, 4, 10f, now)));
        assertFalse(LocationService.IsLocationValid(TestSupport.location("gps", 52.03, 4, 10f, now)));

        // HasProvider needs GPS: with only the network provider enabled, it returns false.
        assertTrue(LocationService.HasProvider(app));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertFalse(LocationService.HasProvider(app));
    }
}
