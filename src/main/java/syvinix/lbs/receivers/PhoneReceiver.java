package syvinix.lbs.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import syvinix.lbs.utils.Preferences;

/**
 * Registered by PhoneUtil while an alarm screen is up. Answers a ringing call from a whitelisted
 * number and puts calls on speaker as the two speaker settings say.
 */
public class PhoneReceiver extends BroadcastReceiver {

    /**
     * The number of the call ringing now; null when no call has rung since the last idle state.
     */
    private String _ringingNumber = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_ANSWER.equals(intent.getAction())) {
            if (_ringingNumber != null) {
                answerIfWhiteListed(context);
            }
            return;
        }

        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            _ringingNumber = String.valueOf(intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
            answerIfWhiteListed(context);
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            // Off-hook without ringing first is a call this phone placed.
            if (_ringingNumber == null && Preferences.IsEnableSpeakerOutgoingCall(context)) {
                setSpeakerphoneOn(context);
            }
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            _ringingNumber = null;
        }
    }

    private void answerIfWhiteListed(Context context) {
        for (String number : Preferences.GetWhiteListedNumbers(context)) {
            if (!number.isEmpty() && PhoneNumberUtils.compare(number, _ringingNumber)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                    telecomManager.acceptRingingCall();
                }
                if (Preferences.IsEnableSpeakerIncomingCall(context)) {
                    setSpeakerphoneOn(context);
                }
                return;
            }
        }
    }

    private void setSpeakerphoneOn(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(true);
    }
}
