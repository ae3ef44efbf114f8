// Stand-in for the WebRTC library's org.webrtc.VideoSink (no WebRTC build runs on a desktop JVM):
// whatever takes video frames.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
