// Stand-in for the WebRTC library's org.webrtc.MediaStream (no WebRTC build runs on a desktop JVM):
// a group of remote tracks, passed along with each remote track.
package org.webrtc;

public class MediaStream {
}
