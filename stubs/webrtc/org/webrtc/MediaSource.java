/*
 * STAND-IN for the WebRTC library (org.webrtc, the old Android API): the common part of audio and
 * video sources.
 */
package org.webrtc;

public class MediaSource {
    public enum State { INITIALIZING, LIVE, ENDED, MUTED }

    private volatile State state = State.LIVE;

    public State state() {
        return state;
    }

    public void dispose() {
        state = State.ENDED;
    }
}
