package com.zalmemex.tblock.poa.core.listener;

/**
 * The RTSP session is connected.
 */
public interface OnConnectedListener {

	void onConnected();
}
