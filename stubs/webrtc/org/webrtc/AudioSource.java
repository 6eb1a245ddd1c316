/*
 * STAND-IN for the WebRTC library (org.webrtc, the old Android API): an audio source made from
 * audio constraints. Nothing is captured.
 */
package org.webrtc;

public class AudioSource extends MediaSource {
    AudioSource() {
    }
}
