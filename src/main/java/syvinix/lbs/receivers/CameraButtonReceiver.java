/*
 * Turns a camera-button broadcast into an SOS alarm by opening AlarmActivity, but only when
 * AppConfig reports the physical button as enabled. The screen-state check reads the static flag
 * that ScreenStateReceiver keeps.
 */
package syvinix.lbs.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import syvinix.lbs.utils.AppConfig;
import syvinix.lwp.AlarmActivity;

/**
 * The CameraButtonReceiver Class
 * 
 * 
 */
public class CameraButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (AppConfig.IsPhysicalButtonEnabled(context)) {
                // Aborts before the action is checked, so while the setting is on, every broadcast
                // that reaches this receiver is consumed.
                abortBroadcast();
                if (intent.getAction().equals(
                        Intent.ACTION_CAMERA_BUTTON)
                        || (intent.getAction().equals("android.intent.action.CAMERA_BUTTON")
                        && !ScreenStateReceiver.isScreenOn)) {
                    activateAlarm(context);
                }
            }
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * The alarm type is passed as the "alarmType" extra. NEW_TASK is needed because a receiver's
     * context is not an Activity.
     */
    private void activateAlarm(Context context) {
            Intent alarmActivityIntent = new Intent(context, AlarmActivity.class);
            alarmActivityIntent.putExtra("alarmType", AlarmActivity.ALARM_TYPE_SOS);
            alarmActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);

            context.startActivity(alarmActivityIntent);
    }
}
