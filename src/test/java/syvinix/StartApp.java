/*
 * Drives one launch of the app and leaves a picture and a text dump behind, with no assertions.
 * start() prepares the runtime, then uses launch() to take the named activity through its full
 * lifecycle and follows the first activity that it starts. It then advances the main looper's
 * clock while giving worker threads real time to post back. Finally, printTexts walks the view
 * tree, and the same tree is laid out at 480×800 pixels and drawn into the PNG.
 */
package syvinix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Example start under Robolectric, doing only the host's part: install (grant the manifest's
 * permissions, the phone's IMEI), the portal endpoint setting, launching the activity named by
 * -Dactivity and the activity it starts, letting -Dseconds pass, then printing the texts on screen
 * and saving target/screen.png (the activity's window).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granting every permission the manifest requests lets runtime permission checks pass
        // without prompting.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(
                app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        String endpoint = System.getProperty("portal5endpoint");
        if (endpoint != null) {
            // commit() writes synchronously, so the endpoint is stored before any activity reads
            // it; without the property, the stored value is left alone.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("portal5endpoint", endpoint).commit();
        }

        Activity activity = launch(new Intent(app, Class.forName(System.getProperty("activity", "syvinix.lwp.MainActivity"))));
        // Only the first intent the launched activity started is followed; an intent without a
        // component is skipped because launch needs a class name.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null && started.getComponent() != null) {
            activity = launch(started);
        }
        // With the default of 3 seconds, the loop runs 30 steps of 100 ms of looper time, while
        // the 20 ms sleeps let background threads run and post results to the main thread.
        long seconds = Long.getLong("seconds", 3);
        for (long i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Runs whatever the last sleep let worker threads post, without moving the clock further.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getName() + ":");
        printTexts(root);
        // A dialog has its own window, so its texts are not under the activity's decor view and
        // are printed separately, only while it shows.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            printTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        }
        // An exact measure and layout give every view a size; without them the tree would draw
        // nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The output file can only be opened once the directory exists.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws Exception {
        // The component's class name is loaded and cast unchecked; setup() then runs create,
        // start, resume and makes the window visible.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void printTexts(View view) {
        // Only the view's own visibility is checked, and returning here also skips its whole
        // subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields are TextViews too, so their labels and contents print; empty
        // texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
