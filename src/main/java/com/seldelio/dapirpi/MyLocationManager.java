/*
 * Keeps app-wide location state in static fields. getLocationOneTime registers one listener with
 * both the GPS and network providers, stores the first fix in myLocation, passes it to the
 * callback and unregisters. GetAddress reverse-geocodes a location into text and keeps the last
 * non-empty result. The constructor fills the static context and myLocationManager fields, but
 * getLocationOneTime and GetAddress take their own Context.
 */
package com.seldelio.dapirpi;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.Locale;

public class MyLocationManager {
    public static final String TAG = "MyLocationManager";
    /**
     * Null until a one-time request delivers its first fix. After that it holds the latest fix,
     * which GetAddress(Context) reads.
     */
    public static Location myLocation = null;
    public static Location getMyLocation ()
    {
        return  myLocation;
    }

    public static final int GPS_MIN_DISTANCE_METER = 10;


    public static final int GPS_MIN_DISTANCE_METER_BACKGROUND = 10;
    public static final int GPS_TIME_LAP_SECOUND = 15;
    public static final int LOCATION_DISTANCE_METERS = 50;
    public static LocationManager mLocationManager;
    static    LocationListener locationListenerOnce;

    public final static  int GPS_MIN_DISTANCE_METER_TO_LIST = 25;

    public  final static int GPS_SERVER_DOWNLOD_METER = 1500;

    /**
     * Returns the distance in meters. A null argument throws a NullPointerException.
     */
    public static float getDistanceInMeters(Location location1, Location location2) {
        return location1.distanceTo(location2);
    }



    public interface OnLocationCallBack {
        void onLocationSuccess(Location location);
        void onError(String error);
    }

    public static OnLocationCallBack onLocationCallBack;
    public static OnLocationCallBack onLocationCallBackOnce;
    static Context context;
    /**
     * Each new instance replaces the previous one in both static fields.
     */
    public MyLocationManager(Context context) {
        myLocationManager = this;
        this.context = context;

    }

    public static   MyLocationManager myLocationManager;







    public static boolean started = false;
    /**
     * The static onLocationCallBack is overwritten on each call, but the listener reports to the
     * captured callBack parameter instead. The feature check only logs; registration happens
     * either way.
     */
    public static void getLocationOneTime(Context context, final OnLocationCallBack callBack)
    {
        onLocationCallBack = callBack;

        try {
            PackageManager packageManager = context.getPackageManager();
            if ( packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION))
            {
                Log.d(TAG, "HAS GPS");
            }
            else
            {
                Log.d(TAG, "HAS NOT GPS");
            }

            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Log.d(TAG, "getLocationOneTime");
            // locationListener and locationListenerOnce name the same object. A later call
            // overwrites locationListenerOnce, so the identity check inside matches only for the
            // most recent listener.
            LocationListener locationListener = locationListenerOnce = new LocationListener() {
                @Override
                public void onLocationChanged(Location location)
                {
                    myLocation = location;
                    Log.d(TAG, "onLocationChanged locationListenerOnce");
                    if( callBack != null ) callBack.onLocationSuccess(location);

                    // removeUpdates(this) unregisters the listener from both providers at once, so
                    // only the first fix from either provider reaches callBack. The block after it
                    // also clears the static reference when this is still the latest listener.
                    mLocationManager.removeUpdates(this);
                    if( locationListenerOnce == this ) {
                        mLocationManager.removeUpdates(locationListenerOnce);
                        locationListenerOnce = null;
                    }
                }
                @Override
                public void onStatusChanged(String s, int i, Bundle bundle) {}
                @Override
                public void onProviderEnabled(String s) {}
                @Override
                public void onProviderDisabled(String s)
                {
                    try {
                        // The cast fails when context is not an Activity; that exception goes to
                        // callBack.onError when there is a callBack.
                        App.checkGPS((Activity) context);
                    } catch (Exception e) {
                        if( callBack != null ) callBack.onError(e.toString());
                    }
                }
            };
            // Minimum time and distance of 0 ask for fixes as soon as possible. Without a location
            // permission these calls throw a SecurityException, and called from a thread with no
            // Looper they throw as well. Either exception reaches callBack.onError.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0 , locationListener);
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerOnce);
        }  catch (Exception e) {
            if( callBack != null ) callBack.onError(e.toString());
        }

    }




    Location gpsDownloadLocation;
    LocationManager locationManager;
    LocationListener locationListener;
    LocationListener locationListenerApp;
    boolean isOnTop = true;
    int gpsMinDistanceMeter = 10;
    /**
     * Starts as "" and changes only when a geocode yields text, so a failed or empty lookup
     * returns the previous address.
     */
    public static     String lastAddress = "";
    public static     Location lastAddressLocation;
    public static String GetAddress( Context context)
    {
        return GetAddress(  myLocation, context);

    }
    /**
     * lastAddressLocation is set before the null check, so a null location clears it and returns
     * "" while lastAddress stays as it was. getFromLocation asks for at most one match and blocks
     * while it runs. Each match adds its first address line plus a trailing space.
     */
    public static String GetAddress(Location myLocation,  Context context)
    {
        lastAddressLocation = myLocation;
        if (myLocation == null) return "";
        Log.d("=Adress=", "GetAddress");
        Geocoder gc = new Geocoder(context, Locale.getDefault());

        String addressText = "";
        try
        {
            List<Address> addresses = gc.getFromLocation(myLocation.getLatitude(), myLocation.getLongitude(), 1);

            for ( int i=0; i<addresses.size(); i++)
            {
                Log.d(TAG, "GetAddress addresses getMaxAddressLineIndex: " + addresses.get(i).getMaxAddressLineIndex() + " \n addresses: " +  addresses.get(i)  );
                addressText += addresses.get(i).getAddressLine(0) + " ";
                Log.d("=Adress=",  addresses.get(i).getAddressLine(i));
            }

        }
        catch ( Exception ex)
        {
            // Geocoder failures, such as an IOException when no geocoding service answers, are
            // only logged; the method then falls back to the cached address.
            Log.e("=Adress=","GetAddress", ex );
        }
        if ( !addressText.equals("")) lastAddress = addressText;

        return lastAddress;
    }
}
