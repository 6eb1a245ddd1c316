package com.zalmemex.tblock.poa.core.listener;

/**
 * Timestamp of the frame just played on a track.
 */
public interface OnPlaybackTimestampUpdatedListener {

	void onPlaybackTimestampUpdated(int trackType, long timestamp);
}
