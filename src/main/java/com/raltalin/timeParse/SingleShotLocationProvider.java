/*
 * Delivers one latitude/longitude pair to a callback. It uses a cached GPS fix if that fix is
 * recent. Otherwise it uses the first live GPS update, after which the listener unregisters
 * itself. Coordinates reach the callback narrowed to floats inside GPSCoordinates.
 */
package com.raltalin.timeParse;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Calendar;

public class SingleShotLocationProvider {
    public static void requestSingleUpdate(final Context context, final LocationCallback callback) {
        Log.e("isImageProccesingNeeded", "requestSingleUpdate");
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Both this call and requestLocationUpdates need location permission at runtime; without
        // it LocationManager throws SecurityException.
        Location locationByGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // A cached GPS fix counts only if it is younger than two minutes.
        if (locationByGps != null && locationByGps.getTime() > Calendar.getInstance().getTimeInMillis() - 2 * 60 * 1000) {
            callback.onNewLocationAvailable(new GPSCoordinates(locationByGps.getLatitude(), locationByGps.getLongitude()));
        }
        else {
            // With no fresh cached fix, subscribe with zero minimum time and distance, so the
            // first GPS update of any kind is taken and the callback runs after this method has
            // returned.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    Log.e("isImageProccesingNeeded", "requestSingleUpdate onLocationChanged to-->callback.onNewLocationAvailable");
                    callback.onNewLocationAvailable(new GPSCoordinates(location.getLatitude(), location.getLongitude()));
                    // Removing the listener after the first fix makes this single-shot; without it
                    // the callback would fire on every later GPS update.
                    locationManager.removeUpdates(this);
                }
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
                @Override
                public void onProviderEnabled(String provider) {
                }
                @Override
                public void onProviderDisabled(String provider) {
                }
            });
        }
    }

    public static class GPSCoordinates {
        public float longitude = -1;
        public float latitude = -1;

        /**
         * Double values from Location are narrowed to float, which keeps only about seven
         * significant digits.
         */
        public GPSCoordinates(double latitude, double longitude) {
            this.longitude = (float) longitude;
            this.latitude = (float) latitude;
        }
        public GPSCoordinates(float latitude, float longitude) {
            this.longitude = longitude;
            this.latitude = latitude;
        }
    }
    /**
     * May be invoked synchronously from requestSingleUpdate when a recent cached fix exists, or
     * later from the listener.
     */
    public interface LocationCallback {
        public void onNewLocationAvailable(GPSCoordinates location);
    }
}
