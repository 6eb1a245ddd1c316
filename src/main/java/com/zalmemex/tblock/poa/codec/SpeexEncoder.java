/*
 * Encodes PCM audio frames to Speex through a native library. prepare loads the library once,
 * derives the frame sizes and mode from the sample rate, creates the native encoder and reports
 * the input frame size back through the parameter map; encodeChunk and release use the encoderPtr
 * handle it stores.
 */
package com.zalmemex.tblock.poa.codec;

import com.zalmemex.tblock.android.util.Logger;

import java.util.Map;

public class SpeexEncoder extends AudioEncoder {
    /**
     * Static, so the library is loaded once for all instances.
     */
    static boolean nativeLoaded = false;
    /**
     * Encoded bytes per frame, taken from FrameModes.getFrameBits in prepare; 20 until then.
     */
    private int encoderOutBufferSize = 20;
    private int decoderInByteSize = 320;

    private native long prepareEncoder(EncoderConfig config, int sampleRate, int quality);

    private native int releaseEncoder(long handle);

    private native int encode(byte[] pcmData, int pcmLength, byte[] speexData, int speexLength, long handle);

    public SpeexEncoder(boolean inner) {
        if (Logger.isDebugEnabled()) {

            Logger.debug(getClass().getName(), "SpeexEncoder");
        }
        this.inner = inner;
    }

    @Override
    public EncodedChunk encodeChunk(byte[] frameData) {
        // The chunk always reports the full buffer size as its length; encode's return value is
        // not used.
        byte[] buffer = new byte[encoderOutBufferSize];

        encode(frameData, frameData.length, buffer,
                buffer.length, encoderPtr);
        EncodedChunk chunk = new EncodedChunk();
        chunk.data = buffer;
        chunk.length = encoderOutBufferSize;
        return chunk;
    }

    @Override
    public Map prepare(Map param) {
        if (!nativeLoaded) {
            System.loadLibrary("speex-encoder");
            nativeLoaded = true;
        }

        int audioSampleRate = (Integer) param.get("audioSampleRate");

        // Both sizes depend only on the sample rate, so one prepare fixes them for every later
        // chunk.
        encoderOutBufferSize = FrameModes.getFrameBits(audioSampleRate);
        decoderInByteSize = FrameModes.getBytesPerFrame(audioSampleRate);

        config = new EncoderConfig();
        config.inputSamples = decoderInByteSize;
        config.sampleRate = audioSampleRate;

        int mode = FrameModes.getMode(audioSampleRate);
        // The mode from FrameModes is passed as the encoder's quality argument.
        encoderPtr = prepareEncoder(config, audioSampleRate, mode);

        // inputSamples is written into the caller's own map and that same map is returned, so the
        // caller learns how many PCM bytes make up one frame.
        param.put("inputSamples", config.inputSamples);

        if (Logger.isDebugEnabled()) {
            Logger.debug(getClass().getSimpleName(),
                    "prepare : encoderOutBufferSize=" + encoderOutBufferSize + ", decoderInByteSize=" + decoderInByteSize + ", encoderQuality=" + mode + ", encoderPtr=" + encoderPtr + ", param=" + param);

        }

        return param;
    }

    @Override
    public void release() {
        Logger.debug(getClass().getSimpleName(), "SpeexEncoder release ");
        // A zero pointer means no encoder; resetting it after the free makes a second release do
        // nothing.
        if (encoderPtr != 0)
            releaseEncoder(encoderPtr);

        encoderPtr = 0;
    }
}
