/*
 * Runs as a started service that registers itself for location updates from whichever of the GPS
 * and network providers are enabled, and keeps the latest fix in its fields. onStartCommand
 * obtains the LocationManager, requests updates and seeds latitude and longitude from the last
 * known fix. Each later fix arrives in onLocationChanged, which copies its values, publishes
 * latitude and longitude to Session as strings and starts an address lookup. onDestroy unregisters
 * the listener.
 */
package com.britevan.oni.Services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.britevan.oni.Sessions.Session;
import com.britevan.oni.models.LocationAddress;

public class LocationServices extends Service implements LocationListener {

    /**
     * Zero meters combined with the 5000 ms interval below means a provider may report every 5
     * seconds even when the device has not moved.
     */
    private final static long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0; // meters
    private final static long MIN_TIME_BW_UPDATES = 5000;    // wait time in milliseconds

    protected LocationManager locationManager;
    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;

    /**
     * Only onStartCommand assigns this field; onLocationChanged updates the separate value fields
     * but leaves it unchanged.
     */
    Location location;
    double latitude = 0;
    double longitude = 0;
    float directionAngle;
    float speed;
    String provider;
    Long time;
    float accuracy;
    double altitude;

    @Override
    public void onCreate() {
    }

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The manager is fetched on every start command, and onDestroy depends on it having
            // been set here.
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers off, nothing is registered and the coordinates stay at their
            // initial 0.
            if (!isGPSEnabled && !isNetworkEnabled) {
                Log.d("TiaMD ", "Location provider is not enabled");


            } else {

                // if GPS Enabled get lat/long using GPS Services
                if (isGPSEnabled) {
                    // A repeated start command skips GPS registration once an earlier call has
                    // stored a non-null fix.
                    if (location == null) {
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES,
                                this);
                        Log.d("TiaMD ", "GPS Enabled");
                        if (locationManager != null) {
                            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                            }
                        }
                    }
                }

                // Runs after the GPS block, so when both providers are enabled the network's last
                // known fix replaces the GPS one, including with null.
                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES,
                            this);
                    Log.d("TiaMD ", "Network Enabled");
                    if (locationManager != null) {
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs this
        // method again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Unregisters this listener from every provider it was registered with.
        locationManager.removeUpdates(this);
        Log.d("TiaMD ", "Service stops");
    }

    @Override
    public void onLocationChanged(Location mLocation) {
        latitude = mLocation.getLatitude();
        longitude = mLocation.getLongitude();

        directionAngle = mLocation.getBearing();
        speed = mLocation.getSpeed();
        provider = mLocation.getProvider();
        time = mLocation.getTime();
        accuracy = mLocation.getAccuracy();
        altitude = mLocation.getAltitude();

        Log.d("TiaMD ", "LOCATION lat: " + latitude + ", Lng: " + longitude +
                "  Angle: " + directionAngle + "  Speed: " + speed + "  Accuracy: " + accuracy + " Accuracy: " + accuracy + " Altitude: " + altitude);

        // Session receives the coordinates as decimal strings, for example 12.5 becomes "12.5".
        Session.setLat(String.valueOf(latitude));
        Session.setLng(String.valueOf(longitude));

        // A new LocationAddress is created for every fix, so each update starts its own lookup,
        // with the result handed to a new GeocoderHandler.
        LocationAddress locationAddress = new LocationAddress();
        locationAddress.getAddressFromLocation( latitude, longitude, getApplicationContext(), new GeocoderHandler());
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d("TiaMD ", " onProviderDisabled" + provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d("TiaMD ", " onProviderEnabled " + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d("TiaMD ", " onStatusChanged " + provider + " " + status);
    }
}
