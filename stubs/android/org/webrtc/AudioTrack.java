// Stand-in for the WebRTC library's org.webrtc.AudioTrack (no WebRTC build runs on a desktop JVM):
// the microphone's track.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }
}
