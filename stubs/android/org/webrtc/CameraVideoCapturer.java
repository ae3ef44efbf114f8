// Stand-in for the WebRTC library's org.webrtc.CameraVideoCapturer (no WebRTC build runs on a desktop JVM):
// a capturer of one of the device's cameras.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
