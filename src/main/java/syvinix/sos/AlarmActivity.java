/*
 * Full-screen SOS alarm that counts down, then reports the alarm, handles call answering and dials
 * an emergency number. onCreate wakes and unlocks the screen, sets the alarm stream to its maximum
 * or to zero, restarts or stops the movement services and starts location reporting. onDestroy
 * undoes each of these from the values saved then. onResume reads the alarm type and starts a
 * CountDown whose ticks sound, vibrate and update the labels, while onPause cancels it, so leaving
 * the screen before it ends sends nothing. When it finishes, a background thread sends the event,
 * shows a result dialog and places the call.
 */
package syvinix.sos;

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
import android.support.annotation.NonNull;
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
import syvinix.lwp.R;

public class AlarmActivity extends Activity {

    /**
     * Alarm kinds, read from the "alarmType" intent extra in onResume; each one picks the label in
     * updateAlarmType and the API call in sendAlarmEvent.
     */
    public static final int ALARM_TYPE_SOS = 270;
    public static final int ALARM_TYPE_MANDOWN = 447;
    public static final int ALARM_TYPE_IMPACT = 175;

    /**
     * Service states captured in onCreate so that onDestroy restarts only what was running before,
     * and stops location reporting only if this screen started it; _wasMandownServiceRunning
     * tracks ImpactService.
     */
    private boolean _wasNonMovementServiceRunning = false;
    private boolean _wasLocationServiceRunning = false;
    private boolean _wasMandownServiceRunning = false;
    private boolean _wasPaused = false;

    /**
     * Starts as SOS and is overwritten from the intent only in onResume, so labels set in onCreate
     * always show SOS until the first tick refreshes them.
     */
    private int alarmType = ALARM_TYPE_SOS;
    private TextView _alarmTypeLabel;

    private Ringtone alarmSound;
    private TextView _countdownLabel;
    private DialogInterface.OnDismissListener onDismissListener;
    private DialogInterface.OnCancelListener onCancelListener;
    private CountDown countDown;
    private KeyguardManager.KeyguardLock _keyguardLock;
    private int _previousAlarmVolume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        unlockScreen();

        setContentView(R.layout.activity_alarm);

        // Cancel leaves through finish(), so onPause cancels the countdown and no alarm event is
        // sent.
        Button cancelButton = (Button) findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        boolean soundEnabled = Preferences.GetPreAlarmSoundEnabled(this);
        // Debug mode or a disabled pre-alarm sound sets the alarm stream to 0; otherwise it goes
        // to that stream's maximum. onDestroy puts back the volume found here.
        _previousAlarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        int volume = AppConfig.IsDebugMode(this) || !soundEnabled ? 0 : audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);


        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

        // The ringtone is handed to AlarmUtil, which plays and stops it during the countdown; when
        // present it is routed to the alarm stream whose volume was just set.
        alarmSound = Preferences.GetAlarmSound(this);
        AlarmUtil.setAlarmSound(alarmSound);
        if (alarmSound != null) {
            alarmSound.setStreamType(AudioManager.STREAM_ALARM);
        }

        _alarmTypeLabel = (TextView) findViewById(R.id.label_alarmtype);
        _countdownLabel = (TextView) findViewById(R.id.label_countdown);

        String alarmTypeString = updateAlarmType();
        _alarmTypeLabel.setText(alarmTypeString);
        // Integer division happens before rounding, so a countdown time of 10500 ms shows 10.
        _countdownLabel.setText(String.format(getString(R.string.alarmcountdown), Math.round(Preferences.GetAlarmCountdownTime(this) / 1000)));

        // A running NonmovementService is stopped and started again, restarting it; a running
        // ImpactService is only stopped, until onDestroy. Each is touched only when AppConfig
        // enables it.
        _wasNonMovementServiceRunning = NonmovementService.IsRunning();
        if (AppConfig.IsNonmovementEnabled(this) && _wasNonMovementServiceRunning) {
            stopService(new Intent(this, NonmovementService.class));
            startService(new Intent(this, NonmovementService.class));
        }
        _wasMandownServiceRunning = ImpactService.IsRunning();
        if (AppConfig.IsImpactEnabled(this) && _wasMandownServiceRunning) {
            stopService(new Intent(this, ImpactService.class));
        }
        _wasLocationServiceRunning = LocationService.IsRunning();
        // Location reporting starts here with the preferred interval whether or not it was already
        // running.
        Intent newLocationIntent = new Intent(this, LocationService.class);
        newLocationIntent.putExtra(LocationService.LOCATION_SEND_INTERVAL, Preferences.GetLocalizationInterval(this));
        startService(newLocationIntent);

    }

    /**
     * Falls back to the SOS string for any value other than the three type constants.
     */
    @NonNull
    private String updateAlarmType() {
        String alarmTypeString = getString(R.string.sos);
        switch (alarmType) {
            case ALARM_TYPE_SOS:
                alarmTypeString = getString(R.string.sos);
                break;
            case ALARM_TYPE_IMPACT:
                alarmTypeString = getString(R.string.impact);
                break;
            case ALARM_TYPE_MANDOWN:
                alarmTypeString = getString(R.string.nonmovement);
                break;
        }
        return alarmTypeString;
    }

    @Override
    protected void onResume() {
        super.onResume();
        PhoneUtil.registerPhoneReceiver(this);

        // Read on each resume, so the type comes from the current intent.
        alarmType = getIntent().getIntExtra("alarmType", ALARM_TYPE_SOS);

        // Any earlier timer is cancelled first so only one countdown drives the sound and
        // vibration; each resume starts again from the full preference time.
        if (countDown != null)
            countDown.Cancel();

        int time = Preferences.GetAlarmCountdownTime(this);
        countDown = new CountDown(time);
        countDown.start();
    }

    @Override
    protected void onPause() {
        _wasPaused = true;

        // Guarded by isRegistered because autoAnswerCall can also unregister the receiver.
        if (PhoneUtil.isRegistered())
            PhoneUtil.unregisterPhoneReceiver(this);

        // Pausing drops the countdown entirely; onResume creates a new one.
        if (countDown != null) {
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
        // Services are restarted only if they ran before this screen and are still enabled.
        if (_wasNonMovementServiceRunning && AppConfig.IsNonmovementEnabled(this)) {
            startService(new Intent(this, NonmovementService.class));
        }
        if (_wasMandownServiceRunning && AppConfig.IsImpactEnabled(this)) {
            startService(new Intent(this, ImpactService.class));
        }
        if (!_wasLocationServiceRunning) {
            stopService(new Intent(this, LocationService.class));
        }
        // Non-null only when bypass disabled the keyguard in unlockScreen.
        if (_keyguardLock != null) {
            _keyguardLock.reenableKeyguard();
        }
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, _previousAlarmVolume, 0);

        super.onDestroy();
    }

    /**
     * Empty override: the Back key does not leave the alarm screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A Home key-up finishes the activity; every key still reaches the default handler.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            finish();
        }

        return super.onKeyUp(keyCode, event);
    }

    private void unlockScreen() {
        try {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

            // With bypass enabled the keyguard is disabled until onDestroy re-enables it through
            // the same lock.
            if (Preferences.IsKeyguardBypassEnabled(this)) {
                _keyguardLock = keyguardManager.newKeyguardLock("MandownKeyguard");
                _keyguardLock.disableKeyguard();
            } else {
                // Without bypass, a fresh lock is made just to re-enable the keyguard, and
                // _keyguardLock stays null.
                keyguardManager.newKeyguardLock("MandownKeyguard").reenableKeyguard();
            }
        } finally {
            // In finally so the window flags are set even if a keyguard call throws; they show
            // this screen over the lock screen and turn the display on.
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /**
     * Runs on the countdown's finish thread, not the UI thread. MANDOWN and IMPACT both call
     * SendManDownEvent with different labels; any other type sends nothing.
     */
    private void sendAlarmEvent() {
        try {
            if (alarmType == ALARM_TYPE_SOS)
                new MugApi(this, "Send SOS").SendSosEvent(null);
            else if (alarmType == ALARM_TYPE_MANDOWN)
                new MugApi(this, "Send Non Movement").SendManDownEvent(null);
            else if (alarmType == ALARM_TYPE_IMPACT)
                new MugApi(this, "Send Impact").SendManDownEvent(null);
        } catch (final Exception e) {
            // This thread has no Looper, so the Toast is made on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AlarmActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }

        // The dialog is shown even when sending threw; its text depends only on whether a network
        // connection exists at this moment.
        String message = Network.IsConnected(this) ? getString(R.string.alarmsend_message) : getString(R.string.alarmsend_message_nonetwork);
        AlertDialog.Builder builder = new AlertDialog.Builder(AlarmActivity.this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        // OK finishes the activity; from API 17 any dismissal also finishes it, while older
        // versions finish on cancel, since the builder's setOnDismissListener exists only from API
        // 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            onDismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            };
            builder.setOnDismissListener(onDismissListener);
        } else {
            onCancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            };
            builder.setOnCancelListener(onCancelListener);
        }

        // Built on this background thread but shown on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.create().show();
            }
        });
    }

    private void callEmergencyNumber() {
        String numberToCall = Preferences.GetEmergencyNumber(this);
        // An empty preference skips the call; ACTION_CALL places it directly instead of opening
        // the dialer.
        if (!numberToCall.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + numberToCall));
            startActivity(intent);
        }
    }

    private void autoAnswerCall() {
        List<String> whiteListedNumbers = Preferences.GetWhiteListedNumbers(this);
        // Answering is broadcast only when the whitelist is non-empty and has no empty entry;
        // otherwise the phone receiver is unregistered.
        if (whiteListedNumbers.size() > 0 && !whiteListedNumbers.contains("")) {
            Intent autoAnswer = new Intent(Intent.ACTION_ANSWER);
            sendBroadcast(autoAnswer);
        } else {
            PhoneUtil.unregisterPhoneReceiver(this);
        }
    }

    /**
     * Timer driving the alarm: each tick sounds, vibrates and updates the labels, and finishing
     * sends the alarm. Its callbacks spawn threads and post UI work back through runOnUiThread.
     */
    private class CountDown extends CountDownTimer {

        private Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        /**
         * -1 means no tick seen yet, so the first tick always vibrates; after that it vibrates
         * whenever the shown second changes.
         */
        private int _lastValue = -1;

        public CountDown(long millisInFuture) {
            // The extra 100 ms with 1000 ms ticks: for 10000 ms, ticks arrive near 10100, 9100 and
            // 8100 ms left and divide to 10, 9 and 8, so a slightly late tick still lands on the
            // intended second.
            super(millisInFuture + 100, 1000);
        }

        @Override
        public void onTick(final long millisUntilFinished) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Integer division: 9100 ms left gives 9.
                    final int currentValue = Math.round(millisUntilFinished / 1000);

                    // On even seconds, start the alarm sound if it isn't already playing
                    if (currentValue % 2 == 0 && !AlarmUtil.isPlayingSound()) {
                        AlarmUtil.playSound();
                    }

                    if (_lastValue == -1 || _lastValue != currentValue) {
                        vibrator.vibrate(500);
                    }

                    _lastValue = currentValue;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Refreshed every tick so the label shows the type read in onResume.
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
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Sound stops and a long vibration marks the end; then the event is sent,
                    // answering is set up and the emergency call is placed, in that order.
                    AlarmUtil.stopSound();
                    vibrator.vibrate(2000);

                    sendAlarmEvent();
                    autoAnswerCall();
                    callEmergencyNumber();
                }
            }, "MT_LWP_COUNTDOWN_FINISH").start();
        }

        /**
         * Unlike cancel(), this also stops the sound and vibration; onResume and onPause both call
         * it.
         */
        public void Cancel() {
            cancel();
            AlarmUtil.stopSound();
            vibrator.cancel();
        }
    }
}
