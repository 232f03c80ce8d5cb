/*
 * When LocationService holds a fix, restamps it with the current time and sends it as a fixed-time
 * report through MugApi, showing a short toast if the send throws; with no fix it does nothing.
 */
package syvinix.lbs.location;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.widget.Toast;

import syvinix.lbs.network.MugApi;

public class LocationSender extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(LocationService.LastLocation != null)
        {
            LocationService.LastLocation.setTime(System.currentTimeMillis());
            try
            {
                MugApi api = new MugApi(context,"sendEvent");
                api.SendFixedTimeReport(null);
            }
            catch (Exception e)
            {
                Toast.makeText(context, "FixedTimeReport Error", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
