/*
 * Feeds the device's position into Session as latitude and longitude strings. initializeClient
 * must run first to fetch the LocationManager, or connectClient returns without registering
 * anything. connectClient then registers this object with each enabled provider, GPS first and
 * network second, and pushes that provider's last known fix at once, so Session gets a value
 * before the first update arrives. Each later fix from either provider overwrites both fields, and
 * disconnectClient stops the updates.
 */
package com.britevan.oni.utilities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.britevan.oni.Sessions.Session;

/**
 * Keeps the session's latitude and longitude current while a screen holds it connected, from the
 * platform's GPS and network providers (as Services/LocationServices does).
 */
public class LocationUtils implements LocationListener {

    /**
     * Minimum gap, in milliseconds, between updates from one provider; the distance threshold
     * passed with it is 0.
     */
    private final static long MIN_TIME_BW_UPDATES = 5000;

    private Activity activity;
    private LocationManager locationManager;

    public LocationUtils(Activity activity) {
        this.activity = activity;
    }

    public void initializeClient() {
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Without the location permission nothing is registered and the session keeps what it has.
     */
    @SuppressLint("MissingPermission")
    public void connectClient() {
        // Only fine location is checked; a null manager means initializeClient was not called.
        if (locationManager == null || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, 0, this);
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null) {
                    // When both providers are on and have a last fix, the network one is written
                    // last and wins.
                    onLocationChanged(last);
                }
            }
        }
    }

    public void disconnectClient() {
        if (locationManager != null) {
            // One call removes this listener from both providers.
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Session.setLat(String.valueOf(location.getLatitude()));
        Session.setLng(String.valueOf(location.getLongitude()));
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
}
