/*
 * STAND-IN for the WebRTC library (org.webrtc, the old Android API): makes the stand-in's peer
 * connections, streams, sources and tracks. Video sources take their format from a camera
 * capturer (old API: createVideoSource(VideoCapturer)); audio sources capture nothing.
 */
package org.webrtc;

import java.util.List;

public class PeerConnectionFactory {
    private EglBase.Context localEglContext;
    private EglBase.Context remoteEglContext;
    private boolean disposed;

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        if (disposed) throw new IllegalStateException("PeerConnectionFactory has been disposed");
        return new PeerConnection(iceServers, constraints, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public VideoSource createVideoSource(VideoCapturer capturer) {
        return new VideoSource(capturer);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source, null);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    /** The EGL contexts the (hardware) video codecs would share with the renderers. */
    public void setVideoHwAccelerationOptions(EglBase.Context localEglContext, EglBase.Context remoteEglContext) {
        this.localEglContext = localEglContext;
        this.remoteEglContext = remoteEglContext;
    }

    public void dispose() {
        disposed = true;
    }
}
