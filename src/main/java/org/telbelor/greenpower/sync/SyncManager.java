package org.telbelor.greenpower.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.os.Bundle;

import org.telbelor.greenpower.AppSettings;
import org.telbelor.greenpower.DebugLog;
import org.telbelor.greenpower.PowerAdapter;

/**
 * Sync manager for resuming syncing from other services in background, while taking care not to start syncing too often.
 * Forced syncs are only run once per minimum sync interval.
 */
public final class SyncManager
{
	private String tag = getClass().getSimpleName();
	private AppSettings settings;
	private PowerAdapter powerState;
	private AccountManager accountManager;
	/**
	 * Starts at 0, so the first forceSync call after process start passes the interval check.
	 */
	private long lastSyncTime;
	private static SyncManager instance;
	
	private SyncManager(Context context) {
		settings = AppSettings.getInstance(context);
		powerState = PowerAdapter.getInstance(context);
		accountManager = AccountManager.get(context);
	}
	
	/**
	 * Getter for singleton of manager reference
	 * @param context The context of the application.
	 * @return The full reference for usage with sync control.
	 */
	public static SyncManager getInstance(Context context)
	{
		if (instance == null)
		{
			// The application context is used so the process-wide instance is not tied to the
			// caller's context.
			instance = new SyncManager(context.getApplicationContext());
		}
		return instance;
	}
	
	/**
	 * Resume the sync everywhere.
	 * This adjusts the master autosync to the settings and the charging state, then requests a sync on every account with automatic sync enabled.
	 * Syncing is only forced once per minimum sync interval.
	 */
	public final void forceSync()
	{
		DebugLog.debug(tag, "forceSync()");
		final boolean chargingAndSyncOnCharge = settings.isSyncIfCharging() && powerState.isPluggedIn();
		
		// Autosync is switched off only when avoidance is wanted, it is currently on, and charging
		// does not override it.
		if (settings.isSyncAvoidAutosync() && ContentResolver.getMasterSyncAutomatically() && ! chargingAndSyncOnCharge)
		{
			ContentResolver.setMasterSyncAutomatically(false);
		}
		else if (chargingAndSyncOnCharge || (! settings.isSyncAvoidAutosync() && ! ContentResolver.getMasterSyncAutomatically()))
		{
			// Charging with sync-on-charge always turns it on; otherwise it is only restored when
			// avoidance is off and it is currently off.
			ContentResolver.setMasterSyncAutomatically(true);
		}
		
		// Only the per-account requests are rate-limited; the master switch above is adjusted on
		// every call.
		if (System.currentTimeMillis() - lastSyncTime > settings.getSyncMinPeriodMillis())
		{
			DebugLog.debug(tag, "syncing");
			Bundle bundle = new Bundle();
			// The key matches the framework's force-sync extra; one bundle is shared by every
			// request.
			bundle.putBoolean("force", true);
			for (SyncAdapterType type : ContentResolver.getSyncAdapterTypes())
			{
				Account[] accs = accountManager.getAccountsByType(type.accountType);
				for (int i = 0; i < accs.length; i++)
				{
					try
					{
						// A failure for one account is logged and the loop goes on with the rest.
						if (ContentResolver.getSyncAutomatically(accs[i], type.authority))
						{
							ContentResolver.requestSync(accs[i], type.authority, bundle);
						}
					}
					catch (Exception e)
					{
						DebugLog.warn(tag, "Account sync couldnt be started: " + e.getMessage());
					}
				}
			}
			// Taken after all requests, even failed ones, so the next interval starts from here.
			lastSyncTime = System.currentTimeMillis();
		}
		else
		{
			DebugLog.debug(tag, "Syncing was run already recently. Skipped");
		}
	}
	
	/**
	 * Cancel all sync active.
	 */
	public final void cancelSync()
	{
		DebugLog.debug(tag, "cancelSync()");
		try
		{
			// Null account and authority cancel sync for all accounts and authorities.
			ContentResolver.cancelSync(null, null);
			boolean chargingAndSyncOnCharge = settings.isSyncIfCharging() && powerState.isPluggedIn();
			
			// This path only ever turns autosync off; turning it back on happens in forceSync.
			if (settings.isSyncAvoidAutosync() && ContentResolver.getMasterSyncAutomatically() && ! chargingAndSyncOnCharge)
			{
				ContentResolver.setMasterSyncAutomatically(false);
			}
		}
		catch (Exception e)
		{
			DebugLog.warn(tag, "Sync couldnt be canceled: " + e.getMessage());
		}
	}
}
