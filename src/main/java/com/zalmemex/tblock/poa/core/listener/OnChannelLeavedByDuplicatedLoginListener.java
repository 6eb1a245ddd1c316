package com.zalmemex.tblock.poa.core.listener;

/**
 * This user left the channel because the same id logged in elsewhere.
 */
public interface OnChannelLeavedByDuplicatedLoginListener {

	void onChannelLeaved(String userId, String userName);
}
