package com.britevan.oni.vitals;

import android.widget.EditText;
import android.widget.TextView;

import com.britevan.oni.R;
import com.britevan.oni.activities.ANDTMBPActivity;
import com.britevan.oni.devices.AndBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.britevan.oni.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

/** J27: the A&D bridge at the address and port typed gives its reading, which the screen shows; a wrong port is refused. */
@RunWith(RobolectricTestRunner.class)
public class AndBridgeTest {
    @Test
    public void readingFromTheBridgeAtTheTypedAddressShows() throws Exception {
        try (AndBridge bridge = new AndBridge(128, 82, 70)) {
            ANDTMBPActivity screen = Robolectric.buildActivity(ANDTMBPActivity.class).setup().get();
            EditText port = screen.findViewById(R.id.edit_port);
            TextView response = screen.findViewById(R.id.responseTextView);
            ((EditText) screen.findViewById(R.id.edit_IP)).setText("127.0.0.1");

            screen.findViewById(R.id.btn_ok).performClick();
            assertEquals("Enter the port", port.getError().toString());
            // Typing clears the error, as a key that changes the text does.
            for (String noPort : new String[]{"70000", "92000000000"}) {
                port.setError(null);
                port.setText(noPort);
                screen.findViewById(R.id.btn_ok).performClick();
                assertEquals("Enter the port", port.getError().toString());
            }
            port.setText(String.valueOf(bridge.port()));
            screen.findViewById(R.id.btn_ok).performClick();

            waitFor(() -> response.getText().length() > 0);
            assertEquals("{\"systolic\":128,\"diastolic\":82,\"pulse\":70}", response.getText().toString());

            // A bridge whose monitor has no reading yet closes without a reply: the old reading goes.
            try (AndBridge empty = new AndBridge()) {
                port.setText(String.valueOf(empty.port()));
                screen.findViewById(R.id.btn_ok).performClick();
                waitFor(() -> response.getText().length() == 0);
            }
        }
    }
}
