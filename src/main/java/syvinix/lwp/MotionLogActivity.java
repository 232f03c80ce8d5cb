/*
 * Shows the motion log newest first and rebuilds the list every second while the screen is
 * visible.
 */
package syvinix.lwp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import syvinix.lbs.utils.MotionLog;

public class MotionLogActivity extends Activity {

    /**
     * Static so that the static updateUi can reach the layout; until onCreate sets it, updateUi
     * does nothing.
     */
    private static LinearLayout linearlayout;
    private Timer uiUpdateTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motionlog);

        this.getActionBar().hide();

        linearlayout = (LinearLayout) findViewById(R.id.motionlogactivity);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // A cancelled Timer cannot be rescheduled, so each resume creates a new one, and onPause
        // cancels it.
        uiUpdateTimer = new Timer();
        uiUpdateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUi(MotionLogActivity.this.getBaseContext());

                    }
                });

            }
        }, 0, 1000);

    }

    @Override
    protected void onPause() {
        uiUpdateTimer.cancel();
        super.onPause();
    }

    private static void updateUi(Context ctx) {

        if (linearlayout == null) {
            return;
        }

        linearlayout.removeAllViews();

        // Update motion log
        List<String> allEvents = MotionLog.GetAll(ctx);
        // Walks the list backwards so the newest entry is at the top. For three entries, indices
        // 2, 1 and 0 are added in that order.
        for (int i = allEvents.size() - 1; i >= 0; i--) {
            TextView tv = new TextView(ctx);
            tv.setText(allEvents.get(i));
            linearlayout.addView(tv);
        }
    }
}
