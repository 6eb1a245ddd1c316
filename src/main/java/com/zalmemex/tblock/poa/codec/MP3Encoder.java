/*
 * Wraps a native MP3 encoder. prepare opens it with the sample rate and channel count, applies the
 * configuration, publishes inputSamples, and for encoding type 2 computes the expected MP3 frame
 * length. encodeFrame encodes each PCM frame and splits the output at the 0xFF 0xFB sync pair. It
 * joins the bytes kept from the previous call with the bytes before the new sync, and forwards
 * that to nextReceiver as one frame when the length matches.
 */
package com.zalmemex.tblock.poa.codec;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.media.core.AudioFrame;
import com.zalmemex.tblock.poa.exception.CodecException;

import java.util.Map;

public class MP3Encoder extends AudioEncoder {
	private int frameSize = 0;
	private byte[] pendingBytes = null;

	public MP3Encoder(boolean inner) {
		this.inner = inner;
	}

	/**
	 * This is the MPEG-1 Layer III frame length of 144 * bitrate / sample rate, plus one for a
	 * padding byte. With 128000 and 44100 it gives 417 + 1 = 418.
	 */
	private int computeFrameSize() {
		return controller.getAudioBitRate() * 144 /
		       controller.getAudioCaptrueSampleRate() + 1;
	}

	private native int audioEncClose();
	private native int audioEncEncode(byte[] input, int inSize, byte[] output, int outSize);
	private native int audioEncOpen(EncoderConfig config);
	private native int audioEncSetConfiguration(EncoderConfig config);

	protected EncodedChunk encodeFrame(AudioFrame audioFrame) {
		byte[] rawAudio = new byte[audioFrame.length];
		System.arraycopy(audioFrame.data, audioFrame.offset, rawAudio, 0, audioFrame.length);

		// The output buffer is sized from maxOutputBytes, which is read from the config after the
		// native open and configure calls.
		byte[] encodedData = new byte[(int)config.maxOutputBytes];
		long timestamp = System.currentTimeMillis();
		int encodedLength = audioEncEncode(rawAudio, audioFrame.length, encodedData, (int)config.maxOutputBytes & ~0);
		// look for the MP3 frame sync bytes 0xFF 0xFB
		int lastByteIndex = -1;
		int index;
		// Tracks the latest 0xFF and stops at the first 0xFB that directly follows it, leaving
		// lastByteIndex on the 0xFF. For 0xFF at index 10 and 0xFB at 11, it is 10.
		for (index = 0; index < encodedLength; index++) {
			if ((encodedData[index] & 0xFF) == 255) {
				lastByteIndex = index;
			}
			if (((encodedData[index] & 0xFF) != 251) || lastByteIndex < 0 ||
			    index != lastByteIndex + 1) {
				continue;
			}
			break;
		}
		// If the scan ran to the end without a pair, a stray 0xFF must not count as a sync.
		if (index >= encodedLength) {
			lastByteIndex = -1;
		}

		if (lastByteIndex >= 0 && pendingBytes != null) {
			byte[] mp3Frame = new byte[pendingBytes.length + lastByteIndex];
			// The carried bytes and the bytes before the new sync form one frame, sent only if its
			// length is frameSize or frameSize-1. With frameSize 418, 400 + 18 and 400 + 17 are
			// both sent. When frameSize stays 0, nothing is sent, because the carried part is at
			// least two bytes.
			if (frameSize == pendingBytes.length + lastByteIndex ||
			    frameSize == pendingBytes.length + lastByteIndex + 1) {
				System.arraycopy(pendingBytes, 0, mp3Frame, 0, pendingBytes.length);
				System.arraycopy(encodedData, 0, mp3Frame, pendingBytes.length, lastByteIndex);
				nextReceiver.receive(mp3Frame, 0, pendingBytes.length + lastByteIndex,
				                     audioFrame.timeStamp, audioFrame.dataType, audioFrame.extra);
			}
		}
		// The bytes from the sync to the end are kept for the next call. Output with no sync drops
		// anything carried.
		if (lastByteIndex >= 0) {
			pendingBytes = new byte[encodedLength - lastByteIndex];
			System.arraycopy(encodedData, lastByteIndex, pendingBytes, 0, pendingBytes.length);
		} else {
			pendingBytes = null;
		}

		// The full encoder output is returned whether or not a frame was forwarded.
		EncodedChunk chunk = new EncodedChunk();
		chunk.data = encodedData;
		chunk.length = encodedLength;
		return chunk;
	}

	@Override
	public Map prepare(Map encodingInfo) {
		if (!libraryLoaded) {
			System.loadLibrary("mp3-encoder");
			libraryLoaded = true;
		}

		Integer sampleRateInteger = (Integer) encodingInfo.get("audioSampleRate");
		long sampleRate = sampleRateInteger.intValue();

		Integer channelConfigInteger = (Integer) encodingInfo.get("channelConfig");
		int channel = channelConfigInteger.intValue();

		config = new EncoderConfig();
	    config.sampleRate = (int)sampleRate;
	    // Channel config 12 means two channels and 16 means one. Any other value leaves the
	    // config's channel count untouched.
	    if (12 == channel) {
	    	config.channels = 2;
	    } else if (16 == channel) {
	    	config.channels = 1;
	    }

	    if (audioEncOpen(config) != 0) {
	    	throw new CodecException(
	    	    new ErrorObject("E0023", "mp3 encoder init error 2"));
			}
	    if (Logger.isDebugEnabled()) {
	      Logger.debug(this.getClass().getSimpleName(),
	                   "config.inputSamples : " + config.inputSamples);
	    }
	    if (Logger.isDebugEnabled()) {
	      Logger.debug(this.getClass().getSimpleName(),
	                   "config.maxOutputBytes : " + config.maxOutputBytes);
	    }
	    // Closes the encoder that opened successfully before throwing, so it is not left open.
	    if (audioEncSetConfiguration(config) != 0) {
	    	audioEncClose();
	    	throw new CodecException(
	    	    new ErrorObject("E0023", "mp3 encoder init error 2"));
	    }

	    encodingInfo.put("inputSamples", config.inputSamples);

	    // frameSize, and with it frame forwarding in encodeFrame, is only set up for audio
	    // encoding type 2.
	    if (controller.audioEncodingType == 2) {
		    frameSize = this.computeFrameSize();
	    }

	    return encodingInfo;
	}

	@Override
	public void release() {
		audioEncClose();
	}

	static boolean libraryLoaded = false;
}
