/*
 * Runs a safeguard countdown as a started service. onStartCommand either resumes from a stored end
 * timestamp or asks the server through MugApi to start, and SafeGuardNetworkEvent turns the server
 * reply into start() or stop(). start() saves the end time, replaces any running CountDown and
 * broadcasts; CountDown broadcasts the remaining time about once a second, gives a five-minute
 * warning, and on finishing plays the alarm and calls sendSafeGuardAlarm. onDestroy cancels the
 * countdown and reports the stop to the server, whose reply goes through the same callback. The UI
 * follows all of this through local broadcasts using the four action names.
 */
package syvinix.lbs.safeguard;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import syvinix.lbs.network.MugApi;
import syvinix.lbs.network.Network;
import syvinix.lbs.utils.AppConfig;
import syvinix.lbs.utils.Preferences;
import syvinix.lwp.R;

import org.json.JSONObject;

public class SafeGuardService extends Service {

    /**
     * Local broadcast actions. ON_STOP may carry the boolean extra "isFailed", ON_UPDATE carries
     * "millisUntilEnd", and ON_FINISH carries "message" when the account has no safeguard set.
     */
    public static final String BROADCAST_ON_START = "SAFEGUARD_TIMER_START";
    public static final String BROADCAST_ON_STOP = "SAFEGUARD_TIMER_STOP";
    public static final String BROADCAST_ON_FINISH = "SAFEGUARD_TIMER_FINISHED";
    public static final String BROADCAST_ON_UPDATE = "SAFEGUARD_TIMER_UPDATE";

    private Context context = this;
    private CountDown countDown;
    /**
     * True once the five-minute warning has been given, or when the countdown started with less
     * than five minutes left. It is written by start() and by the tick threads.
     */
    private boolean hasPassedFiveMinuteTreshold = false;


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent carries neither a timestamp nor a timeout, so the service broadcasts a
        // failed stop and ends itself without being restarted.
        if (intent == null) {
            failed();
            stopSelf();
            return START_NOT_STICKY;
        }

        // resume a countdown from a stored end timestamp
        if (intent.hasExtra("timestamp")) {
            // -1 is the same value that stop() and onFinish store to mean no countdown, so it is
            // treated as nothing to resume.
            long fromSetting = intent.getLongExtra("timestamp", -1);
            if (fromSetting != -1) {
                // The timestamp is an absolute end time in epoch milliseconds, so resuming needs
                // no server call.
                start(fromSetting);
            }
        } else if (intent.hasExtra("safeguardTimeoutMillis")) {
            // ask the server to start safeguard with the chosen timeout
            try {
                MugApi mugApi = new MugApi(getBaseContext(), "Send Safeguard Start");
                // A missing extra would give a timeout of 0. The countdown starts only later, when
                // the server reply reaches SafeGuardNetworkEvent.OnSuccess.
                mugApi.SendSafeGuardStartEvent(intent.getLongExtra("safeguardTimeoutMillis", 0), new SafeGuardNetworkEvent());
            } catch (Exception ex) {
                Toast.makeText(context, "SafeguardStartWithTimeout Error", Toast.LENGTH_SHORT).show();
            }
        } else {

            // ask the server to start safeguard
            try {
                MugApi mugApi = new MugApi(getBaseContext(), "Send Safeguard Start");
                mugApi.SendSafeGuardStartEvent(new SafeGuardNetworkEvent());
            } catch (Exception ex) {
                Toast.makeText(context, "SafeguardStart Error", Toast.LENGTH_SHORT).show();
            }
        }

        // Service's default return value lets the system restart the service; such a restart
        // delivers a null intent, which takes the failure branch above.
        return super.onStartCommand(intent, flags, startId);
    }

    /***
     * Cancels the countdown and tells the server that safeguard stopped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The countdown is null if the server never confirmed a start.
        if (countDown != null)
            countDown.Cancel();

        try {
            MugApi mugApi = new MugApi(getBaseContext(), "Send Safeguard Stop");
            // A reply with Value "STOP" leads to stop(), which clears the stored time and
            // broadcasts ON_STOP.
            mugApi.SendSafeGuardStopEvent(new SafeGuardNetworkEvent());
        } catch (Exception ex) {
            Toast.makeText(context, "SafeguardStop Error", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**************** PRIVATE METHODS ****************/

    private void start(long timestamp) {

        // Persisted so that SafeguardFragment.onStart can restart the countdown after the UI or
        // the service is recreated.
        Preferences.SetSafeGuardTime(this, timestamp);

        // Only one countdown may tick, so any earlier timer, sound and vibration are cancelled
        // first.
        if (countDown != null)
            countDown.Cancel();

        // milliseconds
        long startTime = timestamp - System.currentTimeMillis();

        // Example: an end time 4 minutes away gives 240000 < 300000, so this is true and the
        // warning is skipped. Because 240000 is below 295000, onTick never plays the alarm either.
        hasPassedFiveMinuteTreshold = startTime < 300000;

        // An end time already in the past gives a value at or below zero, so the timer finishes
        // almost at once and runs the alarm path.
        countDown = new CountDown(startTime);
        countDown.start();

        Intent intent = new Intent(BROADCAST_ON_START);
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
    }

    private void stop() {
        // Storing -1 makes the fragment's "> 0" check skip resuming.
        Preferences.SetSafeGuardTime(this, -1);
        if (countDown != null)
            countDown.Cancel();

        Intent intent = new Intent(BROADCAST_ON_STOP);
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
    }

    /**
     * Reports failure as a stop with isFailed set. The stored time and any running countdown are
     * left unchanged.
     */
    private void failed() {
        Intent intent = new Intent(BROADCAST_ON_STOP);
        intent.putExtra("isFailed", true);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void safeguardNotEnabled(String message) {
        Intent timeElapsed = new Intent(BROADCAST_ON_FINISH);
        timeElapsed.putExtra("message", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(timeElapsed);
    }

    /***
     * Broadcasts that the countdown finished and sends the alarm to the server.
     */
    public void sendSafeGuardAlarm() {
        try {
            Intent timeElapsed = new Intent(BROADCAST_ON_FINISH);
            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(timeElapsed);
            MugApi mugApi = new MugApi(this, "Send SafeGuard Alarm");
            mugApi.SendSafeGuardAlarmEvent(null);
        } catch (Exception ex) {
            failed();
        }
    }

    /**************** INNER CLASSES ****************/

    private class CountDown extends CountDownTimer {

        /**
         * Both are obtained once per countdown and shared by the tick, finish and alarm threads.
         */
        private Vibrator vibrator;
        private Ringtone alarmSound;

        public CountDown(long millisInFuture) {
            // make sure the timer goes the whole value of the countdown
            super(millisInFuture + 100, 1000);

            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            // The alarm stream is set to its maximum, or muted in debug mode, each time a
            // countdown is created. FLAG_REMOVE_SOUND_AND_VIBRATE keeps the volume change itself
            // silent.
            int requiredVolume = (AppConfig.IsDebugMode(SafeGuardService.this)) ? 0 : audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, requiredVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

            try {
                alarmSound = Preferences.GetAlarmSound(SafeGuardService.this);
                if (alarmSound != null)
                    alarmSound.setStreamType(AudioManager.STREAM_ALARM);
            } catch (Exception ex) {
                // The countdown is still built. alarmSound may stay null, and startAlarm and
                // stopSound then do nothing.
                failed();
            }

        }

        @Override
        public void onFinish() {
            // The finish work runs on its own thread so the vibration and network call stay off
            // the timer's callback thread.
            Thread lineFinish = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The stored time is cleared first so a later fragment onStart does not resume
                    // an expired countdown.
                    Preferences.SetSafeGuardTime(context, -1);
                    stopSound();
                    vibrator.vibrate(2000);
                    startAlarm();
                    sendSafeGuardAlarm();
                }
            }, "MT_LWP_COUNTDOWN_FINISH");
            lineFinish.start();
        }

        @Override
        public void onTick(final long millisUntilFinished) {
            Thread lineTick = new Thread(new Runnable() {
                @Override
                public void run() {
                    // 5 minute warning: vibrate once, then play the alarm until 4:55
                    if (!hasPassedFiveMinuteTreshold && millisUntilFinished <= 300000) {
                        vibrator.vibrate(5000);
                        hasPassedFiveMinuteTreshold = true;
                    }
                    if (hasPassedFiveMinuteTreshold && millisUntilFinished >= 295000) {
                        startAlarm();
                    }

                    Intent intent = new Intent(BROADCAST_ON_UPDATE);
                    // Remaining milliseconds for the UI label.
                    intent.putExtra("millisUntilEnd", millisUntilFinished);
                    LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
                }
            }, "MT_LWP_COUNTDOWN_ONTICK");
            lineTick.start();
        }

        /**
         * The isPlaying check stops repeated ticks from restarting a sound that is already
         * playing.
         */
        private void startAlarm() {
            Thread lineAlarmSound = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (alarmSound != null && !alarmSound.isPlaying()) {
                        alarmSound.play();
                    }
                }
            }, "MT_LWP_ALARM_SOUND");
            lineAlarmSound.start();
        }

        /**
         * Stops the timer, the sound and the vibration together; start(), stop() and onDestroy all
         * rely on this.
         */
        public void Cancel() {
            this.cancel();
            stopSound();
            vibrator.cancel();
        }

        private void stopSound() {
            if (alarmSound != null && alarmSound.isPlaying()) {
                alarmSound.stop();
            }
        }
    }

    /**
     * Callback for the start and stop requests. A successful reply is JSON with "Type" and
     * "Value". Example: Type "SAFEGUARD" with Value "600000" gives an end time of now + 600000 ms
     * and calls start().
     */
    private class SafeGuardNetworkEvent implements Network.HttpResult {
        @Override
        public void OnSuccess(String result) {
            try {
                // parse the server response as json
                JSONObject jObj = new JSONObject(result);
                String type = jObj.getString("Type");
                String value = jObj.getString("Value");

                if (type.equals("SAFEGUARD") && !value.equals("STOP")) {
                    // value here is in Milliseconds
                    long startTime = Long.parseLong(value);
                    long timestamp = startTime + System.currentTimeMillis();
                    start(timestamp);
                } else if (type.equals("SAFEGUARD") && value.equals("STOP")) {
                    stop();
                } else {
                    // this should not be possible, fail if result comes here
                    throw new Exception("Safeguard not started");
                }
            } catch (Exception ex) {
                // Parse errors and unexpected types fall through to OnError. Their text never
                // matches the not-set check, so they always broadcast a failed stop.
                OnError("OnSuccess Exception");
            }
        }

        @Override
        public void OnError(String result) {
            // The server error text is matched as a substring to tell "no safeguard for this
            // account" apart from other failures.
            if (result.contains("SAFEGUARD NOT SET FOR ACCOUNT")) {
                String message = context.getString(R.string.safeguardnotenabled);
                safeguardNotEnabled(message);
            } else {
                failed();
            }
        }
    }
}
