package com.zalmemex.tblock.poa.core.listener;

/**
 * Playback or recording stopped.
 */
public interface OnStoppedListener {

	void onStopped();
}
