package com.zalmemex.tblock.poa.codec;

import android.media.AudioFormat;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.exception.CodecException;

import java.util.Map;

/**
 * Native G.711 encoder with a fixed mode; each call encodes its input in one pass with no
 * carry-over between calls.
 */
public class G711Encoder extends AudioEncoder {
	/** The library loaded. */
	static boolean libraryLoaded;
	byte[] inBuf = new byte[11520];
	int inputLengthBefore = 0;

	byte[] outBuf = new byte[11520];

	public G711Encoder(boolean inner) {
		this.inner = inner;
	}

	@Override
	public EncodedChunk encodeChunk(byte[] data) {
		// The output array keeps the input length; chunk.length is the native return value.
		byte[] enc = new byte[data.length];
		int writelen = encode(data, data.length, enc, enc.length, encoderPtr);
		

		EncodedChunk chunk = this.new EncodedChunk();
		chunk.data = enc;
		chunk.length = writelen;

		return chunk;
	}

	@Override
	public Map prepare(Map param) {
		// The flag is static, so the library is loaded once per process.
		if (!libraryLoaded) {
			System.loadLibrary("g711-encoder");
			libraryLoaded = true;
		}

		// param must carry Integer values for these keys, since a missing key fails on unboxing.
		int sampleRate = (Integer) param.get("audioSampleRate");
		int channelConfig = (Integer) param.get("channelConfig");

		// Only logged; encConfig[5] below is fixed at 0.
		int bitRate = param.get("bitrate") != null ? (Integer) param.get("bitrate") : 16384;

		config = new EncoderConfig();

		config.sampleRate = sampleRate;

		// Any other channel configuration leaves channels at the EncoderConfig default.
		if (AudioFormat.CHANNEL_IN_STEREO == channelConfig) {
			config.channels = 2;
		} else if (AudioFormat.CHANNEL_IN_MONO == channelConfig) {
			config.channels = 1;
		}

		encoderPtr = initialize();

		// Only -1 is treated as an init failure.
		if (encoderPtr == -1) {
			throw new CodecException(new ErrorObject("E0023", "G711Encoder encoder init error 2"));
		}

		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(),
					"config.inputSamples : " + config.inputSamples + "config.maxOutputBytes : " + config.maxOutputBytes + ", config.sampleRate : "
							+ config.sampleRate + ", bitrate : " + bitRate);
		}

		int[] encConfig = new int[6];
		// Always 1001, the same mode G711Decoder selects for the "PCMA" profile. Index 2 is the
		// sample rate and index 3 the channel count.
		encConfig[0] = 1001;
		encConfig[1] = 0;
		encConfig[2] = (int) config.sampleRate;
		encConfig[3] = config.channels;
		encConfig[4] = 16;
		encConfig[5] = 0;
		
		if (configure(encConfig, encConfig.length, encoderPtr) < 0) {
			throw new CodecException(new ErrorObject("E0023", "G711Encoder encoder configure error 2"));
		}

		// Sized like encConfig; only dB[3] is read, as maxOutputBytes.
		int[] dB = new int[encConfig.length];
		getEncoderConfiguration(dB, dB.length, encoderPtr);

		// Fixed at 320 whatever the sample rate.
		param.put("inputSamples", 320L);
		config.maxOutputBytes = dB[3];

		return param;
	}

	@Override
	public void release() {
		if (encoderPtr != 0) {
			uninitialize(encoderPtr);
		}
		// Zeroing the pointer makes a second release a no-op.
		encoderPtr = 0;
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
	 * @return the int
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
