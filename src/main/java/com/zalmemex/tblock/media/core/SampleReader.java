package com.zalmemex.tblock.media.core;

public interface SampleReader {
	  int readSample(final AudioFrame audioFrame, final int startIndex, final boolean stereo);
}
