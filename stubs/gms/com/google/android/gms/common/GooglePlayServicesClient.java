/*
 * Stand-in for Google Play services (com.google.android.gms), the host program on the phone that
 * the app talks to through Google's client library. Only the members the app calls.
 */
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * A client of Google Play services (the old, pre-GoogleApiClient API).
 */
public interface GooglePlayServicesClient {
	void connect();

	void disconnect();

	boolean isConnected();

	interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
