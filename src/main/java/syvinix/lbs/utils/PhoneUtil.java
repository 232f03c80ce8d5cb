/*
 * Registers a single PhoneReceiver for call-answer and phone-state broadcasts, and unregisters it
 * again. A static flag stops a second registration and turns unregistering into a no-op when
 * nothing is registered.
 */
package syvinix.lbs.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import syvinix.lbs.receivers.PhoneReceiver;

public class PhoneUtil {

	private static boolean isRegistered = false;
	private static PhoneReceiver phoneReceiver;
	private static IntentFilter answerFilter;
			
	public static void registerPhoneReceiver(Context context) {
		if (!isRegistered()) {			
			phoneReceiver = new PhoneReceiver();
			answerFilter = new IntentFilter(Intent.ACTION_ANSWER);
			answerFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
			context.registerReceiver(phoneReceiver, answerFilter);
			isRegistered = true;
		}
	}
	
	public static boolean isRegistered() {
		return isRegistered;
	}
	
	public static void unregisterPhoneReceiver(Context context) {
		if (phoneReceiver != null && isRegistered()) {
			// Android expects a receiver to be unregistered through the same Context that
			// registered it.
			context.unregisterReceiver(phoneReceiver);
			isRegistered = false;
		}
	}
}
