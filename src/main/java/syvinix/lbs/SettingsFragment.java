/*
 * Backs the settings screen. It loads the preference layout, fills summaries with the stored
 * values, builds one number entry per whitelisted slot, and turns saved changes into service and
 * notification updates. A change arrives in onSharedPreferenceChanged, which refreshes the summary
 * in updatePreference and then passes the key to updateSettings. There a switch starts, stops or
 * restarts ImpactService, NonmovementService or LocationService and sets their running flags for
 * the status notification. The listener is registered in onCreate and onResume and unregistered in
 * onPause. The whitelist count, totalNumber, is shared by initialize and updateSettings, which
 * both rebuild the auto-pickup category through generateMobileNumberList.
 */
package syvinix.lbs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.telephony.PhoneNumberUtils;
import android.text.method.DialerKeyListener;
import android.widget.EditText;
import android.widget.Toast;

import syvinix.lbs.impact.service.ImpactService;
import syvinix.lbs.location.LocationService;
import syvinix.lbs.nonmovement.NonmovementService;
import syvinix.lbs.utils.AppConfig;
import syvinix.lbs.utils.Preferences;
import syvinix.lbs.utils.StatusNotification;
import syvinix.lwp.R;

public class SettingsFragment extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private int totalNumber;

	private String TAG = SettingsFragment.class.getSimpleName();

	ListPreference totalOfWhitelistedNumbers;

	String whitelistNumberPrefKey = "pref_total_whitelisted_numbers";

	Context _context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The context must be set before initialize, because initialize and every Preferences call
		// in updateSettings read it.
		_context = getActivity();
		addPreferencesFromResource(R.xml.user_settings);

		initialize();

		// set listener
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

	}

	private void initialize() {

		// get and display current value to summary for some preferences
		EditTextPreference emergencyPhoneNumber = (EditTextPreference) findPreference("pref_emergency_phone_number");
		// An empty stored number shows a resource hint as the summary instead of a blank line.
		String phoneNumber = Preferences.GetEmergencyNumber(_context);
		if (!phoneNumber.equals(""))
			emergencyPhoneNumber.setSummary(phoneNumber);
		else
			emergencyPhoneNumber
					.setSummary(R.string.preference_summary_emergency_number);
		// attaches the number check before the first change
		updateSettings(emergencyPhoneNumber, false);

		ListPreference manDownInterval = (ListPreference) findPreference("manDownInterval");
		// getEntry gives the display label that matches the stored value, so the summary reads as
		// the user chose it. Later changes replace it with fixed text in updateSettings.
		manDownInterval.setSummary(manDownInterval.getEntry().toString());

		ListPreference alarmCancelInterval = (ListPreference) findPreference("alarmCancelInterval");
		alarmCancelInterval
				.setSummary(alarmCancelInterval.getEntry().toString());

		ListPreference trackTraceInterval = (ListPreference) findPreference("trackTraceInterval");
		trackTraceInterval.setSummary(trackTraceInterval.getEntry().toString());

		// get and display impact category
		ListPreference impactCategory = (ListPreference) findPreference("impactCategory");
		Double impactValue = Preferences.GetImpactDetectionCategory(_context);

		CharSequence[] categoryList = _context.getResources().getTextArray(
				R.array.impactCategoryValues);
		CharSequence[] category = _context.getResources().getTextArray(
				R.array.impactCategory);

		// If no value matches, index stays 0 and the first label is shown. The loop does not
		// break, so a duplicated value resolves to its last position.
		int index = 0;
		for (int i = 0; i < categoryList.length; i++) {
			// The stored double is compared as text. For example, 2.0 becomes "2.0", so the value
			// array must hold "2.0", not "2", to match.
			if (categoryList[i].equals(String.valueOf(impactValue)))
				index = i;
		}

		String impactCategoryTitle = category[index].toString();
		impactCategory.setSummary(impactCategoryTitle);

		// get total numbers
		totalOfWhitelistedNumbers = (ListPreference) findPreference(whitelistNumberPrefKey);
		// The whitelist count preference may be absent from the layout. When present, its summary
		// shows the count and the per-number entries are rebuilt to match it.
		if (totalOfWhitelistedNumbers != null) {
			totalNumber = Preferences.GetTotalWhiteListed(_context);
			totalOfWhitelistedNumbers.setSummary(String.valueOf(totalNumber));
			generateMobileNumberList(totalOfWhitelistedNumbers, totalNumber);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Register the listener for preference changes
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregister the listener for preference changes
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// Gives null for keys not on the screen, which the null check below then skips.
		Preference preference = findPreference(key);

		if (preference instanceof PreferenceGroup) {
			PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
			// Removes a group from the screen when its key ends with category_nonmovement and the
			// feature is off in AppConfig.
			if (isFeatureDisabled(preferenceGroup)) {
				getPreferenceScreen().removePreference(preference);
			}
		}

		if (preference != null) {
			// restartService is true here, unlike the setup call in initialize, so a changed
			// tracking interval restarts LocationService.
			updatePreference(preference, true);
		}

	}

	private boolean isFeatureDisabled(Preference preference) {
		// Any exception, such as a failure inside AppConfig, falls through to false, so the group
		// stays visible.
		boolean result = false;

		try {
			if (preference.hasKey()) {
				String category = preference.getKey();

				if (category.endsWith("category_nonmovement")
						&& !AppConfig.IsNonmovementEnabled(getActivity())) {
					result = true;
				}

			}

		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * A ListPreference shows its entry label and an EditTextPreference its raw text. Some keys
	 * then overwrite this summary in updateSettings.
	 */
	private void updatePreference(Preference preference, boolean restartService) {
		if (preference instanceof ListPreference) {
			ListPreference listPref = (ListPreference) preference;
			String value = listPref.getEntry().toString();
			listPref.setSummary(value);

		} else if (preference instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference) preference;
			String value = editTextPref.getText();
			editTextPref.setSummary(value);
		}

		// updateSettings switches on the key, and switching on a null String throws
		// NullPointerException, so unkeyed preferences stop here.
		if (preference.hasKey()) {
			updateSettings(preference, restartService);
		}
	}

	public void updateSettings(Preference preference, boolean restartService) {

		Intent serviceIntent = null;

		switch (preference.getKey()) {

		case "isImpactDetectionEnable":

			// Reads the committed value from storage. The shared-preference listener fires after
			// the write, so this is already the new state.
			if (Preferences.GetImpactDetectionStatus(_context)) {
				serviceIntent = new Intent(_context, ImpactService.class);
				_context.startService(serviceIntent);

				updateStatusNotification(preference, true, _context);

			} else {
				serviceIntent = new Intent(_context, ImpactService.class);
				_context.stopService(serviceIntent);

				updateStatusNotification(preference, false, _context);
			}

			break;

		// return when user only change impact category
		case "impactCategory":
			break;

		// Replaces the entry label set by updatePreference with fixed explanatory text. No service
		// is touched.
		case "manDownInterval":
			String nonmovementTxt = _context.getString(R.string.nonmovement_summary);
			preference.setSummary(nonmovementTxt);

			break;

		case "alarmCancelInterval":
			String preAlarmSummaryText = _context
					.getString(R.string.prealarm_summary);
			preference.setSummary(preAlarmSummaryText);
			break;

		// Starts or stops NonmovementService to match the stored switch, then updates the
		// nonmovement flag and the notification.
		case "enableNonMotion":

			if (Preferences.IsNonMovementEnabled(_context)) {
				serviceIntent = new Intent(_context, NonmovementService.class);
				_context.startService(serviceIntent);

				updateStatusNotification(preference, true, _context);

			} else {
				serviceIntent = new Intent(_context, NonmovementService.class);
				_context.stopService(serviceIntent);

				updateStatusNotification(preference, false, _context);
			}

			break;

		case "trackTraceInterval":

			String localizeTxt = _context.getString(R.string.localization_summary);
			preference.setSummary(localizeTxt);

			// Calling startService on a running service hands it the new intent, so the fresh
			// interval extra reaches LocationService without a stop.
			if (restartService) {
				serviceIntent = new Intent(_context, LocationService.class);
				serviceIntent.putExtra(LocationService.LOCATION_SEND_INTERVAL, Preferences.GetLocalizationInterval(_context));
				_context.startService(serviceIntent);

				updateStatusNotification(preference, true, _context);
			}

			break;
			
		case "desktopMode":
			
			// Only a running NonmovementService is restarted, by a stop followed by a start, so it
			// picks up the new mode. A stopped one stays stopped.
			if(NonmovementService.IsRunning()) {
				serviceIntent = new Intent(_context, NonmovementService.class);
				_context.stopService(serviceIntent);
				
				serviceIntent = new Intent(_context, NonmovementService.class);
				_context.startService(serviceIntent);
				
				updateStatusNotification(preference, true, _context);
			}
			break;

		// Runs on every save of the number and on setup, each time replacing the change listener.
		// Returning false from it rejects the value, so nothing is stored.
		case "pref_emergency_phone_number":

			EditTextPreference emergencyPhoneNumber = (EditTextPreference) preference;
			emergencyPhoneNumber
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							String number = newValue.toString();
							Boolean isGlobalPhoneNumber = PhoneNumberUtils
									.isGlobalPhoneNumber(number);

							boolean result = false;
							Context context = getActivity();

							// An empty number is accepted, so the user can clear the emergency
							// contact.
							if (isGlobalPhoneNumber || number.isEmpty()) {
								result = true;

								Toast.makeText(context,
										getString(R.string.saving_successful),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(context,
										getString(R.string.saving_unsuccessful),
										Toast.LENGTH_SHORT).show();
							}

							return result;

						}
					});

			break;

		case "pref_total_whitelisted_numbers":

			totalOfWhitelistedNumbers = (ListPreference) preference;

			// Reads the count back from storage rather than from the preference, then rebuilds the
			// slot entries to that many.
			totalNumber = Preferences.GetTotalWhiteListed(_context);
			generateMobileNumberList(totalOfWhitelistedNumbers, totalNumber);
			break;
		}

	}

	/**
	 * Update status notification.
	 * 
	 * @param preference
	 * @param isRunning
	 * @param context
	 */
	private void updateStatusNotification(Preference preference,
			boolean isRunning, Context context) {

		try {

			// A switch on a null key would throw here and be caught below, leaving the flags and
			// the notification unchanged.
			String prefKey = preference.getKey();

			// trackTraceInterval sets the location flag; desktopMode and manDownInterval set the
			// nonmovement flag. The impact keys set only the impact flag.
			switch (prefKey) {
			case "isImpactDetectionEnable":
			case "impactCategory":
				ImpactService.isRunning = isRunning;
				break;

			case "trackTraceInterval":
				LocationService.IsRunning = isRunning;
				break;
			case "desktopMode":
			case "manDownInterval": 
			case "enableNonMotion":
				NonmovementService.isRunning = isRunning;
				break;
			}

			// Runs after the flag is set, so the notification reflects the new running state.
			// Exceptions are printed and swallowed.
			StatusNotification.Update(context);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void generateMobileNumberList(ListPreference preference,
			int totalNumbers) {
		PreferenceCategory category = (PreferenceCategory) findPreference("category_autopickup");

		// removeAll also drops the count preference, so it is added back first and stays at the
		// top of the category.
		category.removeAll();
		category.addPreference(preference);

		// Slot keys are 0-based and titles 1-based. A count of 3 gives whitelistedMobileNumber_0
		// to _2, titled 1 to 3. A smaller count removes the extra entries from the screen, but
		// this method does not delete their stored values.
		for (int i = 0; i < totalNumbers; i++) {

			EditTextPreference mobileNumber = new EditTextPreference(_context);

			EditText editText = mobileNumber.getEditText();
			// Limits typing to characters a dialer accepts.
			editText.setKeyListener(DialerKeyListener.getInstance());

			String key = "whitelistedMobileNumber_" + i;

			String title = _context.getString(R.string.mobile_number) + " "
					+ (i + 1);

			// The key is set before the entry is added, so the persisted value is looked up under
			// it when the entry joins the screen.
			mobileNumber.setKey(key);
			mobileNumber.setTitle(title);

			String summary = Preferences.GetWhiteListedNumber(_context, key);
			mobileNumber.setSummary(summary);

			mobileNumber.setPersistent(true);

			// add mobile number preference to the auto-pickup category
			category.addPreference(mobileNumber);

			// Every value is accepted without checks; only the summary is refreshed to show it.
			mobileNumber
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							
							EditTextPreference number = (EditTextPreference) preference;
							number.setSummary(newValue.toString());
							return true;
						}
					});

		}
	}
}
