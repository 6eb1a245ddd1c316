/*
 * Encodes PCM frames with G711Codec in Java, one frame per call, without loading a native library.
 * prepare records the sample rate and channel count and puts 320 into param as inputSamples.
 * encodeChunk makes its output the same length as its input and reports the byte count returned by
 * the codec.
 */
package com.zalmemex.tblock.poa.codec;

import android.media.AudioFormat;

import java.util.Map;

/**
 * The Class CMG711Encoder.
 */
public class CMG711Encoder extends AudioEncoder {

	/**
	 * Instantiates a new cMG711 encoder.
	 * 
	 * @param inner
	 *            the inner
	 */
	public CMG711Encoder(boolean inner) {
		this.inner = inner;
		codec = new G711Codec();
	}

	/** The codec. */
	G711Codec codec = null;

	@Override
	public EncodedChunk encodeChunk(byte[] data) {

		byte[] enc = new byte[data.length];
		// len, not enc.length, gives how many bytes of enc are valid.
		int len = codec.encode(data, 0, data.length, enc);

		EncodedChunk chunk = this.new EncodedChunk();
		chunk.data = enc;
		chunk.length = len;

		return chunk;
	}

	@Override
	public Map prepare(Map param) {
		int sampleRate = (Integer) param.get("audioSampleRate");
		int channelConfig = (Integer) param.get("channelConfig");

		config = new EncoderConfig();

		config.sampleRate = sampleRate;

		if (AudioFormat.CHANNEL_IN_STEREO == channelConfig) {
			config.channels = 2;
		} else if (AudioFormat.CHANNEL_IN_MONO == channelConfig) {
			config.channels = 1;
		}

		int minBufSize = 320;

		param.put("inputSamples", 320L);
		config.maxOutputBytes = minBufSize;

		return param;
	}

	@Override
	public void release() {
		// Only the constructor creates codec, so after release this instance cannot encode again.
		codec = null;
	}

}
