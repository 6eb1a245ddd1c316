package com.zalmemex.tblock.poa.core.listener;

/**
 * A raw capture frame (trackType 1 audio, 2 video) in the given format.
 */
public interface OnCaptureDataReceivedListener {

	void onCaptureDataReceived(int trackType, int format, byte[] data, int offset, int length, long timestamp);
}
