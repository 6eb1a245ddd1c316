/*
 * STAND-IN for the WebRTC library (org.webrtc, the old Android API): renderer event type (the
 * code passes null for it).
 */
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
    }
}
