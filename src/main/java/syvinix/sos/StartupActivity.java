/*
 * Launch entry that shows the alarm layout and at once starts AlarmActivity with the SOS type.
 * When destroyed, finishAffinity also finishes the activities below it in the task that share its
 * affinity.
 */
package syvinix.sos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import syvinix.lwp.R;

public class StartupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        startAlarmActivity();
    }

    private void startAlarmActivity() {
        Intent intent = new Intent(this, AlarmActivity.class);
        intent.putExtra("alarmType", AlarmActivity.ALARM_TYPE_SOS);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        finishAffinity();
        super.onDestroy();
    }
}
