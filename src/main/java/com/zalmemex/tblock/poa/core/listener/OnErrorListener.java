package com.zalmemex.tblock.poa.core.listener;

/**
 * An engine error: code such as "E0040" and its message.
 */
public interface OnErrorListener {

	void onError(String errorCode, String message);
}
