package syvinix.lbs.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import syvinix.lbs.network.MugApi;

/**
 * The BatteryLevelReceiver receives the low battery notification of the android device
 * 
 */
public class BatteryLevelReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            // Only the battery low broadcast sends the low battery event.
            if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction())) {
                try {
                    // A failed send is caught here so the receiver always returns normally.
                    new MugApi(context, "Send Battery Low Event").SendBatteryLowEvent(null);
                } catch (Exception e) {
                }
            } 
        } catch (Exception e) {
        }
    }
}
