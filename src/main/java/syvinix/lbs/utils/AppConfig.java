/*
 * Reads feature flags and file names from app resources, builds service URLs from the stored
 * endpoint, and reads one manifest meta-data value. Most readers catch any lookup failure and
 * return false or null, so callers get a default instead of an exception.
 */
package syvinix.lbs.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import syvinix.lwp.R;

public class AppConfig {
	public static boolean IsDebugMode(Context ctx) {
		boolean result = false;
		
		// A missing or mistyped resource ends in the empty catch, so the feature is reported as
		// off.
		try{
			result = ctx.getResources().getBoolean(R.bool.config_debugmode);
		}
		catch(Exception e) { }
		
		return result;
	}
	
	public static boolean IsVerificationEnabled(Context ctx) {
		boolean result = false;
		
		try{
			result = ctx.getResources().getBoolean(R.bool.config_feature_verification_enabled);
		}
		catch(Exception e) { }
		
		return result;
	}
	
	public static boolean IsPhysicalButtonEnabled(Context ctx) {
		boolean result = false;
		
		try{
			result = ctx.getResources().getBoolean(R.bool.config_feature_physicalbutton_enabled);
		}
		catch(Exception e) { }
		
		return result;
	}
	
	public static boolean IsNonmovementEnabled(Context ctx) {
		boolean result = false;
		
		try{
			result = ctx.getResources().getBoolean(R.bool.config_feature_nonmovement_enabled);
		}
		catch(Exception e) { }
		
		return result;
	}
	
	public static boolean IsImpactEnabled(Context ctx){
		// This flag reader has no catch, unlike the others, so a missing resource reaches the
		// caller as an exception.
		return ctx.getResources().getBoolean(R.bool.config_feature_impact_enabled);
	}
	
	public static String AppValidationParam(Context ctx) {
		// No separator is added between the endpoint and the resource path, so the stored endpoint
		// must end with its own slash.
		return Preferences.GetEndpoint(ctx) + ctx.getResources().getString(R.string.config_domain_appvalidation);
	}
	
	public static String EventRegistrationParam(Context ctx) {
		return Preferences.GetEndpoint(ctx) + ctx.getResources().getString(R.string.config_domain_eventregistration);
	}
	
	public static String EventBufferFilename(Context ctx) {
		String result = null;
		
		// If the resource lookup fails, this returns null instead of throwing.
		try {
			result = ctx.getResources().getString(R.string.config_filename_eventbuffer);
		} catch (Exception e) { }
		
		return result;
	}
	
	public static String DefaultAlarmFilepath(Context ctx) {
		String result = null;
		
		try {
			result = ctx.getResources().getString(R.string.config_filepath_defaultalarm);
		} catch (Exception e) { }
		
		return result;
	}
	
	public static String MotionLogFilename(Context ctx) {
		String result = null;
		
		try {
			result = ctx.getResources().getString(R.string.config_filename_motionlog);
		} catch (Exception e) { }
		
		return result;
	}
	
	public static String getRedButton(Context ctx){
		try {
			// Returns null when the manifest has no meta-data bundle, when the key is missing, or
			// when the package lookup fails.
			ApplicationInfo app = ctx.getPackageManager().getApplicationInfo(
					ctx.getPackageName(), PackageManager.GET_META_DATA);
			if (app.metaData != null) {
				return app.metaData.getString("app_key_sos_intent");
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return null;
	}	
}
