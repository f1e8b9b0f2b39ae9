/*
 * Has the callback types but no connect methods.
 */
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Stand-in for Google Play services' client callbacks (outside code, not served here).
 */
public interface GooglePlayServicesClient {

	interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
