package com.zalmemex.tblock.poa.core.listener;

/**
 * A received track frame, before decoding; the second form also names the sub-track.
 */
public interface OnTrackDataReceivedListener {

	void onTrackDataReceived(int trackId, byte[] data, int offset, int length, long timestamp);

	void onTrackDataReceived(int trackId, byte[] data, int offset, int length, long timestamp, int subTrackId);
}
