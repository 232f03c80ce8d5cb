/*
 * Tracks screen on and off in static fields and, shortly after each screen-off, restarts the
 * non-movement and impact services if they report running. On that same delayed step it always
 * starts LocationService with the saved send interval. CameraButtonReceiver reads the static
 * isScreenOn flag.
 */
package syvinix.lbs.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import syvinix.lbs.impact.service.ImpactService;
import syvinix.lbs.location.LocationService;
import syvinix.lbs.nonmovement.NonmovementService;
import syvinix.lbs.utils.Preferences;

public class ScreenStateReceiver extends BroadcastReceiver {

    public static final String TAG = "NetworkService";
    /**
     * Set to the wall-clock time of the latest screen-off, and never reset on screen-on.
     */
    public static long screenOffTime = 0;

    /**
     * Delay, in milliseconds, before the restart runnable runs after a screen-off.
     */
    public static final int SCREEN_OFF_RECEIVER_DELAY = 500;
    /**
     * Starts true, so the screen counts as on until the first screen-off broadcast.
     */
    public static boolean isScreenOn = true;

    /**
     * Intents are kept on this receiver instance. A later screen-off on the same instance stops
     * and restarts the service, while the first one only starts it.
     */
    private Intent nonMovementIntent;
    private Intent impactIntent;
    private Intent locationIntent;

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            ScreenStateReceiver.isScreenOn = false;
            screenOffTime = System.currentTimeMillis();
            // restart the running services shortly after the screen was turned off
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Log.i(ScreenStateReceiver.TAG, "Runnable executing.");
                    // Each service is touched only when its IsRunning() reports true.
                    if (NonmovementService.IsRunning()) {
                        if (nonMovementIntent != null) {
                            context.stopService(nonMovementIntent);
                            context.startService(nonMovementIntent);
                        } else {
                            nonMovementIntent = new Intent(context, NonmovementService.class);
                            context.startService(nonMovementIntent);
                        }
                    }
                    if (ImpactService.IsRunning()) {
                        if (impactIntent != null) {
                            context.stopService(impactIntent);
                            context.startService(impactIntent);
                        } else {
                            impactIntent = new Intent(context, ImpactService.class);
                            context.startService(impactIntent);
                        }
                    }
                    // Built fresh each time, so the interval reflects the current preference, and
                    // started whether or not the service is already running.
                    locationIntent = new Intent(context, LocationService.class);
                    locationIntent.putExtra(LocationService.LOCATION_SEND_INTERVAL,
                            Preferences.GetLocalizationInterval(context));
                    context.startService(locationIntent);
                }
            };

            // Bound to the looper of the thread running onReceive, which for a broadcast receiver
            // is normally the main thread.
            Handler handler = new Handler();
            handler.postDelayed(runnable, SCREEN_OFF_RECEIVER_DELAY);
        }
        // Only sets the flag. Services are not restarted on screen-on.
        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            ScreenStateReceiver.isScreenOn = true;
        }
    }
}
