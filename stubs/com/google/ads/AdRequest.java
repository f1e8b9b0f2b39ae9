/*
 * Holds only test devices and a location.
 */
package com.google.ads;

import android.location.Location;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the AdMob ad request (outside code, not served here): it only keeps what the app
 * puts in it.
 */
public final class AdRequest {

	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	final Set<String> testDevices = new HashSet<String>();
	Location location;

	public void addTestDevice(String device) {
		testDevices.add(device);
	}

	public void setLocation(Location location) {
		this.location = location;
	}
}
