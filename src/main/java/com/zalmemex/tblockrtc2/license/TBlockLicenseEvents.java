/*
 * Callbacks through which a caller learns the outcome of a license check.
 */
package com.zalmemex.tblockrtc2.license;

public interface TBlockLicenseEvents {
	public void onLicenseComplete(boolean license);
	public void onLicenseError(String errorCode);
}
