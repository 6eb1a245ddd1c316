/*
 * Single no-argument callback, called when playback has paused.
 */
package com.zalmemex.tblock.poa.core.listener;

/**
 * Playback paused.
 */
public interface OnPausedListener {

	void onPaused();
}
