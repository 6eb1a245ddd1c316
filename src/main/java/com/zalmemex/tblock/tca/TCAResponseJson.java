/*
 * Holds one parsed response: api name, request id, error code and error message, plus a string map
 * for every other key. TCAJson.parseResponseJson fills it through the setters and putDataValue.
 * Fields stay null until set.
 */
package com.zalmemex.tblock.tca;

import com.zalmemex.tblock.android.util.Logger;
import java.util.HashMap;
import java.util.Set;

public class TCAResponseJson
{
	private String apiName;
	private String requestId;
	private String errorCode;
	private String errorMessage;
	private HashMap<String,String> dataMap = new HashMap<String,String>();
	
	public String getApiName() {
		return apiName;
	}

	/**
	 * Returns the live map rather than a copy, so changes the caller makes show up in this object.
	 */
	public HashMap<String,String> getDataMap() {
		return dataMap;
	}

	public String getDataValue(String key) {
		return (String)dataMap.get(key);
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getRequestID() {
		return requestId;
	}

	/**
	 * Each value is logged with its field name or map key as the tag.
	 */
	public void printResponseJson() {
		Logger.debug("apiName", apiName);
		Logger.debug("requestID", requestId);
		Logger.debug("errorCode", errorCode);
		Logger.debug("errorMessage", errorMessage);
		
		Set<String> keys = dataMap.keySet();
		for (String key : keys) {
			Logger.debug(key, dataMap.get(key));
		}
	}

	public void putDataValue(String key, String value) {
		dataMap.put(key, value);
	}

	public void setApiName(String apiName) {
		this.apiName = apiName;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setRequestID(String requestID) {
		this.requestId = requestID;
	}
}
