/*
 * Builds the LBS menu from fragment_lbs and wires four buttons. Three of them hand a newly made
 * fragment to the host activity through Listener.OnFragmentClick, and the fourth starts
 * MotionLogActivity itself. The host activity must implement Listener, because onCreateView casts
 * getActivity() to it. A host that does not implement it fails with a ClassCastException as soon
 * as the view is created.
 */
package syvinix.lbs;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import syvinix.lbs.location.LocationFragment;
import syvinix.lbs.safeguard.SafeguardFragment;
import syvinix.lwp.MotionLogActivity;
import syvinix.lwp.R;

/**
 * The LBS section: opens Location, Safeguard and Settings through the host's Listener, and the
 * motion log screen.
 */
public class LbsFragment extends Fragment {

    /**
     * The host activity implements this. Each click passes a freshly constructed fragment, so
     * nothing is carried over from an earlier click.
     */
    public interface Listener {
        void OnFragmentClick(Fragment fragment);
    }

    public LbsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_lbs, container, false);
        // The listener is read once and captured by every click handler, so all of them call the
        // activity that was attached when the view was created.
        final Listener listener = (Listener) getActivity();

        v.findViewById(R.id.button_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnFragmentClick(new LocationFragment());
            }
        });
        v.findViewById(R.id.button_safeguard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnFragmentClick(new SafeguardFragment());
            }
        });
        v.findViewById(R.id.button_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnFragmentClick(new SettingsFragment());
            }
        });
        v.findViewById(R.id.button_motionlog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The motion log opens as its own activity and bypasses the listener, so the
                // host's fragment handling plays no part here.
                startActivity(new Intent(getActivity(), MotionLogActivity.class));
            }
        });
        return v;
    }
}
