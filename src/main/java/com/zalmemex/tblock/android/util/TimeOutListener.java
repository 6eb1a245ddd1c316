package com.zalmemex.tblock.android.util;

/**
 * Called when a watched operation did not finish in time.
 */
public interface TimeOutListener {

	void onTimeOut();
}
