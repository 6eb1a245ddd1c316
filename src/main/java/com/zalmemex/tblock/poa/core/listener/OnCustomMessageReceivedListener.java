package com.zalmemex.tblock.poa.core.listener;

/**
 * A custom message from the server or another user.
 */
public interface OnCustomMessageReceivedListener {

	void onCustomMessageReceived(byte commandCode, byte[] data, int length);
}
