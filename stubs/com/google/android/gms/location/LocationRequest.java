/*
 * create() leaves every field zero, where the Play services one sets a default priority and
 * intervals.
 */
package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' location request (outside code, not served here).
 */
public final class LocationRequest {

	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	int priority;
	long interval;
	long fastestInterval;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public LocationRequest setInterval(long millis) {
		this.interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		this.fastestInterval = millis;
		return this;
	}
}
