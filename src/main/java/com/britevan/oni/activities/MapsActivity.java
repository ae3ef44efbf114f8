/*
 * Fills three text views from the session's latitude, longitude and address when the screen opens.
 */
package com.britevan.oni.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;

/**
 * Shows the position the app keeps in the session: latitude, longitude and the address (location).
 */
public class MapsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        setToolBar(getString(R.string.patients_location));
        // Each value is put into a formatted string resource as its one argument.
        setBackNavigation();
        ((TextView) findViewById(R.id.txtLatitude)).setText(getString(R.string.patients_latitude, Session.getLat()));
        ((TextView) findViewById(R.id.txtLongitude)).setText(getString(R.string.patients_longitude, Session.getLng()));
        ((TextView) findViewById(R.id.txtAddress)).setText(getString(R.string.patients_address, Session.getLocation()));
    }
}
