package com.zalmemex.tblock.poa.core.listener;

/**
 * The server sent Q.
 */
public interface OnQListener {

	void onQ();
}
