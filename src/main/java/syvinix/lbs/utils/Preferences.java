/*
 * Wraps the default SharedPreferences in typed getters and setters, and each one supplies its own
 * default when the key is unset. It also provides the device IMEI and an alarm Ringtone built from
 * the configured file path. Interval settings are stored as strings of seconds and returned as
 * milliseconds. Numeric strings are parsed on every call, so a non-numeric value throws
 * NumberFormatException.
 */
package syvinix.lbs.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Preferences {
	public static int GetLocalizationInterval(Context ctx) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		// A stored "60" gives 60000 ms. The non-movement and alarm countdown intervals follow the
		// same seconds-to-milliseconds rule.
		return Integer.parseInt(preferences.getString("trackTraceInterval", "60")) * 1000;
	}
	
	public static int GetNonMovementInterval(Context ctx) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		return Integer.parseInt(preferences.getString("manDownInterval", "60")) * 1000;
	}
	
	public static boolean IsNonMovementEnabled(Context ctx) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		return preferences.getBoolean("enableNonMotion", true);
	}
	
	public static int GetAlarmCountdownTime(Context ctx) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		return Integer.parseInt(preferences.getString("alarmCancelInterval", "10")) * 1000;
	}
	
	public static long GetAuthenticationKey(Context ctx) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Reads the key that SetAuthenticationKey writes; 0 means no key has been stored.
		return preferences.getLong("Timestamp", 0);
	}
	
	public static boolean IsDesktopMode(Context ctx){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Uses the same key and default as GetDesktopModeEnabled, so the two always return the
		// same value.
		return preferences.getBoolean("desktopMode", true);
	}
	
	public static boolean IsImpactEnabled(Context ctx){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		return preferences.getBoolean("manDownImpact", true);
	}
	
	public static boolean IsEnableSpeakerIncomingCall(Context ctx){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		return preferences.getBoolean("enable_speakerphone_incoming", false);
	}
	
	public static boolean IsEnableSpeakerOutgoingCall(Context ctx){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		return preferences.getBoolean("enable_speakerphone_outgoing", false);
	}
	
	public static boolean IsKeyguardBypassEnabled(Context ctx){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		return preferences.getBoolean("keyguardBypass", false);
	}
	
	public static long GetSafeGuardTime(Context ctx) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		// A result of -1 means SetSafeGuardTime has never stored a value.
		return preferences.getLong("safeguardTimestamp", -1);
	}
	
	public static String GetEndpoint(Context context){
		SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Both service URLs built by AppConfig start with this value.
		return shPref.getString("portal5endpoint", "http://service.example/webservices/");
	}
	
	public static String GetImei(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId needs the phone-state permission at runtime and returns null when no device
		// ID is available.
		return telephonyManager.getDeviceId();
	}
	
	public static void SetAuthenticationKey(Context ctx, long key) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		Editor editor = preferences.edit();
		editor.putLong("Timestamp", key);
		// apply writes to disk in the background. Readers in this process see the new value at
		// once, but it may not be saved if the process dies first.
		editor.apply();
	}
	
	public static void SetSafeGuardTime(Context ctx, long time) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		Editor editor = preferences.edit();
		editor.putLong("safeguardTimestamp", time);
		editor.apply();
	}
	
	public static Ringtone GetAlarmSound(Context ctx) {	
		Uri alarmUri = Uri.parse(AppConfig.DefaultAlarmFilepath(ctx));
		// RingtoneManager.getRingtone can return null for a URI it cannot use, and AlarmUtil
		// treats a null sound as silent.
		Ringtone alarmSound = RingtoneManager.getRingtone(ctx, alarmUri);
		
		return alarmSound;
	}
	
	public static boolean GetDesktopModeEnabled(Context ctx) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		return preferences.getBoolean("desktopMode", true);
	}
	
	public static boolean GetPreAlarmSoundEnabled(Context ctx) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		return preferences.getBoolean("enable_alarm_sound", true);
	}
	
	public static String GetEmergencyNumber(Context ctx){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		return preferences.getString("pref_emergency_phone_number", "");
	}
	
	// Impact
	public static double GetImpactDetectionCategory(Context ctx) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The category is a multiple of g. SensorHelper.fallDetection multiplies it by 9.80665, so
		// the default 3.0 needs a spread above about 29.4 m/s².
		return Double.parseDouble(sharedPrefs.getString("impactCategory", "3.0"));
	}
	
	public static boolean GetImpactDetectionStatus(Context ctx) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		boolean isImpactDetectionEnable = sharedPrefs.getBoolean("isImpactDetectionEnable", true);
		
		return isImpactDetectionEnable;
	}
	
	// White listed
	public static int GetTotalWhiteListed(Context ctx) {
		SharedPreferences sharePrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Defaults to one when unset, and a non-numeric stored string throws.
		int totalWhiteListedNumbers = Integer.parseInt(sharePrefs.getString("pref_total_whitelisted_numbers", "1"));
		
		return totalWhiteListedNumbers;
	}
	
	public static String GetWhiteListedNumber(Context ctx, String key) {
		SharedPreferences sharePrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Returns an empty string when the key is absent.
		String value = sharePrefs.getString(key, "");
		
		return value;
	}
	
	public static List<String> GetWhiteListedNumbers(Context ctx) {
		List<String> numbers = new ArrayList<String>();
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		Map<String,?> keys = sp.getAll();
        
        // Collects the value of every key containing "whitelistedMobileNumber". The order follows
        // the map's iteration, which getAll does not guarantee.
        for (String key : keys.keySet()) {
        	if (key.contains("whitelistedMobileNumber") == true) {
        		String mobileNumber = sp.getString(key, "");
        		numbers.add(mobileNumber);
        	}
        }
        
		return numbers;
	}
	
	// Safeguard
	public static boolean GetIsPinEnabled(Context context) {
		SharedPreferences sharePrefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isPincodeEnable = sharePrefs.getBoolean("isPincodeEnable", true);
		
		return isPincodeEnable;
	}
	
	public static String GetPin(Context ctx) {
		SharedPreferences sharePrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Returns null, not an empty string, when no PIN has been saved, so callers must check
		// before comparing.
		return sharePrefs.getString("pincode", null);
	}
	
	public static void SavePin(Context ctx, String pincode){
		SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		Editor editor = shPref.edit();
		editor.putString("pincode", pincode);
		editor.apply();
	}
}
