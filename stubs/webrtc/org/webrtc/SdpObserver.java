/*
 * STAND-IN for the WebRTC library (org.webrtc, the old Android API): results of creating and
 * setting session descriptions.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
