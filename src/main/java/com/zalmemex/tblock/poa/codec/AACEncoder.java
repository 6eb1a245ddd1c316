/*
 * Wraps a native AAC encoder that is configured through an EncoderConfig. prepare loads the
 * library once, sets the sample rate and channel count, then opens and configures the native
 * encoder. It returns the caller's own map with the encoder's input size added under
 * "inputSamples". encodeChunk encodes one buffer per call, and release closes the encoder. Each
 * native setup step throws CodecException E0023 on a non-zero result.
 */
package com.zalmemex.tblock.poa.codec;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.exception.CodecException;

import java.util.Map;

    public class AACEncoder extends AudioEncoder {

        static boolean libLoaded = false;

        private native int audioEncOpen(EncoderConfig config);
        private native int audioEncClose();
        private native int audioEncEncode(byte[] input , int input_size, byte[] output, int output_size);
        private native int audioEncSetConfiguration(EncoderConfig config);

        public AACEncoder(boolean isInner) {
            inner = isInner;
        }

        @Override
        public Map prepare(Map param) {
            if(libLoaded == false) {
                System.loadLibrary("aac-encoder");
                libLoaded = true;
            }

            int audioSampleRate = (Integer)param.get("audioSampleRate");
            int channelConfig = (Integer)param.get("channelConfig");

            config = new EncoderConfig();
            config.sampleRate = audioSampleRate;

            // Only 0xC (2 channels) and 0x10 (1 channel) are mapped; any other value leaves
            // config.channels as the new EncoderConfig had it.
            if(0xC == channelConfig){
                config.channels = 2;
            }else if(0x10 == channelConfig){
                config.channels = 1;
            }

            int ret = audioEncOpen(config);

            if(ret != 0)
                throw new CodecException(new ErrorObject("E0023", "aac encoder init error"));

            // inputSamples and maxOutputBytes are read only after audioEncOpen, which receives
            // this same config object.
            if(Logger.isDebugEnabled())
                Logger.debug(getClass().getSimpleName(), "config.inputSamples : " + config.inputSamples);
            if(Logger.isDebugEnabled())
                Logger.debug(getClass().getSimpleName(), "config.maxOutputBytes : " + config.maxOutputBytes);

            ret = audioEncSetConfiguration(config);

            // The encoder is already open at this point, so it is closed before the exception is
            // thrown.
            if(ret != 0) {
                audioEncClose();
                throw new CodecException(new ErrorObject("E0023", "aac encoder init error 2"));
            }

            param.put("inputSamples", config.inputSamples );

            return param;
        }

        @Override
        public EncodedChunk encodeChunk(byte[] input) {
            // A new buffer of maxOutputBytes is allocated on every call, and the chunk length is
            // the native result rather than the buffer size.
            byte[] outputBuf = new byte[(int)config.maxOutputBytes];
            System.currentTimeMillis();

            int encodedSize = audioEncEncode(input, input.length, outputBuf, (int)config.maxOutputBytes & 0xFFFFFFFF);

            EncodedChunk outData = new EncodedChunk();
            outData.data = outputBuf;
            outData.length = encodedSize;

            return outData;
        }

        @Override
        public void release() {
            audioEncClose();
        }
    }
