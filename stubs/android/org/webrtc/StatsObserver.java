// Stand-in for the WebRTC library's org.webrtc.StatsObserver (no WebRTC build runs on a desktop JVM):
// receives the statistics a peer connection was asked for.
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
