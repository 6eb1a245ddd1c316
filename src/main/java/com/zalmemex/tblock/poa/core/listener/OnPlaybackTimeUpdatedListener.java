package com.zalmemex.tblock.poa.core.listener;

/**
 * Current playback position in seconds.
 */
public interface OnPlaybackTimeUpdatedListener {

	void onPlaybackTimeUpdated(float seconds);
}
