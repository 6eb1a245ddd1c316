package com.zalmemex.tblock.android.databinding;

/**
 * Result of a licence reply: the result code ("RC00001" when the licence is valid) and its text.
 */
public class Result {

	private String code;
	private String message;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
