/*
 * Reports power-on and power-off events through MugApi when the device finishes booting or shuts
 * down, and starts LocationService at boot. Both actions are checked separately in the same
 * receiver. At boot, the location service is started whether or not the power-on event succeeded.
 */
package syvinix.lbs.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import syvinix.lbs.location.LocationService;
import syvinix.lbs.network.MugApi;
import syvinix.lbs.utils.Preferences;

/**
 * The BootCompletedReceiver receives the android boot completed intent
 * 
 * 
 */
public class BootCompletedReceiver extends BroadcastReceiver {
    /**
     * Instance tag used for the shutdown and general error logs. The boot failure log builds its
     * tag from the class name instead.
     */
    private String TAG = BootCompletedReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                // Caught on its own so that a failed power-on event still lets the location
                // service start below.
                try {
                    new MugApi(context, "Send Power On").SendPowerOnEvent(null);
                } catch (Exception ex) {
                    Log.e(BootCompletedReceiver.class.getName(), "Send power on event failed");
                }
                // this is the android boot completed intent
                Intent locationService = new Intent(context, LocationService.class);
                // The interval from preferences is passed under the LOCATION_SEND_INTERVAL key,
                // the same key ScreenStateReceiver uses.
                locationService.putExtra(LocationService.LOCATION_SEND_INTERVAL, Preferences.GetLocalizationInterval(context));
                // Reached on every boot-completed broadcast, after the power-on attempt, whatever
                // its outcome.
                context.startService(locationService);
            }
            if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
                try {
                    new MugApi(context, "Send Power Off").SendPowerOffEvent(null);
                } catch (Exception ex) {
                    Log.e(TAG, "Send power off event failed");
                }
            }
        } catch (Exception ex) {
            // Catches failures outside the inner handlers, such as starting the service or reading
            // preferences, so onReceive never throws.
            Log.e(TAG, ex.getMessage());
        }
    }

}
