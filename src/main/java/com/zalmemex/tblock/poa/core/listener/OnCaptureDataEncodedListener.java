package com.zalmemex.tblock.poa.core.listener;

/**
 * An encoded capture frame (trackType 1 audio, 2 video).
 */
public interface OnCaptureDataEncodedListener {

	void onCaptureDataEncoded(int trackType, byte[] data, int offset, int length, long timestamp);
}
