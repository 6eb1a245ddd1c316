/*
 * Stand-in for Google Play services (com.google.android.gms), the host program on the phone that
 * the app talks to through Google's client library. Only the members the app calls. The maps
 * stand-in keeps the camera and the markers it is given and draws nothing.
 */
package com.google.android.gms.maps;

/**
 * The map's controls. The stand-in draws no controls; it keeps what it is told.
 */
public final class UiSettings {
	private boolean myLocationButtonEnabled = true;
	private boolean compassEnabled = true;

	UiSettings() {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	public boolean isMyLocationButtonEnabled() {
		return myLocationButtonEnabled;
	}

	public boolean isCompassEnabled() {
		return compassEnabled;
	}
}
