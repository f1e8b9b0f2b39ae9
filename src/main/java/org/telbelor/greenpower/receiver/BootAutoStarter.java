/*
 * Starts the service at boot when the stored settings enable it, tagging the start with
 * ACTION_STARTED_AT_BOOT so the service can tell it apart from other starts; nothing happens when
 * the setting is off.
 */
package org.telbelor.greenpower.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.telbelor.greenpower.AppSettings;
import org.telbelor.greenpower.GreenPowerService;

public class BootAutoStarter extends BroadcastReceiver {

    private String tag = getClass().getSimpleName(); 

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(tag, "onReceive()");

        AppSettings s = AppSettings.getInstance(context);
        if (s.isBootStartup()){
        	Log.v(tag, "start service");
        	Intent service = new Intent(context, GreenPowerService.class);
        	service.setAction("ACTION_STARTED_AT_BOOT");
        	context.startService(service);
        }
    }

}
