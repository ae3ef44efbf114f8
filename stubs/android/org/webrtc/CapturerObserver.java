// Stand-in for the WebRTC library's org.webrtc.CapturerObserver (no WebRTC build runs on a desktop JVM):
// where a capturer reports that capturing started or stopped.
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();
}
