// Stand-in for the WebRTC library's org.webrtc.SessionDescription (no WebRTC build runs on a desktop JVM):
// the type and SDP text of one session description, as the app's signalling passes it on.
package org.webrtc;

public class SessionDescription {
    public enum Type {
        OFFER, PRANSWER, ANSWER;

        public String canonicalForm() {
            return name().toLowerCase();
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
