package com.zalmemex.tblock.poa.core.listener;

/**
 * A keep-alive from a user.
 */
public interface OnKeepAliveReceivedListener {

	void onKeepAliveReceived(String userId, String userName);
}
