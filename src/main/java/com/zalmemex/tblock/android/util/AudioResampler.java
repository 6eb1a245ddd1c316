package com.zalmemex.tblock.android.util;

/**
 * Sample-rate conversion of mono PCM frames by linear interpolation.
 */
public class AudioResampler {

	/**
	 * @param in            PCM samples (bitsPerSample is 16: one short per sample)
	 * @param bitsPerSample bits per sample of in
	 * @param fromRate      sample rate of in
	 * @param toRate        wanted sample rate
	 * @return in.length * toRate / fromRate samples at toRate
	 */
	public static short[] resample(short[] in, int bitsPerSample, int fromRate, int toRate) {
		if (in == null || fromRate == toRate || fromRate <= 0 || toRate <= 0) return in;
		int outLength = (int) ((long) in.length * toRate / fromRate);
		short[] out = new short[outLength];
		if (in.length == 0) return out;
		double step = (double) fromRate / toRate;
		for (int i = 0; i < outLength; i++) {
			double pos = i * step;
			int index = (int) pos;
			double frac = pos - index;
			int next = index + 1 < in.length ? index + 1 : in.length - 1;
			out[i] = (short) Math.round(in[index] + (in[next] - in[index]) * frac);
		}
		return out;
	}
}
