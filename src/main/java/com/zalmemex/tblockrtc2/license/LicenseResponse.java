/*
 * Holds the fields parsed from one license server reply: an error flag, a result code and a
 * message. SaxXmlParser fills it and LicenseClient reads it.
 */
package com.zalmemex.tblockrtc2.license;

import com.zalmemex.tblockrtc2.util.Logger;

public class LicenseResponse {
	private boolean isError;
	private String resultCode;
	private String resultMsg;
	
	public String getResultCode() { return resultCode; }
	public String getResultMsg() { return resultMsg; }
	public boolean isError() { return isError; }
	
	/**
	 * Goes through Logger.d, so nothing is printed unless the log level allows debug output.
	 */
	public void printLicenseResponse() {
		Logger.d(this.getClass().getSimpleName(), "isError : " + this.isError);
		Logger.d(this.getClass().getSimpleName(), "resultCode : " + this.resultCode);
		Logger.d(this.getClass().getSimpleName(), "resultMsg : " + this.resultMsg);
	}
	
	public void setError(boolean isError) {
		this.isError = isError;
	}
	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}
	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}
}
