package com.zalmemex.tblock.poa.core.listener;

/**
 * Ready for Q; deltaMs is how far audio playback is from the last received audio.
 */
public interface OnReadyQListener {

	void onReadyQ(int deltaMs);
}
