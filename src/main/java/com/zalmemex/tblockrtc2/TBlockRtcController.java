package com.zalmemex.tblockrtc2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.zalmemex.tblockrtc2.TBlockRtcMediaConfiguration.CameraType;
import com.zalmemex.tblockrtc2.license.LicenseClient;
import com.zalmemex.tblockrtc2.license.TBlockLicenseEvents;
import com.zalmemex.tblockrtc2.util.Logger;
import com.zalmemex.tblockrtc2.util.LooperExecutor;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnection.IceServer;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

/**
 * This class represents RTC Controller
 */
public class TBlockRtcController implements TBlockRtcPeer.Observer, TBlockLicenseEvents {
    private static final String TAG = "TBlockRtcController";

    /**
     * Only close() posts work to this looper thread, so teardown runs off the caller's thread. That
     * work ends by stopping the thread.
     */
    private final LooperExecutor executor;
    /**
     * Set true only as the last step of initialize(). A failed license check or a failed
     * local-media start leaves it false.
     */
    boolean initialized = false;
    /**
     * One EGL context is shared by the local renderer, the remote renderer and the peer. It is
     * created in the constructor so initRemoteView can use it before initialize().
     */
    EglBase eglBase;
    private TBlockRtcPeer.ClientType clientType;
    private TBlockRtcPeer peer;
    private SurfaceViewRenderer remoteRenderer;
    private SurfaceViewRenderer localRenderer;
    /**
     * renderers and renderersById are kept in step by attachRendererToStream and removeRenderer.
     * onLocalStreamAdded writes only the map.
     */
    private Vector<SurfaceViewRenderer> renderers;
    private String localConnectionId;

    private boolean videoEnabled = true;
    private boolean audioEnabled = true;
    private boolean statsEnabled = false;
    private CameraType cameraType;
    private LinkedList<IceServer> iceServers;
    private Observer observer;
    private HashMap<String, SurfaceViewRenderer> renderersById;
    private TBlockRtcMediaConfiguration mediaConfiguration;

    /**
     * A Handler built without a Looper binds to the looper of the thread that constructs the
     * controller. That thread must have a Looper, or construction throws. Remote renderer init
     * then runs there, whichever thread calls initRemoteView.
     */
    public Handler surfaceViewInitHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // 10000 is the what-code that initRemoteView sends. Any other message goes only to the
            // base handler.
            if(msg.what == 10000){

                initRemoteRenderer();
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Constructor for setting up all parameters.
     *
     * @param observer      {@link TBlockRtcController.Observer}
     */
    public TBlockRtcController(Observer observer) {
        this.observer = observer;
        this.iceServers = new LinkedList<IceServer>();
        this.renderers = new Vector<SurfaceViewRenderer>();
        this.renderersById = new HashMap<String, SurfaceViewRenderer>();

        eglBase = EglBase.create();
        executor = new LooperExecutor();
        // Started here so close() can post work at any time after construction.
        executor.requestStart();

    }

    /**
     * Remove a {@link SurfaceViewRenderer} from video renderers list based on connection ID.
     *
     * @param connectionID
     * @return
     */
    private SurfaceViewRenderer removeRenderer(String connectionID) {
        // Returns the renderer that was registered for the ID, or null if there was none. The
        // renderer is only dropped from both collections, never released here.
        SurfaceViewRenderer renderer = null;
        if (renderersById != null) {
            renderer = renderersById.get(connectionID);
            if (renderer != null) {
                renderersById.remove(connectionID);

                if (renderers != null) {
                    renderers.remove(renderer);
                }
            }
        }

        return renderer;
    }

    /**
     * Requires initRemoteView to have stored a renderer first. This runs on the handler's looper,
     * not on the caller's thread.
     */
    private void initRemoteRenderer(){
        remoteRenderer.init(eglBase.getEglBaseContext(), null);
    }

    private boolean authenticateLicense(Context context, String licenseKey, String serviceKey) {

        // This controller registers for license callbacks before the check, so onLicenseComplete
        // and onLicenseError can reach the observer. The synchronous result decides whether
        // initialize() continues.
        LicenseClient licenseClient = LicenseClient.getInstance(context);
        licenseClient.setLicenseEvents(this);
        return licenseClient.checkLicense(licenseKey, serviceKey);
    }

    /**
     * Add a remote candidate address when you receives a remote candidate address from a peer.
     *
     * @param candidate          {@link PeerConnection#addIceCandidate(IceCandidate)}
     * @param remoteConnectionID Connection ID of remote peer.
     */
    public void addRemoteIceCandidate(IceCandidate candidate, String remoteConnectionID) {
        if (peer != null) {
            peer.addRemoteIceCandidate(candidate, remoteConnectionID);
        }
    }

    /**
     * Attach a video renderer to a {@link MediaStream}.
     *
     * @param renderer       A {@link SurfaceViewRenderer}
     * @param mediaStream    {@link TBlockRtcController.Observer#onRemoteStreamAdded(MediaStream, String)} or {@link TBlockRtcController.Observer#onLocalStreamAdded(MediaStream, String)}
     * @param connectionID   Connection ID of remote peer for following onRemoteStreamAdded and the local connection ID for following onLocalStreamAdded
     */
    public void attachRendererToStream(SurfaceViewRenderer renderer, MediaStream mediaStream,
                                       String connectionID) {
        // The local ID sends the stream down the master path on the peer, and any other ID is
        // treated as a remote peer. connectionID must be non-null, and the peer must already
        // exist.
        if (connectionID.equals(localConnectionId)) {
            peer.setActiveMasterStream(mediaStream);
            peer.registermasterRenderer(renderer);
        } else {
            peer.attachRendererToRemoteStream(renderer, mediaStream);
        }

        // The renderer is recorded in both collections so removeRenderer can later drop it from
        // each.
        renderersById.put(connectionID, renderer);
        renderers.add(renderer);
    }

    /**
     * Capture a screenshot of a video renderer.
     *
     * @param connectionID  Connection ID
     */
    public void captureScreenShot(final String connectionID) {
        if(!isInitialized()){
            if (observer != null) {
                observer.onError(TBlockRtcError.NotInitialized, "TBlockRtcController is not initialized");
            }
            return;
        }
        SurfaceViewRenderer renderer = renderersById.get(connectionID);
        if(renderer == null){
            if(observer != null){
                observer.onError(TBlockRtcError.VideoRendererNotFound, "Not Found video renderer for id : " +connectionID);
            }
            return;
        }

        if(peer != null){
            peer.captureScreenShot(renderer, connectionID);
        }
    }

    public void close() {
        // Teardown is queued on the executor thread, so close() returns before the connection is
        // released.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // This path closes only the local connection ID.
                closeInternal(localConnectionId);
                // The controller is not used after close, so its EGL context and this looper
                // thread are released too. The renderers are released by the views' owner.
                eglBase.release();
                executor.requestStop();
            }
        });

    }

    /**
     * Release a peer connection.
     *
     * @param connectionID  Connection ID of peer
     */
    public void closeInternal(String connectionID) {
        if(!isInitialized()){
            observer.onError(TBlockRtcError.NotInitialized, "TBlockRtcController is not initialized");
            return;
        }

        // Stats stop before the connection closes. With statsEnabled false, a later CONNECTED
        // event in onIceStatusChanged will not restart them.
        setStats(false);
        statsEnabled = false;

        // Local capture stops only when the local ID is closed. A remote ID just loses its
        // renderer entry and its connection.
        if (connectionID.equals(localConnectionId)) {
            peer.stopLocalMedia();
        }

        removeRenderer(connectionID);

        if (this.peer != null) {
            this.peer.closeConnection(connectionID);
        }
    }

    /**
     * Create PeerConnection and create a {@link SessionDescription} offer for the local connection ID.
     */
    public void connect() {

        // The local connection ID is used as the offer target.
        connect(this.localConnectionId);

    }

    public void createSession(String connectionId, TBlockRtcPeer.ClientType clientType) {

    }
    /**
     * Create PeerConnection and create a {@link SessionDescription} offer.
     *
     * @param remoteConnectionID Connection ID of remote peer
     */
    public void connect(String remoteConnectionID) {
        if (!isInitialized()) {
            observer.onError(TBlockRtcError.NotInitialized, "TBlockRtcController is not initialized");
            return;
        }
        if (this.peer != null) {
            this.peer.setIceServers(this.iceServers);
            // The flag is false only for RECV_ONLY. SEND_ONLY, SEND_RECV and an unset client type
            // all pass true.
            this.peer.generateOffer(remoteConnectionID, clientType == TBlockRtcPeer.ClientType.RECV_ONLY ? false : true);
        }
    }

    /**
     * Enable/Disable a audio track.
     *
     * @param audioEnabled If true, enabler audio track, If false, disable audio track.
     */
    public void enableAudio(boolean audioEnabled) {

        // Requires initialize() to have created the peer.
        peer.enableAudio(audioEnabled);
    }

    /**
     * Enable/Disable a video track.
     *
     * @param enabled If true, enable video track, If false, disable video track.
     */
    public void enableVideo(boolean enabled) {
        peer.enableVideo(enabled);
    }

    /**
     * Get the camera count.
     *
     * @return  Camera count
     */
    public int getCameraCount() {
        return peer.getCameraCount();
    }

    /**
     * Returns the live list, not a copy. setIceServers replaces its contents in place, so a held
     * reference sees those changes.
     */
    public LinkedList<IceServer> getIceServers() {
        return this.iceServers;
    }

    /**
     * Get the version of SDK.
     *
     * @return Version
     */
    public String getVersion() {
        return "2.0.6";
    }

    public void initRemoteView(SurfaceViewRenderer remoteRenderer) {
        // The renderer is stored before the message is sent, so the handler sees it. Init is
        // posted rather than called so it runs on the handler's looper.
        this.remoteRenderer = remoteRenderer;
        surfaceViewInitHandler.sendEmptyMessage(10000);
    }

    /**
     * Initialize RTC controller.
     *
     * @param clientType         {@link TBlockRtcPeer.ClientType}
     * @param mediaConfiguration A {@link TBlockRtcMediaConfiguration} object, or null for the default configuration.
     * @param listIceServer      List of stun or turn servers.
     * @param appContext         An application or activity context
     * @param localConnectionID  Connection ID of local peer.
     * @param localRenderer      A {@link SurfaceViewRenderer} object for local video renderer.
     * @param licensekey         License key
     * @param servicekey         Service key
     */
    public void initialize(TBlockRtcPeer.ClientType clientType,
                           TBlockRtcMediaConfiguration mediaConfiguration,
                           LinkedList<IceServer> listIceServer,
                           Context appContext,
                           String localConnectionID,
                           SurfaceViewRenderer localRenderer,
                           String licensekey,
                           String servicekey) {

        // These fields are stored before the license check, so they keep the new values even when
        // initialize() returns early.
        this.clientType = clientType;
        this.mediaConfiguration = mediaConfiguration;
        this.localConnectionId = localConnectionID;
        this.localRenderer = localRenderer;


        // A license failure stops here. No peer is created, initialized stays false, and
        // onLicenseComplete(false) reports LicenseAuthFailed to the observer.
        if(!authenticateLicense(appContext, licensekey, servicekey)){
            Logger.d(TAG, "License auth failed");
            onLicenseComplete(false);

            return;
        }

        // A null configuration selects the defaults of TBlockRtcMediaConfiguration().
        if(this.mediaConfiguration == null) {
            this.mediaConfiguration = new TBlockRtcMediaConfiguration();
        }

        // The starting camera is kept so switchCamera can set mirroring relative to it.
        cameraType = this.mediaConfiguration.getCameraType();
        // listIceServer must be non-null here, because setIceServers iterates it.
        setIceServers(listIceServer);

        if (localRenderer != null) {
            // The local renderer is initialized with the shared EGL context before it is handed to
            // the peer. Front-camera preview starts mirrored.
            localRenderer.init(eglBase.getEglBaseContext(), null);
            if(this.mediaConfiguration.getCameraType() == CameraType.FRONT) {
                localRenderer.setMirror(true);
                localRenderer.requestLayout();
            }
        }

        // videoEnabled and audioEnabled are read only here. setVideoEnable and setAudioEnable
        // therefore take effect only when called before initialize().
        this.peer = new TBlockRtcPeer(eglBase, clientType, this.mediaConfiguration, appContext, this.localRenderer, this, this.videoEnabled, this.audioEnabled);
        if(listIceServer != null) this.peer.setIceServers(listIceServer);

        this.peer.initialize();

        if (this.peer == null) {
            Logger.e(TAG, "Impossible to setup local media stream.");
            this.observer.onError(TBlockRtcError.LocalMediaStreamCreateFailed, "Impossible to setup local media stream");
            return;
        }

        boolean success = false;
        // RECV_ONLY captures nothing, so it counts as success without starting local media.
        if(clientType == TBlockRtcPeer.ClientType.RECV_ONLY) {
            // RECV_ONLY focused.
            success = true;
        } else {
            // SEND_ONLY focused and SEND_RECV focused.
            success = startLocalMedia();
        }

        if (success == false) {
            this.observer.onError(TBlockRtcError.LocalMediaStreamCreateFailed, "Starting of Local Media is failed");
            return;
        }

        this.initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Lock a peer connection between {@link SurfaceViewRenderer} and stream.
     *
     * @param connectionID Connection ID of peer
     */
    public void lock(final String connectionID) {
        if(!isInitialized()){
            if(observer != null){
                observer.onError(TBlockRtcError.NotInitialized , TAG+" is not initialized");
            }
        }

        if(peer!=null){
            peer.lock(connectionID);
        }
    }

    /**
     * [TBlockRtcPeer] Call when create a ICE Candidate
     *
     * @param candidate
     * @param peerConnection
     */
    @Override
    public void onIceCandidate(IceCandidate candidate, TBlockRtcPeerConnection peerConnection) {
        if (this.observer != null) {
            this.observer.onIceCandidate(candidate, peerConnection.getConnectionID());
        }
    }

    /**
     * [TBlockRtcPeer] Call when you removed a ICE Candidate address for peer connection
     *
     * @param candidate
     * @param peerConnection
     */
    @Override
    public void onIceCandidateRemoved(IceCandidate[] candidate, TBlockRtcPeerConnection peerConnection) {
        // The array is copied into a list to match the observer's signature. An empty array gives
        // an empty list.
        LinkedList<IceCandidate> candidates = new LinkedList<IceCandidate>();
        for(IceCandidate iceCandidate : candidate) {
            candidates.add(iceCandidate);
        }

        if(this.observer != null){
            this.observer.onIceCandidateRemoved(candidates, peerConnection.getConnectionID());
        }
    }

    /**
     * [TBlockRtcPeer] Call when peer connection state is changed.
     *
     * @param iceConnectionState
     * @param peerConnection
     */
    @Override
    public void onIceStatusChanged(PeerConnection.IceConnectionState iceConnectionState, TBlockRtcPeerConnection peerConnection) {
        Logger.d(TAG, "changed state: " + iceConnectionState);

        if (iceConnectionState == PeerConnection.IceConnectionState.NEW) {

        } else if (iceConnectionState == PeerConnection.IceConnectionState.CHECKING) {

        } else if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {

            // On CONNECTED, SEND_RECV reports local first and then remote, both with the same
            // connection ID.
            if (this.clientType == TBlockRtcPeer.ClientType.SEND_ONLY) {
                if (this.observer != null) {

                    this.observer.onLocalStreamConnected(peerConnection.getConnectionID());
                }
            } else if (this.clientType == TBlockRtcPeer.ClientType.RECV_ONLY) {
                if (this.observer != null) {

                    this.observer.onRemoteStreamConnected(peerConnection.getConnectionID());
                }
            } else if (this.clientType == TBlockRtcPeer.ClientType.SEND_RECV) {
                if (this.observer != null) {

                    this.observer.onLocalStreamConnected(peerConnection.getConnectionID());
                    this.observer.onRemoteStreamConnected(peerConnection.getConnectionID());
                }
            }

            // Stats that were requested earlier are requested again each time ICE reaches
            // CONNECTED.
            if (this.statsEnabled) {
                this.setStats(this.statsEnabled);
            }
        } else if (iceConnectionState == PeerConnection.IceConnectionState.COMPLETED) {

        } else if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {

            // Within this method DISCONNECTED and FAILED reach the observer. CLOSED produces no
            // callback here.
            if (this.observer != null) {

                this.observer.onError(TBlockRtcError.IceConnectionDisconnected, "IceConnectionDisconnected");
            }
        } else if (iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
            if (this.observer != null) {
                this.observer.onError(TBlockRtcError.IceConnectionFailed, "IceConnectionFailed");
            }

        } else if (iceConnectionState == PeerConnection.IceConnectionState.CLOSED) {

        }
    }

    /**
     * [TBlockRtcPeer] Call when peer controller is initialized.
     */
    @Override
    public void onInitialized() {

    }

    @Override
    public void onLicenseComplete(boolean result){

        // A true result produces no callback.
        if(result == false) {
            if (this.observer != null) {
                this.observer.onError(TBlockRtcError.LicenseAuthFailed, "TBlockRtc license auth failed");
            }
            return;
        }
    }

    @Override
    public void onLicenseError(String message) {
        if(this.observer != null) {
            this.observer.onError(TBlockRtcError.LicenseAuthFailed, "TBlockRtc license check error : " + message);
        }
    }

    /**
     * [TBlockRtcPeer] Call when a local {@link SessionDescription} generated.
     *
     * @param connectionID
     * @param sdp
     * @param peerConnection
     */
    @Override
    public void onLocalDescriptionGenerated(String connectionID, SessionDescription sdp, TBlockRtcPeerConnection peerConnection) {
        if (this.observer != null) {
            // The type (offer or answer) goes with the SDP text.
            this.observer.onLocalDescription(sdp.type.canonicalForm(), sdp.description, peerConnection.getConnectionID());
        }

    }

    /**
     * [TBlockRtcPeer] Call when a {@link MediaStream} is added.
     *
     * @param mediaStream {@link MediaStream}
     */
    @Override
    public void onLocalStreamAdded(MediaStream mediaStream) {
        // Register the local video renderer under the local connection ID.

        if (this.renderersById != null && this.observer != null) {
            // Without a local renderer the observer is never told about the local stream.
            if(this.localRenderer != null) {
                this.renderersById.put(this.localConnectionId, this.localRenderer);
                this.observer.onLocalStreamAdded(mediaStream, this.localConnectionId);
            } else {

            }
        }

    }

    /**
     * [TBlockRtcPeer] Call when a {@link MediaStream} is removed.
     *
     * @param mediaStream {@link MediaStream}
     */
    @Override
    public void onLocalStreamRemoved(MediaStream mediaStream) {
        // The renderer entry is removed before the observer is notified, so the observer already
        // sees it unmapped.
        removeRenderer(this.localConnectionId);
        if (this.observer != null) {
            this.observer.onLocalStreamRemoved(mediaStream, this.localConnectionId);
        }
    }

    /**
     * [TBlockRtcPeer] Call when you locked a peer connection.
     *
     * @param peerConnection
     */
    @Override
    public void onLocked(TBlockRtcPeerConnection peerConnection) {

    }

    /**
     * [TBlockRtcPeer] Call when an error occurred.
     *
     * @param name
     * @param message
     */
    @Override
    public void onPeerConnectionError(String name, String message) {
        if (this.observer != null) {
            this.observer.onError(name, message);
        }
    }

    /**
     * [TBlockRtcPeer] Call when a remote {@link MediaStream} is added.
     *
     * @param mediaStream {@link MediaStream}
     * @param peerConnection
     */
    @Override
    public void onRemoteStreamAdded(MediaStream mediaStream, TBlockRtcPeerConnection peerConnection) {
        if (this.observer != null) {
            this.observer.onRemoteStreamAdded(mediaStream, peerConnection.getConnectionID());
        }
    }

    /**
     * [TBlockRtcPeer] Call when a remote {@link MediaStream} is removed.
     *
     * @param mediaStream
     * @param peerConnection
     */
    @Override
    public void onRemoteStreamRemoved(MediaStream mediaStream, TBlockRtcPeerConnection peerConnection) {
        // As with the local stream, the renderer entry is gone before the observer hears of the
        // removal.
        removeRenderer(peerConnection.getConnectionID());
        if (this.observer != null) {
            this.observer.onRemoteStreamRemoved(mediaStream, peerConnection.getConnectionID());
        }
    }

    @Override
    public void onScreenShotCaptured(Bitmap capture, TBlockRtcPeerConnection peerConnection) {
        if(this.observer != null) {

            this.observer.onScreenShotCaptured(capture, peerConnection.getConnectionID());
        }
    }

    /**
     * [TBlockRtcPeer] If state of statistics is changed.
     *
     * @param statsJSON  json formatted statistics
     */
    @Override
    public void onStats(String statsJSON) {
        if (this.observer != null) {
            this.observer.onStatUpdated(statsJSON);
        }
    }

    /**
     * [TBlockRtcPeer] Call when you unlocked a peer connection.
     *
     * @param peerConnection
     */
    @Override
    public void onUnlocked(TBlockRtcPeerConnection peerConnection) {

    }


    /**
     * Remove a remote candidate address
     *
     * @param candidate          {@link PeerConnection#removeIceCandidates(IceCandidate[])}
     * @param remoteConnectionID Connection ID of remote peer.
     */
    public void removeRemoteIceCandidate(IceCandidate[] candidate, String remoteConnectionID) {
        if (this.peer != null) {
            peer.removeRemoteIceCandidates(candidate, remoteConnectionID);
        }

    }

    /**
     * Set audio on or off on local peer stream.
     *
     * @param audioCaptureOn If true, set audio on. If false, set audio off.
     */
    public void setAudioCaptureOn(boolean audioCaptureOn) {
        if (this.peer != null) {
            this.peer.enableAudio(audioCaptureOn);
        }
    }

    /**
     * Enable/Disable a audio track.
     *
     * @param audioEnabled If true, enabler audio track, If false, disable audio track.
     */
    public void setAudioEnable(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public void setIceServers(LinkedList<IceServer> iceServers) {
        this.iceServers.clear();
        // Element references are copied, so later changes to the caller's list do not reach this
        // one. A null list throws.
        for(IceServer iceServer : iceServers){
            this.iceServers.add(iceServer);
        }
    }

    /**
     * Set the log level.
     *
     * @param level Log level passed to {@link Logger#setLogLevel(int)}
     */
    public void setLoggerLevel(int level) {
        Logger.setLogLevel(level);
    }

    /**
     * Set a remote session description when you receive a {@link SessionDescription} from peer.
     *
     * @param sdpType   {@link SessionDescription#type}
     * @param sdp       {@link SessionDescription#description}
     * @param remoteConnectionId Connection ID of remote peer
     */
    public void setRemoteSessionDescription(String sdpType, String sdp, String remoteConnectionId) {
        Logger.d(TAG, "setRemoteSessionDescription: connectionID="+remoteConnectionId+", sdpType="+sdpType);
        if (this.peer == null) {
            return;
        }

        SessionDescription sessionDescription;

        // The type is matched ignoring case, so "Offer" and "ANSWER" are accepted. Any other type
        // is ignored without a callback.
        if (sdpType.equalsIgnoreCase("offer")) {
            sessionDescription = new SessionDescription(SessionDescription.Type.fromCanonicalForm("offer"), sdp);
            this.peer.processOffer(sessionDescription, remoteConnectionId);
        } else if (sdpType.equalsIgnoreCase("answer")) {
            sessionDescription = new SessionDescription(SessionDescription.Type.fromCanonicalForm("answer"), sdp);
            this.peer.processAnswer(sessionDescription, remoteConnectionId);
        }


    }


    /**
     * Returns false and leaves the flag unchanged before initialize() succeeds. Stats are
     * requested for the local connection ID only.
     */
    public boolean setStats(boolean statsEnabled) {
        if(!this.isInitialized()) {

            return false;
        }
        this.statsEnabled = statsEnabled;
        peer.setStatsReporting(this.localConnectionId, statsEnabled);

        return true;
    }

    /**
     * Set video on or off on local peer stream.
     *
     * @param videoCaptureOn If true, set video on. If false, set video off.
     */
    public void setVideoCaptureOn(boolean videoCaptureOn) {
        if (this.peer != null) {
            this.peer.enableVideo(videoCaptureOn);
        }
    }

    /**
     * Enable/Disable a video track.
     *
     * @param videoEnabled If true, enable video track, If false, disable video track.
     */
    public void setVideoEnable(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;

    }

    /**
     * Start local media.
     *
     */
    public boolean startLocalMedia() {

        return this.peer.startLocalMedia();
    }

    /***
     * Stop local media.
     *
     */
    public void stopLocalMedia() {

        peer.stopLocalMedia();
    }

    /**
     * Switch camera.
     *
     */

    public void switchCamera() {
        if(!isInitialized()){
            observer.onError(TBlockRtcError.NotInitialized, "TBlockRtcController is not initialized");
            return;
        }
        // getCurrentCameraType counts from FRONT whatever camera opened first, so the camera now
        // in use is the front one exactly when it matches the configured starting camera; only
        // then is the preview mirrored.
        peer.switchCamera();
        Logger.d("switchCamera", "curCameraType : " + peer.getCurrentCameraType());
        if(CameraType.BACK == peer.getCurrentCameraType()){

            if(localRenderer == null) return;

            if(cameraType == CameraType.FRONT) localRenderer.setMirror(false);
            else localRenderer.setMirror(true);
        } else {
            if(localRenderer == null) return;

            if(cameraType == CameraType.FRONT) localRenderer.setMirror(true);
            else localRenderer.setMirror(false);
        }

        localRenderer.requestLayout();
    }

    /**
     * Unlock a peer connection between {@link SurfaceViewRenderer} and stream.
     *
     * @param connectionID Connection ID of peer
     */
    public void unlock(String connectionID) {
        if(!isInitialized()){
            if(observer != null) {
                observer.onError(TBlockRtcError.NotInitialized, TAG+" is not initialized");
            }
        }

        if(peer!=null){
            peer.unlock(connectionID);
        }
    }

    /**
     *  Observer interface defines callback interface for SDK.
     *
     */
    public interface Observer {
        /**
         * Callback fired once local SDP is created and set.
         *
         * @param sdpType             Session description type, "offer" or "answer"
         * @param mediaSDP            Session description {@link SessionDescription#description}
         * @param sessionId
         */
        void onLocalDescription(String sdpType, String mediaSDP, String sessionId);

        /**
         * Callback fired when new local ice candidate is found
         *
         * @param candidate           {@link IceCandidate} object
         * @param sessionId
         */
        void onIceCandidate(IceCandidate candidate, String sessionId);

        /**
         * Callback fired when local media stream is added.
         *
         * @param stream              {@link MediaStream} object
         * @param sessionId
         */
        void onLocalStreamAdded(MediaStream stream, String sessionId);

        /**
         * Callback fired when local media stream is removed.
         *
         * @param stream              {@link MediaStream} object
         * @param sessionId
         */
        void onLocalStreamRemoved(MediaStream stream, String sessionId);

        /**
         * Callback fired when remote media stream is added.
         *
         * @param stream              {@link MediaStream} object
         * @param sessionId
         */
        void onRemoteStreamAdded(MediaStream stream, String sessionId);

        /**
         * Callback fired when remote media stream is removed
         *
         * @param stream              {@link MediaStream} object
         * @param sessionId
         */
        void onRemoteStreamRemoved(MediaStream stream, String sessionId);

        /**
         * Callback fired when error is occurred
         *
         * @param errorId             Error ID
         * @param errorMessage        Error message string
         */
        void onError(String errorId, String errorMessage);

        /**
         * Callback fired when statistic is updated
         *
         *  @param reports             Report string
         */
        void onStatUpdated(String reports);

        /**
         * Receives the removed candidates as a list, with the ID of the peer connection they
         * belonged to.
         */
        void onIceCandidateRemoved(LinkedList<IceCandidate> candidates, String sessionId);

        /**
         * Fired on ICE CONNECTED for SEND_ONLY and SEND_RECV clients.
         */
        void onLocalStreamConnected(String sessionId);

        /**
         * Fired on ICE CONNECTED for RECV_ONLY and SEND_RECV clients, after onLocalStreamConnected
         * in the SEND_RECV case.
         */
        void onRemoteStreamConnected(String sessionId);

        /**
         * Delivers a bitmap captured through captureScreenShot, together with the connection ID of
         * the source.
         */
        void onScreenShotCaptured(Bitmap capture, String sessionId);
    }
}
