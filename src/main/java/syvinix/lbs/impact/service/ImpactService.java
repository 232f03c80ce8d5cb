/*
 * Runs impact detection as a started and bound service. On creation, if impact is enabled in
 * preferences and detection is switched on, it starts an ImpactListener and registers a system
 * screen on/off receiver plus a local ImpactReceiver for IMPACT_BROADCAST. scheduleImpactAlarm
 * sets the shared _isImpactScheduled flag and posts sendAlarm, which opens AlarmActivity as an
 * impact alarm. The static isRunning flag is set in onStartCommand and cleared in onDestroy, each
 * followed by a status notification refresh. onDestroy also stops the listener, unregisters the
 * receivers that were registered and clears the schedule flag.
 */
package syvinix.lbs.impact.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import syvinix.lbs.impact.listener.ImpactListener;
import syvinix.lbs.receivers.ImpactReceiver;
import syvinix.lbs.receivers.ScreenStateReceiver;
import syvinix.lbs.utils.Preferences;
import syvinix.lbs.utils.StatusNotification;
import syvinix.lwp.AlarmActivity;

public class ImpactService extends Service {
    private BroadcastReceiver screenOnOffReceiver;
    /**
     * Created along with the service, so it posts onto the thread that constructed it, which is
     * the main thread for a service; scheduled alarms therefore run there.
     */
    private Handler _timedProcessHandler = new Handler();
    /**
     * Static so other components can read it without binding; onCreate leaves it alone, so it
     * turns true only once onStartCommand runs.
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
    private ImpactListener _listener;
    private static Runnable _removeImpactSchedule = null;

    public static boolean _isImpactScheduled = false;

    public static final String IMPACT_BROADCAST = "IMPACT_BROADCAST";
    public static String IMPACT_STATUS = "impactStatus";
    ImpactReceiver impactReceiver;

    private Runnable _sendImpactAlarm = new Runnable() {
        @Override
        public void run() {
            sendAlarm();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        if (Preferences.IsImpactEnabled(this))
        {
            _listener = new ImpactListener(this);
            // Both preference checks must pass before anything starts, so with detection off
            // neither receiver exists and the null checks in onDestroy skip unregistering.
            if (Preferences.GetImpactDetectionStatus(this)) {
                _listener.Start();
                _removeImpactSchedule = new Runnable() {
                    @Override
                    public void run() {
                        removeImpactAlarmSchedule();
                    }
                };
                IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                screenOnOffReceiver = new ScreenStateReceiver();
                impactReceiver = new ImpactReceiver(this);
                // Screen events are system broadcasts and need a context registration, while
                // IMPACT_BROADCAST stays inside the app through LocalBroadcastManager; each must
                // be unregistered through the same manager it was registered with.
                registerReceiver(screenOnOffReceiver, filter);
                LocalBroadcastManager.getInstance(this).registerReceiver(impactReceiver,new IntentFilter(IMPACT_BROADCAST));
            }
        }
        else
        {
            if (_listener != null)
            {
                _listener.Stop();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        isRunning = true;
        try
        {
            // Refreshes the status notification after isRunning changes so it can reflect the
            // running state; a failure is only logged and does not stop the start.
            StatusNotification.Update(this);
        }
        catch (Exception ex)
        {
            Log.e(ImpactService.class.getSimpleName(), ex.getMessage());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (_listener != null)
        {
            _listener.Stop();
        }

        isRunning = false;
        try
        {
            StatusNotification.Update(this);
        }
        catch (Exception ex)
        {
            Log.e(ImpactService.class.getSimpleName(), ex.getMessage());
        }
        // The receivers are only registered when impact detection is active
        if (screenOnOffReceiver != null)
        {
            unregisterReceiver(screenOnOffReceiver);
        }
        if (impactReceiver != null)
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(impactReceiver);
        }
        removeImpactAlarmSchedule();
        super.onDestroy();
    }


    // Binder given to clients
    private final IBinder mBinder = new ImpactBinder();
    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    private class ImpactBinder extends Binder {
        public ImpactService getService() {
            // Return this instance so clients can call public methods
            return ImpactService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void scheduleImpactAlarm()
    {
        _isImpactScheduled = true;
        // A zero delay still goes through the handler queue, so sendAlarm runs on the handler's
        // thread on a later loop pass rather than inside the caller.
        _timedProcessHandler.postDelayed(_sendImpactAlarm,0l);
    }

    public void removeImpactAlarmSchedule()
    {
        _isImpactScheduled = false;
    }


    private void sendAlarm(){
        Intent intent = new Intent(this, AlarmActivity.class);
        intent.putExtra("alarmType", AlarmActivity.ALARM_TYPE_IMPACT);
        intent.putExtra("mandownType", 0);
        // NEW_TASK is needed to start an activity from a service context, which has no task of its
        // own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_FROM_BACKGROUND);
        startActivity(intent);
    }


}
