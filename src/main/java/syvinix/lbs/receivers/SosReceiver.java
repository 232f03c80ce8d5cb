/*
 * Opens AlarmActivity as an SOS alarm one second after any broadcast it receives. It does this by
 * posting a delayed message to a static handler that reads the context from a static field.
 */
package syvinix.lbs.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import syvinix.lwp.AlarmActivity;

/**
 * This Class receives key events and starts the SOS alarm
 * 
 * 
 */
public class SosReceiver extends BroadcastReceiver {
    /**
     * Shared between onReceive and the handler. Each broadcast overwrites it, so a pending message
     * uses the most recent context.
     */
    private static Context _context = null;

    /**
     * Every message starts the activity, whatever its what value.
     */
    static Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Intent alarmActivityIntent = new Intent(_context, AlarmActivity.class);
            alarmActivityIntent.putExtra("alarmType", AlarmActivity.ALARM_TYPE_SOS);
            alarmActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);

            _context.startActivity(alarmActivityIntent);
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // Must be stored before the message is posted, because handleMessage dereferences it.
        _context = context;
        String strKeyPressed = intent.getAction();
        Log.v("REDKEYAPP" ,"Key action received  :" + strKeyPressed);

        Message msg = handler.obtainMessage();
        msg.what = 0;
        // Each broadcast posts its own message, so two key broadcasts within a second start the
        // activity twice.
        handler.sendMessageDelayed(msg, 1000);
    }

}
