/*
 * Tests the portal client against the local HTTP stub provided by the TestSupport.Portal rule,
 * which records each query and answers with a settable status and body. It covers system
 * broadcasts that become event registrations, how HttpResult callbacks are delivered, and the
 * offline "eventbuffer" file that is replayed later. Requests complete in the background, so the
 * tests poll with waitFor and check the stub's recorded queries.
 */
package syvinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syvinix.lbs.location.LocationService;
import syvinix.lbs.network.MugApi;
import syvinix.lbs.network.Network;
import syvinix.lbs.utils.UrlBuffer;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {

    private Application app;
    @Rule
    public final TestSupport.Portal portal = new TestSupport.Portal();

    @Before
    public void setUp() throws Exception {
        app = TestSupport.install();
    }

    /** Records what a request handed back, and whether it came on the main thread. */
    private static class Result implements Network.HttpResult {
        /**
         * Kept in arrival order, so tests use the list size to tell how many callbacks have come
         * in.
         */
        final List<String> results = new ArrayList<String>();
        boolean onMainThread = true;

        public void OnSuccess(String result) {
            record("success:" + result);
        }

        public void OnError(String result) {
            record("error:" + result);
        }

        private void record(String text) {
            // Starts true and is ANDed, so one callback on any other thread makes it false for the
            // rest of the test.
            onMainThread &= Looper.myLooper() == Looper.getMainLooper();
            results.add(text);
        }
    }

    @Test
    public void systemEventsReachThePortalWithDeviceAndLastFix() throws Exception {
        // The static last fix is appended to event queries; a float of 8f prints as "8.0".
        LocationService.LastLocation = TestSupport.location("gps", 52.5, 4.25, 8f, 1000L);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.waitFor(() -> portal.received("event=POWERON&device=" + TestSupport.DEVICE));
        assertTrue(portal.received("/webservices/eventregistration?"));
        assertTrue(portal.received("&provider=gps&lat=52.5&lon=4.25&accuracy=8.0"));
        Intent location = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), location.getComponent().getClassName());
        // Boot also starts location tracking with a 60000 ms interval.
        assertEquals(60000, location.getIntExtra("locationsendinterval", 0));

        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        TestSupport.waitFor(() -> portal.received("event=POWEROFF"));
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        TestSupport.waitFor(() -> portal.received("event=BATTERYLOW"));
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        TestSupport.idle(0);
        // Battery okay sends nothing. The sleep gives any background request time to land, and the
        // count still matches POWERON, POWEROFF and BATTERYLOW.
        Thread.sleep(200);
        TestSupport.idle(0);
        assertEquals(3, portal.queries.size());
    }

    @Test
    public void repliesArriveOnTheMainThreadAndNon2xxGivesTheBody() throws Exception {
        final Result result = new Result();
        portal.body = "{\"Type\":\"SAFEGUARD\",\"Value\":\"60000\"}";
        new MugApi(app, "test").SendSafeGuardStartEvent(60000, result);
        TestSupport.waitFor(() -> result.results.size() == 1);
        // Status 200 hands the raw body to OnSuccess.
        assertEquals("success:" + portal.body, result.results.get(0));
        assertTrue(portal.received("event=SAFEGUARDSTART&device=" + TestSupport.DEVICE));
        assertTrue(portal.received("&timeout=60000"));

        // On 403, OnError receives the response body and not a status text.
        portal.status = 403;
        portal.body = "SAFEGUARD NOT SET FOR ACCOUNT";
        new MugApi(app, "test").SendSafeGuardStopEvent(result);
        TestSupport.waitFor(() -> result.results.size() == 2);
        assertEquals("error:SAFEGUARD NOT SET FOR ACCOUNT", result.results.get(1));

        // Port 1 on loopback refuses the connection, and that failure also arrives through
        // OnError.
        Network.SendRequest("http://127.0.0.1:1/refused", "GET", result);
        TestSupport.waitFor(() -> result.results.size() == 3);
        assertTrue(result.results.get(2).startsWith("error:"));

        TestSupport.setOnline(false);
        new MugApi(app, "test").SendSafeGuardAlarmEvent(result);
        TestSupport.waitFor(() -> result.results.size() == 4);
        assertTrue(result.results.get(3).startsWith("error:"));
        assertTrue(result.onMainThread);
        // The offline safeguard alarm reports an error and is not written to the buffer.
        assertFalse(app.getFileStreamPath("eventbuffer").exists());
    }

    @Test
    public void offlineEventsAreKeptAndSentWithTheNextOne() throws Exception {
        TestSupport.setOnline(false);
        new MugApi(app, "test").SendBatteryLowEvent(null);
        new MugApi(app, "test").SendPowerOffEvent(null);
        // Offline events go into the buffer file and none reaches the stub.
        assertTrue(app.getFileStreamPath("eventbuffer").exists());
        assertTrue(portal.queries.isEmpty());

        TestSupport.setOnline(true);
        new MugApi(app, "test").SendSosEvent(null);
        // The next event sent online first replays the buffered ones: three queries, and the file
        // is deleted.
        TestSupport.waitFor(() -> portal.queries.size() == 3 && !app.getFileStreamPath("eventbuffer").exists());
        assertTrue(portal.received("event=BATTERYLOW"));
        assertTrue(portal.received("event=POWEROFF"));
    }

    @Test
    public void streamDropsMalformedEntriesAndKeepsFailedOnes() throws Exception {
        portal.status = 500;
        // A non-URL entry is mixed with a real one that will fail with status 500.
        UrlBuffer.Add(app, "not a url");
        UrlBuffer.Add(app, portal.endpoint() + "eventregistration?event=SOS");
        UrlBuffer.Stream(app);
        TestSupport.waitFor(() -> portal.queries.size() == 1);
        Thread.sleep(300);
        String buffered = new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath("eventbuffer").toPath()));
        // After streaming, the malformed entry is gone and the failed URL stays, terminated by
        // ";". The sleep lets the stream finish writing.
        assertEquals(portal.endpoint() + "eventregistration?event=SOS;", buffered);
    }
}
