package com.zalmemex.tblock.poa.core.listener;

/**
 * A text message from a user.
 */
public interface OnMessageReceivedListener {

	void onMessageReceived(String senderId, String senderName, String message);
}
