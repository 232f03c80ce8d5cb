/*
 * Samples the accelerometer one window at a time and broadcasts each window's result locally as
 * MOTION_BROADCAST to the MotionReceiver registered in onCreate. A window starts with
 * requestSample: once on each start command, and again whenever the package-limited SHORT_REQUEST
 * broadcast, sent through shortRequestIntent, arrives. onSensorChanged fills SensorHelper's buffer
 * and stops listening when the window is full. It then reports whether the window's min/max spread
 * exceeded SHAKE_THRESHOLD, together with the last z value and the posture state. scheduleAlarm
 * posts a delayed man-down alarm screen, removeAlarm withdraws it, and onDestroy undoes everything
 * onCreate registered.
 */
package syvinix.lbs.nonmovement;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import syvinix.lbs.receivers.MotionReceiver;
import syvinix.lbs.utils.MotionLog;
import syvinix.lbs.utils.Preferences;
import syvinix.lbs.utils.SensorHelper;
import syvinix.lbs.utils.StatusNotification;
import syvinix.lwp.AlarmActivity;

/**
 * Watches for a phone that lies still. Each short request takes one window of accelerometer
 * samples and broadcasts it as "MOTION_BROADCAST" to the MotionReceiver, which schedules or
 * removes the non-movement alarm and sets the next short request.
 */
public class NonmovementService extends Service implements SensorEventListener {

    /**
     * The local broadcast carries three extras: isShaken (boolean), zAxis (double) and
     * motionStatus (SensorHelper's curr_state).
     */
    public static final String MOTION_BROADCAST = "MOTION_BROADCAST";
    /**
     * Action of the broadcast that shortRequestIntent sends. Each time it arrives, a new sample
     * window starts.
     */
    public static final String SHORT_REQUEST = "syvinix.lbs.nonmovement.SHORT_REQUEST";
    /**
     * A window whose magnitudes spread more than this many m/s² counts as shaken.
     */
    public static final double SHAKE_THRESHOLD = 3.0;

    /**
     * Set true in onStartCommand and false in onDestroy. Because it is static and public, other
     * code can read or set it without an instance, as AlarmTest does.
     */
    public static boolean isRunning = false;
    public static boolean IsRunning()
    {
        try {
            return isRunning;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True from scheduleAlarm until removeAlarm or onDestroy. It stays true after the alarm screen
     * has opened, since sendAlarm does not clear it.
     */
    public boolean isAlarmScheduled = false;
    public AlarmManager alarmManager;
    /**
     * onDestroy cancels any AlarmManager alarm that was set with this PendingIntent.
     */
    public PendingIntent shortRequestIntent;

    private SensorManager _sensorManager;
    private SensorHelper _sensorHelper = new SensorHelper();
    private int _sampleCount = 0;
    /**
     * Created on the thread that constructs the service, which is the main thread, so the delayed
     * alarm also runs there.
     */
    private Handler _timedProcessHandler = new Handler();
    private MotionReceiver _motionReceiver;

    private BroadcastReceiver _shortRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            requestSample();
        }
    };

    private Runnable _sendNonmovementAlarm = new Runnable() {
        @Override
        public void run() {
            sendAlarm();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        _sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        Intent shortRequest = new Intent(SHORT_REQUEST);
        shortRequest.setPackage(getPackageName());
        // Request code 0 with no flags means a matching PendingIntent already held by the system
        // is reused rather than replaced.
        shortRequestIntent = PendingIntent.getBroadcast(this, 0, shortRequest, 0);
        registerReceiver(_shortRequestReceiver, new IntentFilter(SHORT_REQUEST));

        _motionReceiver = new MotionReceiver(this);
        // Registered locally, so only LocalBroadcastManager broadcasts from this process, such as
        // the one sent in onSensorChanged, reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(_motionReceiver, new IntentFilter(MOTION_BROADCAST));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isRunning = true;
        try {
            StatusNotification.Update(this);
        } catch (Exception ex) {
            Log.e(NonmovementService.class.getSimpleName(), String.valueOf(ex.getMessage()));
        }
        // Every start command begins a new window and resets the sample count, even if a window is
        // already under way.
        requestSample();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Teardown mirrors onCreate. It also cancels a pending alarm screen, so destroying the
        // service while an alarm is scheduled opens no screen.
        _sensorManager.unregisterListener(this);
        unregisterReceiver(_shortRequestReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_motionReceiver);
        alarmManager.cancel(shortRequestIntent);
        _timedProcessHandler.removeCallbacks(_sendNonmovementAlarm);
        isAlarmScheduled = false;

        isRunning = false;
        try {
            StatusNotification.Update(this);
        } catch (Exception ex) {
            Log.e(NonmovementService.class.getSimpleName(), String.valueOf(ex.getMessage()));
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The alarm screen opens after the non-movement interval unless removeAlarm runs first.
     */
    public void scheduleAlarm() {
        isAlarmScheduled = true;
        // Posting twice without removeAlarm queues two runs. removeCallbacks then drops both,
        // because it removes every pending post of this runnable.
        _timedProcessHandler.postDelayed(_sendNonmovementAlarm, Preferences.GetNonMovementInterval(this));
        MotionLog.Add(this, "SCHEDULE ALARM");
    }

    public void removeAlarm() {
        isAlarmScheduled = false;
        _timedProcessHandler.removeCallbacks(_sendNonmovementAlarm);
        MotionLog.Add(this, "REMOVE ALARM");
    }

    private void sendAlarm() {
        Intent intent = new Intent(this, AlarmActivity.class);
        intent.putExtra("alarmType", AlarmActivity.ALARM_TYPE_MANDOWN);
        // NEW_TASK is required to start an activity from a non-activity context such as a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
        startActivity(intent);
    }

    /**
     * Listens to the accelerometer until one window of samples is full.
     */
    private void requestSample() {
        // Only the count bounds the window here; SensorHelper's buffer is not cleared.
        _sampleCount = 0;
        _sensorManager.registerListener(this, _sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;

        _sensorHelper.AddData(event.values[0], event.values[1], event.values[2]);
        // For example, with a buffer size of 20, nineteen events return here and the twentieth
        // ends the window.
        if (++_sampleCount < _sensorHelper.BUFF_SIZE) return;

        // Listening stops before the result is sent, so the sensor stays off until the next
        // requestSample.
        _sensorManager.unregisterListener(this);
        // Posture is computed from the full window plus the last sample's y value. Its result is
        // read back below as curr_state.
        _sensorHelper.postureRecognition(_sensorHelper.window, event.values[1]);
        double[] minmax = _sensorHelper.SetMinMax();

        Intent motion = new Intent(MOTION_BROADCAST);
        // Example: a min of 8.0 and a max of 12.5 give a spread of 4.5, which is above 3.0, so
        // isShaken is true. A spread of exactly 3.0 is not enough.
        motion.putExtra("isShaken", (minmax[1] - minmax[0]) > SHAKE_THRESHOLD);
        // Only the last sample's z value is sent, widened from float to double.
        motion.putExtra("zAxis", (double) event.values[2]);
        motion.putExtra("motionStatus", _sensorHelper.curr_state);
        LocalBroadcastManager.getInstance(this).sendBroadcast(motion);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
