// Stand-in for the WebRTC library's org.webrtc.MediaConstraints (no WebRTC build runs on a desktop JVM):
// options for sources, offers and answers; the stand-in media engine takes none.
package org.webrtc;

public class MediaConstraints {
}
