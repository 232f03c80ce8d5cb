/*
 * Holds one shared alarm Ringtone that setAlarmSound must supply first; playSound, isPlayingSound
 * and stopSound each treat a null sound as silent.
 */
package syvinix.lbs.utils;

import android.media.Ringtone;

public class AlarmUtil {
	
	// Private variables
	private static Ringtone mAlarmSound;
	
	// Public classes
	public static class ALARM_TYPE {
		public static final int IMPACT = 175;
	    public static final int NONMOVEMENT = 447;
	    public static final int SOS = 270;
	}
	
	// Static methods to operate with the sound
	public static void setAlarmSound(Ringtone alarmSound) {
		mAlarmSound = alarmSound;
	}
	
	public static void playSound() {
		// Playback starts on its own named thread so the caller does not wait, and the playing
		// check avoids restarting a sound that is already sounding.
		Thread playAlarm = new Thread(new Runnable() {
	        @Override
	        public void run() {
	        	if (mAlarmSound != null && !mAlarmSound.isPlaying())
	        		mAlarmSound.play();
			}
		}, "MT_LWP_ALARM_SOUND");          
		playAlarm.start();
	}
	
	public static boolean isPlayingSound() {
		return (mAlarmSound != null && mAlarmSound.isPlaying());
	}
	
	public static void stopSound() {
		if (mAlarmSound != null && mAlarmSound.isPlaying()) mAlarmSound.stop();
	} 
}
