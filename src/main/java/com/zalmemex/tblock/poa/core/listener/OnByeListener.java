package com.zalmemex.tblock.poa.core.listener;

/**
 * Disconnection callback; onBye takes no arguments.
 */
public interface OnByeListener {
	
	/**
	 * Called when disconnected.
	 * @method  onBye
	 */
	void onBye();
}
