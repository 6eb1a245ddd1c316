package com.zalmemex.tblockrtc2.util;

public interface AsyncHttpEvents {
	/**
	 * Asynchronous completion callback.
	 */
	void onHttpComplete(String response);
	
	/**
	 * Asynchronous error callback.
	 */
	void onHttpError(String errorMessage);
}
