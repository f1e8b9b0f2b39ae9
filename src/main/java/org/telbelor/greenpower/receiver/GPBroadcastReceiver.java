/*
 * Forwards every broadcast with an action to the service as a start command that keeps the same
 * action and extras. The one exception is the first wifi-state broadcast this instance sees: it is
 * dropped when a sticky copy of that broadcast already exists.
 */
package org.telbelor.greenpower.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import org.telbelor.greenpower.GreenPowerService;

public class GPBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Per-instance flag. After the first wifi-state broadcast it stays true, so every later wifi
	 * broadcast on this instance is forwarded.
	 */
	Boolean wifiStateRegistered = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null intent or action is ignored, and no service start is made for it.
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				Intent service = new Intent(context, GreenPowerService.class)
						.setAction(action);

				Bundle extras = intent.getExtras();
				if (extras != null) {
					service.putExtras(extras);
				}

				Boolean toBeLater = false;

				if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)
						&& !wifiStateRegistered) {
					IntentFilter wifiStateFilter = new IntentFilter();
					wifiStateFilter
							.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

					// A null receiver registers nothing and returns the current sticky wifi-state
					// intent, or null if there is none.
					Intent m = context.registerReceiver(null, wifiStateFilter);

					if (m != null) {
						toBeLater = true;
					}

					wifiStateRegistered = true;
				}

				if (!toBeLater) {
					context.startService(service);
				}
			}
		}
	}

}
