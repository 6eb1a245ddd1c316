package com.zalmemex.tblock.poa.codec;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.media.core.AudioFrame;
import com.zalmemex.tblock.poa.exception.CodecException;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * The Class CFMP3Dec.
 */
public class CFMP3Dec extends AudioDecoder {

	/** The library loaded. */
	static boolean libraryLoaded;

	byte[] outBuf = null;

	/**
	 * Holds undecoded bytes carried across frames; inputLengthBefore counts how many are valid.
	 */
	byte[] inputBuffer = new byte[10240];

	int inputLengthBefore = 0;
	int readlenTemp = 0;

	int[] streamInfo = new int[10];

	@Override
	public byte[] decodeFrame(AudioFrame f) {
		// Frames longer than the 10240-byte buffer, or with a negative length, are dropped with
		// null.
		if (f.length < 0 || f.length > inputBuffer.length) {
			return null;
		}
		if (f.length > inputBuffer.length - inputLengthBefore) {
			// pending bytes could not be decoded; start over with the new frame
			inputLengthBefore = 0;
		}
		System.arraycopy(f.data, f.offset, inputBuffer, inputLengthBefore, f.length);
		inputLengthBefore += f.length;

		// outBuf is allocated in prepare, so decodeFrame must not run before it. The native call
		// returns the number of input bytes it consumed.
		readlenTemp = decode(inputBuffer, inputLengthBefore, outBuf, outBuf.length, handle);

		if (readlenTemp < 0) {
			return null;
		} else {

			// Moves the unconsumed tail to the front. For example, with 1000 bytes buffered and
			// 418 consumed, 582 bytes move to index 0 and are kept.
			System.arraycopy(inputBuffer, readlenTemp, inputBuffer, 0, inputLengthBefore - readlenTemp);

			inputLengthBefore -= readlenTemp;
			// streamInfo[2] is read after every decode and used as the number of output bytes, so
			// it must not exceed outBuf's 11520 bytes.
			getStreamInfo(streamInfo, streamInfo.length, handle);
			byte[] dst = new byte[streamInfo[2]];

			System.arraycopy(outBuf, 0, dst, 0, streamInfo[2]);
			return dst;
		}
	}

	@Override
	public Map prepare(Map param) {
		// The flag is static, so the library is loaded once per process.
		if (!libraryLoaded) {
			System.loadLibrary("CFMP3Dec");
			libraryLoaded = true;
		}

		Logger.debug(getClass().getSimpleName(), "CFMP3Dec prepare : ");

		handle = initialize();
		// Only -1 is treated as an init failure.
		if (handle == -1) {
			throw new CodecException(new ErrorObject("E0023", "mp3 decoder init error 2"));
		}

		int[] configInput = { 0 };
		if (configure(null, configInput, configInput.length, handle) < 0) {
			throw new CodecException(new ErrorObject("E0023", "mp3 decoder configure error 2"));
		}

		getStreamInfo(streamInfo, streamInfo.length, handle);

		inputLengthBefore = 0;
		outBuf = new byte[11520];

		Logger.debug(getClass().getSimpleName(), "CFMP3Dec prepare end streamInfo[2] : " + streamInfo[2]);

		return param;
	}

	@Override
	public void release() {
		if (handle != 0) {
			uninitialize(handle);
		}
		// Zeroing the handle makes a second release a no-op.
		handle = 0;
	}

	/**
	 * Configure.
	 * 
	 * @param config
	 *            the config
	 * @param intConfig
	 *            the integer config
	 * @param intConfigSize
	 *            the integer config size
	 * 
	 * @return the int
	 */
	protected native int configure(byte[] config, int[] intConfig, int intConfigSize, long handler);

	/**
	 * Uninitialize.
	 *
	 * @return the int
	 */
	protected native int uninitialize(long handler);

	/**
	 * Initialize.
	 * 
	 * @return the native handle, or -1 on failure
	 */
	protected native long initialize();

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
	protected native int getStreamInfo(int[] streamInfo, int streamInfoSize, long handler);

	/**
	 * Decode.
	 * 
	 * @param input
	 *            the input
	 * @param inputLength
	 *            the input length
	 * @param output
	 *            the output
	 * @param outputSize
	 *            the output size
	 * 
	 * @return the number of input bytes consumed, or a negative value on failure
	 */
	protected native int decode(byte[] input, int inputLength, byte[] output, int outputSize, long handler);

	/**
	 * Decode_with_bytebuffer.
	 * 
	 * @param input
	 *            the input
	 * @param inputOffset
	 *            the input offset
	 * @param inputLength
	 *            the input length
	 * @param output
	 *            the output
	 * @param outputSize
	 *            the output size
	 * 
	 * @return the int
	 */
	protected native int decode_with_bytebuffer(ByteBuffer input, int inputOffset, int inputLength, ByteBuffer output, int outputSize, long handler);

}
