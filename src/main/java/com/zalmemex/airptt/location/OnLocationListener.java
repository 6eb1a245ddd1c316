/*
 * Callbacks through which the location managers report new fixes and connection changes.
 */
package com.zalmemex.airptt.location;

import android.location.Location;

public interface OnLocationListener {
	void onLocationChanged(Location location);
	void onLocationConnected();
	void onLocationDisconnected();
}
