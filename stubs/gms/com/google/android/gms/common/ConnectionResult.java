/*
 * Stand-in for Google Play services (com.google.android.gms), the host program on the phone that
 * the app talks to through Google's client library. Only the members the app calls; see
 * GooglePlayServicesUtil and location.LocationClient for what it does instead.
 */
package com.google.android.gms.common;

/**
 * The outcome of a check for or a connection to Google Play services.
 */
public final class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_DISABLED = 3;

	private final int statusCode;

	public ConnectionResult(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getErrorCode() {
		return statusCode;
	}

	@Override
	public String toString() {
		return "ConnectionResult{statusCode=" + statusCode + "}";
	}
}
