package com.zalmemex.tblock.poa.codec;

import android.media.AudioFormat;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.exception.CodecException;

import java.util.Map;

/**
 * The Class CFMP3Enc.
 */
public class CFMP3Enc extends AudioEncoder {
	/** The library loaded. */
	static boolean libraryLoaded;

	/**
	 * Accumulates PCM across calls; inputLengthBefore bytes are valid.
	 */
	byte[] inBuf = new byte[11520];
	int inputLengthBefore = 0;

	byte[] outBuf = new byte[11520];

	/**
	 * Instantiates a new cF mp3 enc.
	 * 
	 * @param inner
	 *            the inner
	 */
	public CFMP3Enc(boolean inner) {
		this.inner = inner;
	}

	@Override
	public EncodedChunk encodeChunk(byte[] data) {
		// inputLengthBefore plus data.length must not exceed 11520, or the copy throws.
		System.arraycopy(data, 0, inBuf, inputLengthBefore, data.length);
		inputLengthBefore += data.length;
		int writelen = encode(inBuf, inputLengthBefore, outBuf, outBuf.length, encoderPtr);

		// On failure the appended input stays buffered for the next call.
		if (writelen < 0) {
			return null;
		} else {
			// Drops config.maxOutputBytes bytes from the front whatever writelen is. For example,
			// with 640 buffered and 320 as that value, 320 bytes move to index 0. At least that
			// many bytes must be buffered, or the copy length is negative and the copy throws.
			System.arraycopy(inBuf, (int) config.maxOutputBytes, inBuf, 0, (int) (inputLengthBefore - config.maxOutputBytes));
			inputLengthBefore -= config.maxOutputBytes;
		}

		// Only writelen bytes are copied, so chunk.data.length equals chunk.length.
		byte[] enc = new byte[writelen];
		System.arraycopy(outBuf, 0, enc, 0, writelen);

		EncodedChunk chunk = this.new EncodedChunk();
		chunk.data = enc;
		chunk.length = writelen;

		return chunk;
	}

	@Override
	public Map prepare(Map param) {
		if (!libraryLoaded) {
			System.loadLibrary("CFMP3Enc");
			libraryLoaded = true;
		}

		Logger.debug(this.getClass().getSimpleName(), "CFMP3Enc prepare start");
		// param must carry Integer values for these keys, since a missing key fails on unboxing.
		int sampleRate = (Integer) param.get("audioSampleRate");
		int channelConfig = (Integer) param.get("channelConfig");

		// Used when param has no "bitrate" entry.
		int bitRate = 16384;

		if (param.get("bitrate") != null) {
			bitRate = (Integer) param.get("bitrate");
		}

		config = new EncoderConfig();

		config.sampleRate = sampleRate;
		// Any other channel configuration leaves channels at the EncoderConfig default.
		if (AudioFormat.CHANNEL_IN_STEREO == channelConfig) {
			config.channels = 2;
		} else if (AudioFormat.CHANNEL_IN_MONO == channelConfig) {
			config.channels = 1;
		}

		encoderPtr = initialize();
		if (encoderPtr == -1) {
			throw new CodecException(new ErrorObject("E0023", "mp3 encoder init error 2"));
		}

		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(),
					"config.inputSamples : " + config.inputSamples);
		}

		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(),
					"config.maxOutputBytes : " + config.maxOutputBytes);
		}

		// Index 2 carries the sample rate, index 3 the channel count and index 5 the bitrate.
		int[] encoderConfig = new int[6];
		encoderConfig[0] = 0;
		encoderConfig[1] = 0;
		encoderConfig[2] = (int) config.sampleRate;
		encoderConfig[3] = config.channels;
		encoderConfig[4] = 16;
		encoderConfig[5] = bitRate;

		if (configure(encoderConfig, encoderConfig.length, encoderPtr) < 0) {
			uninitialize(encoderPtr);
			encoderPtr = 0;
			throw new CodecException(new ErrorObject("E0023", "mp3 encoder configure error 2"));
		}

		int[] dB = new int[10]; 
		getEncoderConfiguration(dB, dB.length, encoderPtr);

		param.put("inputSamples", 320L);
		// Read back after configure; encodeChunk uses it as the number of input bytes consumed per
		// call.
		config.maxOutputBytes = dB[3];

		Logger.debug(getClass().getSimpleName(),
				"CFMP3Enc prepare config.maxOutputBytes : " + config.maxOutputBytes
						+ " param : " + param.get("inputSamples"));

		return param;
	}

	@Override
	public void release() {
		if (encoderPtr != 0) {
			uninitialize(encoderPtr);
		}
		encoderPtr = 0;
		// Resets the buffered count so a later prepare starts empty.
		inputLengthBefore = 0;
	}

	/**
	 * Initialize.
	 * 
	 * @return the native handle, or -1 on failure
	 */
	protected native long initialize();

	/**
	 * Configure.
	 * 
	 * @param conf
	 *            the conf
	 * @param confSize
	 *            the conf size
	 * 
	 * @return the int
	 */
	protected native int configure(int[] conf, int confSize, long handler);

	/**
	 * Encode.
	 * 
	 * @param input
	 *            the input
	 * @param inputSize
	 *            the input size
	 * @param output
	 *            the output
	 * @param outputSize
	 *            the output size
	 * 
	 * @return the number of encoded bytes, or a negative value on failure
	 */
	protected native int encode(byte[] input, int inputSize, byte[] output, int outputSize, long handler);

	/**
	 * Uninitialize.
	 * 
	 * @return the int
	 */
	protected native int uninitialize(long handler);

	/**
	 * Gets the decoder configuration.
	 * 
	 * @param conf
	 *            the conf
	 * @param confSize
	 *            the conf size
	 * 
	 * @return the decoder configuration
	 */
	protected native int getDecoderConfiguration(byte[] conf, int confSize, long handler);

	/**
	 * Gets the encoder configuration.
	 * 
	 * @param configInput
	 *            the config input
	 * @param confSize
	 *            the conf size
	 * 
	 * @return the encoder configuration
	 */
	protected native int getEncoderConfiguration(int[] configInput, int confSize, long handler);

}
