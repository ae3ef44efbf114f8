// Stand-in for the WebRTC library's org.webrtc.Logging (no WebRTC build runs on a desktop JVM):
// its debug log, written to the Android log.
package org.webrtc;

import android.util.Log;

public class Logging {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
