/*
 * Encodes PCM chunks to iLBC with a native encoder. prepare loads the library once per class,
 * creates an EncoderConfig asking for 320 input samples and obtains encoderPtr. It writes
 * inputSamples back into the caller's map so chunks can be sized to match. encodeChunk uses the
 * pointer, and release frees and zeroes it.
 */
package com.zalmemex.tblock.poa.codec;

import com.zalmemex.tblock.android.util.Logger;

import java.util.Map;

public class ILBCEncoder extends AudioEncoder {
	public ILBCEncoder(boolean inner) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getName(), "ILBCEncoder");
		}
		this.inner = inner;
    }

	private native int encode(byte[] input, int length, byte[] output, int outLength, long handle);
	private native long prepareEncoder(EncoderConfig config);
	private native int releaseEncoder(long handle);

	@Override
	public EncodedChunk encodeChunk(byte[] originals) {
		// Each chunk gets a new 38-byte buffer. The native return value is recorded as the chunk
		// length, telling how much of the buffer is valid.
		byte[] encodedBuffer = new byte[38];
		int encodedLength = encode(originals, originals.length, encodedBuffer, encodedBuffer.length, encoderPtr);
		EncodedChunk encodedChunk = new EncodedChunk();
		encodedChunk.data = encodedBuffer;
		encodedChunk.length = encodedLength;
		return encodedChunk;
	}

	@Override
	public Map prepare(Map encodingInfo) {
		if (!libraryLoaded) {
			System.loadLibrary("ilbc-encoder");
			libraryLoaded = true;
		}

		config = new EncoderConfig();
	    // This is the chunk size the native encoder is prepared for, and it is reported to the
	    // caller below as a Long.
	    config.inputSamples = 320L;

		encoderPtr = prepareEncoder(config);
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "prepare : encoderPtr = " + encoderPtr + " : param=" + encodingInfo);
		}

	    // The same map passed in is modified and returned.
	    encodingInfo.put("inputSamples", Long.valueOf(config.inputSamples));
	    return encodingInfo;
	}

	@Override
	public void release() {
		// Returns early when there is no encoder, and zeroes the pointer afterwards so release can
		// be called twice.
		if (encoderPtr == 0)
	        return;
		releaseEncoder(encoderPtr);
		encoderPtr = 0;
	}

	static boolean libraryLoaded = false;

	byte[] codebook = {
			-2, -1, -2, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0,
			1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -2, -1, -2, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, 0, 0, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 1, 0, 1, 0,
			1, 0, 2, 0, 1, 0, 2, 0, 2, 0, 2, 0, 2, 0, 3, 0,
			2, 0, 3, 0, 2, 0, 2, 0, 2, 0, 3, 0, 3, 0, 3, 0,
			2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 1, 0,
			1, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1,
			-1, -1, -1, -1, 0, 0, -2, -1, -2, -1, -3, -1, -2, -1, -3, -1,
			-3, -1, -3, -1, -3, -1, -4, -1, -4, -1, -4, -1, -5, -1, -5, -1,
			-5, -1, -5, -1, -6, -1, -5, -1, -5, -1, -5, -1, -5, -1, -4, -1,
			-5, -1, -4, -1, -4, -1, -3, -1, -3, -1, -2, -1, -2, -1, -1, -1,
			-1, -1, 0, 0, 0, 0, 1, 0, 0, 0, 2, 0, 2, 0, 3, 0,
			3, 0, 5, 0, 5, 0, 6, 0, 6, 0, 7, 0, 7, 0, 8, 0,
			9, 0, 9, 0, 10, 0, 9, 0, 11, 0, 10, 0, 11, 0, 10, 0,
			11, 0, 10, 0, 11, 0, 10, 0, 10, 0, 9, 0, 9, 0, 8, 0 };
}
