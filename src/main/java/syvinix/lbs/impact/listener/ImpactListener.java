/*
 * Turns accelerometer samples into posture and fall states and broadcasts the current state inside
 * the app. Each sample is passed to SensorHelper, which buffers it, classifies posture, checks for
 * a fall, and may run _finishAndSendResult. That runnable sends sensorHelper.curr_state on
 * ImpactService.IMPACT_BROADCAST through LocalBroadcastManager. Start registers the listener and
 * Stop unregisters it, both updating isRunning.
 */
package syvinix.lbs.impact.listener;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.v4.content.LocalBroadcastManager;

import syvinix.lbs.impact.service.ImpactService;
import syvinix.lbs.utils.SensorHelper;

public class ImpactListener implements SensorEventListener
{
    private Context mContext;
    private SensorManager sensorManager;
    private boolean isRunning;
    private SensorHelper sensorHelper;

    /**
     * Reads curr_state when it runs, not when it is handed to SendResult, so it always broadcasts
     * the latest state.
     */
    private Runnable _finishAndSendResult = new Runnable() {
        @Override
        public void run() {

            Intent mIntent = new Intent(ImpactService.IMPACT_BROADCAST);
            mIntent.putExtra(ImpactService.IMPACT_STATUS, sensorHelper.curr_state);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(mIntent);

        }
    };

    public ImpactListener(Context context)
    {
        mContext = context;
        sensorHelper = new SensorHelper(context);

        initialize();
    }

    /**
     * Clears the sample window and sets both states to "none". The constructor calls it, so a new
     * listener starts with no history.
     */
    public void initialize()
    {
        for (int i = 0; i <sensorHelper.BUFF_SIZE; i++) {
            sensorHelper.window[i] = 0;
        }

        sensorHelper.prev_state = "none";
        sensorHelper.curr_state = "none";
    }

    public boolean IsRunning() {
        return isRunning;
    }

    private void registerListener() {

        sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        // Samples arrive at the normal sensor delay, and each one triggers onSensorChanged.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void unregisterListener() {

        sensorManager.unregisterListener(this);
        isRunning = false;
    }

    public void Start() {

        registerListener();
        isRunning = true;

    }

    public void Stop() {

        unregisterListener();
        isRunning = false;

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // Only accelerometer events are handled; other sensor types are ignored.
        if (event.sensor.getType()==Sensor.TYPE_ACCELEROMETER) {

            sensorHelper.ax = event.values[0];
            sensorHelper.ay = event.values[1];
            sensorHelper.az = event.values[2];

            sensorHelper.AddData(sensorHelper.ax, sensorHelper.ay, sensorHelper.az);
            sensorHelper.postureRecognition(sensorHelper.window, sensorHelper.ay);
            sensorHelper.fallDetection();

            sensorHelper.SendResult(sensorHelper.curr_state, sensorHelper.prev_state, _finishAndSendResult);

            // prev_state is updated only after SendResult, so SendResult still sees a transition.
            // For example, going from "none" to a new state, it is called with both values before
            // they become equal on the next sample.
            if (!sensorHelper.prev_state.equalsIgnoreCase(sensorHelper.curr_state)) {

                sensorHelper.prev_state = sensorHelper.curr_state;
            }
        }

    }
}
