/*
 * Builds and owns the local media for a WebRTC peer, and attaches renderers to remote streams. It
 * turns the connection parameters into peer-connection, SDP and audio constraints. It then creates
 * a local stream holding a camera-backed video track and an audio track. createMediaConstraints
 * must run before createLocalStream, because the audio source is built from audioConstraints.
 * Enabling tracks, restarting capture, switching camera and attaching renderers are posted to the
 * LooperExecutor, while close, releaseAudio and stopVideoSource run on the caller's thread. Three
 * maps link render callbacks, renderers, streams and remote tracks, so one callbacks object can be
 * moved from one remote stream to another.
 */
package com.zalmemex.tblockrtc2;

import android.content.Context;

import com.zalmemex.tblockrtc2.util.Logger;
import com.zalmemex.tblockrtc2.util.LooperExecutor;

import java.util.HashMap;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class MediaResourceManager{
    public static final String AUDIO_TRACK_ID = "ARDAMSa0";
    public static final String VIDEO_TRACK_ID = "ARDAMSv0";

    private LooperExecutor executor;
    private boolean videoEnabled;
    private boolean audioEnabled;
    /**
     * Starts true, so the first restartVideoSource starts capture; createLocalStream itself never
     * starts the camera. stopVideoSource acts only while this is false.
     */
    private boolean videoCaptureStopped = true;
    /**
     * Stays true until createAudioTrack runs, and is set back by releaseAudio, so the audio source
     * is disposed at most once per creation.
     */
    private boolean audioSourceDisposed = true;
    private CameraEnumerator cameraEnumerator;
    /**
     * Incremented once for each front- or back-facing device seen during enumeration; it gates
     * both capture restart and camera switching.
     */
    private int numberOfCameras;
    /**
     * Starts as FRONT whatever type createLocalStream was given, and changes only in
     * selectCameraType.
     */
    private TBlockRtcMediaConfiguration.CameraType currentCameraType = TBlockRtcMediaConfiguration.CameraType.FRONT;

    private TBlockRtcPeer.TBlockRtcPeerConnectionParameters peerConnectionParameters;
    private VideoCapturer videoCapturer;

    private MediaStream localMediaStream;
    private PeerConnectionFactory peerConnectionFactory;
    /**
     * Maps a remote stream to the first video track a renderer was attached to, so that renderer
     * can later be removed from it.
     */
    private HashMap<MediaStream, VideoTrack> remoteVideoTracks;
    /**
     * Maps each callbacks object to the VideoRenderer wrapping it, so attaching the same callbacks
     * again finds the renderer to detach.
     */
    private HashMap<VideoRenderer.Callbacks, VideoRenderer> callbackRenderers;
    private HashMap<VideoRenderer, MediaStream> rendererStreams;
    private VideoRenderer.Callbacks localRenderer;

    private MediaConstraints pcConstraints;
    private MediaConstraints sdpConstraints;
    private MediaConstraints audioConstraints;

    private VideoSource videoSource;
    private VideoTrack videoTrack;
    private AudioSource audioSource;
    private AudioTrack audioTrack;


    /**
     * Audio and video start enabled. Constraints and streams are built later, by
     * createMediaConstraints and createLocalStream.
     */
    MediaResourceManager(TBlockRtcPeer.TBlockRtcPeerConnectionParameters peerConnectionParameters, LooperExecutor executor, PeerConnectionFactory peerConnectionFactory){
        this.peerConnectionParameters = peerConnectionParameters;
        localMediaStream = null;
        this.executor = executor;
        this.peerConnectionFactory = peerConnectionFactory;
        audioEnabled = true;
        videoEnabled = true;
        remoteVideoTracks = new HashMap<>();
        callbackRenderers = new HashMap<>();
        rendererStreams = new HashMap<>();
    }

    /**
     * Uses Camera2 when the device supports it, otherwise Camera1. The enumerator is kept because
     * canUseCameraType and getCameraCount read it, so those need this method to have run. The
     * result is null when no usable camera opens.
     */
    private VideoCapturer createVideoCapturer(Context context, TBlockRtcMediaConfiguration.CameraType cameraType){
        CameraEnumerator enumerator = null;
        VideoCapturer capturer = null;
        if(Camera2Enumerator.isSupported(context)){
            enumerator = new Camera2Enumerator(context);
        }else{
            enumerator = new Camera1Enumerator(true);
        }

        capturer = createCapturerForType(enumerator, cameraType);
        cameraEnumerator = enumerator;

        if(capturer == null){
            Logger.e("MediaResourceManager", "Failed open camera");
        }

        return capturer;
    }

    /**
     * Records each front or back device name on the matching CameraType constant; if several share
     * a facing, the last one wins, and other devices are skipped. For example, devices "0" (back)
     * and "1" (front) give BACK "0", FRONT "1" and two cameras, and a FRONT request opens "1". Any
     * type other than BACK opens the FRONT name. An IllegalArgumentException from the enumerator
     * yields null.
     */
    private VideoCapturer createCapturerForType(CameraEnumerator enumerator, TBlockRtcMediaConfiguration.CameraType type){
        try {
            CameraVideoCapturer capturer = null;

            for (String deviceName : enumerator.getDeviceNames()) {
                if (enumerator.isFrontFacing(deviceName)){
                    TBlockRtcMediaConfiguration.CameraType.FRONT.setName(deviceName);
                }else if(enumerator.isBackFacing(deviceName)){
                    TBlockRtcMediaConfiguration.CameraType.BACK.setName(deviceName);
                }else{
                    continue;
                }

                numberOfCameras ++;
            }

            if(numberOfCameras > 0) {
                capturer = enumerator.createCapturer(type == TBlockRtcMediaConfiguration.CameraType.BACK ? TBlockRtcMediaConfiguration.CameraType.BACK.getName(): TBlockRtcMediaConfiguration.CameraType.FRONT.getName(), null);
            }

            return capturer;

        }catch(IllegalArgumentException e){
            return null;

        }
    }

    /**
     * The new track takes the current videoEnabled, so a setVideoEnabled(false) processed before
     * creation still applies. The local renderer, if one was given, shows the camera preview.
     * Capture is not started here.
     */
    private VideoTrack createVideoTrack(VideoCapturer capturer){
        videoSource = peerConnectionFactory.createVideoSource(capturer);
        videoTrack = peerConnectionFactory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
        videoTrack.setEnabled(videoEnabled);

        if (localRenderer != null) {
            videoTrack.addRenderer(new VideoRenderer(localRenderer));
        }

        return videoTrack;
    }

    /**
     * Reads audioConstraints, so createMediaConstraints must have run first. The track's enabled
     * state is not set from audioEnabled here.
     */
    private AudioTrack createAudioTrack(){
        audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
        audioTrack = peerConnectionFactory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
        audioSourceDisposed = false;

        return audioTrack;
    }

    /**
     * Creates the MediaConstraints objects holding mandatory and optional MediaConstraints for new PeerConnectons, streams, WebRTC create*
     * methods and sdp exchange.
     */
    void createMediaConstraints() {
        Logger.d("MediaResourceManager", "createMediaConstraints(), videoCallEnabled = " + peerConnectionParameters.videoCallEnabled + ", audioCallEnabled = " + peerConnectionParameters.audioCallEnabled + ", clientType = " + peerConnectionParameters.clientType);

        // create peer connection constraints.
        pcConstraints = new MediaConstraints();

        // Enable DTLS for normal calls and disable for loopback calls.
        if (peerConnectionParameters.loopback) {
            pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "false"));
        } else {
            pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        }

        // SCTP data channels are requested as optional, so a connection can still be made without
        // them.
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("internalSctpDataChannels", "true"));

        // create sdp constraints.
        sdpConstraints = new MediaConstraints();

        if(peerConnectionParameters.videoCallEnabled) {
            int videoWidth = peerConnectionParameters.videoWidthMax;
            int videoHeight = peerConnectionParameters.videoHeightMax;
            int videoWidthFallback = peerConnectionParameters.videoWidthMin;
            int videoHeightFallback = peerConnectionParameters.videoHeightMin;

            // If VP8 HW video encoder is supported and video resolution is not specified force it to HD.
            if ((videoWidth == 0 || videoHeight == 0) && peerConnectionParameters.videoCodecHwAcceleration && MediaCodecVideoEncoder.isVp8HwSupported()) {
                videoWidth = 1280;
                videoHeight = 720;
            }
            // Same test on the parameters, so the minimum is forced to 1280x720 as well. For
            // example, max 0x0 and min 640x480 with hardware VP8 give min and max both 1280x720.
            if ((peerConnectionParameters.videoWidthMax == 0 || peerConnectionParameters.videoHeightMax == 0) && peerConnectionParameters.videoCodecHwAcceleration && MediaCodecVideoEncoder.isVp8HwSupported()) {
                videoWidthFallback = 1280;
                videoHeightFallback = 720;
            }

            // Add video resolution constraints.
            if (videoWidth > 0 && videoHeight > 0) {
                videoWidth = Math.min(videoWidth, 1920);
                videoHeight = Math.min(videoHeight, 1200);
            }

            // Raises a positive minimum to at least 320x240; for example 160x120 becomes 320x240,
            // while 640x480 stays as it is.
            if (videoWidthFallback > 0 && videoHeightFallback > 0) {
                videoWidthFallback = Math.max(videoWidthFallback, 320);
                videoHeightFallback = Math.max(videoHeightFallback, 240);
            }

            // All four size constraints are always added, even when a value is 0.
            sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("minWidth", Integer.toString(videoWidthFallback)));
            sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxWidth", Integer.toString(videoWidth)));
            sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("minHeight", Integer.toString(videoHeightFallback)));
            sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxHeight", Integer.toString(videoHeight)));

            // Add per encoder frame rate for video
            int videoFps = peerConnectionParameters.videoFpsMax;
            int videoFpsFallback = peerConnectionParameters.videoFpsMin;

            if (videoFps > 0) {
                videoFps = Math.min(videoFps, 30);
            }

            // Math.min caps the minimum frame rate at 5; for example 15 becomes 5, while 0 or a
            // negative value is passed through unchanged.
            if (videoFpsFallback > 0) {
                videoFpsFallback = Math.min(videoFpsFallback, 5);
            }

            sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("minFrameRate", Integer.toString(videoFpsFallback)));
            sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxFrameRate", Integer.toString(videoFps)));

            sdpConstraints.optional.add(new MediaConstraints.KeyValuePair("googSuspendBelowMinBitrate", "true"));

            // Minimum bitrate of 30, written as a string like every other constraint value.
            sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("x-google-min-bitrate", Integer.toString(30)));
        }

        // Create audio constraints.
        audioConstraints = new MediaConstraints();

        if(peerConnectionParameters.noAudioProcessing) {
            Logger.d("MediaResourceManager", "Disabling audio processing");
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("echoCancellation", "false"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "false"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "false"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "false"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "false"));
        }

        // A send-only client offers to receive nothing. Other clients always receive audio, and
        // receive video only for video calls or loopback.
        if(peerConnectionParameters.clientType == TBlockRtcPeer.ClientType.SEND_ONLY){
            sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio","false"));
            sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo","false"));
        }else {
            sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));

            if(peerConnectionParameters.videoCallEnabled || peerConnectionParameters.loopback){
                sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo","true"));
            }else{
                sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo","false"));
            }
        }
    }

    /**
     * Creates the local stream.
     *
     * @param cameraType the camera type
     * @param context the context
     * @param localRender the local render
     * @param localEGLContext the local EGL context
     */
    void createLocalStream(Context context, EglBase.Context localEGLContext, VideoRenderer.Callbacks localRender, TBlockRtcMediaConfiguration.CameraType cameraType) {
        // Without a factory no stream is created, and getLocalMediaStream stays null.
        if (peerConnectionFactory == null) {
            Logger.e("MediaResourceManager", "Peerconnection factory is not created");
            return;
        }

        Logger.d("MediaResourceManager", "RenderEGLContext: " + localEGLContext);
        localRenderer = localRender;

        if (peerConnectionParameters.videoCallEnabled) {
            Logger.d("MediaResourceManager", "EGLContext: " + localEGLContext);
            // The same EGL context is passed for both encoder and decoder hardware acceleration.
            peerConnectionFactory.setVideoHwAccelerationOptions(localEGLContext, localEGLContext);
        }

        localMediaStream = peerConnectionFactory.createLocalMediaStream("ARDAMS");
        if (peerConnectionParameters.videoCallEnabled) {
            videoCapturer = createVideoCapturer(context, cameraType);

            // If the camera cannot be opened, the stream carries audio only, or nothing if audio
            // is off too.
            if(videoCapturer != null) {
                localMediaStream.addTrack(createVideoTrack(videoCapturer));
            }
        }

        if (peerConnectionParameters.audioCallEnabled) {
            localMediaStream.addTrack(createAudioTrack());
        }

        Logger.d("MediaResourceManager", "Local media stream created.");
    }

    /**
     * Schedule attaching of video renderer to a remote stream.
     *
     * @param remoteStream the remote stream
     * @param remoteRender the remote render
     */
    void attachRemoteRenderer(VideoRenderer.Callbacks remoteRender, MediaStream remoteStream) {
        Logger.d("MediaResourceManager", "Schedule attaching VideoRenderer to remote stream (" + remoteStream + ")");
        executor.execute(new AttachRendererTask(remoteRender, remoteStream));
    }

    /**
     * Sets video enabled.
     *
     * @param enabled the new video enabled
     */
    void setVideoEnabled(final boolean enabled) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                videoEnabled = enabled;
                if (videoTrack != null) {
                    videoTrack.setEnabled(videoEnabled);
                }
            }
        });
    }

    /**
     * Asks the enumerator whether the names recorded during enumeration still have the expected
     * facing. cameraEnumerator is assigned only in createVideoCapturer, so that must have run
     * first.
     */
    boolean canUseCameraType(TBlockRtcMediaConfiguration.CameraType cameraType){
        boolean hasBackCamera = cameraEnumerator.isBackFacing(TBlockRtcMediaConfiguration.CameraType.BACK.getName());
        boolean hasFrontCamera = cameraEnumerator.isFrontFacing(TBlockRtcMediaConfiguration.CameraType.FRONT.getName());

        if((cameraType == TBlockRtcMediaConfiguration.CameraType.BACK && hasBackCamera) ||
                (cameraType == TBlockRtcMediaConfiguration.CameraType.FRONT && hasFrontCamera)){
            return true;
        }else{
            return false;
        }
    }

    MediaConstraints getPcConstraints(){
        return pcConstraints;
    }

    /**
     * Only an existing audio track is changed; createAudioTrack does not read audioEnabled.
     */
    void setAudioEnabled(final boolean enabled) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                audioEnabled = enabled;
                if (audioTrack != null) {
                    audioTrack.setEnabled(audioEnabled);
                }
            }
        });
    }

    MediaConstraints getSdpConstraints(){
        return sdpConstraints;
    }

    /**
     * Close.
     */
    public void close(){
        if(localMediaStream != null){
            if(videoTrack != null){
                localMediaStream.removeTrack(videoTrack);
            }

            if(audioTrack != null){
                localMediaStream.removeTrack(audioTrack);
            }

            localMediaStream.dispose();
            videoTrack = null;
            audioTrack = null;
            localMediaStream = null;
        }

        stopVideoSource();
        if(videoCapturer != null){
            videoCapturer.dispose();
            videoCapturer = null;
        }

        if(videoSource != null){
            videoSource.dispose();
            videoSource = null;
        }
    }

    MediaStream getLocalMediaStream(){
        return localMediaStream;
    }

    /**
     * All three checks must pass, so repeated calls after the first do nothing. The track is
     * disabled and removed from the stream before the source and the track are disposed.
     */
    void releaseAudio(){
        if(audioSource != null && !audioSourceDisposed && audioTrack != null){
            audioTrack.setEnabled(false);
            if(localMediaStream != null){
                localMediaStream.removeTrack(audioTrack);
            }
            audioSource.dispose();
            audioTrack.dispose();
            audioTrack = null;
            audioSourceDisposed = true;
        }
    }

    /**
     * Runs on the caller's thread. An interrupted stopCapture is ignored, and the flag is set
     * either way, so a restart can follow.
     */
    void stopVideoSource() {
        if(videoSource != null && !videoCaptureStopped){
            Logger.d("MediaResourceManager", "Stop video source.");
            try {
                if(videoCapturer != null) {
                    videoCapturer.stopCapture();
                }
            } catch (InterruptedException e) {
            }
            videoCaptureStopped = true;
        }
    }

    /**
     * Capture starts at the raw maximum width, height and fps from the parameters, not at the
     * clamped constraint values; for example 2560x1440 at 60 fps is requested as given. The flag
     * turns false even when no camera could start.
     */
    void restartVideoSource(){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if(videoSource != null && videoCaptureStopped){
                    Logger.d("MediaResourceManager", "Restart video source.");
                    if(numberOfCameras > 0 && videoCapturer != null) {
                        int videoWidth = peerConnectionParameters.videoWidthMax;
                        int videoHeight = peerConnectionParameters.videoHeightMax;
                        int videoFps = peerConnectionParameters.videoFpsMax;

                        Logger.d("MediaResourceManager", "startVideoSource: width=" + videoWidth + ", height=" + videoHeight + ", framerate=" + videoFps);
                        videoCapturer.startCapture(videoWidth, videoHeight, videoFps);
                    }

                    videoCaptureStopped = false;
                }
            }
        });
    }

    /**
     * Counts every device name, including ones that are neither front nor back, unlike
     * numberOfCameras.
     */
    public int getCameraCount(){
        return cameraEnumerator.getDeviceNames().length;
    }

    public TBlockRtcMediaConfiguration.CameraType getCurrentCameraType(){
        return currentCameraType;
    }

    boolean isVideoEnabled(){
        return videoEnabled;
    }

    boolean isAudioEnabled(){
        // Reads the live track state rather than audioEnabled; audioTrack must be non-null, so
        // this fails after releaseAudio or close.
        return audioTrack.enabled();
    }

    /**
     * currentCameraType is updated at once on the caller's thread, before the queued switch runs
     * and even if it fails. switchCamera moves to the next camera rather than to the requested
     * type.
     */
    public void selectCameraType(final TBlockRtcMediaConfiguration.CameraType cameraType){
        if(cameraType == currentCameraType){
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // At least two cameras must have been found, and the capturer must be a
                // CameraVideoCapturer for the cast to succeed.
                if(peerConnectionParameters.videoCallEnabled && numberOfCameras >= 2 && videoCapturer != null){
                    Logger.d("MediaResourceManager", "Switch camera");
                    ((CameraVideoCapturer)videoCapturer).switchCamera(null);
                }else{
                    Logger.e("MediaResourceManager", "Failed to switch camera. Video: " + peerConnectionParameters.videoCallEnabled + ". . Number of cameras: " + numberOfCameras);
                }
            }
        });

        currentCameraType = cameraType;
    }

    /**
     * Only the stream's first video track is used; a stream with no video tracks leaves all maps
     * untouched. For example, with callbacks C first attached to stream A, attaching C to stream B
     * follows C to renderer rA, rA to A, and A to trackA, removes rA from trackA, then maps C to a
     * new renderer rB. Entries for rA stay in the maps.
     */
    private class AttachRendererTask implements Runnable {
        private VideoRenderer.Callbacks renderCallbacks;
        private MediaStream stream;

        private AttachRendererTask(VideoRenderer.Callbacks renderCallbacks, MediaStream stream) {
            this.renderCallbacks = renderCallbacks;
            this.stream = stream;
        }

        @Override
        public void run() {
            Logger.d("MediaResourceManager", "Attaching VideoRenderer to remote stream (" + stream + "), renderVideo=" + videoEnabled);
            // Create video renderer.
            if (stream.videoTracks.size() > 0){
                VideoTrack remoteVideoTrack = stream.videoTracks.get(0);
                remoteVideoTrack.setEnabled(videoEnabled);
                VideoRenderer prevRenderer = callbackRenderers.get(renderCallbacks);
                if(prevRenderer != null){
                    MediaStream prevStream = rendererStreams.get(prevRenderer);

                    if(prevStream != null){
                        VideoTrack prevVideoTrack = remoteVideoTracks.get(prevStream);
                        if(prevVideoTrack != null){
                            prevVideoTrack.removeRenderer(prevRenderer);
                        }
                    }
                }

                VideoRenderer remoteRenderer = new VideoRenderer(renderCallbacks);
                remoteVideoTrack.addRenderer(remoteRenderer);
                callbackRenderers.put(renderCallbacks, remoteRenderer);
                rendererStreams.put(remoteRenderer, stream);
                remoteVideoTracks.put(stream, remoteVideoTrack);

                Logger.d("MediaResourceManager", "AttachRendererTask(). Attached.");
            }
        }
    }

}
