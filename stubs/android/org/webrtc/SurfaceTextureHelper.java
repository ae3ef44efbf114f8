// Stand-in for the WebRTC library's org.webrtc.SurfaceTextureHelper (no WebRTC build runs on a desktop JVM):
// the texture a camera capturer draws into; nothing to draw into here.
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
