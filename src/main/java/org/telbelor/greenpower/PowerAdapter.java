/*
 * Offers a process-wide singleton that answers battery level, charging state and screen state.
 * Battery queries read the sticky ACTION_BATTERY_CHANGED broadcast on each call rather than
 * keeping a receiver, and screen state comes from the PowerManager fetched once at construction.
 */
package org.telbelor.greenpower;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;

public final class PowerAdapter {
	/*
	 *  This class combines power options which require different APIs
	 */
	
	private static PowerAdapter instance;
	private String tag = this.getClass().getSimpleName();
	private Context context;
	private PowerManager powerManager;
	
	private PowerAdapter(Context context) {
		this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		this.context = context;
	}
		
	public static PowerAdapter getInstance(Context context) {
		if(instance == null) {
			// Only the application context is stored, so the singleton does not keep the first
			// caller's activity alive; context arguments on later calls are ignored.
			instance = new PowerAdapter(context.getApplicationContext());
		}
		return instance;
	}
	
	// Determine current battery level from the sticky battery broadcast
	public final int getBatteryLevel() {
		int level = -1;
		try {
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			
			// With a null receiver nothing is registered; the call returns the last sticky battery
			// intent, or null, which throws on the next line and leaves level at -1.
			Intent batteryIntent = context.registerReceiver(null, iFilter);
			
			// This is the raw "level" extra, not scaled by the "scale" extra, so it is a
			// percentage only where the scale is 100.
			level = batteryIntent.getIntExtra("level", 0);
		} catch(Exception e) {
			DebugLog.warn(tag, "PowerAdapter() exception:" + e);
		}
		return level;
	}
	
	public final boolean isScreenOn() {
		return this.powerManager.isScreenOn();
	}
	
	public final boolean isPluggedIn() {
		boolean result = false;
		try {
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			
			Intent batteryIntent = context.registerReceiver(null, iFilter);
			Bundle extras = batteryIntent.getExtras();
			
			// Any non-zero plugged value counts as plugged in; any failure returns false.
			result = extras.getInt("plugged") != 0;
			
		} catch(Exception e) {
			DebugLog.warn(tag, "PowerAdapter() exception:" + e);
		}
		return result;
	}
}
