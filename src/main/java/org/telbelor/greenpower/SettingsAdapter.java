/*
 * Reads and writes device settings through the content resolver: screen brightness and its mode,
 * airplane mode, mobile data, Wi-Fi sleep policy, vendor power-saving keys and the GPS location
 * provider. Reads go through querySetting, which selects a row by name and returns its value
 * column as a string, or "" when nothing is found. Where a setting sits in a different table
 * before and from API 17, the table is picked by SDK level, and the newer-level airplane-mode
 * write and the GPS write run as shell commands through RootAdapter.
 */
package org.telbelor.greenpower;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import org.telbelor.greenpower.root.RootAdapter;

public final class SettingsAdapter {
	private String tag = this.getClass().getSimpleName();
	private ContentResolver cr;
	private Context context;
	
	public static enum MobileDataState {
		ON, OFF, UNDEFINED
	}
	
	public SettingsAdapter(Context context) {
		this.cr = context.getContentResolver();
		this.context = context;
	 }
	
	/**
	 * Projects _id, name and value, so column index 2 is the value; only the first matching row is
	 * read, and a missing row or any exception yields an empty string rather than null.
	 */
	private String querySetting(Uri uri, String name) {
		Cursor c = null;
		String result = "";
		
		try {
			String ids[] = { "_id", "name", "value" };
			c = cr.query(uri, ids, "name='" + name + "'", null, null);
			if(c != null && c.moveToFirst()) {
				result = c.getString(2);
			} 
			
		} catch (Exception e) {
			DebugLog.errorWithException(tag, "Exception: "+ e.getMessage(), e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}
	
	private String getSystemSetting(String name) {
		return querySetting(Settings.System.CONTENT_URI, name);
	}
	
	/**
	 * Reads from the Global table URI; querySetting already catches its own failures, so this try
	 * covers only the parse and logging.
	 */
	private String getGlobalSetting(String name) {
		String result = "";
		
		try {
			Uri uri = Uri.parse("content://settings/global");
			DebugLog.verbose(tag, "getGlobalSetting_MinSDK17 uri: " + uri);

			result = querySetting(uri, name);
		} catch (Exception e) {
			DebugLog.warnWithException(tag, "getGlobalSetting_MinSDK17 Exception: " + e.getMessage(), e);
		}
		return result;
	}
	
	private boolean isGpsEnabled() {
		Boolean isEnabled = false;
		try {
			// The value is a comma-separated provider list; a null value throws on contains and is
			// reported as disabled.
			String mProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			DebugLog.verbose(tag, "isGPSEnabled loc providers: " + mProviders);
			
			// A substring test, so any provider name containing "gps" makes this true.
			isEnabled = mProviders.contains("gps");
			
		} catch (Exception e) {
			DebugLog.error(tag, "isGPSEnabled exception: " + e.getMessage());
		}
		DebugLog.verbose(tag, "isGPSEnabled: " + isEnabled);
		return isEnabled;
	}
	
	public final void setScreenBrightness(int level) {
		try {
			Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, level);
		} catch (Exception e) {
			DebugLog.info(tag, "setDisplayLevel Exception: " +  e.getMessage());
		}
	}
	
	public final void setAutoBrightness(boolean state) {
		if (state) {
			Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		} else {
			Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		}
	}
	
	/**
	 * Below API 17 airplane mode is read from the System table, from 17 on from Global; only the
	 * exact value "1" counts as on, so an empty or failed read reports off.
	 */
	public final boolean isAirplaneMode() {
		String result;
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			result = getSystemSetting(Settings.Global.AIRPLANE_MODE_ON);
		} else {
			result = getGlobalSetting(Settings.Global.AIRPLANE_MODE_ON);
		}
		
		boolean finalResult = "1".equals(result);
		DebugLog.verbose(tag, "airplaneMode: " + result + ", result=" + finalResult);
		return finalResult;	
	}
	
	public final void setWifiSleepPolicy() {
		ContentValues values = new ContentValues();
		// Writes WIFI_SLEEP_POLICY_NEVER into the row named wifi_sleep_policy; the debug line
		// after it is logged whether or not the update succeeded.
		values.put("value", Settings.System.WIFI_SLEEP_POLICY_NEVER);
		try {
			cr.update(Settings.System.CONTENT_URI, values, "name=\"wifi_sleep_policy\"", null);
		} catch (Exception e) {
			DebugLog.errorWithException(tag, "Exception: " + e.getMessage(), e);
		}
		DebugLog.debug(tag, "setWifiSleepPolicySetting is set to 2");
	}
	
	public final void setAirplaneMode(boolean state) {

		DebugLog.verbose(tag, "setAirplaneMode() from now " + isAirplaneMode() + " to " + state);
		
		// Returns early when the current state already matches, so nothing is written or
		// broadcast.
		if(isAirplaneMode() == state) {
			return;
		}
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			DebugLog.verbose(tag, "setAirplaneMode SDK < 17");
			
			// On older levels the value is written to the System table and
			// ACTION_AIRPLANE_MODE_CHANGED is broadcast with a state extra, so receivers of that
			// action learn of the change.
			Settings.System.putInt(cr, Settings.System.AIRPLANE_MODE_ON, state ? 1 : 0);
			
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			intent.putExtra("state", Boolean.valueOf(state));
			context.sendBroadcast(intent);
			
		} else {
			DebugLog.verbose(tag, "setAirplaneMode SDK >= 17");
			// From API 17 the same two steps, writing the value and broadcasting the state, are
			// issued as shell commands through RootAdapter.
			RootAdapter.runAsRoot(new String[] {
					"settings put global airplane_mode_on " + (state ? "1" : "0"),
					"am broadcast -a android.intent.action.AIRPLANE_MODE --ez state " + state });
		}
	}
	
	public final MobileDataState getMobileDataSetting()
	{
		MobileDataState dataState = MobileDataState.UNDEFINED;
		// Global table from API 17, Secure table before it.
		Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? Settings.Global.CONTENT_URI : Settings.Secure.CONTENT_URI;
		
		String ids[] = { "_id", "name", "value" };
		Cursor c = null;
		
		try {
			// Matches either key name; if both rows exist, the first row returned decides. Only
			// "1" and "0" map to ON and OFF; other values, no row or an exception give UNDEFINED.
			c = cr.query(uri, ids, "name=\"mobiledata_on\" or name=\"mobile_data\"", null, null);
			if(c != null && c.moveToFirst()) {
				final String CID = c.getString(2);
				if ("1".equals(CID)) {
					dataState = MobileDataState.ON;
				} else if ("0".equals(CID)) {
					dataState = MobileDataState.OFF;
				} else {
					dataState = MobileDataState.UNDEFINED;
				}
			} 
		} catch (Exception e) {
			DebugLog.errorWithException(tag, "Exception: "+ e.getMessage(), e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		DebugLog.debug(tag, "getMobileDataSetting() returns " + dataState);
		return dataState;
	}
	
	/**
	 * Each vendor key is written in its own try, so a failure on the first still lets the second
	 * be set to 0.
	 */
	public final void disablePowerSaver() {
		try {
			Settings.System.putInt(cr, "maximum_power_saving", 0);
		} catch (Exception e) {
			DebugLog.info(tag,"setSystemPowerSaverEnabled Exception: " + e.getMessage());
		}
		try {
			Settings.System.putInt(cr, "new_power_saving_mode", 0);
		} catch (Exception e) {
			DebugLog.info(tag,"setSystemPowerSaverEnabled Exception: " + e.getMessage());
		}
	}
	
	public final boolean isAutoBrightness() {
		// A failed read returns "", which makes parseInt throw NumberFormatException to the caller.
		int mode = Integer.parseInt(getSystemSetting(Settings.System.SCREEN_BRIGHTNESS_MODE));
		return mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
	}
	
	/**
	 * As with isAutoBrightness, an empty read makes parseInt throw NumberFormatException to the
	 * caller.
	 */
	public final int getScreenBrightness() {
		return Integer.parseInt(getSystemSetting(Settings.System.SCREEN_BRIGHTNESS));
	}
	
	public final void disableGps() {
		try {
			DebugLog.verbose(tag, "setGPSMode to: " + false + ", current state: " + isGpsEnabled());
			// isGpsEnabled is read again here, so the logged state and the tested state come from
			// separate reads.
			if(isGpsEnabled()) {
				DebugLog.verbose(tag, "setGPSMode to " + false);
				String newSet = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
				// Strips the gps entry whether it is first, last, in the middle or alone:
				// "gps,network" and "network,gps" both become "network", "a,gps,b" becomes "a,b",
				// and "gps" becomes an empty string.
				newSet = newSet.replace("gps,", "");
				newSet = newSet.replace(",gps", "");
				newSet = newSet.replace("gps", "");
				// The edited list is written back with a shell command run through RootAdapter
				// rather than through the content resolver.
				String[] cmd = { "settings put secure location_providers_allowed " + newSet };
				DebugLog.verbose(tag, "launching: " + cmd[0]);
				RootAdapter.runAsRoot(cmd);
			}
		} catch (Exception e) {
			DebugLog.error(tag, "setGPSMode exception: " + e.getMessage());
		}
	}
}
