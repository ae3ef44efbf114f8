// Stand-in for the WebRTC library's org.webrtc.SdpObserver (no WebRTC build runs on a desktop JVM):
// hears whether creating or setting a session description worked.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
