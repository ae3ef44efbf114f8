// Stand-in for the WebRTC library's org.webrtc.PeerConnection (no WebRTC build runs on a desktop JVM):
// it writes session descriptions for the tracks it sends, gathers one host candidate per media line (and
// a relay candidate through each TURN server it was given), and reports ICE connected once both the
// local and the remote description are set. No media flows.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PeerConnection {
    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        @Deprecated
        public IceServer(String uri, String username, String password) {
            this.urls = Collections.singletonList(uri);
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onIceConnectionChange(IceConnectionState newState);

        void onIceCandidate(IceCandidate candidate);

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    private final RTCConfiguration configuration;
    private final Observer observer;
    private final List<RtpSender> senders = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track);
        senders.add(sender);
        return sender;
    }

    /**
     * Calls back at once on the calling thread, where WebRTC reports later on its own signalling
     * thread; the constraints are ignored.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("CreateAnswer called without a remote offer.");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe()));
    }

    /**
     * Candidates reach the observer inside this call, where WebRTC gathers them asynchronously.
     * Each sender gets one host candidate on port 50000 plus its index, and one relay candidate
     * for each turn: URL.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        int index = 0;
        for (RtpSender sender : senders) {
            observer.onIceCandidate(new IceCandidate(String.valueOf(index), index,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + (50000 + index) + " typ host"));
            for (IceServer server : configuration.iceServers) {
                for (String url : server.urls) {
                    if (url != null && url.startsWith("turn:")) {
                        observer.onIceCandidate(new IceCandidate(String.valueOf(index), index,
                                "candidate:2 1 udp 41885439 " + url.substring(5).split("[:?]")[0] + " " + (60000 + index) + " typ relay"));
                    }
                }
            }
            index++;
        }
        connectWhenReady();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        int index = 0;
        for (String line : sdp.description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String kind = line.substring(2, line.indexOf(' '));
                MediaStreamTrack track = MediaStreamTrack.VIDEO_TRACK_KIND.equals(kind)
                        ? new VideoTrack("remote" + index) : new AudioTrack("remote" + index);
                observer.onAddTrack(new RtpReceiver(track), new MediaStream[0]);
                index++;
            }
        }
        connectWhenReady();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        remoteCandidates.add(candidate);
        return remoteDescription != null;
    }

    /**
     * Ignores the track and answers at once with one fixed report, which counts the remote
     * candidates added, not with gathered statistics.
     */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        statsObserver.onComplete(new StatsReport[]{new StatsReport("conn", "googCandidatePair", System.currentTimeMillis() * 1000.0,
                new StatsReport.Value[]{new StatsReport.Value("remoteCandidates", String.valueOf(remoteCandidates.size()))})});
        return true;
    }

    public void close() {
        if (iceConnectionState != IceConnectionState.CLOSED) {
            changeState(IceConnectionState.CLOSED);
        }
    }

    public void dispose() {
        close();
    }

    private void connectWhenReady() {
        if (localDescription != null && remoteDescription != null && iceConnectionState == IceConnectionState.NEW) {
            changeState(IceConnectionState.CHECKING);
            changeState(IceConnectionState.CONNECTED);
        }
    }

    private void changeState(IceConnectionState state) {
        iceConnectionState = state;
        observer.onIceConnectionChange(state);
    }

    private String describe() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(System.identityHashCode(this))
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        int index = 0;
        for (RtpSender sender : senders) {
            sdp.append("m=").append(sender.track().kind()).append(" 9 UDP/TLS/RTP/SAVPF ")
                    .append(MediaStreamTrack.VIDEO_TRACK_KIND.equals(sender.track().kind()) ? "96" : "111").append("\r\n")
                    .append("a=mid:").append(index++).append("\r\n")
                    .append("a=msid:ARDAMS ").append(sender.track().id()).append("\r\n");
        }
        return sdp.toString();
    }
}
