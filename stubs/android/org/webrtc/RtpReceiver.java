// Stand-in for the WebRTC library's org.webrtc.RtpReceiver (no WebRTC build runs on a desktop JVM):
// receives one remote track.
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
