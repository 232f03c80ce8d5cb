/*
 * Checks the call-handling receiver by broadcasting phone-state changes and an answer intent and
 * then reading AudioManager's speakerphone flag. setUp turns on the incoming-speaker setting and
 * creates AlarmActivity before any broadcast is sent.
 */
package syvinix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static syvinix.TestSupport.setPreference;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import syvinix.lwp.AlarmActivity;

@RunWith(RobolectricTestRunner.class)
public class PhoneReceiverTest {

    private Application app;
    private AudioManager audio;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.install();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        setPreference("enable_speakerphone_incoming", true);
        Robolectric.buildActivity(AlarmActivity.class).setup();
    }

    private void phoneState(String state, String number) {
        // The number is null for IDLE and OFFHOOK. The idle lets the receiver run before the
        // caller asserts.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        TestSupport.idle(0);
    }

    @Test
    public void aWhitelistedCallIsAnsweredOnSpeakerAndOthersRingOn() {
        setPreference("whitelistedMobileNumber_0", "+31612345678");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+31698765432");
        // A number that is not whitelisted rings on without the speaker. After returning to IDLE,
        // the whitelisted number switches the speaker on.
        assertFalse(audio.isSpeakerphoneOn());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+31612345678");
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void theAnswerBroadcastAnswersACallAlreadyRinging() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+31612345678");
        assertFalse(audio.isSpeakerphoneOn());
        // The number is whitelisted only after ringing began. The answer broadcast then checks the
        // call already ringing against the current whitelist.
        setPreference("whitelistedMobileNumber_0", "+31612345678");
        app.sendBroadcast(new Intent(Intent.ACTION_ANSWER));
        TestSupport.idle(0);
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void thePlacedCallFollowsTheOutgoingSpeakerSetting() {
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // OFFHOOK straight from IDLE is a placed call, and with the outgoing setting still off the
        // speaker stays off.
        assertFalse(audio.isSpeakerphoneOn());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        setPreference("enable_speakerphone_outgoing", true);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+31698765432");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // OFFHOOK reached after RINGING is an incoming call, so the outgoing setting does not
        // apply to it.
        assertFalse(audio.isSpeakerphoneOn());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // The same IDLE-to-OFFHOOK step, now with the outgoing setting on, switches the speaker
        // on.
        assertTrue(audio.isSpeakerphoneOn());
    }
}
