/*
 * Schedules one-shot wakeup broadcasts through AlarmManager and tracks them, with at most one
 * alarm per AlarmType. setAlarm cancels any earlier alarm of the same type, schedules a broadcast
 * whose extra names the type, and records an AlarmInfo in pendingAlarms. The AlarmReceiver
 * registered by registerAlarmReceiver removes that record when the alarm fires and starts the
 * service. isPending answers from the map, not from AlarmManager. unRegisterAlarmReceiver cancels
 * everything and drops the shared instance, so the next getInstance starts with a new context and
 * an empty map.
 */
package org.telbelor.greenpower.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

import org.telbelor.greenpower.DebugLog;
import org.telbelor.greenpower.debug.DiagnosticsReport;

public final class AlarmScheduler {

	private String tag = getClass().getSimpleName();

	private Context context;
	private AlarmManager alarmManager;

	public enum AlarmType {
		ALARM_REGULAR,
		ALARM_SCREEN_UNLOCK,
		ALARM_WIFI_CONNECTION_TIMEOUT,
		ALARM_WIFI_ENABLE_DELAYED,
		ALARM_DAY_NIGHT_CHANGE,
		ALARM_BLUETOOTH_CHECK,
		ALARM_CHECK_MOBILE_DATA_CONNECTED,
		ALARM_SYNC_START,
		ACTION_ALARM_END_MOTION_SENSOR,
		ALARM_LOCATION_UPDATE_EXPIRED,
		ALARM_HEARTBEAT;
	}

	/**
	 * Maps AlarmType to AlarmInfo. It holds one entry per type because setAlarm always cancels
	 * before it adds.
	 */
	private HashMap pendingAlarms;

	private static AlarmScheduler instance;

	private AlarmReceiver receiver;

	/**
	 * This filter is static, so it outlives any one scheduler, and each registerAlarmReceiver call
	 * adds its actions to the same filter.
	 */
	static final IntentFilter intentFilter = new IntentFilter();

	public static final String EXTRA_ALARM_TYPE  = "EXTRA_ALARM_TYPE";

	/** Signature permission a sender needs to reach the alarm receiver: only this app's alarms hold it. */
	public static final String ALARM_PERMISSION = "org.telbelor.greenpower.permission.ALARM";

	private AlarmScheduler(Context c) {
		context = c;
		alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		pendingAlarms = new HashMap();
	}

	/**
	 * Only the first context is kept, until unRegisterAlarmReceiver resets instance to null.
	 */
	public static AlarmScheduler getInstance(Context c) {
		if (instance == null) {
			instance = new AlarmScheduler(c);
		}
		return instance;
	}

	/**
	 * For debugging
	 */
	private void dumpAlarms() {
		try {
			// The map is walked only when debug logging is on. Any exception is swallowed, since
			// this is diagnostics only.
			if (DebugLog.isEnabled()) {
				DebugLog.info(tag, "dumpAlarms()");
				Iterator entries = pendingAlarms.entrySet().iterator();
				while (entries.hasNext()) {
					Entry entry = (Entry) entries.next();
					AlarmInfo ai = (AlarmInfo) entry.getValue();
					DebugLog.info(tag, "Alarm: " + ai.toString());
				}
			}
		} catch (Exception ex) {
		}
	}

	public final void registerAlarmReceiver() {

		try {
			DebugLog.info(tag, "registerAlarmReceiver()");

			// register alarm receiver
			receiver = new AlarmReceiver();
			// intent filters for alarm receiver
			intentFilter.addAction("ACTION_ALARM_SCREEN_OFF_DELAY_EXPIRED");
			intentFilter.addAction("ACTION_ALARM_SCREEN_UNLOCK_DELAY_EXPIRED");
			intentFilter.addAction("ACTION_ALARM_CHANGE_DAY_NIGHT");
			intentFilter.addAction("ACTION_ALARM_TO_TURN_ON_WIRELESS");
			intentFilter.addAction("ACTION_ALARM_TO_TURN_OFF_WIRELESS");
			intentFilter.addAction("ACTION_ALARM_CHECK_TRAFFIC");
			intentFilter.addAction("ACTION_ALARM_WIFI_CONNECTION_CHECK_TIMEOUT");
			intentFilter.addAction("ACTION_ALARM_WIFI_ENABLE_DELAYED_TIMEOUT");
			intentFilter.addAction("ACTION_ALARM_BT_CHECK");
			intentFilter.addAction("ACTION_ALARM_CHECK_MOBILE_DATA_CONNECTED");
			intentFilter.addAction("ACTION_ALARM_LOCATION_UPDATE_EXPIRED");
			intentFilter.addAction("ACTION_ALARM_SYNC_START");
			intentFilter.addAction("ACTION_ALARM_HEARTBEAT");
			// Only broadcasts whose action is in the list above reach the receiver, and only from
			// senders holding ALARM_PERMISSION. The action given to setAlarm must be one of these
			// for the alarm to arrive.
			context.registerReceiver(receiver, intentFilter, ALARM_PERMISSION, null);

		} catch (Exception ex) {
			DebugLog.error(tag, "registerAlarmReceiver exception:" + ex);
		}
	}

	public final void setAlarm(long t, AlarmType type, String action) {

		DebugLog.info(tag, "setAlarm() type: " + type + ", expireTime: "
				+ DiagnosticsReport.formatTimestamp(t));

		// Cancelling first keeps a single alarm per type.
		cancelAlarm(type);

		Intent intent = new Intent(action);
		// deliver the broadcast with foreground priority
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// FLAG_RECEIVER_FOREGROUND exists only from Jelly Bean on, hence the version check.
			intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
		}

		// The enum name is carried so that AlarmReceiver can turn it back into the type with
		// valueOf.
		intent.putExtra(EXTRA_ALARM_TYPE, type.toString());
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, 0);

		// RTC_WAKEUP means t is wall-clock milliseconds and wakes the device. set fires once.
		alarmManager.set(AlarmManager.RTC_WAKEUP, t, pendingIntent);
		// The set time is now, and the expire time is the trigger time t.
		pendingAlarms.put(type, new AlarmInfo(pendingIntent, action, type, System.currentTimeMillis(), t));
		dumpAlarms();
	}

	public final void cancelAlarm(AlarmType type) {
		DebugLog.info(tag, "cancelAlarm(): " + type);
		// A null type is ignored, and a type with no record is a no-op.
		if (null != type) {
			try {
				if (alarmManager != null) {
					if (pendingAlarms.containsKey(type)) {
						if (pendingAlarms.get(type) != null) {
							alarmManager.cancel(((AlarmInfo)pendingAlarms.get(type)).getPendingIntent());
							pendingAlarms.remove(type);
							dumpAlarms();
						}
					}
				}
			} catch (Exception e) {
				DebugLog.warnWithException(tag, "cancelAlarm() exception: "
					+ e.getMessage(), e);
			}
		}
	}

	public final boolean isPending(String action,AlarmType type) {

		// isPending dumps the alarms to the debug log before checking.
		dumpAlarms();
		boolean pending = false;
		try {
            AlarmInfo alarmInfo = (AlarmInfo) pendingAlarms.get(type);

            if (alarmInfo != null) {
                // The result is true only if the type is recorded and the action matches. For
                // example, if ALARM_REGULAR was set with ACTION_ALARM_CHECK_TRAFFIC, asking with
                // ACTION_ALARM_HEARTBEAT returns false. With a recorded type, a null action
                // throws, and the catch below returns false.
                if (action.equals(alarmInfo.getAction()))
                    pending = true;
            }
		} catch (Exception e) {
			DebugLog.warn(tag, "isPending() exception: " + e.getMessage());
		}
		DebugLog.verbose(tag, "isPending() returns: " + pending);

		return pending;
	}

	public final void unRegisterAlarmReceiver() {
		// Alarms are cancelled while the context and AlarmManager are still in hand, before the
		// receiver goes away.
		cancelAllAlarms();
		try {
			context.unregisterReceiver(receiver);
		} catch (Exception exception) {
			DebugLog.warn(tag, "unRegisterAlarmReceiver exception:" + exception);
		}

		// Dropping the instance makes the next getInstance build a new scheduler with an empty
		// map.
		instance = null;
	}

	public final void cancelAllAlarms() {
		DebugLog.info(tag, "cancelAllAlarms()");
		Iterator entries = pendingAlarms.entrySet().iterator();
		while (entries.hasNext()) {
			Entry entry = (Entry) entries.next();
			AlarmInfo ai = (AlarmInfo) entry.getValue();
			try {
				alarmManager.cancel(ai.getPendingIntent());
			} catch (Exception e) {
				DebugLog.warnWithException(tag, "cancelAllAlarms() exception: "
						+ e.getMessage(), e);
			}
		}
		// The map is cleared after the loop, because removing entries while iterating entrySet
		// would throw.
		pendingAlarms.clear();
		dumpAlarms();
	}


}
