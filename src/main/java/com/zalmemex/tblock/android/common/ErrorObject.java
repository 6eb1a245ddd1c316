package com.zalmemex.tblock.android.common;

/**
 * Error code (e.g. "E0040") and message carried by PoaException and passed to OnErrorListener.
 */
public class ErrorObject {

	public String errorCode;

	public String errorMessage;

	public ErrorObject(String errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return errorCode + " : " + errorMessage;
	}
}
