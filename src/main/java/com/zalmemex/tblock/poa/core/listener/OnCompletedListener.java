package com.zalmemex.tblock.poa.core.listener;

/**
 * Playback reached the end.
 */
public interface OnCompletedListener {

	void onCompleted();
}
