// Stand-in for the WebRTC library's org.webrtc.VideoFrame (no WebRTC build runs on a desktop JVM):
// one video frame; the stand-in media engine makes none, so it has no content.
package org.webrtc;

public class VideoFrame {
}
