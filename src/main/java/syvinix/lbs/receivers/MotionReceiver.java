/*
 * Decides, on each motion broadcast, whether NonmovementService's non-movement alarm should be
 * scheduled or removed. It then sets an immediate wake-up alarm with the service's
 * shortRequestIntent. The service's isAlarmScheduled flag, alarmManager and pending intent are
 * shared state read and changed here.
 */
package syvinix.lbs.receivers;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import syvinix.lbs.nonmovement.NonmovementService;
import syvinix.lbs.utils.Preferences;

/**
 * Receiver for motion updates used to detect when the device is not moved for some time
 * 
 * 
 */
public class MotionReceiver extends BroadcastReceiver {

    /**
     * The service supplies the context for preferences as well as the alarm state, so the receiver
     * reads no settings without it.
     */
    private NonmovementService _service;

    private static final String TAG = MotionReceiver.class.getSimpleName();

    public MotionReceiver(NonmovementService service) {
        _service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isShaken = intent.getBooleanExtra("isShaken", false);
        double backZAxis = intent.getDoubleExtra("zAxis", 0.0);
        boolean ignoreMovement = false;
        // In desktop mode, a z-axis reading above 8.0 marks the movement as ignored. For example,
        // desktop mode with zAxis 9.5 gives ignoreMovement true, while zAxis 7.0 leaves it false.
        if (Preferences.IsDesktopMode(_service) && backZAxis > 8.0) {
            ignoreMovement = true;
        }
        String motionStatus = intent.getStringExtra("motionStatus");

        StringBuilder logString = new StringBuilder();

        if (_service.isAlarmScheduled) {
            logString.append("PLANNED\n");
        } else {
            logString.append("NOT PLANNED\n");
        }

        // When an alarm is already planned, it is removed only if the movement is ignored or the
        // device was shaken. When no alarm is planned, one is scheduled only if neither holds and
        // the status is anything other than "standing". A missing motionStatus extra would fail at
        // equals here.
        if (_service.isAlarmScheduled) {
            if (ignoreMovement || isShaken) {
                _service.removeAlarm();
                logString.append("REMOVE ALARM\n");
            }
        } else {
            if (!ignoreMovement && !isShaken && !motionStatus.equals("standing")) {
                _service.scheduleAlarm();
                logString.append("SCHEDULE ALARM\n");
            }
        }

        // Adds tags for the reading to the log line, then the raw z value, for example "NOT
        // PLANNED\nSCHEDULE ALARM\nBCK : 9.5".
        if (ignoreMovement) {
            logString.append("(IGNR_MTN) ");
        }
        if (Preferences.IsDesktopMode(_service)) {
            logString.append("DSKTP_MD : ");
        }
        if (isShaken) {
            logString.append("SHKN : ");
        }
        if (backZAxis > 8.0) {
            logString.append("BCK : ");
        }
        logString.append(backZAxis);
        Log.v(TAG, " Schedule: " + logString.toString());

        // Runs on every broadcast, whatever branch was taken above. It sets an RTC_WAKEUP alarm
        // for the current time, so shortRequestIntent fires at once even if the device is asleep.
        _service.alarmManager.set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis(),
                _service.shortRequestIntent);
    }
}
