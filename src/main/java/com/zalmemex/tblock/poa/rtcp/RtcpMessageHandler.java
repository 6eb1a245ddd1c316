package com.zalmemex.tblock.poa.rtcp;

import com.zalmemex.tblock.media.core.AbstractReceiver;

import java.util.Map;

/**
 * The RTCP message handler as the controllers hold it; BaseMediaHandler is the one implementation.
 */
public abstract class RtcpMessageHandler extends AbstractReceiver {

    /**
     * Told of a stream format change from the server (type 0: width, height, ts, vCodecInfo).
     */
    public interface OnRtcpMessageListener {
        void onRtcpMessage(int type, Map info);
    }

    public abstract void setOnRtcpMessageListener(OnRtcpMessageListener listener);

    public abstract void setAudioEnabled(boolean value);

    public abstract boolean isAudioEnabled();

    public abstract void startPlayback();

    public abstract void stopAudioRecorder();

    public abstract String getLockerId();

    public abstract String getLockerName();
}
