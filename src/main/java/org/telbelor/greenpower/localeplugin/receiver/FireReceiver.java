package org.telbelor.greenpower.localeplugin.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.telbelor.greenpower.DebugLog;
import org.telbelor.greenpower.GreenPowerService;
import org.telbelor.greenpower.localeplugin.bundle.BundleScrubber;
import org.telbelor.greenpower.localeplugin.bundle.BundleValidator;

/**
 * This is the "fire" BroadcastReceiver for a Locale Plug-in.
 * <p>
 * It translates the command stored in the plug-in Bundle into a pause or resume request
 * sent to {@link GreenPowerService}.
 *
 * @see BroadcastReceiver
 */
public final class FireReceiver extends BroadcastReceiver
{
	/**
	 * @param context Application context.
	 * @param intent The Intent being received.
	 */
	@Override
	public final void onReceive(final Context context, final Intent intent)
	{
		/*
		 * For the plug-in to be triggered by Locale, the received broadcast must be for firing the plug-in setting, and
		 * must contain a valid Bundle.
		 */
		if (!"com.soldevo.locale.intent.action.FIRE_SETTING".equals(intent.getAction()))
		{
			// Comparing from the literal side means a null action lands here instead of throwing.
			DebugLog.error(tag, String.format("Received unexpected Intent action %s",
				intent.getAction()));
			return;
		}

		// The outer extras are scrubbed first, because reading the nested Bundle from corrupt
		// extras would throw.
		BundleScrubber.cleanIntentExtras(intent);
		BundleScrubber.cleanBundle(intent.getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE"));
		
		// Read again after scrubbing, so validation sees the scrubbed contents.
		final Bundle bundle = intent.getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE");
		if (BundleValidator.isValid(bundle))
		{
			DebugLog.verbose(tag, "onReceive:" + bundle.getString(
					"org.telbelor.greenpower.localeplugin.extra.STRING_MESSAGE"));
			
			String command = bundle.getString("org.telbelor.greenpower.localeplugin.extra.STRING_MESSAGE");
			Intent intentSvc = null; 
			// The three pause commands differ only in the data-change extra. Resume carries none.
			if (command.equals("ACTION_LOCALE_PAUSE_NO_DATA_CHANGE")) {
			    intentSvc = new Intent(context, GreenPowerService.class)
	                 .setAction("org.telbelor.greenpower.api.action.ACTION_API_PAUSE")
	                 .putExtra("org.telbelor.greenpower.api.extra.EXTRA_DATA_CHANGE", "NO_CHANGE");
			}
			else if (command.equals("ACTION_LOCALE_PAUSE_DATA_OFF")) {
				intentSvc = new Intent(context, GreenPowerService.class)
	                     .setAction("org.telbelor.greenpower.api.action.ACTION_API_PAUSE")
	                     .putExtra("org.telbelor.greenpower.api.extra.EXTRA_DATA_CHANGE", "DATA_OFF");
			}
			else if (command.equals("ACTION_LOCALE_PAUSE_DATA_ON")) {
				intentSvc = new Intent(context, GreenPowerService.class)
	                     .setAction("org.telbelor.greenpower.api.action.ACTION_API_PAUSE")
	                     .putExtra("org.telbelor.greenpower.api.extra.EXTRA_DATA_CHANGE", "DATA_ON");
			}
			else if (command.equals("ACTION_LOCALE_RESUME")) {
				intentSvc = new Intent(context, GreenPowerService.class)
	                     .setAction("org.telbelor.greenpower.api.action.ACTION_API_RESUME");
			}

			// An unrecognised command leaves intentSvc null, and the broadcast is then ignored.
			if (null != intentSvc) {
				try {
	                // Every request is tagged with "Locale" as the client app before it is sent to
	                // the service.
	                PendingIntent
	                    .getService(context, 0, intentSvc.putExtra("org.telbelor.greenpower.api.extra.EXTRA_CLIENT_APP", "Locale"), PendingIntent.FLAG_UPDATE_CURRENT)
	                    .send();	
				}
				catch (PendingIntent.CanceledException e) {
					// send() fails if the PendingIntent has been cancelled. The request is then
					// dropped, and the failure is only logged.
					DebugLog.errorWithException(tag, "Exception: " + e.getMessage(), e);
				}
			}
		} /* end if isValid */
	}

	private String tag = getClass().getSimpleName();
}
