/*
 * STAND-IN for the WebRTC library (org.webrtc, the old Android API): something that feeds a
 * VideoSource.
 */
package org.webrtc;

public interface VideoCapturer {
    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();
}
