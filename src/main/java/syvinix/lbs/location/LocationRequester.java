package syvinix.lbs.location;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import syvinix.lbs.network.Network;
import syvinix.lbs.utils.Preferences;

/**
 * Fired by LocationService's request alarm. It asks for a single fix, GPS first, with a timed
 * switch to the network provider. The first fix received is stored in
 * LocationService.LastLocation.
 */
public class LocationRequester extends WakefulBroadcastReceiver implements LocationListener {
    private Context _context;
    private Handler _handler;
    /**
     * Runs when GPS has not delivered before the timeout and restarts the request with the network
     * provider forced.
     */
    private Runnable _gpsTimeoutCallback = new Runnable() {
        @Override
        public void run() {
            startLocationTracking(true);
        }
    };
    private LocationManager _locationManager;
    private boolean _isTracking;

    @Override
    public void onReceive(Context context, Intent intent) {
        // All state is reset on each broadcast.
        _context = context;
        _isTracking = false;
        _handler = new Handler();
        _locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Without fine location the GPS requests below throw, so no fix is asked for.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        startLocationTracking(false);
    }

    //region LISTENERS

    @Override
    public void onLocationChanged(Location location) {
        // The first fix from any provider, including the passive one, ends tracking. This cancels
        // the fallback timer and every update request.
        stopLocationTracking();
        LocationService.LastLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // While a request is pending, any provider change restarts it so the provider choice is
        // made again.
        if (_isTracking) startLocationTracking(false);
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (_isTracking) startLocationTracking(false);
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (_isTracking) startLocationTracking(false);
    }

    //endregion

    //region PRIVATES
    private void startLocationTracking(boolean forceNetworkProvider) {
        // If location already is tracking new location
        // remove the current location listener first
        if (_isTracking) {
            _locationManager.removeUpdates(this);
        }
        else {
            _isTracking = true;
        }

        // The network branch is taken when the network is forced and connected, or when GPS is
        // disabled.
        if ((forceNetworkProvider && Network.IsConnected(_context)) || !_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Use network provider if network has been forced or gps not active/available,
            // as long as the network provider is usable; otherwise fall back to GPS
            if (_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && Network.IsConnected(_context)) {
                _locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
            }
            else {
                _locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
            }
        }
        else {
            // Use GPS provider as default
            _locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
            // Use network provider if available till the max gps timeout limit
            if (_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && Network.IsConnected(_context)) {
                // Start fallback timer for use of network provider (interval minus 30 sec for intervals above 30 sec, otherwise the interval itself)
                try {
                    _handler.removeCallbacks(_gpsTimeoutCallback);
                }
                finally {
                    // For example, an interval of 120000 ms falls back after 90000 ms, while an
                    // interval of 20000 ms falls back after 20000 ms.
                    _handler.postDelayed(_gpsTimeoutCallback, Preferences.GetLocalizationInterval(_context) > 30 * 1000 ? Preferences.GetLocalizationInterval(_context) - (30 * 1000) : Preferences.GetLocalizationInterval(_context));
                }
            }
        }

        // Passive updates are registered only with a location permission. A fix requested by other
        // apps then also ends tracking.
        if (ActivityCompat.checkSelfPermission(_context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(_context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            _locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, this);
        }
    }

    /**
     * The flag and the update removal sit in finally, so they run even if removing the callback
     * throws.
     */
    private void stopLocationTracking() {
        try {
            _handler.removeCallbacks(_gpsTimeoutCallback);
        }
        finally {
            _isTracking = false;
            if (ActivityCompat.checkSelfPermission(_context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(_context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                _locationManager.removeUpdates(this);
            }
        }
    }
    //endregion
}
