/*
 * Keeps only an error code, with no resolution.
 */
package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' connection result (outside code, not served here).
 */
public final class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
