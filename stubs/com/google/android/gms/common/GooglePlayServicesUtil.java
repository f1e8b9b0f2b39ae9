/*
 * Counts the services present whenever the package is installed; the Play services check also
 * rejects outdated or disabled ones.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for Google Play services' availability check (outside code, not served here):
 * the services are available when their package is installed on the device.
 */
public final class GooglePlayServicesUtil {

	static final String PACKAGE = "com.google.android.gms";

	public static int isGooglePlayServicesAvailable(Context context) {
		try {
			context.getPackageManager().getPackageInfo(PACKAGE, 0);
			return ConnectionResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services are missing (" + errorCode + ")")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
