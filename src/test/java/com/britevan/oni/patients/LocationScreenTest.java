/*
 * Checks that a GPS fix taken while the card-reader screen is open reaches the location screen.
 * The test grants location and storage permissions, enables the GPS provider, opens the reader and
 * then delivers a simulated fix. It sets the session address directly, skips to history and taps
 * its icon to open the map screen. The latitude, longitude and address there must match the fix
 * and the session address, each formatted through its string resource.
 */
package com.britevan.oni.patients;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.activities.MapsActivity;
import com.britevan.oni.activities.PatientHistoryActivity;
import com.britevan.oni.activities.ThaiCardReaderActivity;
import com.britevan.oni.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.britevan.oni.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J20: the card-reader screen keeps the session's position current; the location screen shows it. */
@RunWith(RobolectricTestRunner.class)
public class LocationScreenTest {

    private static String text(MapsActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theKeptPositionIsShown() throws Exception {
        StubServer server = com.britevan.oni.TestSupport.server();
        PatientsSupport.loggedIn();
        PatientsSupport.pick(server, "A1001");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled before the reader is built, so the screen finds GPS available
        // during setup. The fix is only simulated afterwards.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ThaiCardReaderActivity reader = Robolectric.buildActivity(ThaiCardReaderActivity.class).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(18.7883);
        fix.setLongitude(98.9853);
        shadowOf(locations).simulateLocation(fix);
        // The address is put in the session directly, not looked up from the coordinates.
        Session.setLocation("Suthep, Mueang Chiang Mai");

        reader.findViewById(R.id.bt_skip).performClick();
        next(PatientHistoryActivity.class).findViewById(R.id.image_icon).performClick();
        MapsActivity map = next(MapsActivity.class);
        // Each coordinate must appear as the same decimal text given to the fix, formatted through
        // its own resource.
        assertEquals(map.getString(R.string.patients_latitude, "18.7883"), text(map, R.id.txtLatitude));
        assertEquals(map.getString(R.string.patients_longitude, "98.9853"), text(map, R.id.txtLongitude));
        assertEquals(map.getString(R.string.patients_address, "Suthep, Mueang Chiang Mai"), text(map, R.id.txtAddress));
    }
}
