// Stand-in for the platform's geocoding service behind android.location.Geocoder (it can't be had here), planted
// as a Robolectric shadow (@Config(shadows = GeocoderService.class)): it answers a position with the address of the
// nearest known place within about a kilometre. Tests add places with place(...).
package com.britevan.oni.devices;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class GeocoderService {
    private static final List<Address> places = new ArrayList<>();

    public static synchronized void place(double latitude, double longitude, String... addressLines) {
        Address address = new Address(Locale.getDefault());
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        for (int i = 0; i < addressLines.length; i++) {
            address.setAddressLine(i, addressLines[i]);
        }
        places.add(address);
    }

    public static synchronized void reset() {
        places.clear();
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        synchronized (GeocoderService.class) {
            Address nearest = null;
            double best = 0.01;
            for (Address place : places) {
                double distance = Math.hypot(place.getLatitude() - latitude, place.getLongitude() - longitude);
                if (distance < best) {
                    best = distance;
                    nearest = place;
                }
            }
            return nearest == null ? Collections.emptyList() : Collections.singletonList(nearest);
        }
    }
}
