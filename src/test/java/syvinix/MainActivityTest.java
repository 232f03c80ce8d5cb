/*
 * Drives the main screen under Robolectric. Each test gets a freshly created and resumed
 * MainActivity, clicks its buttons or sends it key events, and then checks three things: which
 * fragment fills the appFragment container, which activity or service intent was recorded, and
 * which toast or dialog appeared. The private helpers run pending fragment transactions before
 * they read or click, because a section switch is queued and its views are not in the hierarchy
 * until it runs. tearDown pauses the same controller that setUp built, so every test ends with the
 * activity paused.
 */
package syvinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static syvinix.TestSupport.setPreference;

import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import syvinix.lbs.LbsFragment;
import syvinix.lbs.SettingsFragment;
import syvinix.lbs.impact.service.ImpactService;
import syvinix.lbs.location.LocationFragment;
import syvinix.lbs.location.LocationService;
import syvinix.lbs.nonmovement.NonmovementService;
import syvinix.lbs.safeguard.SafeguardFragment;
import syvinix.lbs.utils.MotionLog;
import syvinix.lbs.utils.Preferences;
import syvinix.lwp.AlarmActivity;
import syvinix.lwp.MainActivity;
import syvinix.lwp.MotionLogActivity;
import syvinix.lwp.R;
import syvinix.photo.PhotoFragment;
import syvinix.portoplus.PortoPlusFragment;
import syvinix.scan.ScanFragment;
import syvinix.thirdapp.ThirdAppFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    /**
     * Kept as a field so that tearDown pauses the very instance that setup() carried through
     * create, start and resume.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Installed before the activity is built, so the activity starts on whatever state
        // TestSupport prepares; the returned Application is then used for preference reads and
        // shadow queues.
        app = TestSupport.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // stops the screens' refresh timers
        controller.pause();
    }

    /**
     * Returns whatever fragment occupies the container once queued transactions have run, or null
     * if none does; without the flush, a replace queued by the last click would not be seen yet.
     */
    private Fragment shown() {
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentById(R.id.appFragment);
    }

    /**
     * Flushes first because the target view may belong to a fragment whose replace is still
     * queued; until it runs, findViewById returns null and performClick throws.
     */
    private void click(int id) {
        activity.getFragmentManager().executePendingTransactions();
        activity.findViewById(id).performClick();
    }

    private void pressBack() {
        // Calls onKeyDown directly rather than dispatching through the window, so only the
        // activity's own back handling is exercised.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private int backgroundColor(int id) {
        // Casts the background to ColorDrawable, so it works only on views with a plain colour
        // background; any other drawable throws ClassCastException.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void startShowsLbsAndEachSectionButtonShowsItsScreen() {
        assertTrue(shown() instanceof LbsFragment);
        // At start the LBS section is shown and its button has the colour the test treats as
        // selected.
        assertEquals(Color.parseColor("#047509"), backgroundColor(R.id.lbs_mainbutton));

        // The two arrays run in parallel, so buttons[i] must lead to screens[i]. LBS comes last so
        // that the loop finishes back in the start state.
        int[] buttons = {R.id.portoplus_mainbutton, R.id.photo_mainbutton, R.id.scan_mainbutton, R.id.thirdapp_mainbutton, R.id.lbs_mainbutton};
        Class<?>[] screens = {PortoPlusFragment.class, PhotoFragment.class, ScanFragment.class, ThirdAppFragment.class, LbsFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            assertTrue(screens[i].isInstance(shown()));
            // One child view and one fragment after every switch: the new section replaces the old
            // one rather than stacking on top of it.
            assertEquals(1, ((FrameLayout) activity.findViewById(R.id.appFragment)).getChildCount());
            assertEquals(1, activity.getFragmentManager().getFragments().size());
            assertEquals(Color.parseColor("#F6F7FB"), ((Button) activity.findViewById(buttons[i])).getCurrentTextColor());
        }
        // The scan button was selected three clicks earlier and is no longer selected, so its
        // background has the other colour.
        assertEquals(Color.parseColor("#D3D4D9"), backgroundColor(R.id.scan_mainbutton));
    }

    @Test
    public void lbsOpensLocationSafeguardAndMotionLogAndBackReturnsToLbs() {
        click(R.id.button_location);
        assertTrue(shown() instanceof LocationFragment);
        // Back from a sub-screen returns to LBS, and the fragment count of one shows that the
        // sub-screen was removed.
        pressBack();
        assertTrue(shown() instanceof LbsFragment);
        assertEquals(1, activity.getFragmentManager().getFragments().size());

        click(R.id.button_safeguard);
        assertTrue(shown() instanceof SafeguardFragment);
        pressBack();
        assertTrue(shown() instanceof LbsFragment);
        // A back press on LBS itself finishes the activity. The test then goes on using the
        // finishing activity, which still records the next start.
        pressBack();
        assertTrue(activity.isFinishing());

        click(R.id.button_motionlog);
        // The motion log is a separate activity rather than a fragment, so it is read from the
        // shadow's queue of started activities.
        assertEquals(MotionLogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private void enterPin(String pin, String retype) {
        // Uses the newest dialog, so it assumes the PIN dialog is the latest one shown. Both
        // fields are filled even when the retype field is hidden.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_pin)).setText(pin);
        ((EditText) dialog.findViewById(R.id.et_retype_pin)).setText(retype);
        dialog.findViewById(R.id.tv_save_pin).performClick();
    }

    @Test
    public void settingsAreBehindAPin() {
        click(R.id.button_settings);
        // First visit with no stored PIN: every validation failure shows a toast and leaves the
        // dialog open.
        enterPin("", "");
        assertEquals("Please Enter Pin", ShadowToast.getTextOfLatestToast());
        enterPin("1234", "");
        assertEquals("Please Enter Retype Pin", ShadowToast.getTextOfLatestToast());
        enterPin("1234", "4321");
        assertEquals("Pin and Retype Pin both are not match.", ShadowToast.getTextOfLatestToast());
        // A mismatched pair stores nothing.
        assertNull(Preferences.GetPin(app));
        // A matching pair stores the PIN, opens settings and dismisses the dialog.
        enterPin("1234", "1234");
        assertTrue(shown() instanceof SettingsFragment);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        pressBack();
        click(R.id.button_settings);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // On the second visit a PIN already exists, so the dialog switches to check mode: the
        // retype field is hidden and the button reads OK.
        assertEquals(View.GONE, dialog.findViewById(R.id.et_retype_pin).getVisibility());
        assertEquals("OK", ((TextView) dialog.findViewById(R.id.tv_save_pin)).getText().toString());
        enterPin("", "");
        assertEquals("Please Enter Pin", ShadowToast.getTextOfLatestToast());
        enterPin("9999", "");
        // A wrong PIN gives a toast and leaves LBS on screen; only the stored "1234" opens
        // settings.
        assertEquals("Pin is not correct.", ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof LbsFragment);
        enterPin("1234", "");
        assertTrue(shown() instanceof SettingsFragment);
    }

    @Test
    public void settingsShowSummariesCheckTheNumberAndDriveTheServices() {
        // With the PIN switched off, the settings button opens SettingsFragment directly and no
        // dialog appears.
        setPreference("isPincodeEnable", false);
        click(R.id.button_settings);
        SettingsFragment settings = (SettingsFragment) shown();
        assertEquals("1 minute", ((ListPreference) settings.findPreference("manDownInterval")).getSummary());
        assertEquals("10 seconds", ((ListPreference) settings.findPreference("alarmCancelInterval")).getSummary());
        assertEquals("Medium (3 g)", settings.findPreference("impactCategory").getSummary());
        assertEquals(app.getString(R.string.preference_summary_emergency_number), settings.findPreference("pref_emergency_phone_number").getSummary());

        // the whitelist count builds that many number fields
        ((ListPreference) settings.findPreference("pref_total_whitelisted_numbers")).setValue("3");
        PreferenceCategory autopickup = (PreferenceCategory) settings.findPreference("category_autopickup");
        // A count of "3" leaves four entries, with the last one keyed "_2". The number fields are
        // therefore numbered from 0 and follow one other entry in the category.
        assertEquals(4, autopickup.getPreferenceCount());
        assertEquals("whitelistedMobileNumber_2", autopickup.getPreference(3).getKey());

        // the emergency number is checked from its first change on
        EditTextPreference number = (EditTextPreference) settings.findPreference("pref_emergency_phone_number");
        // The listener is called by hand. A non-numeric value returns false, so nothing is stored,
        // and a failure toast is shown.
        assertFalse(number.getOnPreferenceChangeListener().onPreferenceChange(number, "not a number"));
        assertEquals(app.getString(R.string.saving_unsuccessful), ShadowToast.getTextOfLatestToast());
        // setText bypasses the listener, yet the summary still follows the stored value.
        number.setText("112");
        assertEquals("112", number.getSummary());
        // An international number with a leading "+" passes the check.
        assertTrue(number.getOnPreferenceChangeListener().onPreferenceChange(number, "+31201234567"));
        assertEquals(app.getString(R.string.saving_successful), ShadowToast.getTextOfLatestToast());

        // toggles start and stop the services; a new interval restarts location
        ((CheckBoxPreference) settings.findPreference("isImpactDetectionEnable")).setChecked(false);
        // Each toggle pushes exactly one stop or start onto the application's shadow queues, and
        // each getNext call consumes one. The assertions must therefore follow the order of the
        // toggles.
        assertEquals(ImpactService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        ((CheckBoxPreference) settings.findPreference("isImpactDetectionEnable")).setChecked(true);
        assertEquals(ImpactService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ((CheckBoxPreference) settings.findPreference("enableNonMotion")).setChecked(false);
        assertEquals(NonmovementService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        ((CheckBoxPreference) settings.findPreference("enableNonMotion")).setChecked(true);
        assertEquals(NonmovementService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ((ListPreference) settings.findPreference("trackTraceInterval")).setValue("30");
        Intent location = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), location.getComponent().getClassName());
        // The list value "30" arrives as 30000 in the extra, so seconds are multiplied by 1000
        // into milliseconds.
        assertEquals(30000, location.getIntExtra("locationsendinterval", 0));
        // The summary stays a fixed text and does not show the chosen interval.
        assertEquals(app.getString(R.string.localization_summary), settings.findPreference("trackTraceInterval").getSummary());
    }

    @Test
    public void motionLogScreenListsNewestFirst() throws Exception {
        // Entries are added oldest first, so the screen must reverse them.
        MotionLog.Add(app, "first");
        MotionLog.Add(app, "second");
        click(R.id.button_motionlog);
        // Built from the intent that the main activity recorded, so the log screen gets exactly
        // the extras it was launched with.
        ActivityController<MotionLogActivity> logController = Robolectric.buildActivity(MotionLogActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        MotionLogActivity log = logController.get();
        final LinearLayout list = log.findViewById(R.id.motionlogactivity);
        // The rows are not there right after setup(), so the test polls until both exist.
        TestSupport.waitFor(() -> list.getChildCount() == 2);
        assertTrue(((TextView) list.getChildAt(0)).getText().toString().contains("second"));
        assertTrue(((TextView) list.getChildAt(1)).getText().toString().contains("first"));
        assertFalse(log.getActionBar().isShowing());
        // Paused for the same reason tearDown pauses the main activity.
        logController.pause();
    }

    @Test
    public void wakeupKeyOpensTheSosAlarm() {
        activity.onKeyUp(KeyEvent.KEYCODE_WAKEUP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_WAKEUP));
        Intent alarm = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), alarm.getComponent().getClassName());
        // The hardware wakeup key, handled on key-up, launches the alarm screen in SOS mode.
        assertEquals(AlarmActivity.ALARM_TYPE_SOS, alarm.getIntExtra("alarmType", 0));
    }
}
