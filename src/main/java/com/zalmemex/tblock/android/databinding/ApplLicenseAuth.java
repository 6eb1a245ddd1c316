package com.zalmemex.tblock.android.databinding;

/**
 * Body of the ApplLicenseAuth3 request: the kind of terminal key, its value, the licence key and
 * the application name.
 */
public class ApplLicenseAuth {

	private String applLicenseAuthKeyCode;
	private String applName;
	private String authValue;
	private String licenseKey;

	public String getApplLicenseAuthKeyCode() {
		return applLicenseAuthKeyCode;
	}

	public void setApplLicenseAuthKeyCode(String applLicenseAuthKeyCode) {
		this.applLicenseAuthKeyCode = applLicenseAuthKeyCode;
	}

	public String getApplName() {
		return applName;
	}

	public void setApplName(String applName) {
		this.applName = applName;
	}

	public String getAuthValue() {
		return authValue;
	}

	public void setAuthValue(String authValue) {
		this.authValue = authValue;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}
}
