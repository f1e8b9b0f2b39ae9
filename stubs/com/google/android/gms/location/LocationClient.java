/*
 * Serves locations from the platform LocationManager instead of the fused provider: the last
 * location is the newest from any enabled provider, and updates come from the network provider
 * alone.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Stand-in for Google Play services' location client (outside code, not served here): it hands
 * the location work on to the platform's LocationManager, network provider first.
 */
public final class LocationClient {

	private final Context context;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;
	private final LocationManager locationManager;
	private boolean connected;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.context = context;
		this.callbacks = callbacks;
		this.failedListener = failedListener;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Connects asynchronously, as the real client does. */
	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
				if (status == ConnectionResult.SUCCESS) {
					connected = true;
					callbacks.onConnected(null);
				} else {
					failedListener.onConnectionFailed(new ConnectionResult(status));
				}
			}
		});
	}

	public boolean isConnected() {
		return connected;
	}

	public void disconnect() {
		connected = false;
		callbacks.onDisconnected();
	}

	public Location getLastLocation() {
		checkConnected();
		Location best = null;
		for (String provider : locationManager.getProviders(true)) {
			Location l = locationManager.getLastKnownLocation(provider);
			if (l != null && (best == null || l.getTime() > best.getTime())) {
				best = l;
			}
		}
		return best;
	}

	public void requestLocationUpdates(LocationRequest request, PendingIntent intent) {
		checkConnected();
		// Priority and fastest interval are ignored, unlike the Play services request.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.interval, 0, intent);
	}

	public void removeLocationUpdates(PendingIntent intent) {
		checkConnected();
		locationManager.removeUpdates(intent);
	}

	private void checkConnected() {
		if (!connected) {
			throw new IllegalStateException("Not connected");
		}
	}
}
