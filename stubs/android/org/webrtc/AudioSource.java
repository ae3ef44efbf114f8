// Stand-in for the WebRTC library's org.webrtc.AudioSource (no WebRTC build runs on a desktop JVM):
// the microphone input.
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }

    public void dispose() {
    }
}
