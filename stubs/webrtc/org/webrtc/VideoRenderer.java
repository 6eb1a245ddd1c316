/*
 * STAND-IN for the WebRTC library (org.webrtc, the old Android API): binds a video track to
 * something that draws its frames. The stand-in moves no frames, so nothing is drawn.
 */
package org.webrtc;

public class VideoRenderer {

    /** What a track's frames are drawn on (SurfaceViewRenderer in this code). */
    public interface Callbacks {
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
