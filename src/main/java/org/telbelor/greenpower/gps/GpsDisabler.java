/*
 * Turns GPS off by one of two routes chosen by API level. From API 17 (JELLY_BEAN_MR1) it calls
 * SettingsAdapter.disableGps; on older releases it sends the ACTION_GPS_OFF broadcast for a
 * receiver to act on.
 */
package org.telbelor.greenpower.gps;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.telbelor.greenpower.DebugLog;
import org.telbelor.greenpower.SettingsAdapter;

public final class GpsDisabler {
	private String tag = this.getClass().getSimpleName();
	private Context context;
	private SettingsAdapter gpsToggler;

	public GpsDisabler( final Context context ) {
		this.context = context;
		gpsToggler = new SettingsAdapter( context );
	}

	public final void disableGps() {
		// A device reporting SDK_INT 16 takes the broadcast branch, while 17 or higher uses the
		// adapter.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
			gpsToggler.disableGps();
		} else {
			DebugLog.error( tag, "sending broadcast to disable GPS" );
			Intent i = new Intent( "org.telbelor.greenpower.gps.intent.ACTION_GPS_OFF" );
			context.sendBroadcast(i);
		}
	}
}
