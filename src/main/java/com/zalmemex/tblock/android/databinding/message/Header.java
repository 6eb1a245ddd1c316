/*
 * Holds the nine string fields of a licence message header as a plain bean. Nothing is validated:
 * every field starts as null, and each setter stores whatever it is given, null included, so a
 * getter returns exactly the last value set.
 */
package com.zalmemex.tblock.android.databinding.message;

/**
 * Header of a licence message: the API name and the terminal's description; isError is "Y" in
 * a reply that carries an Error instead of a Result.
 */
public class Header {

	private String api;
	private String os;
	private String osVersion;
	private String deviceModelName;
	private String appId;
	private String appVersion;
	private String locationInfo;
	private String lang;
	/**
	 * Kept as text, not a boolean. The class comment gives meaning only to "Y"; any other value,
	 * null included, is stored and returned unchanged.
	 */
	private String isError;

	public String getApi() {
		return api;
	}

	public void setApi(String api) {
		this.api = api;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getDeviceModelName() {
		return deviceModelName;
	}

	public void setDeviceModelName(String deviceModelName) {
		this.deviceModelName = deviceModelName;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getLocationInfo() {
		return locationInfo;
	}

	public void setLocationInfo(String locationInfo) {
		this.locationInfo = locationInfo;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getIsError() {
		return isError;
	}

	public void setIsError(String isError) {
		this.isError = isError;
	}
}
