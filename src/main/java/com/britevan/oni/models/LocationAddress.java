/*
 * Turns a latitude and longitude into a readable address on a new background thread, so the
 * blocking Geocoder lookup never runs on the caller's thread. The result goes back through the
 * caller's Handler as a Message, which is delivered on that handler's own thread.
 */
package com.britevan.oni.models;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Looks up the address of a position off the calling thread and hands it to the handler: what 1
 * with the address under "address", or what 0 when none was found.
 */
public class LocationAddress {

    public void getAddressFromLocation(final double latitude, final double longitude, final Context context, final Handler handler) {
        // Each call starts its own thread; nothing here limits or cancels lookups that overlap.
        new Thread(() -> {
            // Stays empty when the lookup finds nothing or throws, which later selects the
            // not-found code.
            String result = "";
            try {
                // Asks for at most one result; only the first address is used.
                List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    StringBuilder lines = new StringBuilder();
                    // Joins every address line with ", "; for example, lines "1 Main St" and
                    // "Springfield" give "1 Main St, Springfield". A max index of -1 skips the
                    // loop and leaves the result empty.
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        if (i > 0) {
                            lines.append(", ");
                        }
                        lines.append(address.getAddressLine(i));
                    }
                    result = lines.toString();
                }
            } catch (IOException e) {
                // The error is only logged; the message below is still sent, with an empty
                // address.
                Log.e("TiaMD ", "Geocoder failed", e);
            }
            // Obtaining the message with the handler sets it as the target, so sendToTarget
            // delivers it there.
            Message message = Message.obtain(handler);
            message.what = result.isEmpty() ? 0 : 1;
            Bundle bundle = new Bundle();
            // The "address" key is always present, holding an empty string when nothing was found.
            bundle.putString("address", result);
            message.setData(bundle);
            message.sendToTarget();
        }).start();
    }
}
