/*
 * Screen for starting and stopping safeguard. The start button offers timeout labels, maps the
 * chosen index to milliseconds and starts SafeGuardService with it; the stop button stops the
 * service. Both show a progress dialog and hand it to the SafeguardReceiver that onStart registers
 * for the service's four broadcasts. onStart also restarts the service with the stored end time
 * when one exists. The public methods switch the button and label visibility or show a message
 * dialog that finishes the activity when closed.
 */
package syvinix.lbs.safeguard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import syvinix.lbs.receivers.SafeguardReceiver;
import syvinix.lbs.utils.Preferences;
import syvinix.lwp.R;

public class SafeguardFragment extends Fragment {
    // User Interface
    public Button _startSafeguardButton;
    /**
     * The views are public and the receiver is given this fragment, so they can be reached from
     * outside the fragment.
     */
    public Button _stopSafeguardButton;
    public TextView _safeguardTimerLabel;
    /**
     * Kept so that a second tap first dismisses a picker that is still open.
     */
    private AlertDialog _alertDialog;

    /**
     * Replaced on every start or stop tap, and passed to the receiver each time.
     */
    public ProgressDialog _progressDialog;

    public SafeguardReceiver _safeguardReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_safeguard, container, false);

        _stopSafeguardButton = (Button) v.findViewById(R.id.button_safeguard_stop);
        _startSafeguardButton = (Button) v.findViewById(R.id.button_safeguard_start);
        _safeguardTimerLabel = (TextView) v.findViewById(R.id.label_safeguard_newtimer);

        _startSafeguardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (_alertDialog != null && _alertDialog.isShowing()) {
                    _alertDialog.dismiss();
                }
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                alertBuilder.setTitle(getString(R.string.safeguardtimeout_dialogtitle));
                // The labels come from safeguardTimeout, and whichValue indexes
                // safeguardTimeoutValues. The two arrays must have the same order and length.
                // Example: tapping the second label parses the second value as milliseconds.
                alertBuilder.setItems(getResources().getStringArray(R.array.safeguardTimeout), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichValue) {
                        // The start button is hidden at once, before the server confirms.
                        _startSafeguardButton.setVisibility(View.GONE);
                        String[] safeguardValues = getResources().getStringArray(R.array.safeguardTimeoutValues);
                        // Long.parseLong throws NumberFormatException for a non-numeric entry.
                        long timeInMillis = Long.parseLong(safeguardValues[whichValue]);
                        Intent safeguardTimerIntent = new Intent(getActivity(), SafeGuardService.class);
                        safeguardTimerIntent.putExtra("safeguardTimeoutMillis", timeInMillis);
                        // This only sends the server request; the countdown begins when the reply
                        // arrives.
                        getActivity().startService(safeguardTimerIntent);
                        _progressDialog = ProgressDialog.show(getActivity(), getString(R.string.startingsafeguard), getString(R.string.safeguard_start_serverdelay_message), true);
                        // _safeguardReceiver is created in onStart, which runs before the user can
                        // tap.
                        _safeguardReceiver.setProgressDialog(_progressDialog);
                    }
                });
                alertBuilder.setNegativeButton("Cancel", null);
                _alertDialog = alertBuilder.create();
                _alertDialog.show();
            }
        });

        _stopSafeguardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _startSafeguardButton.setVisibility(View.VISIBLE);
                // Stopping the service runs its onDestroy, which cancels the countdown and sends
                // the stop event to the server.
                getActivity().stopService(new Intent(getActivity(), SafeGuardService.class));
                _progressDialog = ProgressDialog.show(getActivity(), getString(R.string.stoppingsafeguard), getString(R.string.safeguard_stop_serverdelay_message), true);
                _safeguardReceiver.setProgressDialog(_progressDialog);
            }
        });

        return v;
    }

    @Override
    public void onStart() {

        // The stored value is -1 after a stop or finish, so a value above zero means a countdown
        // should be running.
        long safeguardTime = Preferences.GetSafeGuardTime(getActivity());

        if (safeguardTime > 0) {
            _startSafeguardButton.setVisibility(View.GONE);
            Intent safeguardTimerIntent = new Intent(getActivity(), SafeGuardService.class);
            safeguardTimerIntent.putExtra("timestamp", safeguardTime);
            // A "timestamp" extra makes the service resume locally instead of contacting the
            // server.
            getActivity().startService(safeguardTimerIntent);
        }

        // startService only queues the command on the main thread, so these registrations are in
        // place before the resumed countdown broadcasts its start. The receiver of an earlier
        // onStart is replaced, so only one is ever registered.
        if (_safeguardReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_safeguardReceiver);
        }
        // The receiver gets the current progress dialog, which may be null if nothing was tapped
        // yet.
        _safeguardReceiver = new SafeguardReceiver(this, _progressDialog);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                _safeguardReceiver,
                new IntentFilter(SafeGuardService.BROADCAST_ON_START));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                _safeguardReceiver,
                new IntentFilter(SafeGuardService.BROADCAST_ON_UPDATE));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                _safeguardReceiver,
                new IntentFilter(SafeGuardService.BROADCAST_ON_STOP));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                _safeguardReceiver,
                new IntentFilter(SafeGuardService.BROADCAST_ON_FINISH));

        super.onStart();
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver created by the most recent onStart.
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(_safeguardReceiver);

        super.onDestroy();
    }

    public void showAlertDialog() {
        final Activity activity = getActivity();
        // Posted to the UI thread so that it can be called from any thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                alertDialog.setTitle("");
                alertDialog.setMessage("An alarm has been dispatched.");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                // Below API 21 the activity finishes only when the dialog is cancelled, for
                // example with back. From 21 on it finishes on any dismissal, including the OK
                // button.
                if (Build.VERSION.SDK_INT < 21) {
                    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            activity.finish();
                        }
                    });
                } else {
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            activity.finish();
                        }
                    });
                }
                alertDialog.show();
            }
        });
    }

    /**
     * The start button is shown exactly when the stop button and timer label are hidden, and the
     * other way round.
     */
    public void updateSafeguardUi(boolean isSafeguardRunning) {
        if (isSafeguardRunning) {
            _startSafeguardButton.setVisibility(View.GONE);
            _stopSafeguardButton.setVisibility(View.VISIBLE);
            _safeguardTimerLabel.setVisibility(View.VISIBLE);
        } else {
            _startSafeguardButton.setVisibility(View.VISIBLE);
            _stopSafeguardButton.setVisibility(View.GONE);
            _safeguardTimerLabel.setVisibility(View.GONE);
        }
    }

    public void showNotEnableDialog(String message) {
        final Activity activity = getActivity();
        // There is no activity once the fragment is detached, and then nothing is shown.
        if (activity != null) {
            final String msg = message;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                    alertDialog.setTitle("");
                    alertDialog.setMessage(msg);
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    // Same version split as showAlertDialog: cancel-only finishing below API 21,
                    // finishing on any dismissal from 21 on.
                    if (Build.VERSION.SDK_INT < 21) {
                        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                activity.finish();
                            }
                        });
                    } else {
                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                activity.finish();
                            }
                        });
                    }
                    alertDialog.show();
                }
            });
        }
    }

}
