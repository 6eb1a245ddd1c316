package com.zalmemex.tblock.poa.codec;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.media.core.AudioFrame;
import com.zalmemex.tblock.poa.exception.CodecException;

import java.util.Map;

public class G711Decoder extends AudioDecoder {

	/** The library loaded. */
	static boolean libraryLoaded;
	/** The decoder ptr. */
	protected int decoderPtr;

	/** The reserved. */
	int reserved = 0;

	/** The decoding mode. */
	int decodingMode = 0;

	@Override
	public byte[] decodeFrame(AudioFrame f) {

		int encLen = f.length;

		// Two output bytes per encoded byte; for example, 160 encoded bytes give a 320-byte
		// buffer.
		byte[] pcmBuffer = new byte[f.length * 2];

		// Reads from f.offset, so the frame need not start at index 0.
		int length = decode(f.data, f.offset, encLen, pcmBuffer, pcmBuffer.length, decoderPtr);
		if (length < 0) {
			return null;
		}

		// The whole buffer is returned, not trimmed to the length the native call reported.
		return pcmBuffer;
	}

	@Override
	public Map prepare(Map param) {

		if (!libraryLoaded) {
			System.loadLibrary("g711-decoder");
			libraryLoaded = true;
		}

		int sampleRate = (Integer) param.get("audioSampleRate");
		int encType = (Integer) param.get("encodedAudioType");
		String profile = (String) param.get("profile");
		
		// profile must be non-null. "PCMA" selects mode 1001 and any other value selects 1002.
		if (profile.equals("PCMA")) {
			decodingMode = 1001;
		} else {
			decodingMode = 1002;
		}

		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "prepare : sampleRate=" + sampleRate + ": decodingMode=" + decodingMode + " profile : " + profile);
		}

		decoderPtr = initialize();

		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "decoderPtr=" + decoderPtr);
		}

		// Only -1 is treated as an init failure.
		if (decoderPtr == -1) {
			throw new CodecException(new ErrorObject("E0030", "G711Decoder initialize failed."));
		}

		// Index 0 carries the mode, index 2 the sample rate and index 3 is fixed at 1.
		int[] decConfig = new int[5];
		decConfig[0] = decodingMode;
		decConfig[1] = 0;
		decConfig[2] = sampleRate;
		decConfig[3] = 1;
		decConfig[4] = 16;

		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "configure");
		}		
		
		int result = configure(null, decConfig, decConfig.length, decoderPtr);
		if (result < 0) {
			throw new CodecException(new ErrorObject("E0030", "G711Decoder configure failed. result=" + result));
		}
		
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "configure : result=" + result);
		}

		// Returns null rather than param, so callers get no map back from this decoder.
		return null;
	}

	@Override
	public void release() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "release");
		}
		
		if (decoderPtr != 0) {
			uninitialize(decoderPtr);
		}
		// Zeroing the pointer makes a second release a no-op.
		decoderPtr = 0;
	}

	/**
	 * Configure.
	 * 
	 * @param conf
	 *            the conf
	 * @param intConfig
	 *            the integer configuration values
	 * @param size
	 *            the number of integer configuration values
	 * 
	 * @return the int
	 */
	protected native int configure(byte[] conf, int[] intConfig, int size, int decoderPtr);

	/**
	 * Uninitialize.
	 * 
	 * @return the int
	 */
	protected native int uninitialize(int decoderPtr);

	/**
	 * Initialize.
	 * 
	 * @return the native handle, or -1 on failure
	 */
	protected native int initialize();

	/**
	 * Gets the stream info.
	 * 
	 * @param streamInfo
	 *            the stream info
	 * @param streamInfoSize
	 *            the stream info size
	 * 
	 * @return the stream info
	 */
	protected native int getStreamInfo(int[] streamInfo, int streamInfoSize, int decoderPtr);

	/**
	 * Decode.
	 * 
	 * @param input
	 *            the input
	 * @param input_offset
	 *            the input offset
	 * @param input_size
	 *            the input size
	 * @param output
	 *            the output
	 * @param output_size
	 *            the output size
	 * 
	 * @return a negative value on failure
	 */
	protected native int decode(byte[] input, int input_offset, int input_size, byte[] output, int output_size, int decoderPtr);

}
