/*
 * Switches NonmovementService on the charger state. Plugging in always stops it, and unplugging
 * starts it only when the non-movement preference is enabled. Each branch updates the static
 * running flag and then refreshes the status notification.
 */
package syvinix.lbs.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import syvinix.lbs.nonmovement.NonmovementService;
import syvinix.lbs.utils.Preferences;
import syvinix.lbs.utils.StatusNotification;

/**
 * The PowerConnectionReceiver receives the android power connected/disconnected
 * intent
 */
public class PowerConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A null action would throw here and be caught by the handler below, which only logs.
            if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                Intent nonMovementService = new Intent(context,
                        NonmovementService.class);
                context.stopService(nonMovementService);
                // The static flag is set by hand next to each start or stop, and
                // StatusNotification.Update is called only after it changes.
                NonmovementService.isRunning = false;
                StatusNotification.Update(context);
            } else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                // If the preference is off, the service is stopped on unplug too, so its state
                // always matches the setting at the time of the last power change.
                if (Preferences.IsNonMovementEnabled(context)) {
                    Intent nonMovementService = new Intent(context,
                            NonmovementService.class);
                    context.startService(nonMovementService);
                    NonmovementService.isRunning = true;
                    StatusNotification.Update(context);
                } else {
                    Intent nonMovementService = new Intent(context,
                            NonmovementService.class);
                    context.stopService(nonMovementService);
                    NonmovementService.isRunning = false;
                    StatusNotification.Update(context);
                }
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, leaving the service and flag as they were when
            // it was thrown.
            Log.e(PowerConnectionReceiver.class.getName(), "Could not receive data");
        }
    }
}
