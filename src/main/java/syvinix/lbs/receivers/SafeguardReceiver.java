/*
 * Sends SafeGuardService broadcasts to a SafeguardFragment's UI. It handles start, countdown
 * updates, stop and finish. The progress dialog it dismisses can be swapped later through
 * setProgressDialog. The timer label is taken from the fragment once, at construction.
 */
package syvinix.lbs.receivers;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;

import syvinix.lbs.network.Network;
import syvinix.lbs.safeguard.SafeGuardService;
import syvinix.lbs.safeguard.SafeguardFragment;
import syvinix.lwp.R;

public class SafeguardReceiver extends BroadcastReceiver {

    /**
     * Cached reference, so a label later replaced on the fragment is not seen here.
     */
    TextView _safeguardTimerLabel;
    SafeguardFragment _fragment;
    ProgressDialog _progressDialog;

    /**
     * The dialog may be null. The start and stop branches check for that before dismissing.
     */
    public SafeguardReceiver(SafeguardFragment fragment, ProgressDialog dialog) {
        _fragment = fragment;
        _progressDialog = dialog;
        _safeguardTimerLabel = _fragment._safeguardTimerLabel;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case SafeGuardService.BROADCAST_ON_START:
                if (_progressDialog != null) {
                    _progressDialog.dismiss();
                }
                _fragment.updateSafeguardUi(true);
                break;
            case SafeGuardService.BROADCAST_ON_UPDATE:
                // A missing extra gives -1, so the label is left unchanged.
                long time = intent.getLongExtra("millisUntilEnd", -1);
                if (time > -1) {
                    // For example, 3,725,000 ms gives 3725 % 60 = 5 s, 62 % 60 = 2 min and 1 % 24
                    // = 1 h, shown as "01:02:05". Hours wrap at 24, so 25 h shows as 01.
                    int seconds = (int) (time / 1000) % 60;
                    int minutes = (int) ((time / (1000 * 60)) % 60);
                    int hours = (int) ((time / (1000 * 60 * 60)) % 24);
                    _safeguardTimerLabel.setText(String.format("%02d:%02d:%02d",
                            hours, minutes, seconds));
                }
                break;
            case SafeGuardService.BROADCAST_ON_STOP:
                // Checks isShowing as well as null here, unlike the start branch.
                if (_progressDialog != null && _progressDialog.isShowing()) {
                    _progressDialog.dismiss();
                }
                boolean isRequestFailed = intent.getBooleanExtra("isFailed", false);
                // A failed request shows the failure toast only while offline. A successful stop
                // resets the fragment's UI only while connected, so a success that arrives offline
                // leaves the UI as it was.
                if (isRequestFailed) {
                    Toast toast = new Toast(context);
                    if (!Network.IsConnected(context)) {
                        Toast.makeText(
                                context,
                                context.getString(R.string.safeguard_requestfailed_message),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        toast.cancel();
                    }
                } else {
                    if (Network.IsConnected(context)) {
                        _fragment.updateSafeguardUi(false);
                    }
                }
                break;
            case SafeGuardService.BROADCAST_ON_FINISH:
                // A message extra means safeguard cannot be enabled, so it is shown and the start
                // button is disabled. Without the extra, the fragment's plain alert dialog is
                // shown.
                if (intent.hasExtra("message")) {
                    String msg = intent.getStringExtra("message");
                    _fragment.showNotEnableDialog(msg);
                    _fragment._startSafeguardButton.setEnabled(false);
                } else {
                    _fragment.showAlertDialog();
                }
                break;
        }
    }


    /**
     * Replaces the dialog that later start and stop broadcasts will dismiss.
     */
    public void setProgressDialog(ProgressDialog dialog) {
        _progressDialog = dialog;
    }

}
