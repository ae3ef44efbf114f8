/*
 * Each public method queues its work on one single-thread executor, so calls keep their order and
 * the factory, connection, tracks and capturer are used from that thread.
 * createPeerConnectionFactory must be queued before createPeerConnection, because the connection
 * is built from the factory that task creates. The caller then uses createOffer. The callee sets
 * the remote offer, then calls createAnswer, and both sides add remote candidates as they arrive.
 * close() queues the teardown and shuts the executor down, so work requested after it is rejected.
 * LocalSdpObserver stores, applies and then reports each local description, and PCObserver passes
 * ICE states, candidates and remote video on.
 */
package com.britevan.oni.WebRtcUtils;

import android.content.Context;
import android.util.Log;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The call's peer connection: built from the signalling parameters (the stored TURN server), it
 * sends the camera and the microphone, makes the offer or the answer, takes the remote description
 * and candidates, and reports local descriptions, candidates and ICE states through
 * PeerConnectionEvents. All work runs in order on one thread, and the events come from it.
 */
public class PeerConnectionClient {
    private static final String TAG = "PCRTCClient";
    /**
     * Stream and track ids carried by the local tracks in the session description.
     */
    private static final String STREAM_ID = "ARDAMS";
    private static final String VIDEO_TRACK_ID = "ARDAMSv0";
    private static final String AUDIO_TRACK_ID = "ARDAMSa0";
    /**
     * Capture size and rate used when the parameters give zero or less for width, height or frame
     * rate.
     */
    private static final int HD_VIDEO_WIDTH = 1280;
    private static final int HD_VIDEO_HEIGHT = 720;
    private static final int DEFAULT_VIDEO_FPS = 30;

    /**
     * True while a local description restarts ICE; MeetingActivity then sends it as an offer, also
     * on the callee side. This client starts no ICE restart, so it stays false.
     */
    public boolean isIceRestart = false;

    /**
     * After close() calls shutdown, any further execute call is rejected with
     * RejectedExecutionException.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Context appContext;
    private final EglBase rootEglBase;
    private final PeerConnectionParameters peerConnectionParameters;
    private final PeerConnectionEvents events;
    /**
     * One of each serves every offer, answer and state change of this client.
     */
    private final PCObserver pcObserver = new PCObserver();
    private final LocalSdpObserver localSdpObserver = new LocalSdpObserver();

    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    /**
     * Each of these sinks is attached to every remote video track as it arrives.
     */
    private List<VideoSink> remoteSinks;
    private VideoCapturer videoCapturer;
    /**
     * Set by stopCapture and cleared by startVideoSource, so the camera is stopped at most once
     * and restarted only after a stop.
     */
    private boolean videoCapturerStopped;
    private SurfaceTextureHelper surfaceTextureHelper;
    private VideoSource videoSource;
    private VideoTrack localVideoTrack;
    private AudioSource audioSource;
    private AudioTrack localAudioTrack;
    /**
     * Remembered so a track created later starts in the state last asked for.
     */
    private boolean renderVideo = true;
    private boolean enableAudio = true;
    /**
     * The description last created, kept until setLocalDescription succeeds so that it can be
     * reported.
     */
    private SessionDescription localSdp;
    /**
     * Null while stats events are off.
     */
    private Timer statsTimer;

    /**
     * Peer connection events. They may come from any thread.
     */
    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);

        /**
         * A remote offer was set; the callee answers it.
         */
        void onRemoteDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnected();

        void onIceDisconnected();

        void onIceFailed();

        void onIceChecking();

        void onPeerConnectionClosed(boolean isRemoteHangup);

        void onPeerConnectionStatsReady(StatsReport[] reports);

        void onPeerConnectionError(String description);

        /**
         * A fresh camera capturer for a new negotiation.
         */
        VideoCapturer onReNegotiation();
    }

    public static class DataChannelParameters {
    }

    /**
     * videoWidth, videoHeight and videoFps size the camera capture; a value of zero or less falls
     * back to 1280x720 at 30 fps.
     */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final boolean loopback;
        public final boolean tracing;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final int videoMaxBitrate;
        public final String videoCodec;
        public final boolean videoCodecHwAcceleration;
        public final boolean videoFlexfecEnabled;
        public final int audioStartBitrate;
        public final String audioCodec;
        public final boolean noAudioProcessing;
        public final boolean aecDump;
        public final boolean saveInputAudioToFile;
        public final boolean useOpenSLES;
        public final boolean disableBuiltInAEC;
        public final boolean disableBuiltInAGC;
        public final boolean disableBuiltInNS;
        public final boolean disableWebRtcAGCAndHPF;
        public final boolean enableRtcEventLog;
        public final boolean useLegacyAudioDevice;
        public final DataChannelParameters dataChannelParameters;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing,
                                        int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate, String videoCodec,
                                        boolean videoCodecHwAcceleration, boolean videoFlexfecEnabled, int audioStartBitrate,
                                        String audioCodec, boolean noAudioProcessing, boolean aecDump, boolean saveInputAudioToFile,
                                        boolean useOpenSLES, boolean disableBuiltInAEC, boolean disableBuiltInAGC,
                                        boolean disableBuiltInNS, boolean disableWebRtcAGCAndHPF, boolean enableRtcEventLog,
                                        boolean useLegacyAudioDevice, DataChannelParameters dataChannelParameters) {
            this.videoCallEnabled = videoCallEnabled;
            this.loopback = loopback;
            this.tracing = tracing;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoMaxBitrate = videoMaxBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.videoFlexfecEnabled = videoFlexfecEnabled;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.noAudioProcessing = noAudioProcessing;
            this.aecDump = aecDump;
            this.saveInputAudioToFile = saveInputAudioToFile;
            this.useOpenSLES = useOpenSLES;
            this.disableBuiltInAEC = disableBuiltInAEC;
            this.disableBuiltInAGC = disableBuiltInAGC;
            this.disableBuiltInNS = disableBuiltInNS;
            this.disableWebRtcAGCAndHPF = disableWebRtcAGCAndHPF;
            this.enableRtcEventLog = enableRtcEventLog;
            this.useLegacyAudioDevice = useLegacyAudioDevice;
            this.dataChannelParameters = dataChannelParameters;
        }
    }

    public PeerConnectionClient(Context appContext, EglBase eglBase, PeerConnectionParameters peerConnectionParameters,
                                PeerConnectionEvents events) {
        this.appContext = appContext;
        this.rootEglBase = eglBase;
        this.peerConnectionParameters = peerConnectionParameters;
        this.events = events;
    }

    public void createPeerConnectionFactory(PeerConnectionFactory.Options options) {
        executor.execute(() -> {
            // Initialization must come before the factory is built. Both steps run on the
            // executor, so the factory exists for any task queued after this one.
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(appContext).createInitializationOptions());
            factory = PeerConnectionFactory.builder().setOptions(options).createPeerConnectionFactory();
        });
    }

    /**
     * localRender shows the camera, remoteSinks the other side's video. Without a capturer only
     * audio is sent.
     */
    public void createPeerConnection(VideoSink localRender, List<VideoSink> remoteSinks, VideoCapturer videoCapturer,
                                     SignalingParameters signalingParameters) {
        // Assigned at once on the calling thread, not in the queued task; the capturer is read
        // later by other tasks and by close().
        this.remoteSinks = remoteSinks;
        this.videoCapturer = videoCapturer;
        executor.execute(() -> {
            Log.d(TAG, "Create peer connection with " + signalingParameters.iceServers.size() + " ICE server(s)");
            // The configuration carries only the signalling ICE servers, and pcObserver receives
            // the connection's callbacks.
            peerConnection = factory.createPeerConnection(new PeerConnection.RTCConfiguration(signalingParameters.iceServers), pcObserver);
            List<String> streamIds = Collections.singletonList(STREAM_ID);
            if (videoCapturer != null) {
                // The video track is added before the audio track, and both share one stream id.
                peerConnection.addTrack(createVideoTrack(videoCapturer, localRender), streamIds);
            }
            // Audio is added whether or not there is video.
            peerConnection.addTrack(createAudioTrack(), streamIds);
        });
    }

    public void createOffer() {
        executor.execute(() -> {
            if (peerConnection != null) {
                // The created offer goes to LocalSdpObserver, which applies it and then reports
                // it.
                peerConnection.createOffer(localSdpObserver, new MediaConstraints());
            }
        });
    }

    public void createAnswer() {
        executor.execute(() -> {
            if (peerConnection != null) {
                // An answer can only be made once a remote offer is set; it takes the same path
                // through LocalSdpObserver.
                peerConnection.createAnswer(localSdpObserver, new MediaConstraints());
            }
        });
    }

    public void setRemoteDescription(SessionDescription sdp) {
        executor.execute(() -> {
            if (peerConnection == null) {
                return;
            }
            peerConnection.setRemoteDescription(new SdpObserver() {
                @Override
                public void onCreateSuccess(SessionDescription description) {
                }

                @Override
                public void onSetSuccess() {
                    // Only an offer is reported, so the callee can answer it; a remote answer is
                    // applied without an event.
                    if (sdp.type == SessionDescription.Type.OFFER) {
                        events.onRemoteDescription(sdp);
                    }
                }

                @Override
                public void onCreateFailure(String error) {
                }

                @Override
                public void onSetFailure(String error) {
                    // A failure to apply the remote description reaches the events as an error.
                    events.onPeerConnectionError("setSDP error: " + error);
                }
            }, sdp);
        });
    }

    public void addRemoteIceCandidate(IceCandidate candidate) {
        executor.execute(() -> {
            if (peerConnection != null) {
                // Runs after any earlier setRemoteDescription task, because the executor runs
                // tasks in order.
                peerConnection.addIceCandidate(candidate);
            }
        });
    }

    public void switchCamera() {
        executor.execute(() -> {
            // Only a camera capturer can switch, and with a null handler the result of the switch
            // is not reported.
            if (videoCapturer instanceof CameraVideoCapturer) {
                ((CameraVideoCapturer) videoCapturer).switchCamera(null);
            }
        });
    }

    /**
     * Switches the camera's track on or off.
     */
    public void setVideoEnabled(boolean enable) {
        executor.execute(() -> {
            renderVideo = enable;
            if (localVideoTrack != null) {
                localVideoTrack.setEnabled(renderVideo);
            }
        });
    }

    /**
     * Switches the microphone's track on or off.
     */
    public void addRemoveAudioTrack(boolean enable) {
        executor.execute(() -> {
            enableAudio = enable;
            if (localAudioTrack != null) {
                localAudioTrack.setEnabled(enableAudio);
            }
        });
    }

    public void changeCaptureFormat(int width, int height, int framerate) {
        executor.execute(() -> {
            if (videoCapturer != null) {
                videoCapturer.changeCaptureFormat(width, height, framerate);
            }
        });
    }

    public void enableStatsEvents(boolean enable, int periodMs) {
        // Any running timer is cancelled first, so a repeat call changes the period instead of
        // adding a second timer.
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        if (enable) {
            // The Timer runs on its own thread; each tick only queues a stats request, so getStats
            // runs in order with the other work.
            statsTimer = new Timer();
            // The first run is immediate, then every periodMs. Timer.schedule throws for a period
            // of zero or less, and close() passes 0 only with enable false, where nothing is
            // scheduled.
            statsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Ticks that fire after shutdown queue nothing rather than having their task
                    // rejected.
                    if (!executor.isShutdown()) {
                        executor.execute(() -> {
                            if (peerConnection != null) {
                                // Each report array goes straight to the events.
                                peerConnection.getStats(events::onPeerConnectionStatsReady, null);
                            }
                        });
                    }
                }
            }, 0, periodMs);
        }
    }

    public void stopVideoSource() {
        executor.execute(this::stopCapture);
    }

    public void startVideoSource() {
        executor.execute(() -> {
            // Only a capturer that stopCapture stopped is restarted, using the same size fallbacks
            // as createVideoTrack.
            if (videoCapturer != null && videoCapturerStopped) {
                videoCapturer.startCapture(peerConnectionParameters.videoWidth > 0 ? peerConnectionParameters.videoWidth : HD_VIDEO_WIDTH,
                        peerConnectionParameters.videoHeight > 0 ? peerConnectionParameters.videoHeight : HD_VIDEO_HEIGHT,
                        peerConnectionParameters.videoFps > 0 ? peerConnectionParameters.videoFps : DEFAULT_VIDEO_FPS);
                videoCapturerStopped = false;
            }
        });
    }

    public void close(boolean isRemoteHangup) {
        // The stats timer stops at once on the calling thread, before the teardown even starts.
        enableStatsEvents(false, 0);
        executor.execute(() -> {
            if (peerConnection != null) {
                // The connection is disposed before the sources and capture helper it uses, and
                // the factory goes last.
                peerConnection.dispose();
                peerConnection = null;
            }
            if (audioSource != null) {
                audioSource.dispose();
                audioSource = null;
            }
            stopCapture();
            if (videoCapturer != null) {
                videoCapturer.dispose();
                videoCapturer = null;
            }
            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
            }
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
                surfaceTextureHelper = null;
            }
            if (factory != null) {
                factory.dispose();
                factory = null;
            }
            Log.d(TAG, "Peer connection closed");
            // Reported from the executor thread once everything has been released.
            events.onPeerConnectionClosed(isRemoteHangup);
        });
        // Tasks already queued, this teardown included, still run; anything queued afterwards is
        // rejected.
        executor.shutdown();
    }

    private void stopCapture() {
        if (videoCapturer != null && !videoCapturerStopped) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the capturer is still marked as stopped.
                Thread.currentThread().interrupt();
            }
            videoCapturerStopped = true;
        }
    }

    private VideoTrack createVideoTrack(VideoCapturer capturer, VideoSink localRender) {
        // The helper runs a thread named CaptureThread and uses rootEglBase's context for the
        // camera's frames.
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", rootEglBase.getEglBaseContext());
        videoSource = factory.createVideoSource(capturer.isScreencast());
        // The capturer must be initialized before capture starts; its frames then flow into
        // videoSource through the capturer observer.
        capturer.initialize(surfaceTextureHelper, appContext, videoSource.getCapturerObserver());
        capturer.startCapture(peerConnectionParameters.videoWidth > 0 ? peerConnectionParameters.videoWidth : HD_VIDEO_WIDTH,
                peerConnectionParameters.videoHeight > 0 ? peerConnectionParameters.videoHeight : HD_VIDEO_HEIGHT,
                peerConnectionParameters.videoFps > 0 ? peerConnectionParameters.videoFps : DEFAULT_VIDEO_FPS);
        localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
        // Uses renderVideo, so a setVideoEnabled(false) queued before the track existed still
        // takes effect.
        localVideoTrack.setEnabled(renderVideo);
        localVideoTrack.addSink(localRender);
        return localVideoTrack;
    }

    private AudioTrack createAudioTrack() {
        audioSource = factory.createAudioSource(new MediaConstraints());
        localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
        // Uses enableAudio, so an earlier addRemoveAudioTrack call still takes effect.
        localAudioTrack.setEnabled(enableAudio);
        return localAudioTrack;
    }

    /**
     * One instance observes both creating and setting, so onSetSuccess here means the local
     * description has been applied.
     */
    private class LocalSdpObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // Stored before the set is queued so onSetSuccess can report it; a second create
            // before the first set finishes would replace it.
            localSdp = sdp;
            // The set is queued rather than done in the callback, so it runs in order with the
            // other work.
            executor.execute(() -> {
                if (peerConnection != null) {
                    peerConnection.setLocalDescription(this, sdp);
                }
            });
        }

        @Override
        public void onSetSuccess() {
            events.onLocalDescription(localSdp);
        }

        @Override
        public void onCreateFailure(String error) {
            events.onPeerConnectionError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            events.onPeerConnectionError("setSDP error: " + error);
        }
    }

    /**
     * Receives the connection's callbacks and passes ICE states, local candidates and remote video
     * on.
     */
    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            Log.d(TAG, "IceConnectionState: " + newState);
            // Only CHECKING, CONNECTED, DISCONNECTED and FAILED are reported; every other state is
            // only logged.
            switch (newState) {
                case CHECKING:
                    events.onIceChecking();
                    break;
                case CONNECTED:
                    events.onIceConnected();
                    break;
                case DISCONNECTED:
                    events.onIceDisconnected();
                    break;
                case FAILED:
                    events.onIceFailed();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // Each local candidate is passed on as soon as it is found.
            events.onIceCandidate(candidate);
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            // Only video tracks are handled; each remote video track is attached to every sink
            // given to createPeerConnection.
            if (receiver.track() instanceof VideoTrack) {
                for (VideoSink sink : remoteSinks) {
                    ((VideoTrack) receiver.track()).addSink(sink);
                }
            }
        }
    }
}
