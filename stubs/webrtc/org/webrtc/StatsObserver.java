/*
 * STAND-IN for the WebRTC library (org.webrtc, the old Android API): receives the reports of
 * PeerConnection.getStats.
 */
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
