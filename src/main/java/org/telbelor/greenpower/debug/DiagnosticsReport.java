/*
 * Builds plain-text debugging output. It offers a timestamp formatter, a log dump of an Intent's
 * extras, categories, component, data and flags, and a report that combines Build fields,
 * telephony values and, if asked, the rows of the system, secure and global settings tables. Each
 * public method checks DebugLog.isEnabled() first; when logging is off, each one returns an empty
 * string or does nothing. buildReport reads the TelephonyManager and the settings tables through
 * the Context stored by the constructor.
 */
package org.telbelor.greenpower.debug;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;

import org.telbelor.greenpower.DebugLog;

/**
 * Various debugging utilities.
 */
public final class DiagnosticsReport {
	/**
	 * Log tag for settings query errors; it is the simple class name, "DiagnosticsReport".
	 */
	private String tag = this.getClass().getSimpleName();
	private Context context;
	/**
	 * Fetched once from TELEPHONY_SERVICE in the constructor, then read directly by every
	 * buildReport call.
	 */
	private TelephonyManager telephony;

	public DiagnosticsReport( Context context ) {
		this.context = context;
		telephony = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	/**
	 * Formats epoch milliseconds in the default time zone as day/month hour:minute:second, with no
	 * year. For example, 5 March at 14:07:09 local time gives "05/03 14:07:09". Returns an empty
	 * string when logging is off.
	 */
	public static final String formatTimestamp( final long timestamp ) {
		String ts = "";
		if ( DebugLog.isEnabled() ) {
			GregorianCalendar cal = new GregorianCalendar();
			Date ts_date = new Date( timestamp );
			cal.setTime(ts_date);
			// A new formatter is built on each call because SimpleDateFormat is not thread-safe
			// and cannot be shared without locking.
			SimpleDateFormat sdf = new SimpleDateFormat( "dd/MM HH:mm:ss" );
			ts = sdf.format( cal.getTime() );
		}
		return ts;
	}

	/**
	 * Queries a settings content URI and appends each row as "name = value" plus a newline, in
	 * cursor order. Returns an empty string when logging is off, when there is no cursor or no
	 * rows, or when the query throws. On an exception the error is logged, and any rows read
	 * before it are kept.
	 */
	private String dumpSettingsTable( final Uri uri ) {
		String data = "";
		if ( DebugLog.isEnabled() ) {
			Cursor c = null;
			try {
				c = context.getContentResolver().query( uri, new String[]{"_id", "name", "value"}, null, null, null );
				if (c != null && c.moveToFirst() ) {
					do {
						// Indexes 1 and 2 match name and value in the projection; _id is requested
						// but not printed.
						data += c.getString(1) + " = " + c.getString(2) + "\n";
					} while (c.moveToNext());
				}
			} catch ( Exception e ) {
				DebugLog.errorWithException( tag, "Exception: " + e.getMessage(), e );
			} finally {
				// The cursor is closed whether the loop finishes or throws.
				if (c != null) {
					c.close();
				}
			}
		}
		return data;
	}
	
	/**
	 * Dumps all intent extras values to Android log under GPDebug-tag. This
	 * method is intended to debug only.
	 */
	public static final void dumpIntentExtras(final Intent i) {
		if ( DebugLog.isEnabled() ) {
			DebugLog.debug("GPDebug", "Dumping extras");
			Bundle extras = i.getExtras();
			try {
				if (extras != null) {
					for (String key : extras.keySet()) {
						try {
							// If reading or printing a value throws, only the key is logged and
							// the loop moves on to the next key.
							DebugLog.verbose("GPDebug", "KEY=" + key
									+ ", VALUE=" + extras.get(key));
						} catch (Exception e) {
							DebugLog.verbose("GPDebug", "" + key);
						}
					}
				}
				Set<String> categories = i.getCategories();
				if (categories != null) {
					for (String key : categories) {
						try {
							DebugLog.verbose("GPDebug", "CAT=" + key);
						} catch (Exception e) {
						}
					}
				}
	
				// An implicit Intent has no component, so this throws; the outer catch swallows
				// it, and DAT and FLG are then not logged.
				DebugLog.verbose("GPDebug", "COM="
						+ i.getComponent().flattenToString());
				DebugLog.verbose("GPDebug", "DAT=" + i.getDataString());
				// Flags are printed as one decimal int, not as named constants.
				DebugLog.verbose("GPDebug", "FLG=" + i.getFlags());
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Silences lint's NewApi check for the Settings.Global access, which is guarded by SDK_INT
	 * below.
	 */
	@SuppressLint("NewApi")
	public final String buildReport( boolean includeAPN, boolean includeSystemTables ) {
		String data = "";
		if ( DebugLog.isEnabled() ) {
			DebugLog.debug( tag, "dumpAllSettings()" );
			data += "*** System settings report ***\n";
			data += "Device Build-----------------------\n";
			if ( DebugLog.isEnabled() ) {
				data += "BOARD=" + android.os.Build.BOARD + "\n";
				data += "BRAND=" + android.os.Build.BRAND + "\n";
				data += "DEVICE=" + android.os.Build.DEVICE + "\n";
				data += "MANUFACTURER=" + android.os.Build.MANUFACTURER + "\n";
				data += "MODEL=" + android.os.Build.MODEL + "\n";
				data += "PRODUCT=" + android.os.Build.PRODUCT + "\n";
				data += "VERSION.CODENAME=" + android.os.Build.VERSION.CODENAME + "\n";
				data += "VERSION.RELEASE=" + android.os.Build.VERSION.RELEASE + "\n";
				data += "VERSION.SDK_INT=" + android.os.Build.VERSION.SDK_INT + "\n";
			}
			data += "Telephony Settings -----------------------\n";
			if ( DebugLog.isEnabled() ) {
				data += "getNetworkCountryIso=" + telephony.getNetworkCountryIso() + "\n";
				data += "getNetworkOperator=" + telephony.getNetworkOperator() + "\n";
				data += "getNetworkOperatorName=" + telephony.getNetworkOperatorName() + "\n";
				// Network and phone types are printed as raw TelephonyManager int constants.
				data += "getNetworkType=" + telephony.getNetworkType() + "\n";
				data += "getPhoneType=" + telephony.getPhoneType() + "\n";
				data += "getSimCountryIso=" + telephony.getSimCountryIso() + "\n";
				data += "getSimOperator=" + telephony.getSimOperator() + "\n";
				data += "getSimOperatorName=" + telephony.getSimOperatorName() + "\n";
			}
			if ( includeSystemTables ) {
				data += "System settings (" + Settings.System.CONTENT_URI + ") -----------------------\n";
				data += dumpSettingsTable( Settings.System.CONTENT_URI ) + "\n\n";
				data += "Secure settings (" + Settings.Secure.CONTENT_URI + ") -----------------------\n";
				data += dumpSettingsTable( Settings.Secure.CONTENT_URI ) + "\n\n";
				data += "Build: " + Build.VERSION.SDK_INT + "\n";
				// Settings.Global exists only from API 17 (JELLY_BEAN_MR1). A device reporting 16
				// skips the global section, while 17 or higher includes it.
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
					data += "Global settings (" + Settings.Global.CONTENT_URI + ") -----------------------\n";
					data += dumpSettingsTable( Settings.Global.CONTENT_URI ) + "\n\n";
				}
				data += "***************************\n\n";
			}
			if ( includeAPN ) {
				data += "All APN -----------------------\n";
			}
		}
		return data;
	}		

}
