// Stand-in for the WebRTC library's org.webrtc.RendererCommon (no WebRTC build runs on a desktop JVM):
// the renderers' scaling types and event interface.
package org.webrtc;

public class RendererCommon {
    public enum ScalingType {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
    }

    public interface RendererEvents {
    }
}
