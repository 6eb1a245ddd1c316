/*
 * Decodes iLBC audio payloads with a native decoder. prepare reads the sample rate, channel config
 * and encoded type from the map, loads the library once per class through a static flag, and
 * stores the native handle. decodeFrame and release use that handle, and release zeroes it.
 */
package com.zalmemex.tblock.poa.codec;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.media.core.AudioFrame;

import java.util.Map;

public class ILBCDecoder extends AudioDecoder {

	public ILBCDecoder() {

	}

	@Override
	public byte[] decodeFrame(AudioFrame audio) {
		// The copy below starts one byte before offset, so offset must be at least 1 and no more
		// than the array length. Otherwise null is returned.
		if (audio.data == null || audio.offset < 1 || audio.offset > audio.data.length) {
			return null;
		}
		// The body runs from offset-1 to the end. Example: 40 bytes with offset 2 copies 39 bytes
		// starting at index 1 and passes a length of 38.
		byte[] body = new byte[audio.data.length - audio.offset + 1];
		System.arraycopy(audio.data, audio.offset - 1, body, 0, body.length);

		return decode(body, audio.data.length - audio.offset, handle);
	}

	@Override
	public Map prepare(Map audioInfo) {
		// Each key must be present, since unboxing a missing Integer throws.
		Integer sampleRateInteger = (Integer) audioInfo.get("audioSampleRate");
		long sampleRate = sampleRateInteger.intValue();

		Integer channelConfigInteger = (Integer) audioInfo.get("channelConfig");
		int channel = channelConfigInteger.intValue();

		Integer encodedAudioTypeInteger = (Integer) audioInfo.get("encodedAudioType");
		encodedAudioType = (int) encodedAudioTypeInteger;

		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), "prepare:: sampleRate : " + sampleRate + " : " + "### channelConfig : " + channel);
		}

	    if (Logger.isDebugEnabled()) {
	      Logger.debug(this.getClass().getSimpleName(), "prepare 2 : ilbc");
	    }
	    if (!libraryLoaded) {
	      System.loadLibrary("ilbc-decoder");
	      libraryLoaded = true;
	    }
	    // The returned handle is what decodeFrame and release use.
	    handle = prepareDecoder(null, 0, sampleRate, (byte) 1);

	    return null;
	}

	@Override
	public void release() {
		if (handle!=0) {
			releaseDecoder(handle);
		}
		handle=0;
	}

	protected native byte[] decode(byte[] body, long length, long handle);
	protected native long prepareDecoder(byte[] arrayOfByte, long sampleRate, long offset, byte channel);
	protected native int releaseDecoder(long handle);

	/**
	 * Static, so every instance shares one flag and the library is loaded only by the first
	 * prepare.
	 */
	static boolean libraryLoaded = false;
}
