package com.zalmemex.tblock.poa.core.listener;

/**
 * Reports an RTCP send attempt; sent is true on success.
 */
public interface OnRtcpDataSentListener {
	
	/**
	 * Called when RTCP data has been sent.
	 * @method  onRtcpDataSent
	 * @param	sent : true, if sent
	 * @param	data : sent RTCP data.
	 */
	void onRtcpDataSent(boolean sent, byte [] data);
}
