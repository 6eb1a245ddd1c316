package com.zalmemex.tblock.poa.codec;

/**
 * G.711 A-law (PCMA) encoder in plain Java: 16-bit little-endian PCM in, one A-law byte per
 * sample out.
 */
public class G711Codec {

	/**
	 * Encodes len bytes of PCM from pcm[off] into out and returns the number of A-law bytes
	 * written (len / 2).
	 */
	public int encode(byte[] pcm, int off, int len, byte[] out) {
		int samples = len / 2;
		for (int i = 0; i < samples; i++) {
			int p = off + i * 2;
			short sample = (short) ((pcm[p] & 0xFF) | (pcm[p + 1] << 8));
			out[i] = linearToALaw(sample);
		}
		return samples;
	}

	/** ITU-T G.711 A-law compression of one 16-bit sample. */
	static byte linearToALaw(short sample) {
		int pcm = sample >> 3; // A-law works on 13-bit magnitudes
		int mask;
		if (pcm >= 0) {
			mask = 0xD5; // sign bit set, even bits inverted
		} else {
			mask = 0x55;
			pcm = -pcm - 1;
		}
		int seg = 0;
		int limit = 0x1F;
		while (seg < 8 && pcm > limit) {
			seg++;
			limit = (limit << 1) | 1;
		}
		int aval;
		if (seg >= 8) {
			aval = 0x7F;
		} else {
			aval = seg << 4;
			aval |= (seg < 2) ? (pcm >> 1) & 0x0F : (pcm >> seg) & 0x0F;
		}
		return (byte) (aval ^ mask);
	}
}
