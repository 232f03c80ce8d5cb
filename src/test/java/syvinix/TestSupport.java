/*
 * Provides the pieces each Robolectric test builds on. install() puts the shared application into
 * a known state: permissions, device id, an accelerometer, and reset static service flags. Portal
 * is a JUnit rule whose before() starts an HTTP server and stores its URL as the portal endpoint
 * setting. The other helpers change settings, connectivity or sensor input, then move the main
 * looper forward. sample() relies on the accelerometer that install() registers. waitFor() is for
 * results that worker threads post back to the main thread.
 */
package syvinix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

import syvinix.lbs.impact.service.ImpactService;
import syvinix.lbs.location.LocationService;
import syvinix.lbs.nonmovement.NonmovementService;
import syvinix.lbs.receivers.ScreenStateReceiver;
import syvinix.lbs.utils.PhoneUtil;

/** Shared test set-up: the installed app, a local portal, waiting for the main thread. */
public class TestSupport {

    /**
     * install() sets this as the telephony device id.
     */
    public static final String DEVICE = "356938035643809";

    /**
     * A local HTTP server, run for each test as a rule, that records each request's query and
     * answers with status and body; the portal endpoint setting points at it.
     */
    public static class Portal extends ExternalResource {
        /**
         * The server's handler threads add entries while the test thread reads them; received()
         * holds the list's lock while iterating, as a synchronized list requires.
         */
        public final List<String> queries = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Both response fields are volatile, so a value the test sets is seen by the handler
         * thread on the next request.
         */
        public volatile int status = 200;
        public volatile String body = "OK";
        private HttpServer server;

        @Override
        protected void before() throws Exception {
            // Port 0 lets the system pick a free port, which endpoint() reads back; a backlog of 0
            // means the system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // Stores the path with the still-encoded query; a request without a query is
                // recorded with "null" after the question mark.
                queries.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getRawQuery());
                byte[] bytes = body.getBytes("UTF-8");
                // The length header must be the byte count, not the character count.
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
            // The setting is written after start() so the real port is known, and before the test
            // body runs.
            setPreference("portal5endpoint", endpoint());
        }

        public String endpoint() {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/webservices/";
        }

        /**
         * A substring match against any recorded query.
         */
        public boolean received(String part) {
            synchronized (queries) {
                for (String query : queries) {
                    if (query.contains(part)) return true;
                }
            }
            return false;
        }

        @Override
        protected void after() {
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    /** The app as installed: manifest permissions granted, an IMEI, the services' flags and local broadcasts cleared. */
    public static Application install() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(
                app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE);
        // The sensor manager then has an accelerometer to return to the app and to sample().
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // These static fields outlive a test, so a running flag set by one test would otherwise
        // carry into the next.
        LocationService.IsRunning = false;
        LocationService.LastLocation = null;
        NonmovementService.isRunning = false;
        ImpactService.isRunning = false;
        ScreenStateReceiver.isScreenOn = true;
        // The flag is private, so it is reset through reflection.
        java.lang.reflect.Field registered = PhoneUtil.class.getDeclaredField("isRegistered");
        registered.setAccessible(true);
        registered.set(null, false);
        // receivers left registered by earlier tests' screens go with the old manager
        java.lang.reflect.Field manager = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        manager.setAccessible(true);
        // Clearing the singleton makes the next lookup build a fresh manager with no receivers.
        manager.set(null, null);
        return app;
    }

    public static void setPreference(String key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // Booleans are stored as booleans and all else as strings; 30 becomes "30", the form the
        // seconds-based settings are read from.
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putString(key, String.valueOf(value));
        editor.commit();
    }

    public static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online means a connected Wi-Fi network; offline clears the active network, so
        // connectivity checks find none.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    public static Location location(String provider, double lat, double lon, float accuracy, long time) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    /** Sends one accelerometer sample to the registered listeners. */
    public static void sample(float x, float y, float z) {
        // Delivers only to listeners registered with this manager, using the sensor install()
        // added.
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, y, z}).build());
    }

    public static void idle(long millis) {
        // Moves the looper clock forward by millis and runs every task that becomes due; 0 runs
        // only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread, letting worker threads post to it, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of running main-thread tasks and 20 ms sleeps, about 6 seconds of real
        // time, before failing the test.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }
}
