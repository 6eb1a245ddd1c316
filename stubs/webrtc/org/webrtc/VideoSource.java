/*
 * STAND-IN for the WebRTC library (org.webrtc, the old Android API): a video source fed by a
 * capturer (old API: PeerConnectionFactory.createVideoSource(VideoCapturer)). Its format is the
 * one the camera capturer actually started with.
 */
package org.webrtc;

public class VideoSource extends MediaSource {
    private final VideoCapturer capturer;

    VideoSource(VideoCapturer capturer) {
        this.capturer = capturer;
    }

    /** width, height and frame rate being captured, or null when not capturing. */
    int[] format() {
        if (capturer instanceof CameraCapturer && state() == State.LIVE) {
            return ((CameraCapturer) capturer).captureFormat();
        }
        return null;
    }
}
