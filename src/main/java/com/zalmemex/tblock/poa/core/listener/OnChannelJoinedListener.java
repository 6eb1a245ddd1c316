package com.zalmemex.tblock.poa.core.listener;

/**
 * A user joined the channel.
 */
public interface OnChannelJoinedListener {

	void onChannelJoined(String userId, String userName, int userCount, int joinSessionId);
}
