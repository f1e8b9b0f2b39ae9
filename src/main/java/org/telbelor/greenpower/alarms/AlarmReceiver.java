/*
 * Handles fired alarm broadcasts by removing the alarm's record from AlarmScheduler and forwarding
 * the same action to GreenPowerService. The alarm type comes back as the enum name that setAlarm
 * stored in the intent extra.
 */
package org.telbelor.greenpower.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.telbelor.greenpower.DebugLog;
import org.telbelor.greenpower.GreenPowerService;

public class AlarmReceiver extends BroadcastReceiver {

	private String tag = getClass().getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		String type = intent.getStringExtra(AlarmScheduler.EXTRA_ALARM_TYPE);
		DebugLog.debug(tag, "onReceive() alarm action=" + action + ", type=" + type);
		// valueOf throws if the extra is missing or is not an AlarmType name. Removing the record
		// means isPending stops reporting this alarm once it has fired.
		AlarmScheduler.getInstance(context).cancelAlarm(AlarmScheduler.AlarmType.valueOf(type));
		// The service receives the alarm's original action unchanged, so the action string alone
		// tells it which alarm fired.
		Intent serviceIntent = new Intent(context, GreenPowerService.class).setAction(action);
        context.startService(serviceIntent);
	}
}
