/*
 * Each ID-named connection runs the offer/answer exchange as one of two chains, chosen by
 * isInitiator. The offerer creates an offer, sets it, hands it to the observer, then sets the
 * remote answer and flushes queued candidates. The answerer sets the remote offer, creates and
 * sets its answer, hands that out and flushes. Remote candidates wait in a queue until the second
 * onSetSuccess of either chain drains it. The peer supplies the constraints, the codec reordering
 * and the executor on which all state changes happen.
 */
package com.zalmemex.tblockrtc2;

import com.zalmemex.tblockrtc2.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoTrack;

/**
 * One WebRTC peer connection of a {@link TBlockRtcPeer}, known by its connection ID. It runs the
 * offer/answer exchange, holds remote candidates until the remote description is set, keeps the
 * remote stream, and turns stats reports into {@link TBlockRtcStatsInfo}. Every callback of the
 * underlying connection is handed to the peer's executor, so they run in order with the peer's
 * own work.
 */
public class TBlockRtcPeerConnection implements PeerConnection.Observer, SdpObserver {
    private static final String TAG = "TBlockRtcPeerConnection";

    private final String connectionID;
    private final TBlockRtcPeer peer;
    /**
     * Set by the peer right after construction; every method below uses it.
     */
    private PeerConnection peerConnection;
    /**
     * Set only by createOffer; it picks which onSetSuccess chain is followed.
     */
    private boolean isInitiator = false;
    /**
     * Stored before setLocalDescription is called, so the next onSetSuccess already sees it.
     */
    private SessionDescription localSdp = null;
    /**
     * Remote candidates that came before the remote description; null once they are applied.
     */
    private LinkedList<IceCandidate> queuedRemoteCandidates = new LinkedList<>();
    private MediaStream remoteStream = null;
    /**
     * Remembered so a stream that arrives later gets the same lock in onAddStream.
     */
    private boolean locked = false;

    /**
     * A value of -1 means no sample yet, so the first stats call sets no bandwidth. The times are
     * in the unit of the report timestamps.
     */
    private long lastSentBytes = -1;
    private long lastReceivedBytes = -1;
    private double lastSentTime = 0;
    private double lastReceivedTime = 0;

    TBlockRtcPeerConnection(String connectionID, TBlockRtcPeer peer) {
        this.connectionID = connectionID;
        this.peer = peer;
    }

    void setPeerConnection(PeerConnection peerConnection) {
        this.peerConnection = peerConnection;
    }

    public String getConnectionID() {
        return connectionID;
    }

    MediaStream getRemoteStream() {
        return remoteStream;
    }

    void addStream(MediaStream stream) {
        peerConnection.addStream(stream);
    }

    void createOffer() {
        // The flag is set before the offer is requested, so the callbacks that follow already see
        // it.
        isInitiator = true;
        peerConnection.createOffer(this, peer.getSdpConstraints());
    }

    /**
     * An offer is answered once it is set; an answer completes the exchange.
     */
    void setRemoteDescription(SessionDescription sdp) {
        peerConnection.setRemoteDescription(this, sdp);
    }

    void addRemoteIceCandidate(IceCandidate candidate) {
        // Candidates are queued while the remote description is not applied; after the drain they
        // go straight to the connection.
        if (queuedRemoteCandidates != null) {
            queuedRemoteCandidates.add(candidate);
        } else {
            peerConnection.addIceCandidate(candidate);
        }
    }

    void removeRemoteIceCandidates(IceCandidate[] candidates) {
        // Candidates still queued are dropped from the queue; applied ones are removed from the connection.
        if (queuedRemoteCandidates != null) {
            for (IceCandidate candidate : candidates) {
                for (Iterator<IceCandidate> it = queuedRemoteCandidates.iterator(); it.hasNext(); ) {
                    IceCandidate queued = it.next();
                    // Queued candidates match on m-line index and candidate text; each removed
                    // candidate drops every equal queued entry.
                    if (queued.sdpMLineIndex == candidate.sdpMLineIndex && queued.sdp.equals(candidate.sdp)) {
                        it.remove();
                    }
                }
            }
        } else {
            peerConnection.removeIceCandidates(candidates);
        }
    }

    private void drainCandidates() {
        if (queuedRemoteCandidates != null) {
            Logger.d(TAG, "Add " + queuedRemoteCandidates.size() + " remote candidates");
            for (IceCandidate candidate : queuedRemoteCandidates) {
                peerConnection.addIceCandidate(candidate);
            }
            // Setting the queue to null switches addRemoteIceCandidate and
            // removeRemoteIceCandidates to act on the connection directly.
            queuedRemoteCandidates = null;
        }
    }

    /**
     * A locked connection keeps its remote video tracks disabled until it is unlocked.
     */
    void setLocked(boolean locked) {
        this.locked = locked;
        if (remoteStream != null) {
            for (VideoTrack track : remoteStream.videoTracks) {
                // Only video tracks are toggled; audio keeps playing while the connection is
                // locked.
                track.setEnabled(!locked);
            }
        }
    }

    void getStats(StatsObserver statsObserver) {
        // A null track asks for the stats of the whole connection.
        peerConnection.getStats(statsObserver, null);
    }

    void close() {
        peerConnection.dispose();
    }

    /**
     * Returns the send and the receive side, in that order, from the video ssrc reports and the
     * bandwidth estimate. Bandwidth is the kbps since the previous call.
     */
    TBlockRtcStatsInfo[] parseStats(StatsReport[] reports) {
        TBlockRtcStatsInfo send = new TBlockRtcStatsInfo();
        TBlockRtcStatsInfo recv = new TBlockRtcStatsInfo();

        for (StatsReport report : reports) {
            // The report's values are flattened into a name-to-value map so keys can be tested and
            // read.
            HashMap<String, String> values = new HashMap<>();
            for (StatsReport.Value value : report.values) {
                values.put(value.name, value.value);
            }

            // An ssrc report carrying sent frame width describes the outgoing video; one with
            // received width describes the incoming video.
            if (report.type.equals("ssrc") && values.containsKey("googFrameWidthSent")) {
                send.setVideoWidth(Integer.parseInt(values.get("googFrameWidthSent")));
                send.setVideoHeight(Integer.parseInt(values.get("googFrameHeightSent")));
                send.setFrameRate(Integer.parseInt(values.get("googFrameRateSent")));
                long bytes = Long.parseLong(values.get("bytesSent"));
                if (lastSentBytes >= 0 && report.timestamp > lastSentTime) {
                    // Example: 250000 bytes now, 125000 before, timestamps 2000 and 1000 give
                    // (125000 * 8) / 1000 = 1000. The timestamp test skips a repeated or older
                    // report and so avoids dividing by zero.
                    send.setBandWidth((long) ((bytes - lastSentBytes) * 8 / (report.timestamp - lastSentTime)));
                }
                // Count and time are stored on every report, so the next call measures from here.
                lastSentBytes = bytes;
                lastSentTime = report.timestamp;
            } else if (report.type.equals("ssrc") && values.containsKey("googFrameWidthReceived")) {
                recv.setVideoWidth(Integer.parseInt(values.get("googFrameWidthReceived")));
                recv.setVideoHeight(Integer.parseInt(values.get("googFrameHeightReceived")));
                recv.setFrameRate(Integer.parseInt(values.get("googFrameRateReceived")));
                long bytes = Long.parseLong(values.get("bytesReceived"));
                if (lastReceivedBytes >= 0 && report.timestamp > lastReceivedTime) {
                    recv.setBandWidth((long) ((bytes - lastReceivedBytes) * 8 / (report.timestamp - lastReceivedTime)));
                }
                lastReceivedBytes = bytes;
                lastReceivedTime = report.timestamp;
            } else if (report.id.equals("bweforvideo")) {
                if (values.containsKey("googAvailableSendBandwidth")) {
                    // The available bandwidth is divided by 1000, so 1500000 becomes 1500.
                    send.setAvliableBandwidth(Long.parseLong(values.get("googAvailableSendBandwidth")) / 1000);
                }
                if (values.containsKey("googAvailableReceiveBandwidth")) {
                    recv.setAvliableBandwidth(Long.parseLong(values.get("googAvailableReceiveBandwidth")) / 1000);
                }
            }
        }

        // TBlockRtcPeer relies on this order: index 0 is send, index 1 is receive.
        return new TBlockRtcStatsInfo[]{send, recv};
    }

    // PeerConnection.Observer

    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
        // Only logged, on the calling WebRTC thread.
        Logger.d(TAG, connectionID + " SignalingState: " + newState);
    }

    @Override
    public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
        // Moved onto the peer's executor, like every callback that reaches the observer.
        peer.executor.execute(new Runnable() {
            @Override
            public void run() {
                peer.observer.onIceStatusChanged(newState, TBlockRtcPeerConnection.this);
            }
        });
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        Logger.d(TAG, connectionID + " IceGatheringState: " + newState);
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        peer.executor.execute(new Runnable() {
            @Override
            public void run() {
                peer.observer.onIceCandidate(candidate, TBlockRtcPeerConnection.this);
            }
        });
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
        peer.executor.execute(new Runnable() {
            @Override
            public void run() {
                peer.observer.onIceCandidateRemoved(candidates, TBlockRtcPeerConnection.this);
            }
        });
    }

    @Override
    public void onAddStream(final MediaStream stream) {
        peer.executor.execute(new Runnable() {
            @Override
            public void run() {
                remoteStream = stream;
                // A new stream gets the lock state set before it arrived.
                setLocked(locked);
                peer.observer.onRemoteStreamAdded(stream, TBlockRtcPeerConnection.this);
            }
        });
    }

    @Override
    public void onRemoveStream(final MediaStream stream) {
        peer.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Cleared so a later closeConnection does not report a stream that is already
                // gone.
                remoteStream = null;
                peer.observer.onRemoteStreamRemoved(stream, TBlockRtcPeerConnection.this);
            }
        });
    }

    // SdpObserver

    @Override
    public void onCreateSuccess(final SessionDescription origSdp) {
        peer.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Only one local description per connection; a second create is reported as an
                // error and not set.
                if (localSdp != null) {
                    peer.observer.onPeerConnectionError(TBlockRtcError.AlreadySetLocalSDP, "Multiple SDP create for " + connectionID);
                    return;
                }
                // The description is rewritten by preferCodecs before it is stored and set, so the
                // observer gets the reordered SDP.
                localSdp = new SessionDescription(origSdp.type, peer.preferCodecs(origSdp.description));
                peerConnection.setLocalDescription(TBlockRtcPeerConnection.this, localSdp);
            }
        });
    }

    @Override
    public void onSetSuccess() {
        peer.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (isInitiator) {
                    // The offerer first sets its offer, then the answer.
                    if (peerConnection.getRemoteDescription() == null) {
                        peer.observer.onLocalDescriptionGenerated(connectionID, localSdp, TBlockRtcPeerConnection.this);
                    } else {
                        drainCandidates();
                    }
                } else {
                    // The answerer first sets the remote offer, then its answer.
                    if (localSdp == null) {
                        // The remote offer is now set; the answer it creates comes back through
                        // onCreateSuccess.
                        peerConnection.createAnswer(TBlockRtcPeerConnection.this, peer.getSdpConstraints());
                    } else {
                        peer.observer.onLocalDescriptionGenerated(connectionID, localSdp, TBlockRtcPeerConnection.this);
                        // Candidates queued during the exchange are applied only after the answer
                        // is set.
                        drainCandidates();
                    }
                }
            }
        });
    }

    @Override
    public void onCreateFailure(final String error) {
        peer.executor.execute(new Runnable() {
            @Override
            public void run() {
                // The same error code covers both offer and answer failures; the exchange stops
                // here.
                peer.observer.onPeerConnectionError(TBlockRtcError.CreateOfferOrAnswerFailed, "createSDP error: " + error);
            }
        });
    }

    @Override
    public void onSetFailure(final String error) {
        peer.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Covers failures to set either the local or the remote description; no candidates
                // are drained after it.
                peer.observer.onPeerConnectionError(TBlockRtcError.SetLocalOrRemoteDescriptionFailed, "setSDP error: " + error);
            }
        });
    }
}
