// Stand-in for the WebRTC library's org.webrtc.EglBase (no WebRTC build runs on a desktop JVM):
// the shared EGL context of the renderers; here a plain object with nothing to draw with.
package org.webrtc;

public interface EglBase {
    interface Context {
    }

    static EglBase create() {
        return new EglBase() {
            private final Context context = new Context() {
            };

            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
