/*
 * Wraps a native AAC decoder. prepare loads the library once, builds a two-byte config from the
 * sample rate and channel setting, and stores the returned native pointer in the inherited handle
 * field. decodeFrame passes each frame with that handle, and release frees the pointer and sets it
 * back to 0.
 */
package com.zalmemex.tblock.poa.codec;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.media.core.AudioFrame;

import java.util.Map;

public class AACDecoder extends AudioDecoder  {

	/**
	 * Static, so the library is loaded only on the first prepare of any instance.
	 */
	static boolean libLoaded;

	protected native byte[] decode(byte input[], long inputLen, long decoderPtr);

	protected native long prepareDecoder(byte[] aacConfig,
			long aacConfigLength, long  audioSampleRate, byte audioChannel);

	protected native int releaseDecoder(long decoderPtr);

	@Override
	public byte[] decodeFrame(AudioFrame encodedAudioData) {

		// The native decode takes no offset, so the frame's bytes are copied to the start of a new
		// array.
		byte[] encodedData = new byte[(int) encodedAudioData.length];
		System.arraycopy(encodedAudioData.data, encodedAudioData.offset, encodedData, 0, encodedAudioData.length);

		return decode(encodedData, encodedAudioData.length, handle);
	}


	@Override
	public Map prepare(Map param) {
		int audioSampleRate = (Integer) param.get("audioSampleRate");
		int channelConfig = (Integer) param.get("channelConfig");

		if(libLoaded == false) {
			System.loadLibrary("aac-decoder");
			libLoaded = true;
		}

		if(Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), "prepare : channelConfig="+channelConfig+": sampleRate="+audioSampleRate);

		int channels = 0;

		// A channelConfig of 12 gives 2 channels and 4 gives 1; anything else gives 0, which goes
		// into the config and to the native decoder.
		if(12 == channelConfig){
			channels = 2;
		}else if(4 == channelConfig){
			channels = 1;
		}else{
			channels = 0;
		}

		byte[] aacConfig = null;
		int frqIdx = 0;
		int smpRate[] = {
				96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
				16000, 12000, 11025, 8000, 7350
		};

		boolean found = false;

		for (int i = 0; i < smpRate.length; i++)
			if (smpRate[i] == audioSampleRate) {
				frqIdx = i;
				found = true;
				break;
			}

		// an unknown sample rate yields the index past the table
		if (!found)
			frqIdx = smpRate.length;

		// AudioSpecificConfig: object type 2 (AAC LC), frequency index, channel configuration
		aacConfig = new byte[2];
		// Frequency index bits 3 to 1 fill the low bits of byte 0, bit 0 goes to the top of byte
		// 1, and the channel count takes bits 6 to 3 of byte 1. For example, 44100 Hz stereo is
		// index 4, which gives 0x10|2 = 0x12 and 0<<7|2<<3 = 0x10.
		aacConfig[0] = (byte) (0x10 | ((frqIdx & 0xe) >> 1));
		aacConfig[1] = (byte) ((byte) ((frqIdx & 0x1) << 7) | (byte) (channels << 3));

		handle = prepareDecoder(aacConfig, aacConfig.length, audioSampleRate, (byte)channels);

		return null;
	}

	@Override
	public void release() {
		if(Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), "release");

		if(handle != 0) {
			releaseDecoder(handle);
		}
		handle = 0;
	}

}
