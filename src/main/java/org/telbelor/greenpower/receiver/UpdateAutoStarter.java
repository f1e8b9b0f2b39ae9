/*
 * Restarts the service after this app's own package is replaced, but only when the stored time of
 * the last intent is under one hour old. That stored time is what signals the service was recently
 * active. Any failure, such as an intent with no data URI, is caught and logged.
 */
package org.telbelor.greenpower.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.telbelor.greenpower.DebugLog;
import org.telbelor.greenpower.GreenPowerService;
import org.telbelor.greenpower.storage.ServiceStore;

public class UpdateAutoStarter extends BroadcastReceiver {

	private String tag = getClass().getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			DebugLog.verbose(tag, "action=" + action);
			String data = intent.getData().toString();
			DebugLog.verbose(tag, "data=" + data);
			String applicationName = context.getPackageName();
			DebugLog.verbose(tag, "applicationName=" + applicationName);

			// Replacement broadcasts for other apps are ignored by comparing the data URI with
			// "package:" followed by this app's package name.
			if (Intent.ACTION_PACKAGE_REPLACED.equals(action)
					&& data.equals("package:" + applicationName)) {
				ServiceStore store = new ServiceStore(context);
				long lastUpdateTimeMs = store.getLastIntentTime();
				long elapsed = System.currentTimeMillis() - lastUpdateTimeMs;
				DebugLog.verbose(tag, "elapsed=" + (elapsed / 1000.0) + "s");
				// 3600000 ms is one hour. For example, a last intent 20 minutes ago gives elapsed
				// 1200000, so the service starts; one two hours ago gives 7200000, so it does not.
				if (elapsed < 3600000) {
					DebugLog.verbose(tag, "Starting service");
					Intent service = new Intent(context, GreenPowerService.class);
					service.setAction("ACTION_STARTED_AT_UPGRADE");
					context.startService(service);
				}
			}
		} catch (Exception e) {
			DebugLog.warn(tag, "Exception: " + e.getMessage());
		}
	}
}
