/*
 * Runs a full-screen alarm countdown and, if it is not cancelled first, reports the alarm and
 * places an emergency call. onCreate shows the window over the lock screen, sets the alarm stream
 * volume and ringtone, and adjusts the nonmovement, impact and location services. onResume reads
 * the alarm type from the intent and starts a CountDown. Each tick plays sound and vibrates on a
 * worker thread, then redraws the labels on the UI thread. When the countdown ends,
 * sendAlarmEvent, autoAnswerCall and callEmergencyNumber run in that order. Leaving the screen
 * cancels the countdown, and onDestroy restores the services, the keyguard and the volume found at
 * start.
 */
package syvinix.lwp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import syvinix.lbs.impact.service.ImpactService;
import syvinix.lbs.location.LocationService;
import syvinix.lbs.network.MugApi;
import syvinix.lbs.network.Network;
import syvinix.lbs.nonmovement.NonmovementService;
import syvinix.lbs.utils.AlarmUtil;
import syvinix.lbs.utils.AppConfig;
import syvinix.lbs.utils.PhoneUtil;
import syvinix.lbs.utils.Preferences;

public class AlarmActivity extends Activity {

    /**
     * Values of the "alarmType" intent extra; updateAlarmType and sendAlarmEvent compare against
     * them, so the three must stay distinct.
     */
    public static final int ALARM_TYPE_SOS = 270;
    public static final int ALARM_TYPE_MANDOWN = 447;
    public static final int ALARM_TYPE_IMPACT = 175;
    /**
     * Each service's state is recorded in onCreate so that onDestroy can return it to the state it
     * was found in.
     */
    private boolean _wasNonMovementServiceRunning = false;
    private boolean _wasLocationServiceRunning = false;
    private boolean _wasMandownServiceRunning = false;
    private CountDown countDown;
    private TextView _countdownLabel;
    private TextView _alarmTypeLabel;
    private Ringtone alarmSound;
    private boolean _wasPaused = false;
    /**
     * Stays SOS until onResume reads the intent extra. An unknown value is labelled SOS by
     * updateAlarmType but matches no branch in sendAlarmEvent, so no event is sent for it.
     */
    private int alarmType = ALARM_TYPE_SOS;
    private KeyguardManager.KeyguardLock _keyguardLock;
    private int _previousAlarmVolume;

    /**
     * Only one of these two listeners is ever set, chosen by API level in sendAlarmEvent.
     */
    private DialogInterface.OnDismissListener onDismissListener;
    private DialogInterface.OnCancelListener onCancelListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before the layout is set, so the lock-screen and screen-on flags are already on
        // the window when the content first appears.
        unlockScreen();
        setContentView(R.layout.activity_alarm);

        // Finishing here triggers onPause, which cancels the countdown. onFinish therefore never
        // runs and no alarm is sent.
        Button cancelButton = (Button) findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlarmActivity.this.finish();
            }
        });

        // Disable speaker (only when not in debug-mode)
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The alarm stream volume is set to maximum only outside debug mode with pre-alarm sound
        // enabled. In every other case it is set to 0. This changes the device-wide alarm stream,
        // so the volume found here is put back in onDestroy.
        _previousAlarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        int volume = 0;
        boolean preAlarmSoundEnabled = Preferences.GetPreAlarmSoundEnabled(this);
        if (AppConfig.IsDebugMode(this) == false && preAlarmSoundEnabled == true) {
            volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        }
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

        // The ringtone may be null. It is handed to AlarmUtil because the countdown starts and
        // stops sound only through AlarmUtil calls.
        alarmSound = Preferences.GetAlarmSound(this);
        AlarmUtil.setAlarmSound(alarmSound);
        if (alarmSound != null) {
            alarmSound.setStreamType(AudioManager.STREAM_ALARM);
        }
        _alarmTypeLabel = (TextView) findViewById(R.id.label_alarmtype);
        _countdownLabel = (TextView) findViewById(R.id.label_countdown);

        // alarmType still holds its field default at this point, because onResume runs after
        // onCreate. The first countdown tick rewrites this label with the type from the intent.
        String alarmTypeString = updateAlarmType();

        _alarmTypeLabel.setText(alarmTypeString);
        // The preference is in milliseconds, and the integer division truncates before Math.round.
        // For example, 10500 ms is shown as 10.
        _countdownLabel.setText(String.format(getString(R.string.alarmcountdown), Math.round(Preferences.GetAlarmCountdownTime(this) / 1000)));

        // Restart nonmovement-service, when running
        _wasNonMovementServiceRunning = NonmovementService.IsRunning();
        // The service is restarted only when it is enabled and already running. If it was stopped,
        // it stays stopped.
        boolean nonmovementEnabled = AppConfig.IsNonmovementEnabled(this);
        if (nonmovementEnabled) {
            if (_wasNonMovementServiceRunning) {
                stopService(new Intent(this, NonmovementService.class));

                // NonmovementService
                Intent nonmovementservice = new Intent(this, NonmovementService.class);
                startService(nonmovementservice);
            }
        }

        // Disable ImpactService, when running
        _wasMandownServiceRunning = ImpactService.IsRunning();
        // The impact service stays stopped while the alarm screen exists. onDestroy starts it
        // again only if it was running here and is still enabled then.
        boolean mandownEnabled = AppConfig.IsImpactEnabled(this);
        if (mandownEnabled) {
            if (_wasMandownServiceRunning) {
                stopService(new Intent(this, ImpactService.class));
            }
        }

        // Start LocationService
        _wasLocationServiceRunning = LocationService.IsRunning();
        // If the service is already running, this start delivers the interval to it again instead
        // of creating a second instance.
        Intent locationService = new Intent(AlarmActivity.this, LocationService.class);
        locationService.putExtra(LocationService.LOCATION_SEND_INTERVAL, Preferences.GetLocalizationInterval(this));
        startService(locationService);
    }

    /**
     * Only maps alarmType to its label string and changes no state. The tick code calls it on
     * every second.
     */
    private String updateAlarmType() {
        String alarmTypeString = "";
        switch (this.alarmType) {
            case ALARM_TYPE_SOS:
                alarmTypeString = getString(R.string.sos);
                break;
            case ALARM_TYPE_MANDOWN:
                alarmTypeString = getString(R.string.nonmovement);
                break;
            case ALARM_TYPE_IMPACT:
                alarmTypeString = getString(R.string.impact);
                break;

            default:
                alarmTypeString = getString(R.string.sos);
                break;
        }
        return alarmTypeString;
    }


    @Override
    protected void onResume() {
        super.onResume();

        PhoneUtil.registerPhoneReceiver(this);

        // A missing extra falls back to SOS. Because this is read on each resume, the type always
        // follows the current intent.
        this.alarmType = getIntent().getIntExtra("alarmType", ALARM_TYPE_SOS);

        // Any previous timer is cancelled so that two countdowns never tick together. Each resume
        // restarts the countdown from the full preference time, not from where it stopped.
        if (countDown != null) {
            countDown.Cancel();
        }

        int countdownInterval = Preferences.GetAlarmCountdownTime(this);
        countDown = new CountDown(countdownInterval);
        countDown.start();

    }

    @Override
    protected void onPause() {
        _wasPaused = true;

        // The check is needed because autoAnswerCall may already have unregistered the receiver.
        if (PhoneUtil.isRegistered()) {
            PhoneUtil.unregisterPhoneReceiver(this);
        }

        // Cancel countdown
        if (countDown != null) {
            // Cancelling on pause means any interruption, such as Home, prevents the alarm from
            // firing. Setting the field to null lets onResume build a fresh timer.
            countDown.Cancel();
            countDown = null;
        }

        if (alarmSound != null && alarmSound.isPlaying()) {
            AlarmUtil.stopSound();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {

        // Enable nonmovement-service, when it was running before
        boolean nonmovementEnabled = AppConfig.IsNonmovementEnabled(this);
        // Both the recorded state and the current config must allow the service, so a service
        // disabled in the meantime is not restarted.
        if (_wasNonMovementServiceRunning && nonmovementEnabled) {
            Intent nonmovementservice = new Intent(this, NonmovementService.class);
            startService(nonmovementservice);
        }

        // Enable ImpactService, when it was running before
        boolean mandownEnabled = AppConfig.IsImpactEnabled(this);
        if (_wasMandownServiceRunning && mandownEnabled) {
            Intent impactService = new Intent(this, ImpactService.class);
            startService(impactService);
        }

        // Clear locationservice when not running before
        if (_wasLocationServiceRunning == false) {
            Intent locationService = new Intent(AlarmActivity.this, LocationService.class);
            stopService(locationService);
        }

        // The lock is non-null only when the keyguard bypass preference was on in unlockScreen.
        if (_keyguardLock != null) {
            _keyguardLock.reenableKeyguard();
        }
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, _previousAlarmVolume, 0);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Intentionally left blank, because you don't want the 'user' to cancel the activitie by clicking onBackPressed()
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The Home key ends the alarm screen the same way the cancel button does.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            finish();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Description: Disables keyguard.
     */
    @SuppressWarnings("deprecation")
    private void unlockScreen() {
        try {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

            //for disabling keyguard; onDestroy re-enables it through the same lock
            if (Preferences.IsKeyguardBypassEnabled(this)) {
                _keyguardLock = keyguardManager.newKeyguardLock("MandownKeyguard");
                _keyguardLock.disableKeyguard();
            } else {
                // Without the bypass preference, the keyguard is re-enabled through a fresh lock
                // with the same tag.
                keyguardManager.newKeyguardLock("MandownKeyguard").reenableKeyguard();
            }
        } finally {
            // This runs in finally, so the window flags are added even if the keyguard calls
            // throw; the exception still propagates afterwards.
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /**
     * Called from the onFinish worker thread, which is why the Toast and the dialog are posted
     * with runOnUiThread. A failed send only shows the exception message, and the dialog is still
     * shown afterwards.
     */
    private void sendAlarmEvent() {
        try {
            // what kind of alarm is it (sos / mandown / impact)
            if (this.alarmType == ALARM_TYPE_SOS) {
                new MugApi(this, "Send SOS").SendSosEvent(null);
            } else if (this.alarmType == ALARM_TYPE_MANDOWN) {
                new MugApi(this, "Send Non Movement").SendManDownEvent(null);
            } else if (this.alarmType == ALARM_TYPE_IMPACT) {
                new MugApi(this, "Send Impact").SendManDownEvent(null);
            }
        } catch (final Exception ex) {
            // This thread has no Looper, so the Toast is made on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AlarmActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }

        String dialogMessage;
        // Connectivity is checked after the send attempt, so the message reflects the network
        // state at that moment.
        if (Network.IsConnected(this)) {
            dialogMessage = getString(R.string.alarmsend_message);
        } else {
            dialogMessage = getString(R.string.alarmsend_message_nonetwork);
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(dialogMessage);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlarmActivity.this.finish();
                    }
                }
        );

        // AlertDialog.Builder.setOnDismissListener exists only from API 17, so older devices get a
        // cancel listener instead. On those devices the OK button still finishes the activity
        // through its own click handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            onDismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    AlarmActivity.this.finish();
                }
            };
            builder.setOnDismissListener(onDismissListener);
        } else {
            onCancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    AlarmActivity.this.finish();
                }
            };
            builder.setOnCancelListener(onCancelListener);
        }

        // The builder is filled on the worker thread, but the dialog is created and shown on the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.create().show();
            }
        });
    }

    private void callEmergencyNumber() {
        String numberToCall = Preferences.GetEmergencyNumber(this);
        // An empty number skips the call. ACTION_CALL dials immediately and needs the call
        // permission.
        if (!numberToCall.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + numberToCall));
            startActivity(intent);
        }
    }

    private void autoAnswerCall() {
        List<String> whiteListedNumbers = Preferences.GetWhiteListedNumbers(this);
        // With no whitelist, or with an empty entry in it, the phone receiver is unregistered so
        // incoming calls are not handled. Otherwise an ACTION_ANSWER broadcast is sent.
        if (whiteListedNumbers.size() <= 0 || whiteListedNumbers.contains("")) {
            PhoneUtil.unregisterPhoneReceiver(this);
            return;
        }
        Intent autoAnswer = new Intent(Intent.ACTION_ANSWER);
        sendBroadcast(autoAnswer);
    }

    private class CountDown extends CountDownTimer {

        /**
         * Created together with each CountDown from the enclosing activity; Cancel stops this
         * vibrator's vibration.
         */
        private Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        /**
         * -1 means no tick has been handled yet, so the first tick always vibrates.
         */
        private int _lastValue = -1;

        public CountDown(long millisInFuture) {
            // The extra 100 ms keeps the first tick on whole seconds. For 10000 ms, the first tick
            // sees about 10100 and shows 10; without the padding it would see about 9999 and show
            // 9.
            super(millisInFuture + 100, 1000);
        }

        @Override
        public void onTick(final long millisUntilFinished) {
            // Do not run this on the uithread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The division truncates: 9100 ms gives 9, and 999 ms gives 0.
                    final int currentValue = Math.round(millisUntilFinished / 1000);
                    //calc here instead of in UI thread
                    if (currentValue % 2 == 0 && AlarmUtil.isPlayingSound() == false) {
                        AlarmUtil.playSound();
                    }
                    // Ticks arrive about once per second, so the value usually changes and most
                    // ticks produce a 500 ms vibration.
                    if (_lastValue == -1 || _lastValue != currentValue) {
                        vibrator.vibrate(500);
                    }
                    _lastValue = currentValue;

                    // UI-Thread for drawing
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String alarmTypeString = updateAlarmType();
                            _alarmTypeLabel.setText(alarmTypeString);
                            _countdownLabel.setText(String.format(getString(R.string.alarmcountdown), currentValue));
                        }
                    });
                }
            }, "MT_LWP_COUNTDOWN_ONTICK").start();
        }

        @Override
        public void onFinish() {

            // Do not run this on the uithread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AlarmUtil.stopSound();

                    vibrator.vibrate(2000);

                    sendAlarmEvent();

                    autoAnswerCall();

                    callEmergencyNumber();
                }
            }, "MT_LWP_COUNTDOWN_FINISH").start();
        }

        public void Cancel() {
            // cancel() alone only stops future ticks, so the sound and the vibration are stopped
            // here as well.
            cancel();
            AlarmUtil.stopSound();
            vibrator.cancel();
        }
    }
}
