package syvinix.lbs.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;

import syvinix.lbs.utils.Preferences;
import syvinix.lbs.utils.StatusNotification;

/**
 * Sets two repeating RTC_WAKEUP alarms with the same interval. LocationRequester fires immediately
 * and LocationSender fires 30 s later, so a fix can exist before sending.
 */
public class LocationService extends Service {
    public static boolean IsRunning = false;
    public static boolean IsRunning()
    {
        try {
            return IsRunning;
        } catch (Exception e) {
            return false;
        }
    }
    public static final String LOCATION_SEND_INTERVAL = "locationsendinterval";
    /**
     * 0.044 km/s is 44 m/s, about 158 km/h.
     */
    private final static double maxDistancePerSecondInKilometers = 0.044;
    public static Location LastLocation = null;

    private AlarmManager _alarmManager;
    private PendingIntent _locationRequestIntent;
    private PendingIntent _locationSendIntent;
    private Context _context;

    private long mLocationInterval;

    @Override
    public void onCreate() {
        super.onCreate();
        // Get context and alarm service
        _context = this;
        _alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);


        // Configure intents for alarm
        Intent localizationRequestIntent = new Intent(this, LocationRequester.class);
        Intent localizationSendIntent = new Intent(this, LocationSender.class);
        // Both use request code 0, but they target different receiver components, so they are
        // distinct PendingIntents.
        _locationRequestIntent = PendingIntent.getBroadcast(this, 0, localizationRequestIntent, 0);
        _locationSendIntent = PendingIntent.getBroadcast(this, 0, localizationSendIntent, 0);

        // Seeds LastLocation from the providers' last known fixes.
        LastLocation = findBestLocation();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // stopSelf only requests a stop, and the rest of this method still runs.
        if (null != intent && !intent.hasExtra(LOCATION_SEND_INTERVAL))
        {
            this.stopSelf();
        }
        try
        {
            // A missing extra gives 0. A null intent makes this throw NullPointerException, so the
            // catch uses the stored interval.
            mLocationInterval = intent.getIntExtra(LOCATION_SEND_INTERVAL, 0);
        }
        catch (Exception ex)
        {
            mLocationInterval = Preferences.GetLocalizationInterval(this);
        }

        // Clear any existing alarm
        _alarmManager.cancel(_locationRequestIntent);
        _alarmManager.cancel(_locationSendIntent);

        // Start request alarm manager
        _alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), mLocationInterval, _locationRequestIntent);
        // Start send alarm manager, delayed with 30 sec so a fix is available when trying to send...
        _alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30 * 1000, mLocationInterval, _locationSendIntent);

        // Set before the notification update so that the notification shows the service as
        // running.
        IsRunning = true;
        try {
            StatusNotification.Update(this);
        } catch (Exception ex) {
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stop all alarm services
        _alarmManager.cancel(_locationRequestIntent);
        _alarmManager.cancel(_locationSendIntent);

        IsRunning = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Only the GPS provider is checked.
     */
    public static boolean HasProvider(Context context)
    {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * A fix is invalid when it lies farther from LastLocation than 0.044 km/s allows since
     * LastLocation's time. For example, 60 s allows 2.64 km. Seconds are truncated, so under 1 s
     * allows 0 km. A NaN distance also fails the negated test. Without LastLocation every fix is
     * valid.
     */
    public static boolean IsLocationValid(Location location) throws Exception
    {
        long locationTimeDifferenceInSeconds;
        double maxDistance;
        double distance;
        boolean locationIsValid = true;

        if (LocationService.LastLocation != null) {
            // Find time difference in seconds
            locationTimeDifferenceInSeconds = (System.currentTimeMillis() - LocationService.LastLocation.getTime()) / 1000;
            // Find maximum distance a human can move in the found time difference
            maxDistance = locationTimeDifferenceInSeconds * maxDistancePerSecondInKilometers;

            // Find the difference in distance between the last location and the new location
            distance = GetDistanceFromLatLongInKm(LocationService.LastLocation, location);
            // If distance is too great, e.g. cell towers has placed the mug in another country
            if (!(distance <= maxDistance))
            {
                locationIsValid = false;
            }
        }
        return locationIsValid;
    }

    /**
     * Haversine distance on a sphere of radius 6367.45 km, e.g. 1° of latitude is about 111.13 km.
     * If either location is null, it returns 0.
     */
    public static double GetDistanceFromLatLongInKm(Location locationA, Location locationB) {
        if (locationA != null && locationB != null) {
            double R = 6367.45; // Radius of the earth in km
            double dLat = degreesToRadians(locationB.getLatitude() - locationA.getLatitude());
            double dLon = degreesToRadians(locationB.getLongitude() - locationA.getLongitude());
            double a =
                    Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                            Math.cos(degreesToRadians(locationA.getLatitude())) * Math.cos(degreesToRadians(locationB.getLatitude())) *
                    Math.sin(dLon / 2) * Math.sin(dLon / 2);
            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            double d = R * c; // Distance in km
            return d;
        }
        else
            return 0;
    }

    /**
     * Converts degrees to radians, e.g. 180 gives π.
     */
    private static double degreesToRadians(double degrees) {
        return degrees * (Math.PI/180);
    }

    private Location findBestLocation() {
        Location result = null;
        // Get location service
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // If permission not granted, keep the last location
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            result = LastLocation;
            return result;
        }

        Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Location passive = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        // Test each of the providers to get the best location
        Location locationResult = GetBestLocation(network, gps);
        locationResult = GetBestLocation(locationResult, passive);
        // LastLocation is passed as the candidate. It replaces the provider result only if it is
        // more accurate, or newer and not less accurate.
        locationResult = GetBestLocation(LastLocation, locationResult);

        return locationResult;
    }

    /**
     * The candidate wins if it is more accurate, or newer and not less accurate. It also wins if
     * it is newer and more than 20 m worse, but only from the same provider.
     */
    public static Location GetBestLocation(Location location, Location currentBestLocation)
    {
        Location result;

        if (location == null)
            // No new location, keep the current best one
            result = currentBestLocation;
        else if (currentBestLocation == null)
            // A new location is always better than no location
            result = location;
        else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // Equal timestamps do not count as newer.
            boolean isNewer = timeDelta > 0;

            // Check whether the new location fix is more or less accurate
            int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
            boolean isLessAccurate = accuracyDelta > 0;
            boolean isMoreAccurate = accuracyDelta < 0;
            boolean isSignificantlyLessAccurate = accuracyDelta > 20;

            // Check if the old and new location are from the same provider
            boolean isFromSameProvider = location.getProvider().equals(currentBestLocation.getProvider());

            if (isMoreAccurate || (isNewer && !isLessAccurate) || (isNewer && isSignificantlyLessAccurate && isFromSameProvider))
                result = location;
            else
                result = currentBestLocation;
        }
        return result;
    }

    /**
     * Returns true if either fine or coarse location is granted.
     */
    public boolean checkPermissions() {
        if (ActivityCompat.checkSelfPermission(_context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(_context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
