package com.zalmemex.tblock.poa.codec;

/**
 * Settings of one audio encoder. The codec subclasses fill it in prepare; the native encoders
 * (SpeexEncoder, ILBCEncoder, AACEncoder, MP3Encoder) read and write these fields through JNI.
 */
public class EncoderConfig {
	/** PCM bytes the encoder takes per frame; AudioEncoder sizes its silent frame from it. */
	public long inputSamples;
	/** Sample rate in Hz. */
	public long sampleRate;
	/** Largest encoded frame in bytes. */
	public long maxOutputBytes;
	/** Channel count: 1 mono, 2 stereo. */
	public int channels = 1;
}
