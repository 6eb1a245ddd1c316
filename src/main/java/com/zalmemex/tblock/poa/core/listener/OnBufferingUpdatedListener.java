package com.zalmemex.tblock.poa.core.listener;

/**
 * Buffer fill of the player before playback resumes.
 */
public interface OnBufferingUpdatedListener {

	void onBufferingUpdate(int percent);
}
