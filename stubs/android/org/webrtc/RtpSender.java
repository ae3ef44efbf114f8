// Stand-in for the WebRTC library's org.webrtc.RtpSender (no WebRTC build runs on a desktop JVM):
// sends one local track.
package org.webrtc;

public class RtpSender {
    private final MediaStreamTrack track;

    RtpSender(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
