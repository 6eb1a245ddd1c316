/*
 * STAND-IN for the WebRTC library (org.webrtc, the old Android API): an audio track. The stand-in
 * moves no audio; the track carries its id and enabled state into SDP and stats.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }
}
