package com.zalmemex.tblock.poa.core.listener;

/**
 * Receives the RTCP packet bytes as they arrived.
 */
public interface OnRtcpDataReceivedListener {
	
	/**
	 * Called when RTCP data is received.
	 * @method  onRtcpDataReceived
	 * @param	data : received RTCP data.
	 */
	void onRtcpDataReceived(byte [] data);
}
