/*
 * Decodes Speex audio frames to PCM through a native library, keeping the native decoder state
 * behind the handle field. prepare loads the library once per process, sizes the per-frame output
 * from the sample rate and creates the decoder; decodeFrame uses that handle, and release frees
 * it.
 */
package com.zalmemex.tblock.poa.codec;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.media.core.AudioFrame;

import java.util.Map;

public class SpeexDecoder extends AudioDecoder {
    /**
     * Static, so the library is loaded once for all instances.
     */
    static boolean nativeLoaded = false;
    /**
     * Bytes of PCM produced per frame; 320 until prepare sets it from the sample rate.
     */
    int decoderInByteSize = 320;

    protected native long prepareDecoder(byte[] speexHeader, long headerSize, long audioSampleRate, byte enhance);

    protected native int releaseDecoder(long handle);

    protected native int decode(byte[] inData, int offset, int inLength, byte[] outData, int outLength, long handle);

    public SpeexDecoder() {
        if (Logger.isDebugEnabled()) {

            Logger.debug(getClass().getSimpleName(), "SpeexDecoder");
        }
    }

    @Override
    public byte[] decodeFrame(AudioFrame audioFrame) {

        // A new array is made for each frame; decode's return value is not checked, and the whole
        // buffer is returned.
        byte[] buffer = new byte[decoderInByteSize];
        decode(audioFrame.data, audioFrame.offset, audioFrame.length, buffer, buffer.length, handle);

        return buffer;
    }

    @Override
    public void release() {
        Logger.debug(AudioDecoder.class.getSimpleName(), "SpeexDecoder release");

        // A zero handle means no decoder; resetting it after the free makes a second release do
        // nothing.
        if (handle != 0)
            releaseDecoder(handle);

        handle = 0;
    }

    @Override
    public Map prepare(Map param) {
        this.handle = 0;

        // Each key must hold an Integer, since a missing value throws NullPointerException on
        // unboxing; channelConfig is only logged.
        int audioSampleRate = (Integer) param.get("audioSampleRate");
        int channelConfig = (Integer) param.get("channelConfig");
        this.encodedAudioType = (Integer) param.get("encodedAudioType");

        decoderInByteSize = FrameModes.getBytesPerFrame(audioSampleRate);

        if (Logger.isDebugEnabled()) {
            Logger.debug(getClass().getSimpleName(),
                    "prepare:: sampleRate : " + audioSampleRate + " : ### channelConfig : " + channelConfig + ", decoderInByteSize : " + decoderInByteSize);

        }

        if (Logger.isDebugEnabled()) {

            Logger.debug(getClass().getSimpleName(), "prepare 2 : speex");
        }
        if (!nativeLoaded) {
            System.loadLibrary("speex-decoder");
            nativeLoaded = true;
        }

        // The decoder is created with no Speex header (null, length 0) and an enhancement flag of
        // 1.
        handle = prepareDecoder(null, 0L, audioSampleRate, (byte) 0x01);
        return null;
    }

}
