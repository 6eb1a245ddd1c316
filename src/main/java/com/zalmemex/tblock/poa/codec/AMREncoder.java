/*
 * Wraps a native AMR encoder whose pointer lives in the inherited encoderPtr field. prepare loads
 * the library once, creates the encoder and reports a fixed input size of 320 samples back through
 * the caller's map. encodeChunk encodes one buffer into a 32-byte output, and release frees the
 * pointer.
 */
package com.zalmemex.tblock.poa.codec;

import com.zalmemex.tblock.android.util.Logger;

import java.util.Map;

public class AMREncoder extends AudioEncoder {

	private native long prepareEncoder();
	private native int releaseEncoder(long encoderPtr);
	private native int encode(byte[] audioReq, int size, byte[] amrbuf, int amrbufSize, long encoderPtr);

	static boolean libLoaded = false;

	public AMREncoder(boolean isInner) {
		inner = isInner;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Map prepare(Map param) {
		if(libLoaded == false) {
			System.loadLibrary("amr-encoder");
			libLoaded = true;
		}

		encoderPtr = 0;
		encoderPtr = prepareEncoder();

		if(Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), "prepare : encoderPtr = " + encoderPtr+" : param="+param);

		config = new EncoderConfig();
		config.inputSamples = 320;

		param.put("inputSamples", config.inputSamples );

		return param;
	}

	@Override
	public EncodedChunk encodeChunk(byte[] input) {
		byte[] outputBuf = new byte[32];

		encode(input, input.length, outputBuf, outputBuf.length, encoderPtr);

		EncodedChunk outData = new EncodedChunk();
		outData.data = outputBuf;
		// encode's return value is not used; every chunk reports all 32 bytes.
		outData.length = 32;

		return outData;
	}

	@Override
	public void release() {
		// A zero pointer means nothing to free, so release can be called twice.
		if(encoderPtr != 0){
			releaseEncoder(encoderPtr);
		}

		encoderPtr = 0;
	}

}
