/*
 * STAND-IN for the WebRTC library (org.webrtc, the old Android API). A peer connection that
 * negotiates for real but carries no media:
 * - createOffer/createAnswer write a session description from the added streams' tracks and the
 *   OfferToReceiveAudio/Video constraints (answers mirror the offer's directions);
 * - setLocalDescription gathers one host candidate on a UDP socket bound to 127.0.0.1 (STUN/TURN
 *   servers are not used);
 * - setRemoteDescription takes the remote ICE credentials and candidates and reports the streams
 *   the remote side sends (onAddStream);
 * - connectivity checks go over UDP between the two sides, signed with the ICE password of the side
 *   checked: a side is CONNECTED once its own check is answered, so both sides must have met;
 *   checks unanswered for FAIL_MS give FAILED, and a connected side that hears nothing for
 *   CONSENT_MS is DISCONNECTED until it does again. close() gives CLOSED.
 * Callbacks run in order on one thread per connection, as the real signalling thread does.
 */
package org.webrtc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PeerConnection {

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return uri + " [" + username + ":" + password + "]";
        }
    }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);
    }

    static final long CHECK_MS = 50, CONSENT_MS = 3000, FAIL_MS = 10000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Observer observer;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(daemon("pc-signaling"));
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final Map<String, Long> ssrcs = new LinkedHashMap<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final Set<SocketAddress> remoteCandidates = new LinkedHashSet<>();
    private final String ufrag = random(8);
    private final String pwd = random(24);
    private final String fingerprint;
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private long version = 2;

    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private Sdp remote;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private final List<IceCandidate> localCandidates = new ArrayList<>();
    private DatagramSocket socket;
    private ScheduledExecutorService checker;
    private SocketAddress selected;
    private long checkingSince;
    private int ticks;
    private long lastHeard;
    private long bytesSent;
    private long bytesReceived;
    private boolean closed;

    /**
     * Both iceServers and constraints are ignored here, where the real constructor hands them to
     * the native peer connection.
     */
    PeerConnection(List<IceServer> iceServers, MediaConstraints constraints, Observer observer) {
        this.observer = observer;
        StringBuilder sb = new StringBuilder("sha-256 ");
        // The fingerprint is 32 random bytes with no certificate behind it, where the real
        // connection hashes its DTLS certificate; no DTLS handshake takes place, so the value only
        // fills the session description.
        for (int i = 0; i < 32; i++) sb.append(i == 0 ? "" : ":").append(String.format("%02X", RANDOM.nextInt(256)));
        fingerprint = sb.toString();
    }

    private static java.util.concurrent.ThreadFactory daemon(final String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    private static String random(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    private void post(Runnable r) {
        if (!signalingThread.isShutdown()) signalingThread.execute(r);
    }

    public synchronized SessionDescription getLocalDescription() {
        if (localDescription == null || localCandidates.isEmpty()) return localDescription;
        Sdp sdp = Sdp.parse(localDescription.description);
        for (IceCandidate candidate : localCandidates) sdp.media.get(candidate.sdpMLineIndex).candidates.add(candidate.sdp);
        return new SessionDescription(localDescription.type, sdp.build(version));
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public synchronized boolean addStream(MediaStream stream) {
        return !localStreams.contains(stream) && localStreams.add(stream);
    }

    public synchronized void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    public synchronized SignalingState signalingState() {
        return signalingState;
    }

    public synchronized IceConnectionState iceConnectionState() {
        return iceState;
    }

    private Sdp.Media section(String kind, String mid, boolean send, boolean receive, Map<String, String> codecs) {
        Sdp.Media m = new Sdp.Media();
        m.kind = kind;
        m.mid = mid;
        m.codecs.putAll(codecs);
        for (MediaStream stream : localStreams) {
            List<? extends MediaStreamTrack> tracks = kind.equals("audio") ? stream.audioTracks : stream.videoTracks;
            if (send && !tracks.isEmpty()) {
                MediaStreamTrack track = tracks.get(0);
                m.streamLabel = stream.label();
                m.trackId = track.id();
                if (!ssrcs.containsKey(track.id())) ssrcs.put(track.id(), (long) RANDOM.nextInt(Integer.MAX_VALUE));
                m.ssrc = ssrcs.get(track.id());
                m.format = track instanceof VideoTrack ? ((VideoTrack) track).format() : null;
                break;
            }
        }
        m.direction = Sdp.direction(m.trackId != null, receive);
        return m;
    }

    private Sdp description(String setup) {
        Sdp sdp = new Sdp();
        sdp.sessionId = sessionId;
        sdp.ufrag = ufrag;
        sdp.pwd = pwd;
        sdp.fingerprint = fingerprint;
        sdp.setup = setup;
        return sdp;
    }

    private boolean hasTrack(String kind) {
        for (MediaStream stream : localStreams) {
            if (!(kind.equals("audio") ? stream.audioTracks : stream.videoTracks).isEmpty()) return true;
        }
        return false;
    }

    public void createOffer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        final SessionDescription offer;
        synchronized (this) {
            Sdp sdp = description("actpass");
            for (String kind : new String[]{"audio", "video"}) {
                String wanted = constraints == null ? null : constraints.find(kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
                boolean receive = "true".equals(wanted);
                if (!hasTrack(kind) && !receive) continue;
                Map<String, String> codecs = new LinkedHashMap<>();
                for (String[] codec : kind.equals("audio") ? Sdp.AUDIO_CODECS : Sdp.VIDEO_CODECS) codecs.put(codec[0], codec[1]);
                sdp.media.add(section(kind, kind, true, receive, codecs));
            }
            offer = sdp.media.isEmpty() || closed ? null : new SessionDescription(SessionDescription.Type.OFFER, sdp.build(++version));
        }
        post(() -> {
            if (offer == null) sdpObserver.onCreateFailure("Offer has no media to send or receive");
            else sdpObserver.onCreateSuccess(offer);
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        SessionDescription answer = null;
        synchronized (this) {
            if (signalingState == SignalingState.HAVE_REMOTE_OFFER) {
                Sdp sdp = description("active");
                for (Sdp.Media offered : remote.media) {
                    Map<String, String> codecs = new LinkedHashMap<>();
                    for (Map.Entry<String, String> codec : offered.codecs.entrySet()) {
                        for (String[] known : offered.kind.equals("audio") ? Sdp.AUDIO_CODECS : Sdp.VIDEO_CODECS) {
                            if (known[1].equalsIgnoreCase(codec.getValue())) codecs.put(codec.getKey(), codec.getValue());
                        }
                    }
                    sdp.media.add(section(offered.kind, offered.mid, offered.receives(), offered.sends(), codecs));
                }
                answer = new SessionDescription(SessionDescription.Type.ANSWER, sdp.build(++version));
            }
        }
        final SessionDescription result = answer;
        post(() -> {
            if (result == null) sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription with an offer.");
            else sdpObserver.onCreateSuccess(result);
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        final String error;
        final SignalingState state;
        synchronized (this) {
            error = nextState(sdp.type, true);
            if (error == null) localDescription = sdp;
            state = signalingState;
        }
        post(() -> {
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(state);
            gather(Sdp.parse(sdp.description));
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        final Sdp parsed = Sdp.parse(sdp.description);
        final String error;
        final SignalingState state;
        final List<MediaStream> added = new ArrayList<>();
        synchronized (this) {
            error = parsed.ufrag == null || parsed.pwd == null ? "Session description has no ICE credentials" : nextState(sdp.type, false);
            if (error == null) {
                remote = parsed;
                remoteDescription = sdp;
                for (Sdp.Media m : parsed.media) {
                    for (String candidate : m.candidates) addCandidate(candidate);
                    if (!m.sends() || m.trackId == null) continue;
                    MediaStream stream = remoteStreams.get(m.streamLabel);
                    if (stream == null) {
                        stream = new MediaStream(m.streamLabel);
                        remoteStreams.put(m.streamLabel, stream);
                        added.add(stream);
                    }
                    if (m.kind.equals("audio")) stream.addTrack(new AudioTrack(m.trackId));
                    else stream.addTrack(new VideoTrack(m.trackId, null, m.format));
                }
            }
            state = signalingState;
        }
        post(() -> {
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(state);
            for (MediaStream stream : added) observer.onAddStream(stream);
        });
        startChecks();
    }

    /** Moves the signalling state for a description set locally or remotely; returns an error or null. */
    private String nextState(SessionDescription.Type type, boolean local) {
        if (closed) return "The peer connection is closed";
        if (type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE) {
            signalingState = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        } else if (type == SessionDescription.Type.ANSWER
                && signalingState == (local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER)) {
            signalingState = SignalingState.STABLE;
        } else {
            return "Called in wrong state: " + signalingState + " for " + (local ? "local " : "remote ") + type.canonicalForm();
        }
        return null;
    }

    /** Runs on the signalling thread: one host candidate per media section, all on one socket. */
    private void gather(Sdp local) {
        synchronized (this) {
            if (socket != null || closed) return;
            try {
                socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            } catch (IOException e) {
                socket = null;
                return;
            }
            Thread receiver = new Thread(this::receive, "pc-ice-" + ufrag);
            receiver.setDaemon(true);
            receiver.start();
        }
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        for (int i = 0; i < local.media.size(); i++) {
            IceCandidate candidate = new IceCandidate(local.media.get(i).mid, i, "candidate:1 1 udp 2122260223 127.0.0.1 "
                    + socket.getLocalPort() + " typ host generation 0 ufrag " + ufrag);
            synchronized (this) {
                localCandidates.add(candidate);
            }
            observer.onIceCandidate(candidate);
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        startChecks();
    }

    /** Takes a UDP candidate line; false when it is not one. A bundled duplicate is taken once. */
    private boolean addCandidate(String line) {
        String[] parts = line.split(" ");
        if (parts.length < 8 || !parts[2].equalsIgnoreCase("udp")) return false;
        remoteCandidates.add(new InetSocketAddress(parts[4], Integer.parseInt(parts[5])));
        return true;
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (remote == null || closed || !addCandidate(candidate.sdp)) return false;
        }
        startChecks();
        return true;
    }

    public synchronized boolean removeIceCandidates(IceCandidate[] candidates) {
        for (IceCandidate candidate : candidates) {
            String[] parts = candidate.sdp.split(" ");
            if (parts.length > 5) remoteCandidates.remove(new InetSocketAddress(parts[4], Integer.parseInt(parts[5])));
        }
        return true;
    }

    private synchronized void startChecks() {
        if (closed || checker != null || socket == null || remote == null || remoteCandidates.isEmpty()) return;
        checkingSince = System.currentTimeMillis();
        setIceState(IceConnectionState.CHECKING);
        checker = Executors.newSingleThreadScheduledExecutor(daemon("pc-checks-" + ufrag));
        checker.scheduleAtFixedRate(this::check, 0, CHECK_MS, TimeUnit.MILLISECONDS);
    }

    private void setIceState(final IceConnectionState state) {
        if (iceState == state) return;
        iceState = state;
        post(() -> observer.onIceConnectionChange(state));
    }

    /** Sends checks: to every candidate while checking, to the selected one while connected. */
    private synchronized void check() {
        if (closed) return;
        long now = System.currentTimeMillis();
        if (iceState == IceConnectionState.CHECKING) {
            if (now - checkingSince > FAIL_MS) {
                setIceState(IceConnectionState.FAILED);
                checker.shutdown();
                return;
            }
            for (SocketAddress address : remoteCandidates) send("BIND", remote.ufrag + ":" + ufrag, remote.pwd, address);
        } else if (iceState == IceConnectionState.CONNECTED || iceState == IceConnectionState.DISCONNECTED) {
            if (++ticks % 10 == 0) send("BIND", remote.ufrag + ":" + ufrag, remote.pwd, selected);
            if (now - lastHeard > CONSENT_MS) setIceState(IceConnectionState.DISCONNECTED);
        }
    }

    private void send(String kind, String user, String key, SocketAddress to) {
        String text = kind + " " + user + " " + Long.toHexString(RANDOM.nextLong());
        byte[] data = (text + " " + sign(key, text)).getBytes(StandardCharsets.US_ASCII);
        try {
            socket.send(new DatagramPacket(data, data.length, to));
            bytesSent += data.length;
        } catch (IOException e) {
            // an unreachable candidate simply stays unanswered
        }
    }

    private static String sign(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "HmacSHA1"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.US_ASCII))) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers checks addressed to this side and takes answers to its own checks. */
    private void receive() {
        byte[] buffer = new byte[512];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            String[] parts = new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII).split(" ");
            if (parts.length != 4) continue;
            String text = parts[0] + " " + parts[1] + " " + parts[2];
            synchronized (this) {
                if (closed || remote == null) continue;
                bytesReceived += packet.getLength();
                if (parts[0].equals("BIND") && parts[1].equals(ufrag + ":" + remote.ufrag) && parts[3].equals(sign(pwd, text))) {
                    byte[] reply = ("OK " + parts[1] + " " + parts[2] + " " + sign(pwd, "OK " + parts[1] + " " + parts[2])).getBytes(StandardCharsets.US_ASCII);
                    try {
                        socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                        bytesSent += reply.length;
                    } catch (IOException e) {
                        continue;
                    }
                    if (remoteCandidates.add(packet.getSocketAddress())) startChecks();
                } else if (parts[0].equals("OK") && parts[1].equals(remote.ufrag + ":" + ufrag) && parts[3].equals(sign(remote.pwd, text))) {
                    selected = packet.getSocketAddress();
                    lastHeard = System.currentTimeMillis();
                    setIceState(IceConnectionState.CONNECTED);
                }
            }
        }
    }

    /**
     * Legacy ("goog") reports: an ssrc report per sending and per received track, with the video
     * format the track carries and the bytes this connection's socket has sent and received.
     */
    public boolean getStats(final StatsObserver statsObserver, MediaStreamTrack track) {
        final List<StatsReport> reports = new ArrayList<>();
        synchronized (this) {
            if (closed) return false;
            double now = System.currentTimeMillis();
            for (MediaStream stream : localStreams) {
                List<MediaStreamTrack> tracks = new ArrayList<>(stream.audioTracks);
                tracks.addAll(stream.videoTracks);
                for (MediaStreamTrack t : tracks) {
                    if (track == null || track == t) reports.add(report(t, now, true));
                }
            }
            for (MediaStream stream : remoteStreams.values()) {
                List<MediaStreamTrack> tracks = new ArrayList<>(stream.audioTracks);
                tracks.addAll(stream.videoTracks);
                for (MediaStreamTrack t : tracks) {
                    if (track == null || track == t) reports.add(report(t, now, false));
                }
            }
        }
        post(() -> statsObserver.onComplete(reports.toArray(new StatsReport[0])));
        return true;
    }

    private StatsReport report(MediaStreamTrack track, double now, boolean sent) {
        String way = sent ? "Sent" : "Received";
        List<StatsReport.Value> values = new ArrayList<>();
        values.add(new StatsReport.Value("googTrackId", track.id()));
        values.add(new StatsReport.Value("mediaType", track.kind()));
        // These counters hold only the check and reply datagrams this connection's socket has
        // carried, and every track gets the same total; the real reports give each ssrc's own
        // media bytes.
        values.add(new StatsReport.Value(sent ? "bytesSent" : "bytesReceived", String.valueOf(sent ? bytesSent : bytesReceived)));
        // Width, height and frame rate are the format the video track carries, or 0 when the track
        // is disabled or has no format; nothing is measured from frames, unlike the real reports.
        int[] format = track instanceof VideoTrack && track.enabled() ? ((VideoTrack) track).format() : null;
        if (track instanceof VideoTrack) {
            values.add(new StatsReport.Value("googFrameWidth" + way, String.valueOf(format == null ? 0 : format[0])));
            values.add(new StatsReport.Value("googFrameHeight" + way, String.valueOf(format == null ? 0 : format[1])));
            values.add(new StatsReport.Value("googFrameRate" + way, String.valueOf(format == null ? 0 : format[2])));
        }
        // Only local sending tracks get an ssrc, in section(), so a received track's report id is
        // built from its track id instead of an ssrc.
        Long ssrc = ssrcs.get(track.id());
        return new StatsReport("ssrc_" + (ssrc == null ? track.id() : ssrc) + (sent ? "_send" : "_recv"), "ssrc", now,
                values.toArray(new StatsReport.Value[0]));
    }

    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
            if (checker != null) checker.shutdownNow();
            if (socket != null) socket.close();
            iceState = IceConnectionState.CLOSED;
            signalingState = SignalingState.CLOSED;
        }
        post(() -> {
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onSignalingChange(SignalingState.CLOSED);
        });
    }

    public void dispose() {
        // Unlike the real dispose(), local streams are neither removed nor disposed here; the
        // connection is closed and the callback thread is shut down, so callbacks posted after
        // this are dropped.
        close();
        signalingThread.shutdown();
    }
}
