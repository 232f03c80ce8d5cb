package syvinix.scan;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import syvinix.lwp.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class ScanFragment extends Fragment {

    /**
     * Kept public and empty because the system recreates fragments through this constructor.
     */
    public ScanFragment() {
        // Required empty public constructor
    }

    /**
     * attachToRoot is false because the fragment manager adds the view to the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_scan, container, false);
    }

}
