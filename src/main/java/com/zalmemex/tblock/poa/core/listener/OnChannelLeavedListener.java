package com.zalmemex.tblock.poa.core.listener;

/**
 * A user left the channel.
 */
public interface OnChannelLeavedListener {

	void onChannelLeaved(String userId, String userName, int userCount, int joinSessionId);
}
