/*
 * Callers go through a fixed sequence: the constructor starts the executor, then setIceServers,
 * initialize, optionally startLocalMedia, then the offer, answer and candidate calls, each keyed
 * by the remote connection ID. Signaling work is queued on the executor, and only that thread
 * touches the connections and pendingRemoteCandidates maps. A remote candidate that arrives before
 * its connection exists is parked and handed over when createConnection builds it. Media calls
 * such as enableAudio, switchCamera and the master-renderer pair act on the caller's thread
 * through the media resource manager. Every locally created SDP is rewritten by preferCodecs
 * before it is set. Closing the last connection stops the media, disposes the factory and asks the
 * executor to stop.
 */
package com.zalmemex.tblockrtc2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

import com.zalmemex.tblockrtc2.util.Logger;
import com.zalmemex.tblockrtc2.util.LooperExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;

/**
 * The WebRTC side of {@link TBlockRtcController}: it owns the peer connection factory, the local
 * media (through {@link MediaResourceManager}) and one {@link TBlockRtcPeerConnection} per remote
 * connection ID. Peer connection work runs in order on its own executor thread; results reach the
 * {@link Observer} from there.
 */
public class TBlockRtcPeer {
    private static final String TAG = "TBlockRtcPeer";
    /**
     * Period of the stats timer; the first report is scheduled with no delay, then one every
     * second.
     */
    private static final long STATS_INTERVAL_MS = 1000;

    /**
     * Which way media flows: SEND_ONLY captures and sends, RECV_ONLY only receives, SEND_RECV both.
     */
    public enum ClientType {
        SEND_ONLY,
        RECV_ONLY,
        SEND_RECV
    }

    /**
     * Callbacks of the peer, each with the connection it concerns where there is one.
     */
    public interface Observer {
        void onIceCandidate(IceCandidate candidate, TBlockRtcPeerConnection peerConnection);

        void onIceCandidateRemoved(IceCandidate[] candidates, TBlockRtcPeerConnection peerConnection);

        void onIceStatusChanged(PeerConnection.IceConnectionState iceConnectionState, TBlockRtcPeerConnection peerConnection);

        void onInitialized();

        void onLocalDescriptionGenerated(String connectionID, SessionDescription sdp, TBlockRtcPeerConnection peerConnection);

        void onLocalStreamAdded(MediaStream mediaStream);

        void onLocalStreamRemoved(MediaStream mediaStream);

        void onLocked(TBlockRtcPeerConnection peerConnection);

        void onUnlocked(TBlockRtcPeerConnection peerConnection);

        void onPeerConnectionError(String name, String message);

        void onRemoteStreamAdded(MediaStream mediaStream, TBlockRtcPeerConnection peerConnection);

        void onRemoteStreamRemoved(MediaStream mediaStream, TBlockRtcPeerConnection peerConnection);

        void onScreenShotCaptured(Bitmap capture, TBlockRtcPeerConnection peerConnection);

        void onStats(String statsJSON);
    }

    /**
     * What the media of a call is made of: which media, which direction, and the capture range.
     */
    public static class TBlockRtcPeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final boolean audioCallEnabled;
        public final boolean loopback;
        public final boolean videoCodecHwAcceleration;
        public final boolean noAudioProcessing;
        public final ClientType clientType;
        public final int videoWidthMax;
        public final int videoHeightMax;
        public final int videoWidthMin;
        public final int videoHeightMin;
        public final int videoFpsMax;
        public final int videoFpsMin;

        public TBlockRtcPeerConnectionParameters(boolean videoCallEnabled, boolean audioCallEnabled, boolean loopback,
                                                 boolean videoCodecHwAcceleration, boolean noAudioProcessing, ClientType clientType,
                                                 int videoWidthMax, int videoHeightMax, int videoWidthMin, int videoHeightMin,
                                                 int videoFpsMax, int videoFpsMin) {
            this.videoCallEnabled = videoCallEnabled;
            this.audioCallEnabled = audioCallEnabled;
            this.loopback = loopback;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.noAudioProcessing = noAudioProcessing;
            this.clientType = clientType;
            this.videoWidthMax = videoWidthMax;
            this.videoHeightMax = videoHeightMax;
            this.videoWidthMin = videoWidthMin;
            this.videoHeightMin = videoHeightMin;
            this.videoFpsMax = videoFpsMax;
            this.videoFpsMin = videoFpsMin;
        }
    }

    /**
     * Package-visible so each TBlockRtcPeerConnection can post its callbacks to the observer from
     * the shared executor.
     */
    final Observer observer;
    /**
     * Shared with every connection, which posts its WebRTC callbacks here, so signaling steps run
     * one at a time in arrival order.
     */
    final LooperExecutor executor = new LooperExecutor();

    private final EglBase eglBase;
    private final ClientType clientType;
    private final TBlockRtcMediaConfiguration mediaConfiguration;
    private final Context context;
    private final SurfaceViewRenderer localRenderer;
    private final TBlockRtcPeerConnectionParameters parameters;

    /**
     * Null until initialize succeeds and again after the last connection is closed; generateOffer
     * and processOffer check it before doing any work.
     */
    private PeerConnectionFactory factory = null;
    private MediaResourceManager mediaResourceManager = null;
    /**
     * Keyed by remote connection ID and read or written only from executor tasks, so it needs no
     * locking.
     */
    private final HashMap<String, TBlockRtcPeerConnection> connections = new HashMap<>();
    /**
     * Remote candidates for IDs that have no connection yet; createConnection takes the list out
     * and feeds it to the new connection.
     */
    private final HashMap<String, LinkedList<IceCandidate>> pendingRemoteCandidates = new HashMap<>();
    /**
     * Read each time a connection is created, so a later setIceServers call only affects
     * connections made after it.
     */
    private final LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
    private MediaStream masterStream = null;
    private SurfaceViewRenderer masterRenderer = null;
    /**
     * Set by startLocalMedia and cleared by the stop task, so a second stopLocalMedia does
     * nothing.
     */
    private boolean localMediaStarted = false;
    /**
     * At most one timer exists; setStatsReporting cancels the old one before it makes another.
     */
    private Timer statsTimer = null;

    /**
     * The capture range and frame rates come from the configuration's video format; videoEnabled
     * and audioEnabled decide whether the call has video and audio at all.
     */
    public TBlockRtcPeer(EglBase eglBase, ClientType clientType, TBlockRtcMediaConfiguration mediaConfiguration, Context context,
                         SurfaceViewRenderer localRenderer, Observer observer, boolean videoEnabled, boolean audioEnabled) {
        this.eglBase = eglBase;
        this.clientType = clientType;
        this.mediaConfiguration = mediaConfiguration;
        this.context = context;
        this.localRenderer = localRenderer;
        this.observer = observer;

        TBlockRtcMediaConfiguration.VideoFormat format = mediaConfiguration.getReceiverVideoFormat();
        // Loopback and noAudioProcessing are fixed to false, and hardware acceleration is on only
        // for the OPENGLES renderer type. The frame rates are cast to int, which truncates, so a
        // frameRateMax of 29.97 becomes 29.
        this.parameters = new TBlockRtcPeerConnectionParameters(videoEnabled, audioEnabled, false,
                mediaConfiguration.getRendererType() == TBlockRtcMediaConfiguration.RendererType.OPENGLES, false, clientType,
                format.widthMax, format.heightMax, format.widthMin, format.heightMin, (int) format.frameRateMax, (int) format.frameRateMin);
        // The executor must be running before initialize or any queued signaling call, since all
        // of them post work to it.
        executor.requestStart();
    }

    public void setIceServers(LinkedList<PeerConnection.IceServer> iceServers) {
        // Replaces the list rather than appending, so calling this twice keeps only the second set
        // of servers.
        this.iceServers.clear();
        this.iceServers.addAll(iceServers);
    }

    /**
     * Builds the factory, the media resource manager and the constraints.
     */
    public void initialize() {
        try {
            factory = new PeerConnectionFactory();
        } catch (RuntimeException e) {
            Logger.e(TAG, "PeerConnectionFactory failed", e);
            // On failure this returns before the media resource manager is built, so it stays null
            // and startLocalMedia returns false.
            observer.onPeerConnectionError(TBlockRtcError.PeerConnectionFactoryInitFailed, "Failed to create PeerConnectionFactory: " + e.getMessage());
            return;
        }
        mediaResourceManager = new MediaResourceManager(parameters, executor, factory);
        // Built here, before any connection exists, because createConnection and every offer or
        // answer read these constraints.
        mediaResourceManager.createMediaConstraints();
        observer.onInitialized();
    }

    MediaConstraints getSdpConstraints() {
        // Read by each connection when it creates an offer or an answer.
        return mediaResourceManager.getSdpConstraints();
    }

    /**
     * Creates the local stream and starts the camera. Returns false when a medium the call needs
     * could not be created, for example video with no camera.
     */
    public boolean startLocalMedia() {
        if (mediaResourceManager == null) {
            return false;
        }
        // Runs on the caller's thread, not the executor, so the stream exists when the checks
        // below read it.
        mediaResourceManager.createLocalStream(context, eglBase.getEglBaseContext(), localRenderer, mediaConfiguration.getCameraType());

        final MediaStream stream = mediaResourceManager.getLocalMediaStream();
        // Fails when the stream is missing, has no tracks at all, or lacks a medium the call
        // enabled. For example, video and audio both enabled on a device with no camera leaves
        // videoTracks empty, so this returns false.
        if (stream == null || (stream.videoTracks.isEmpty() && stream.audioTracks.isEmpty())
                || (parameters.videoCallEnabled && stream.videoTracks.isEmpty())
                || (parameters.audioCallEnabled && stream.audioTracks.isEmpty())) {
            Logger.e(TAG, "Local media stream is incomplete: " + stream);
            return false;
        }

        // The video source is restarted only after the stream has passed the checks, and
        // localMediaStarted is set only on this path.
        mediaResourceManager.restartVideoSource();
        localMediaStarted = true;
        // The observer is told from the executor, after any signaling work already queued there.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                observer.onLocalStreamAdded(stream);
            }
        });
        return true;
    }

    public void stopLocalMedia() {
        // Runs on the executor so the stop is ordered after queued offers, which may still add the
        // local stream.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!localMediaStarted) {
                    return;
                }
                localMediaStarted = false;
                mediaResourceManager.stopVideoSource();
                mediaResourceManager.releaseAudio();
                // The stream object passed on is the same one whose video source was just stopped
                // and whose audio was released.
                observer.onLocalStreamRemoved(mediaResourceManager.getLocalMediaStream());
            }
        });
    }

    /**
     * Runs on the executor. Remote candidates that came for this ID before it existed go to it.
     */
    private TBlockRtcPeerConnection createConnection(String connectionID, boolean sendMedia) {
        TBlockRtcPeerConnection connection = new TBlockRtcPeerConnection(connectionID, this);
        try {
            // The connection object itself is the observer of the new PeerConnection, and it is
            // attached before any stream or candidate is added. If createPeerConnection throws,
            // the error is reported and null is returned; callers skip their next step on null.
            connection.setPeerConnection(factory.createPeerConnection(iceServers, mediaResourceManager.getPcConstraints(), connection));
        } catch (RuntimeException e) {
            observer.onPeerConnectionError(TBlockRtcError.PeerConnectionCreateFailed, "Failed to create peer connection " + connectionID + ": " + e.getMessage());
            return null;
        }
        // With sendMedia false, or no local media started, the connection gets no local stream and
        // only receives.
        if (sendMedia && mediaResourceManager.getLocalMediaStream() != null) {
            connection.addStream(mediaResourceManager.getLocalMediaStream());
        }
        // The connection is registered before the parked candidates are fed to it. Those
        // candidates go into the connection's own queue, because no remote description has been
        // set yet.
        connections.put(connectionID, connection);

        LinkedList<IceCandidate> pending = pendingRemoteCandidates.remove(connectionID);
        if (pending != null) {
            for (IceCandidate candidate : pending) {
                connection.addRemoteIceCandidate(candidate);
            }
        }
        return connection;
    }

    /**
     * Creates the connection for remoteConnectionID if needed and sends it an offer. With sendMedia
     * false the local stream is not added, so the offer only asks to receive.
     */
    public void generateOffer(final String remoteConnectionID, final boolean sendMedia) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (factory == null) {
                    observer.onPeerConnectionError(TBlockRtcError.NotInitialized, TAG + " is not initialized");
                    return;
                }
                // An existing connection is reused. A second offer on it leads to an
                // AlreadySetLocalSDP error once its SDP has been created, because a connection
                // keeps a single local description.
                TBlockRtcPeerConnection connection = connections.get(remoteConnectionID);
                if (connection == null) {
                    connection = createConnection(remoteConnectionID, sendMedia);
                }
                // Null here means creation failed and the error has already gone to the observer.
                if (connection != null) {
                    connection.createOffer();
                }
            }
        });
    }

    /**
     * Answers a remote offer, creating the connection if this is the first word from that peer.
     */
    public void processOffer(final SessionDescription sdp, final String remoteConnectionID) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (factory == null) {
                    observer.onPeerConnectionError(TBlockRtcError.NotInitialized, TAG + " is not initialized");
                    return;
                }
                TBlockRtcPeerConnection connection = connections.get(remoteConnectionID);
                if (connection == null) {
                    // The answering side sends local media unless the peer only receives.
                    connection = createConnection(remoteConnectionID, clientType != ClientType.RECV_ONLY);
                }
                if (connection != null) {
                    connection.setRemoteDescription(sdp);
                }
            }
        });
    }

    public void processAnswer(final SessionDescription sdp, final String remoteConnectionID) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // An answer only makes sense for a connection this side offered on, so it is not
                // created here.
                TBlockRtcPeerConnection connection = connections.get(remoteConnectionID);
                if (connection == null) {
                    observer.onPeerConnectionError(TBlockRtcError.PeerConnectionNotFound, "Not found peer connection for id : " + remoteConnectionID);
                    return;
                }
                connection.setRemoteDescription(sdp);
            }
        });
    }

    public void addRemoteIceCandidate(final IceCandidate candidate, final String remoteConnectionID) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                TBlockRtcPeerConnection connection = connections.get(remoteConnectionID);
                if (connection != null) {
                    connection.addRemoteIceCandidate(candidate);
                } else {
                    // No connection yet: the candidate is parked under its ID until processOffer
                    // or generateOffer creates one.
                    LinkedList<IceCandidate> pending = pendingRemoteCandidates.get(remoteConnectionID);
                    if (pending == null) {
                        pending = new LinkedList<>();
                        pendingRemoteCandidates.put(remoteConnectionID, pending);
                    }
                    pending.add(candidate);
                }
            }
        });
    }

    public void removeRemoteIceCandidates(final IceCandidate[] candidates, final String remoteConnectionID) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                TBlockRtcPeerConnection connection = connections.get(remoteConnectionID);
                if (connection != null) {
                    connection.removeRemoteIceCandidates(candidates);
                } else if (pendingRemoteCandidates.containsKey(remoteConnectionID)) {
                    // Removal from the parked list relies on IceCandidate.equals via removeAll.
                    pendingRemoteCandidates.get(remoteConnectionID).removeAll(Arrays.asList(candidates));
                }
            }
        });
    }

    /**
     * The stream shown on the master renderer; it is attached as soon as both are known.
     */
    public void setActiveMasterStream(MediaStream mediaStream) {
        // This and registermasterRenderer can come in either order; the attach happens on
        // whichever call supplies the second half.
        masterStream = mediaStream;
        attachMaster();
    }

    public void registermasterRenderer(SurfaceViewRenderer renderer) {
        masterRenderer = renderer;
        attachMaster();
    }

    private void attachMaster() {
        // The attach also waits for initialize, since the media resource manager does the
        // attaching.
        if (masterStream != null && masterRenderer != null && mediaResourceManager != null) {
            mediaResourceManager.attachRemoteRenderer(masterRenderer, masterStream);
        }
    }

    public void attachRendererToRemoteStream(SurfaceViewRenderer renderer, MediaStream mediaStream) {
        if (mediaResourceManager != null) {
            mediaResourceManager.attachRemoteRenderer(renderer, mediaStream);
        }
    }

    /**
     * Draws the renderer into a bitmap of its size, on the main thread, and hands it to the
     * observer with the connection it shows.
     */
    public void captureScreenShot(final SurfaceViewRenderer renderer, final String connectionID) {
        // A null renderer returns silently; no error reaches the observer.
        if (renderer == null) {
            return;
        }
        // Drawing a view must happen on the main thread, so the capture is posted there and only
        // the lookup goes back to the executor.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Bitmap.createBitmap rejects a zero size, so a renderer not laid out yet (0 x 0)
                // yields a 1 x 1 bitmap.
                final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, renderer.getWidth()), Math.max(1, renderer.getHeight()), Bitmap.Config.ARGB_8888);
                renderer.draw(new Canvas(bitmap));
                // The connection is looked up on the executor after drawing. If it was closed in
                // between, an error is reported and the bitmap is not passed on.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        TBlockRtcPeerConnection connection = connections.get(connectionID);
                        if (connection == null) {
                            observer.onPeerConnectionError(TBlockRtcError.PeerConnectionNotFound, "Not found peer connection for id : " + connectionID);
                            return;
                        }
                        observer.onScreenShotCaptured(bitmap, connection);
                    }
                });
            }
        });
    }

    /**
     * Closes the connection. With the last one gone, the local media, the factory and the executor
     * are released too.
     */
    public void closeConnection(final String connectionID) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Parked candidates are dropped even when the ID never had a connection.
                pendingRemoteCandidates.remove(connectionID);
                TBlockRtcPeerConnection connection = connections.remove(connectionID);
                if (connection != null) {
                    // The remote stream is read before close, so the observer can still be told of
                    // its removal.
                    MediaStream remoteStream = connection.getRemoteStream();
                    connection.close();
                    if (remoteStream != null) {
                        observer.onRemoteStreamRemoved(remoteStream, connection);
                    }
                }
                // This check also runs when the ID was unknown, so closing any ID while no
                // connection remains still tears everything down.
                if (connections.isEmpty()) {
                    // Cancels the stats timer whichever connection it was reporting on, since
                    // there is only one.
                    setStatsReporting(connectionID, false);
                    masterStream = null;
                    masterRenderer = null;
                    if (mediaResourceManager != null) {
                        mediaResourceManager.stopVideoSource();
                        mediaResourceManager.close();
                    }
                    if (factory != null) {
                        factory.dispose();
                        factory = null;
                    }
                    // Queued after the teardown; a later peer needs a new instance, because the
                    // factory is now null.
                    executor.requestStop();
                }
            }
        });
    }

    public void enableAudio(boolean enabled) {
        if (mediaResourceManager != null) {
            mediaResourceManager.setAudioEnabled(enabled);
        }
    }

    public void enableVideo(boolean enabled) {
        if (mediaResourceManager != null) {
            mediaResourceManager.setVideoEnabled(enabled);
        }
    }

    public int getCameraCount() {
        return mediaResourceManager.getCameraCount();
    }

    public TBlockRtcMediaConfiguration.CameraType getCurrentCameraType() {
        return mediaResourceManager.getCurrentCameraType();
    }

    public void switchCamera() {
        if (mediaResourceManager != null) {
            // FRONT switches to BACK; any other current type switches to FRONT.
            mediaResourceManager.selectCameraType(mediaResourceManager.getCurrentCameraType() == TBlockRtcMediaConfiguration.CameraType.FRONT
                    ? TBlockRtcMediaConfiguration.CameraType.BACK : TBlockRtcMediaConfiguration.CameraType.FRONT);
        }
    }

    public void lock(final String connectionID) {
        setLocked(connectionID, true);
    }

    public void unlock(final String connectionID) {
        setLocked(connectionID, false);
    }

    /**
     * Lock and unlock share this path. The lock is applied on the executor, and then the matching
     * observer callback fires.
     */
    private void setLocked(final String connectionID, final boolean locked) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                TBlockRtcPeerConnection connection = connections.get(connectionID);
                if (connection == null) {
                    observer.onPeerConnectionError(TBlockRtcError.PeerConnectionNotFound, "Not found peer connection for id : " + connectionID);
                    return;
                }
                connection.setLocked(locked);
                if (locked) {
                    observer.onLocked(connection);
                } else {
                    observer.onUnlocked(connection);
                }
            }
        });
    }

    /**
     * With enable true, reports the connection's stats as JSON every second until called with
     * false.
     */
    public synchronized void setStatsReporting(final String connectionId, boolean enable) {
        // Any earlier timer is cancelled first, so only one connection is reported at a time.
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        if (!enable) {
            return;
        }
        // The timer thread is a daemon, so it does not keep the process alive.
        statsTimer = new Timer(TAG + "-stats", true);
        statsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer thread only schedules; the lookup runs on the executor, where the
                // connections map is used.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        final TBlockRtcPeerConnection connection = connections.get(connectionId);
                        if (connection == null) {
                            return;
                        }
                        // getStats answers on a WebRTC thread, so parsing hops back to the
                        // executor. There it can use the connection's last byte counts without
                        // racing another parse.
                        connection.getStats(new StatsObserver() {
                            @Override
                            public void onComplete(final StatsReport[] reports) {
                                executor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        TBlockRtcStatsInfo[] info = connection.parseStats(reports);
                                        // parseStats returns {send, receive}. SEND_RECV reports
                                        // both, RECV_ONLY only the receive side, and SEND_ONLY
                                        // only the send side.
                                        TBlockRtcStatsInfo[] reported = clientType == ClientType.SEND_RECV ? info
                                                : new TBlockRtcStatsInfo[]{clientType == ClientType.RECV_ONLY ? info[1] : info[0]};
                                        observer.onStats(TBlockRtcJson.makeStatsJson(connection, clientType, reported).toString());
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }, 0, STATS_INTERVAL_MS);
    }

    /**
     * Puts the configured audio and video codecs first in their media lines, so they are the ones
     * negotiated when the other side has them.
     */
    String preferCodecs(String sdp) {
        // OPUS maps to the lower-case "opus"; other codecs use their enum name. The match below
        // ignores case in any event.
        String audioCodec = mediaConfiguration.getAudioCodec() == TBlockRtcMediaConfiguration.AudioCodec.OPUS
                ? "opus" : mediaConfiguration.getAudioCodec().name();
        sdp = preferCodec(sdp, audioCodec, "m=audio ");
        // Audio is reordered first, then video, on the already rewritten text.
        return preferCodec(sdp, mediaConfiguration.getVideoCodec().name(), "m=video ");
    }

    private static String preferCodec(String sdp, String codec, String mediaLinePrefix) {
        // Splitting on CRLF drops any trailing empty line; the rejoin below puts a CRLF after
        // every line.
        String[] lines = sdp.split("\r\n");
        // For codec "opus", this matches "a=rtpmap:111 opus/48000/2" and captures 111. Every
        // payload type whose rtpmap names the codec is collected.
        Pattern rtpmap = Pattern.compile("^a=rtpmap:(\\d+) " + codec + "(/\\d+)+$", Pattern.CASE_INSENSITIVE);
        int mediaLine = -1;
        List<String> payloadTypes = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("m=")) {
                // Only the first media section with the prefix is scanned; the next "m=" line
                // after it ends the loop. Sections before it are passed over, because mediaLine is
                // still -1 there.
                if (mediaLine != -1) {
                    break;
                }
                if (lines[i].startsWith(mediaLinePrefix)) {
                    mediaLine = i;
                }
            } else if (mediaLine != -1) {
                Matcher matcher = rtpmap.matcher(lines[i]);
                if (matcher.matches()) {
                    payloadTypes.add(matcher.group(1));
                }
            }
        }
        // No matching section, or no matching payload type in it, leaves the SDP as it came.
        if (mediaLine == -1 || payloadTypes.isEmpty()) {
            Logger.d(TAG, "No " + codec + " in " + mediaLinePrefix.trim());
            return sdp;
        }

        String[] parts = lines[mediaLine].split(" ");
        // The first three fields ("m=video", port, protocol) are kept. Then the matched payload
        // types come first, then the rest in their old order. For example, "m=video 9
        // UDP/TLS/RTP/SAVPF 96 97 100" with VP8 at 100 becomes "m=video 9 UDP/TLS/RTP/SAVPF 100 96
        // 97".
        StringBuilder line = new StringBuilder(parts[0] + " " + parts[1] + " " + parts[2]);
        for (String payloadType : payloadTypes) {
            line.append(' ').append(payloadType);
        }
        for (int i = 3; i < parts.length; i++) {
            if (!payloadTypes.contains(parts[i])) {
                line.append(' ').append(parts[i]);
            }
        }
        lines[mediaLine] = line.toString();

        StringBuilder result = new StringBuilder();
        for (String l : lines) {
            result.append(l).append("\r\n");
        }
        return result.toString();
    }
}
