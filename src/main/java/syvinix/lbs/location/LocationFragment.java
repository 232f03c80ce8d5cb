/*
 * Shows the latest location fix and a send button that broadcasts to LocationSender. Views are
 * held in static fields filled in onCreateView. onResume starts a Timer that posts updateUi onto
 * the UI thread every 80 ms, and onPause cancels it, so refreshes happen only while the fragment
 * is resumed. Each refresh enables or dims the button by network connectivity and fills the labels
 * from LocationService.LastLocation, or shows placeholders when the service is not running or has
 * no fix.
 */
package syvinix.lbs.location;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import syvinix.lbs.network.Network;
import syvinix.lwp.R;

public class LocationFragment extends Fragment {

    private static TextView _providerLabel;
    private static TextView _locationLabel;
    private static TextView _accuracyLabel;
    private static TextView _msLabel;
    private static TextView _kmhLabel;
    private static TextView _dateLabel;
    private static Button _fixButton;
    private static Location _recentLocation = null;

    private Timer _uiUpdateTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_location, container, false);

        _providerLabel = (TextView) rootView.findViewById(R.id.label_provider);
        _locationLabel = (TextView) rootView.findViewById(R.id.label_location);
        _accuracyLabel = (TextView) rootView.findViewById(R.id.label_accuracy);
        _msLabel = (TextView) rootView.findViewById(R.id.label_ms);
        _kmhLabel = (TextView) rootView.findViewById(R.id.label_kmh);
        _dateLabel = (TextView) rootView.findViewById(R.id.label_relativedate);

        _fixButton = (Button) rootView.findViewById(R.id.button_sendfix);
        _fixButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent localizationSendIntent = new Intent(getActivity(), LocationSender.class);
                // The explicit intent means only LocationSender receives it, and it sends the
                // current fix at once instead of waiting for its repeating alarm.
                getActivity().sendBroadcast(localizationSendIntent);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new Timer is needed on each resume because a cancelled Timer cannot be scheduled
        // again.
        _uiUpdateTimer = new Timer();
        _uiUpdateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // null once the fragment is detached while a tick is still running
                final Activity activity = getActivity();
                if (activity == null) return;
                // TimerTask runs on the Timer's background thread, and views may only be touched
                // on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUi(activity);
                    }
                });

            }
        }, 0, 80);
    }

    @Override
    public void onPause() {
        _uiUpdateTimer.cancel();
        super.onPause();
    }

    /* Set/Unset gui relative stuff */
    private static void updateUi(Context context) {
        if (Network.IsConnected(context)) {
            if (_fixButton != null) {
                _fixButton.setClickable(true);
                _fixButton.setText(R.string.button_sendfix);
                _fixButton.setAlpha(1.0f);
            }
        }
        else {
            // Without a connection the button is made unclickable and drawn at half opacity, but
            // it keeps its text.
            if (_fixButton != null) {
                _fixButton.setClickable(false);
                _fixButton.setText(R.string.button_sendfix);
                _fixButton.setAlpha(0.5f);
            }
        }
        // A leftover LastLocation is ignored once the service stops, so the labels fall back to
        // the no-location text.
        Location location = LocationService.IsRunning() ? LocationService.LastLocation : null;
        if (LocationFragment._recentLocation != location) {
            LocationFragment._recentLocation = location;
        }
        // If location is found
        if(location != null && _providerLabel != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.getDefault());
            String date = sdf.format(new Date(location.getTime()));
            // Replaces every occurrence of the first character with its uppercase form, so "gps"
            // becomes "Gps".
            _providerLabel.setText(location.getProvider().replace(location.getProvider().substring(0, 1),
                    location.getProvider().substring(0, 1).toUpperCase(Locale.ENGLISH)));
            // Latitude and longitude go on separate lines with six decimals; String.format uses
            // the default locale, so the decimal mark can be a comma.
            _locationLabel.setText(String.format("%.6f\r\n%.6f", location.getLatitude(), location.getLongitude()));
            _accuracyLabel.setText(String.format("%.1f", location.getAccuracy()));
            _msLabel.setText(String.format("%.2f", location.getSpeed()));
            // Speed is in metres per second, and multiplying by 3.6 gives km/h: for example, 2.5
            // m/s shows 2.50 and 9.00.
            _kmhLabel.setText(String.format("%.2f", location.getSpeed() * 3.6f));
            // Gives relative text at second resolution, such as a few seconds ago; fixes older
            // than seven days switch to an absolute date and time.
            CharSequence dateText = DateUtils.getRelativeDateTimeString(context, location.getTime(), DateUtils.SECOND_IN_MILLIS, (7*DateUtils.DAY_IN_MILLIS), 0);
            _dateLabel.setText(dateText);
        }
        else if (_providerLabel != null) {
            _providerLabel.setText(context.getString(R.string.nolocation));
            _locationLabel.setText("-");
            _accuracyLabel.setText("-");
            _msLabel.setText("0");
            _kmhLabel.setText("0");
            _dateLabel.setText("");
        }
    }
}
