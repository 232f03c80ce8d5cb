/*
 * Runs the safeguard screen and service together against the stub portal. A test opens
 * MainActivity, moves to SafeguardFragment, presses start and picks the first timeout. It then
 * builds SafeGuardService by hand from the recorded intent, because Robolectric only records
 * startService calls. The checks cover button visibility, the timer label, the stored safeguard
 * end time (-1 once cleared), the portal queries, and the dialogs and toasts shown.
 */
package syvinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import syvinix.lbs.safeguard.SafeGuardService;
import syvinix.lbs.safeguard.SafeguardFragment;
import syvinix.lbs.utils.Preferences;
import syvinix.lwp.MainActivity;
import syvinix.lwp.R;

@RunWith(RobolectricTestRunner.class)
public class SafeguardTest {

    private Application app;
    @Rule
    public final TestSupport.Portal portal = new TestSupport.Portal();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SafeguardFragment fragment;

    @Before
    public void setUp() throws Exception {
        // No activity is built here, so a test can store a safeguard time before the screen opens.
        app = TestSupport.install();
    }

    private void openSafeguard() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.button_safeguard).performClick();
        activity.getFragmentManager().executePendingTransactions();
        fragment = (SafeguardFragment) activity.getFragmentManager().findFragmentById(R.id.appFragment);
    }

    /** Picks the first timeout (1 minute) and runs the service the screen starts. */
    private ServiceController<SafeGuardService> startWithFirstTimeout() {
        // Item 0 is the 60000 ms choice. The controller is returned so that a caller can destroy
        // the service later.
        fragment._startSafeguardButton.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(60000, intent.getLongExtra("safeguardTimeoutMillis", 0));
        return Robolectric.buildService(SafeGuardService.class, intent).create().startCommand(0, 1);
    }

    private String timerText() {
        return fragment._safeguardTimerLabel.getText().toString();
    }

    @Test
    public void startCountsDownWithThePortalsTimeAndStopEndsIt() throws Exception {
        openSafeguard();
        // The countdown uses the portal's reply value.
        portal.body = "{\"Type\":\"SAFEGUARD\",\"Value\":\"60000\"}";
        ServiceController<SafeGuardService> service = startWithFirstTimeout();
        TestSupport.waitFor(() -> fragment._stopSafeguardButton.getVisibility() == View.VISIBLE);
        assertTrue(portal.received("event=SAFEGUARDSTART&device=" + TestSupport.DEVICE));
        assertTrue(portal.received("&timeout=60000"));
        assertEquals(View.GONE, fragment._startSafeguardButton.getVisibility());
        TestSupport.idle(2000);
        // After 2 s of idle, 58 to 59 seconds remain, so the label starts with "00:00:5".
        TestSupport.waitFor(() -> timerText().startsWith("00:00:5"));
        assertTrue(Preferences.GetSafeGuardTime(app) > System.currentTimeMillis());

        portal.body = "{\"Type\":\"SAFEGUARD\",\"Value\":\"STOP\"}";
        fragment._stopSafeguardButton.performClick();
        // Stop only records stopService, so the test destroys the service itself before expecting
        // the screen to reset and the stored time to read -1.
        assertEquals(SafeGuardService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        TestSupport.waitFor(() -> fragment._stopSafeguardButton.getVisibility() == View.GONE);
        assertTrue(portal.received("event=SAFEGUARDSTOP"));
        assertEquals(-1, Preferences.GetSafeGuardTime(app));
    }

    @Test
    public void atZeroTheAlarmGoesToThePortalAndADialogShows() throws Exception {
        openSafeguard();
        // The portal answers 2000 ms although 60000 was chosen, so 3 s of idle passes zero and
        // triggers the alarm event and its dialog.
        portal.body = "{\"Type\":\"SAFEGUARD\",\"Value\":\"2000\"}";
        startWithFirstTimeout();
        TestSupport.waitFor(() -> fragment._stopSafeguardButton.getVisibility() == View.VISIBLE);
        TestSupport.idle(3000);
        TestSupport.waitFor(() -> portal.received("event=SAFEGUARDALARM"));
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "An alarm has been dispatched.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertEquals(-1, Preferences.GetSafeGuardTime(app));
    }

    @Test
    public void refusedAccountAndOfflineShowTheirMessages() throws Exception {
        openSafeguard();
        portal.status = 403;
        portal.body = "SAFEGUARD NOT SET FOR ACCOUNT";
        startWithFirstTimeout();
        // A 403 disables the start button and shows the "not enabled" message.
        TestSupport.waitFor(() -> !fragment._startSafeguardButton.isEnabled());
        assertEquals(app.getString(R.string.safeguardnotenabled), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        portal.status = 200;
        fragment._startSafeguardButton.setEnabled(true);
        TestSupport.setOnline(false);
        startWithFirstTimeout();
        TestSupport.waitFor(() -> app.getString(R.string.safeguard_requestfailed_message).equals(ShadowToast.getTextOfLatestToast()));
        // Offline, the retry gives the failure toast and sends no second query.
        assertEquals(1, portal.queries.size());
    }

    @Test
    public void aServiceRestartedWithoutIntentFailsOnceOnAReopenedScreenAndStaysDown() throws Exception {
        openSafeguard();
        // Cycles the screen through pause, stop, restart and resume. The service is then created
        // without an intent and returns START_NOT_STICKY.
        controller.pause().stop().restart().resume();
        TestSupport.setOnline(false);
        assertEquals(Service.START_NOT_STICKY, Robolectric.buildService(SafeGuardService.class).create().get().onStartCommand(null, 0, 1));
        TestSupport.idle(0);
        assertEquals(app.getString(R.string.safeguard_requestfailed_message), ShadowToast.getTextOfLatestToast());
        // Exactly one failure toast shows on the reopened screen.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void aRunningCountdownResumesWhenTheScreenReopens() throws Exception {
        // An end time 2 minutes ahead is stored before opening, so the screen restarts the service
        // with a "timestamp" extra instead of sending a new start.
        Preferences.SetSafeGuardTime(app, System.currentTimeMillis() + 120000);
        openSafeguard();
        Intent intent = shadowOf(app).getNextStartedService();
        assertTrue(intent.hasExtra("timestamp"));
        Robolectric.buildService(SafeGuardService.class, intent).create().startCommand(0, 1);
        TestSupport.idle(1000);
        // After 1 s, between 1:58 and 1:59 remain, so the label reads "00:01:5" and no
        // SAFEGUARDSTART is sent.
        TestSupport.waitFor(() -> timerText().startsWith("00:01:5"));
        assertEquals(View.VISIBLE, fragment._stopSafeguardButton.getVisibility());
        assertFalse(portal.received("SAFEGUARDSTART"));
    }
}
