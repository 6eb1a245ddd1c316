/*
 * Stand-in for Google Play services (com.google.android.gms), the host program on the phone that
 * the app talks to through Google's client library. Only the members the app calls.
 */
package com.google.android.gms.location;

/**
 * What a LocationClient is asked for: how often, how far apart and how exact the fixes are.
 */
public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	long interval = 60 * 60 * 1000;
	long fastestInterval = interval / 6;
	float smallestDisplacement = 0f;
	int priority = PRIORITY_BALANCED_POWER_ACCURACY;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		smallestDisplacement = meters;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	@Override
	public String toString() {
		return "LocationRequest[priority=" + priority + ", interval=" + interval + "ms, fastest=" + fastestInterval
				+ "ms, displacement=" + smallestDisplacement + "m]";
	}
}
