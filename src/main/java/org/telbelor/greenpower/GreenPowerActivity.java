/*
 * Builds and keeps current a status screen of panels, one for each managed feature (service,
 * battery, Wi-Fi, mobile data, Bluetooth, GPS, apps, sync, traffic, day and night schedules, ads).
 * Each panel gets its text and background from AppSettings, ServiceStore and the feature flags in
 * AppLicenseManager. onCreate sets up the shared helpers, runs the version-code and startup-dialog
 * checks, and binds to GreenPowerService, starting it if it was not already running. onResume
 * rebuilds the whole screen with updateInformationScreen and registers a receiver for refresh,
 * restart, brightness and ad requests; onPause removes that receiver again. A second receiver
 * lives from onCreate to onDestroy and closes the screen on request, while tapping a panel opens
 * GreenPowerPreferenceActivity with an extra naming its section.
 */
package org.telbelor.greenpower;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.lang.reflect.Field;
import java.util.Locale;

import org.telbelor.greenpower.ads.AdHelper;
import org.telbelor.greenpower.ads.AdHelperFactory;
import org.telbelor.greenpower.brightness.BrightnessController;
import org.telbelor.greenpower.configuration.AppLicenseManager;
import org.telbelor.greenpower.configuration.FeatureRegistry;
import org.telbelor.greenpower.debug.DiagnosticsReport;
import org.telbelor.greenpower.dialog.DialogFactory;
import org.telbelor.greenpower.dialog.listener.MarketOnClickListener;
import org.telbelor.greenpower.licensing.LicenseVerifier;
import org.telbelor.greenpower.location.LocationProviderFactory;
import org.telbelor.greenpower.mobiledata.MobileDataAdapter;
import org.telbelor.greenpower.notification.NotificationController;
import org.telbelor.greenpower.R;
import org.telbelor.greenpower.storage.ServiceStore;

/**
 * Main information screen showing the state of every managed feature.
 */
public class GreenPowerActivity extends SherlockActivity implements ShareActionProvider.OnShareTargetSelectedListener
{

	/** Logging identifier */
	String		                       tag	                   = this.getClass ().getSimpleName ();

	/**
	 * all the background colors (day and night)
	 **/
	private static final int colorNeutral = R.drawable.bg_neutral;

	/**
	 * The feature panels in updateInformationScreen pick from these resources: a managed feature
	 * gets colorCritical while the service runs and colorActive while it is paused, an unmanaged
	 * one gets colorWarning or colorOk in those same two cases, and an unavailable or flag-locked
	 * one gets colorNeutral. The constants mix drawable and color resource ids, and
	 * setBackgroundResource accepts either kind.
	 */
	private static final int colorCritical = R.drawable.bg_red;

	private static final int colorWarning = R.drawable.bg_orange;

	private static final int colorOk = R.color.holo_blue_bright;

	/**
	 * Used for the service panel in the licensed case and for the battery group when the level is
	 * above 30.
	 */
	private static final int colorGood = R.color.holo_green_light;

	private static final int colorActive = R.drawable.bg_neutral;

	/**
	 * colorIdle and colorPaused are used only by the service panel: colorPaused while it runs in
	 * day mode, colorIdle while it runs at night.
	 */
	private static final int colorIdle = R.drawable.bg_idle;

	private static final int colorPaused = R.drawable.bg_paused;

	/* App parameters */

	/** Receiver registered while the Activity is visible */
	private VisibleReceiver	   visibleReceiver;

	/** Receiver registered for the whole lifetime of the Activity */
	private PermanentReceiver	permanentReceiver;

	/**
	 * Actions handled by VisibleReceiver. The filter is registered in onResume and unregistered in
	 * onPause, so these requests reach the Activity only while it is resumed.
	 */
	static final IntentFilter	visibleFilter;

	static {
		visibleFilter = new IntentFilter ();
		visibleFilter.addAction ("org.telbelor.greenpower.intent.ACTION_RESTART_ACTIVITY");
		visibleFilter.addAction ("org.telbelor.greenpower.intent.ACTION_UPDATE_INFOSCREEN");
		visibleFilter.addAction ("org.telbelor.greenpower.intent.ACTION_UPDATE_ADS");
		visibleFilter.addAction ("org.telbelor.greenpower.intent.ACTION_UPDATE_WINDOW_BRIGHTNESS");
	}

	/**
	 * Close requests handled by PermanentReceiver, registered once in onCreate and removed in
	 * onDestroy, so they still arrive while the screen is paused or stopped.
	 */
	static final IntentFilter	permanentFilter;

	static {
		permanentFilter = new IntentFilter ();
		permanentFilter.addAction ("org.telbelor.greenpower.intent.ACTION_CLOSE_ALL_SCREENS");
		permanentFilter.addAction ("org.telbelor.greenpower.intent.ACTION_CLOSE_ALL_FREE_SCREENS");
	}

	/** Manage application settings */
	private AppSettings		   displaySettings;

	/** Paused state of the service */
	private ServiceStore		serviceStore;

	/** Manager for power info */
	private PowerAdapter 		batteryInfo;

	/** Handle menu events */
	private MenuHandler			menuHandler;

	/** The menu */
	private Menu				menu;

	/** Facade for all radio management operations for the target device */
	private MobileDataAdapter	mobileDataAdapter;

	/**
	 * Read once in onCreate from mobileDataAdapter. When false, the mobile-data panel shows the
	 * unknown text on colorNeutral and isManageApn is never consulted.
	 */
	private boolean				apnSupported;

	/**
	 * Set true in onResume and false in onPause.
	 */
	private boolean				resumed;

	/** Connection between Service and Activity */
	private ServiceConnection	serviceConnection;

	/**
	 * Created in onCreate only when the Google license check feature is enabled, and otherwise
	 * left null. updateInformationScreen tests it for null before calling isAllowed.
	 */
	private LicenseVerifier		licenseChecker;

	/**
	 * Obtained first in onCreate, because the log tag suffix, the ad helper, the license checker
	 * and the ad label listener all read from it.
	 */
	private AppLicenseManager	appConfig;

	/**
	 * Assigned only when the ADS feature is on. Every use in this class is guarded by the same
	 * feature test.
	 */
	private AdHelper			adHelper;

	/**
	 * Formats a duration given in milliseconds as hours, minutes and seconds.
	 * 
	 * @param duration
	 * @return
	 */
	private String formatDuration (long duration)
	{
		// Worked example for 3,725,000 ms: minutes is 62.083..., so ihours is 1, iminutes is
		// 62.083 % 60 truncated to 2, and iseconds is floor(3725 - (60 + 2) * 60) = 5, giving "1"
		// + hu + "2" + mi + "5" + se. Any part equal to zero is left out, so zero or anything
		// under one second returns the empty string.
		String todayString = "";
		double minutes = duration / 1000.0 / 60.0;
		int ihours = (int) Math.floor (minutes / 60.0);
		// The remainder is taken on the fractional minute count and then truncated, which drops
		// the seconds. The next step recovers them by subtracting the whole hours and minutes from
		// the total seconds.
		int iminutes = (int) (minutes % 60.0);
		int iseconds = (int) Math.floor (duration / 1000.0 - (ihours * 60.0 + iminutes) * 60.0);

		if (ihours > 0)
		{
			todayString = ihours + getString (R.string.hu);
		}
		if (iminutes > 0)
		{
			todayString += iminutes + getString (R.string.mi);
		}
		if (iseconds > 0)
		{
			todayString += iseconds + getString (R.string.se);
		}

		return todayString;
	}

	/**
	 * Shows either the pause or the paused menu item, depending on the service state.
	 */
	private void updateActionBar ()
	{
		DebugLog.debug (tag, "updateActionBar()");

		// The title is cleared on every call, and this runs on each screen rebuild and each menu
		// creation.
		this.getSupportActionBar ().setTitle("");

		try
		{
			// menu is set only by onCreateOptionsMenu. Before that, or if either item is absent
			// from the inflated menus, the lookup throws and the catch logs it instead of failing
			// the caller.
			MenuItem pauseItem = menu.findItem (R.id.menuDialog20);
			MenuItem resumeItem = menu.findItem (R.id.menuResume);

			boolean isPaused = serviceStore.isServicePaused();
			// Exactly one of the two items ends up visible: pause while running, resume while
			// paused.
			pauseItem.setVisible (!isPaused);
			resumeItem.setVisible (isPaused);
		}
		catch (Exception e)
		{
			DebugLog.info (tag, "Exception: " + e.getMessage ());
		}
	}

	/**
	 * Check if the service is running - we <b>don't</b> want to start it.
	 * 
	 * @return <code>true</code> if the service is running
	 */
	private boolean isServiceRunning ()
	{
		// Check if the service is running...
		ActivityManager manager = (ActivityManager) this.getSystemService (Context.ACTIVITY_SERVICE);
		// Walks every running service the system reports and compares its class name with
		// GreenPowerService's fully qualified name. onCreate calls this before binding, because
		// the bind there does not create the service.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices (Integer.MAX_VALUE))
		{
			if (GreenPowerService.class.getName ().equals (service.service.getClassName ()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Restarts the Activity.
	 */
	protected final void restart ()
	{
		DebugLog.verbose (tag, "restart");
		try
		{
			// A failure here is only logged and does not stop the restart.
			this.invalidateOptionsMenu ();
		}
		catch (Exception e)
		{
			DebugLog.errorWithException (tag, "invalidateOptionsMenu exception: " + e.getMessage (), e);
		}

		// Finishing first and then starting a fresh instance of the same class recreates the
		// screen, so a locale change applied in onCreate takes effect in the new instance.
		finish ();
		Intent activityIntent = new Intent (GreenPowerActivity.this, GreenPowerActivity.this.getClass ());
		startActivity (activityIntent);
	}

	/**
	 * Rebuilds the information screen from the current settings.
	 */
	public final void updateInformationScreen ()
	{
		DebugLog.debug (tag, "updateInformationScreen()");

		// The layout is inflated again on every call, which replaces all views. That is why each
		// panel's text, colour and click listener are set again below instead of being updated in
		// place.
		setContentView (R.layout.main);
		updateActionBar ();

		final TextView service = (TextView) findViewById (R.id.info_service_status);

		// In the licensed case only the service panel's text, icon and colour are set. The battery
		// value, battery colour and the listeners on the battery group and service panel keep the
		// freshly inflated defaults.
		if (appConfig != null && AppLicenseManager.isFeatureEnabled (AppLicenseManager.Feature.GOOGLE_LICENSE_CHECK) &&
			licenseChecker != null && licenseChecker.isAllowed (false))
		{
			// premium
			service.setText (this.getString (R.string.licensed));
			service.setCompoundDrawablesWithIntrinsicBounds (0, R.drawable.check_buttongreen, 0, 0);
			service.setBackgroundResource (colorGood);
		}
		else
		{
			// Paused is checked before day or night, so a paused service shows the paused state
			// whatever the time of day.
			if (serviceStore.isServicePaused ())
			{
				// paused
				service.setText (this.getString (R.string.paused));
				service.setCompoundDrawablesWithIntrinsicBounds (0, R.drawable.pause_button2, 0, 0);
				service.setBackgroundResource (colorActive);
			}
			else if (displaySettings.isDay ())
			{
				service.setText (this.getString (R.string.running));
				service.setCompoundDrawablesWithIntrinsicBounds (0, R.drawable.actionbar_start_up, 0, 0);
				service.setBackgroundResource (colorPaused);
			}
			else
			{
				service.setText (this.getString (R.string.running_night));
				service.setCompoundDrawablesWithIntrinsicBounds (0, R.drawable.night_mode, 0, 0);
				service.setBackgroundResource (colorIdle);
			}
			final TextView btvalue = (TextView) findViewById (R.id.info_battery_value);
			btvalue.setText (batteryInfo.getBatteryLevel () + "%");

			final ViewGroup batterylayout = (ViewGroup) findViewById (R.id.info_battery_group);

			/* set the color of the widget according to how much baterry is left */
			int battlevel = batteryInfo.getBatteryLevel ();
			// A negative level is treated as unknown and gets the critical background.
			if (battlevel >= 0)
			{
				// Thresholds traced: a level of 15 or below gets colorCritical, 16 to 30 gets
				// colorWarning, and 31 and above gets colorGood.
				if (battlevel <= 15)
				{
					batterylayout.setBackgroundResource (colorCritical);
				}
				else if (battlevel <= 30)
				{
					batterylayout.setBackgroundResource (colorWarning);
				}
				else
				{
					batterylayout.setBackgroundResource (colorGood);
				}
			}
			else
			{
				batterylayout.setBackgroundResource (colorCritical);
			}
			// Tapping the battery group hands off to MenuHandler.openBatteryGauge.
			final View.OnClickListener oclb = new View.OnClickListener ()
			{

				@Override
				public final void onClick (final View v)
				{
					MenuHandler.openBatteryGauge (GreenPowerActivity.this);
				}

			};
			findViewById (R.id.info_battery_group).setOnClickListener (oclb);

			service.setOnClickListener (new View.OnClickListener ()
			{

				@Override
				public final void onClick (final View v)
				{
					// The tap sends ACTION_MENU_PAUSE_PRESSED to GreenPowerService and does not
					// change ServiceStore here. The panel text changes only on a later rebuild,
					// such as an ACTION_UPDATE_INFOSCREEN broadcast or the next onResume.
					Intent serviceIntent = new Intent (GreenPowerActivity.this, GreenPowerService.class);
					serviceIntent.setAction ("ACTION_MENU_PAUSE_PRESSED");
					startService (serviceIntent);
				}

			});

		}

		// The settings icon is wired outside the license branch, so it works in every state. It
		// and each panel below open GreenPowerPreferenceActivity with request code 0 and a KEY_
		// extra that selects the section.
		final ImageView set = (ImageView) findViewById (R.id.info_settings);
		set.setOnClickListener (new View.OnClickListener ()
		{

			@Override
			public final void onClick (final View v)
			{
				final Intent intent = new Intent (GreenPowerActivity.this, GreenPowerPreferenceActivity.class);
				intent.putExtra ("KEY_OTHER_SETTINGS", true);
				startActivityForResult (intent, 0);
			}

		});

		final TextView wifi = (TextView) findViewById (R.id.info_wifi);
		String wifivalue;
		int wifibg;
		// Each feature panel picks one of four states: managed and running, managed and paused,
		// unmanaged while paused, or unmanaged while running. Each state has its own string and
		// background.
		if (displaySettings.isManageWifi ())
		{
			if (serviceStore.isServicePaused ())
			{
				wifibg = colorActive;
				wifivalue = this.getString (R.string.wifi_value_managed_paused);
			}
			else
			{
				wifibg = colorCritical;
				wifivalue = this.getString (R.string.wifi_value_managed);
			}

		}
		else
		{
			wifivalue = this.getString (R.string.wifi_value_unmanaged);
			wifibg = serviceStore.isServicePaused () ? colorOk : colorWarning;
		}
		wifi.setBackgroundResource (wifibg);
		wifi.setText (wifivalue);
		wifi.setTextColor (Color.WHITE);
		wifi.setOnClickListener (new View.OnClickListener ()
		{

			@Override
			public final void onClick (final View v)
			{
				final Intent intent = new Intent (GreenPowerActivity.this, GreenPowerPreferenceActivity.class);
				intent.putExtra ("KEY_WIFI_SETTINGS", true);
				startActivityForResult (intent, 0);
			}

		});

		TextView mdata = (TextView) findViewById (R.id.info_mobiledata);
		String mdatavalue;
		int mdatabg;
		// An unsupported APN method takes precedence, so the unknown text is shown whatever the
		// management setting says.
		if (!apnSupported)
		{
			mdatavalue = this.getString (R.string.mdata_value_unknown);
			mdatabg = colorNeutral;
		}
		else if (displaySettings.isManageApn ())
		{
			if (serviceStore.isServicePaused ())
			{
				mdatavalue = this.getString (R.string.mdata_value_managed_paused);
				mdatabg = colorActive;
			}
			else
			{
				mdatavalue = this.getString (R.string.mdata_value_managed);
				mdatabg = colorCritical;
			}
		}
		else
		{
			mdatavalue = this.getString (R.string.mdata_value_unmanaged);
			mdatabg = serviceStore.isServicePaused () ? colorOk : colorWarning;
		}
		mdata.setBackgroundResource (mdatabg);
		mdata.setText (mdatavalue);
		mdata.setTextColor (Color.WHITE);
		mdata.setOnClickListener (new View.OnClickListener ()
		{

			@Override
			public final void onClick (final View v)
			{
				final Intent intent = new Intent (GreenPowerActivity.this, GreenPowerPreferenceActivity.class);
				intent.putExtra ("KEY_MOBILE_DATA_SETTINGS", true);
				startActivityForResult (intent, 0);
			}

		});

		TextView bluetooth = (TextView) findViewById (R.id.info_bluetooth);
		String bluetoothvalue;
		int bluetoothbg;
		// Without the BLUETOOTH feature the panel shows the unmanaged text plus the premium label
		// on colorNeutral, whatever isManageBluetooth returns.
		if (AppLicenseManager.isFeatureEnabled (AppLicenseManager.Feature.BLUETOOTH))
		{
			if (displaySettings.isManageBluetooth ())
			{
				if (serviceStore.isServicePaused ())
				{
					bluetoothvalue = this.getString (R.string.bluetooth_value_managed_paused);
					bluetoothbg = colorActive;
				}
				else
				{
					bluetoothvalue = this.getString (R.string.bluetooth_value_managed);
					bluetoothbg = colorCritical;
				}
			}
			else
			{
				bluetoothvalue = this.getString (R.string.bluetooth_value_unmanaged);
				bluetoothbg = serviceStore.isServicePaused () ? colorOk : colorWarning;
			}
		}
		else
		{
			bluetoothvalue = this.getString (R.string.bluetooth_value_unmanaged) + "\n" + this.getString (R.string.premium);
			bluetoothbg = colorNeutral;
		}
		bluetooth.setOnClickListener (new View.OnClickListener ()
		{

			@Override
			public final void onClick (final View v)
			{
				final Intent intent = new Intent (GreenPowerActivity.this, GreenPowerPreferenceActivity.class);
				intent.putExtra ("KEY_BT_SETTINGS", true);
				startActivityForResult (intent, 0);
			}

		});
		bluetooth.setBackgroundResource (bluetoothbg);
		bluetooth.setText (bluetoothvalue);
		bluetooth.setTextColor (Color.WHITE);

		TextView gps = (TextView) findViewById (R.id.info_gps);
		// when GPS is removed the hidden view keeps the bluetooth values
		String gpsvalue = bluetoothvalue;
		int gpsbg = bluetoothbg;

		// With REMOVE_GPS the GPS management setting is also switched off in AppSettings, so on
		// every rebuild the panel is hidden and the behaviour is disabled together.
		if (AppLicenseManager.isFeatureEnabled (AppLicenseManager.Feature.REMOVE_GPS))
		{
			displaySettings.disableManageGps ();
			gps.setVisibility (View.GONE);
		}
		else
		{
			if (displaySettings.isManageGps ())
			{
				if (serviceStore.isServicePaused ())
				{
					gpsbg = colorActive;
					gpsvalue = this.getString (R.string.gps_value_managed_paused);
				}
				else
				{
					gpsbg = colorCritical;
					gpsvalue = this.getString (R.string.gps_value_managed);
				}
			}
			else
			{
				gpsvalue = this.getString (R.string.gps_value_unmanaged);
				gpsbg = serviceStore.isServicePaused () ? colorOk : colorWarning;
			}

		}
		gps.setBackgroundResource (gpsbg);
		gps.setText (gpsvalue);
		gps.setTextColor (Color.WHITE);
		gps.setOnClickListener (new View.OnClickListener ()
		{

			@Override
			public final void onClick (final View v)
			{
				final Intent intent = new Intent (GreenPowerActivity.this, GreenPowerPreferenceActivity.class);
				intent.putExtra ("KEY_GPS_SETTINGS", true);
				startActivityForResult (intent, 0);
			}

		});

		TextView apps = (TextView) findViewById (R.id.info_apps);
		String appsvalue;
		int appsbg;

		// Follows the same flag-locked pattern as Bluetooth: without the APPS feature,
		// isEnableApps is ignored and the premium label is appended.
		if (AppLicenseManager.isFeatureEnabled (AppLicenseManager.Feature.APPS))
		{
			if (displaySettings.isEnableApps ())
			{
				if (serviceStore.isServicePaused ())
				{
					appsvalue = this.getString (R.string.apps_value_enabled_paused);
					appsbg = colorActive;
				}
				else
				{
					appsvalue = this.getString (R.string.apps_value_enabled_running);
					appsbg = colorCritical;
				}
			}
			else
			{
				appsvalue = this.getString (R.string.apps_value_disabled);
				appsbg = serviceStore.isServicePaused () ? colorOk : colorWarning;
			}
		}
		else
		{
			appsvalue = this.getString (R.string.apps_value_disabled) + "\n" + this.getString (R.string.premium);
			appsbg = colorNeutral;
		}
		apps.setOnClickListener (new View.OnClickListener ()
		{

			@Override
			public final void onClick (final View v)
			{
				final Intent intent = new Intent (GreenPowerActivity.this, GreenPowerPreferenceActivity.class);
				intent.putExtra ("KEY_APPS_SETTINGS", true);
				startActivityForResult (intent, 0);
			}

		});
		apps.setBackgroundResource (appsbg);
		apps.setText (appsvalue);
		apps.setTextColor (Color.WHITE);

		// Enabled Background, sync, ...
		TextView sync = (TextView) findViewById (R.id.info_sync);

		String syncvalue;
		int syncbg;
		// isSyncForce alone decides managed versus unmanaged for the sync panel. The paused state
		// then picks the variant.
		if (displaySettings.isSyncForce ())
		{
			if (serviceStore.isServicePaused ())
			{
				syncvalue = this.getString (R.string.sync_value_managed_paused);
				syncbg = colorActive;
			}
			else
			{
				syncvalue = this.getString (R.string.sync_value_managed);
				syncbg = colorCritical;
			}

		}
		else
		{
			syncvalue = this.getString (R.string.sync_value_unmanaged);
			syncbg = serviceStore.isServicePaused () ? colorOk : colorWarning;
		}
		sync.setText (syncvalue);
		sync.setBackgroundResource (syncbg);
		sync.setTextColor (Color.WHITE);
		sync.setOnClickListener (new View.OnClickListener ()
		{

			@Override
			public final void onClick (final View v)
			{
				final Intent intent = new Intent (GreenPowerActivity.this, GreenPowerPreferenceActivity.class);
				intent.putExtra ("KEY_SYNC_SETTINGS", true);
				startActivityForResult (intent, 0);
			}

		});

		TextView traffic = (TextView) findViewById (R.id.info_traffic);

		String trafficvalue;
		int trafficbg;
		// isCheckTraffic decides managed versus unmanaged for the traffic panel, with the same
		// four-state colouring as the others.
		if (displaySettings.isCheckTraffic ())
		{
			if (serviceStore.isServicePaused ())
			{
				trafficvalue = this.getString (R.string.traffic_value_managed_paused);
				trafficbg = colorActive;
			}
			else
			{
				trafficvalue = this.getString (R.string.traffic_value_managed);
				trafficbg = colorCritical;
			}
		}
		else
		{
			trafficvalue = this.getString (R.string.traffic_value_unmanaged);
			trafficbg = serviceStore.isServicePaused () ? colorOk : colorWarning;
		}
		traffic.setText (trafficvalue);
		traffic.setBackgroundResource (trafficbg);
		traffic.setTextColor (Color.WHITE);
		traffic.setOnClickListener (new View.OnClickListener ()
		{

			@Override
			public final void onClick (final View v)
			{
				final Intent intent = new Intent (GreenPowerActivity.this, GreenPowerPreferenceActivity.class);
				intent.putExtra ("KEY_TRAFFIC_SETTINGS", true);
				startActivityForResult (intent, 0);
			}

		});

		// time
		BoundPair time = displaySettings.getCurrentDaySchedule ();
		// The current day schedule and the common schedule are fetched once and feed both the day
		// and night summaries. The two formatRange calls differ only in their third argument.
		BoundPair common = displaySettings.getCommonSchedule ();
		String daytime;
		if (AppLicenseManager.isFeatureEnabled (AppLicenseManager.Feature.NIGHT_MODE) && displaySettings.isEnableNight ())
		{
			daytime = BoundPair.formatRange (time, common, false, true);
		}
		else
		{
			// Without night mode both licensed and enabled, the day range covers the full 24
			// hours.
			daytime = "00:00 - 24:00";
		}

		String daysummary;
		// The off-duration default is tested before the on-duration default, so when both are
		// defaults only the first description appears. Otherwise both durations go through
		// formatDuration, labelled with the bluetooth and wifi strings.
		if (displaySettings.isWirelessOffDurationDefault ())
		{
			daysummary = daytime + "\n" + this.getString (R.string.report_desc2_desc);
		}
		else if (displaySettings.isWirelessOnDurationDefault ())
		{
			daysummary = daytime + "\n" + this.getString (R.string.report_desc2_desc2);
		}
		else
		{
			daysummary = daytime + "\n" + this.getString (R.string.bluetooth) + " " + formatDuration (displaySettings.getWirelessOnDuration ()) + " - " +
				this.getString (R.string.wifi) + " " + formatDuration (displaySettings.getWirelessOffDuration ());
		}
		if (displaySettings.isWirelessOnIfPowerOn ())
		{
			daysummary += "\n" + this.getString (R.string.always_columns_n);
		}

		// At most one screen-toggle description is appended. Any other policy value adds nothing.
		if (displaySettings.getScreenTogglePolicyDay () == AppSettings.ScreenTogglePolicy.UNLOCK)
		{
			daysummary += "\n" + this.getString (R.string.screen_toggle_policy_unlock_desc);
		}
		else if (displaySettings.getScreenTogglePolicyDay () == AppSettings.ScreenTogglePolicy.UNLOCK_TIMEOUT)
		{
			daysummary += "\n" + this.getString (R.string.screen_toggle_policy_unlock_timeout_desc);
		}
		else if (displaySettings.getScreenTogglePolicyDay () == AppSettings.ScreenTogglePolicy.ON)
		{
			daysummary += "\n" + this.getString (R.string.screen_toggle_policy_on_desc);
		}
		TextView day = (TextView) findViewById (R.id.panel_day_info);
		day.setText (daysummary);
		// The day panel always uses colorCritical, regardless of the pause state.
		day.setBackgroundResource (colorCritical);
		day.setOnClickListener (new View.OnClickListener ()
		{

			@Override
			public final void onClick (final View v)
			{
				Intent intent = new Intent (GreenPowerActivity.this, GreenPowerPreferenceActivity.class);
				intent.putExtra ("KEY_DAY_SETTINGS", true);
				startActivityForResult (intent, 0);
			}

		});

		// Night
		String nightsummary;
		int nightbg;
		// The feature flag is tested before the user setting, so an unlicensed night mode shows
		// only the premium label even when isEnableNight is true.
		if (!AppLicenseManager.isFeatureEnabled (AppLicenseManager.Feature.NIGHT_MODE))
		{
			nightbg = colorNeutral;
			nightsummary = this.getString (R.string.premium);
		}
		else if (!displaySettings.isEnableNight ())
		{
			nightbg = colorNeutral;
			nightsummary = this.getString (R.string.night_summary_disabled);
		}
		else
		{
			nightbg = colorCritical;
			nightsummary = BoundPair.formatRange (time, common, true, true);

			// When everything is off at night, the duration, power and screen policy lines are
			// skipped. Only the all-off text, with or without airplane mode, is appended.
			if (displaySettings.isNightAllOff ())
			{
				if (displaySettings.isNightAirplane ())
				{
					nightsummary += "\n" + this.getString (R.string.night_summary_all_off_airplane);
				}
				else
				{
					nightsummary += "\n" + this.getString (R.string.night_summary_all_off);
				}
			}
			else
			{
				if (displaySettings.isWirelessOffDurationNightDefault ())
				{
					nightsummary += "\n" + this.getString (R.string.report_desc2_desc);
				}
				else if (displaySettings.isWirelessOnDurationNightDefault ())
				{
					nightsummary += "\n" + this.getString (R.string.report_desc2_desc2);
				}
				else
				{
					nightsummary += "\n" + this.getString (R.string.bluetooth) + " " +
						formatDuration (displaySettings.getWirelessOnDurationNight ()) + " - " + this.getString (R.string.wifi) + " " +
						formatDuration (displaySettings.getWirelessOffDurationNight ());
				}

				if (displaySettings.isWirelessOnIfPowerOnNight ())
				{
					nightsummary += "\n" + this.getString (R.string.always_columns_n);
				}

				if (displaySettings.getScreenTogglePolicyNight () == AppSettings.ScreenTogglePolicy.UNLOCK)
				{
					nightsummary += "\n" + this.getString (R.string.screen_toggle_policy_unlock_desc);
				}
				else if (displaySettings.getScreenTogglePolicyNight () == AppSettings.ScreenTogglePolicy.UNLOCK_TIMEOUT)
				{
					nightsummary += "\n" + this.getString (R.string.screen_toggle_policy_unlock_timeout_desc);
				}
				else if (displaySettings.getScreenTogglePolicyNight () == AppSettings.ScreenTogglePolicy.ON)
				{
					nightsummary += "\n" + this.getString (R.string.screen_toggle_policy_on_desc);
				}
			}
		}
		TextView night = (TextView) findViewById (R.id.panel_night_info);
		night.setBackgroundResource (nightbg);
		night.setText (nightsummary);
		night.setOnClickListener (new View.OnClickListener ()
		{

			@Override
			public final void onClick (final View v)
			{
				Intent intent = new Intent (GreenPowerActivity.this, GreenPowerPreferenceActivity.class);
				intent.putExtra ("KEY_NIGHT_SETTINGS", true);
				startActivityForResult (intent, 0);
			}

		});

		RelativeLayout adLayout = (RelativeLayout) findViewById (R.id.info_ad_layout);
		// The premium label's listener class is loaded by name from appConfig and instantiated
		// reflectively. A missing class, a missing no-argument constructor or a class that is not
		// a MarketOnClickListener ends in the catch. Because placing the ad shares that try, the
		// ad is then not placed either.
		if (adLayout != null && AppLicenseManager.isFeatureEnabled (AppLicenseManager.Feature.ADS))
		{
			try
			{
				TextView getPremiumAdLabel = (TextView) findViewById (R.id.ad_label);
				if (getPremiumAdLabel != null)
				{
					MarketOnClickListener listener = (MarketOnClickListener) Class.forName (appConfig.getPrimaryListenerClass()).newInstance ();
					listener.setActivity (this);
					listener.setURL (appConfig.getPremiumMarketUrl());
					getPremiumAdLabel.setOnClickListener (listener);
				}

				adHelper.putAdViewOnLayout (this, adLayout);
			}
			catch (Exception e)
			{
				DebugLog.warn (tag, "Exception: " + e.getMessage ());
			}
		}
		else if (adLayout != null && !AppLicenseManager.isFeatureEnabled (AppLicenseManager.Feature.ADS))
		{
			// With ads off the container is hidden so it takes no space.
			adLayout.setVisibility (View.GONE);
		}

	}

	/**
	 * Called when the currently focused activity, for which you would like to receive a result when it finishes, finishes.
	 * 
	 * @param requestCode
	 *            Integer identifier of the sub-activity
	 * @param resultCode
	 *            Integer result code it returned, or CANCELLED
	 * @param data
	 *            Any data it sent back
	 */
	@Override
	protected void onActivityResult (final int requestCode, final int resultCode, final Intent data)
	{

		DebugLog.info (tag, "onActivityResult():" + resultCode);

		// Every settings screen is started with request code 0, so only the result code is
		// examined. Result code 2 closes this screen too.
		if (resultCode == 2)
		{
			DebugLog.debug (tag, "finish !!!");
			this.finish ();
		}

	}

	/**
	 * Rebuilds the screen and the ad view after a configuration change.
	 * 
	 * @param config
	 *            The new configuration
	 */
	@Override
	public void onConfigurationChanged (final Configuration config)
	{
		super.onConfigurationChanged (config);
		DebugLog.error (tag, "onConfigurationChanged");
		// Anything is rebuilt only when ads are enabled. The ad view is detached and destroyed
		// first so that updateInformationScreen, which inflates the layout again, can place a new
		// one. Without ads the existing views are kept.
		if (AppLicenseManager.isFeatureEnabled (AppLicenseManager.Feature.ADS))
		{
			try
			{
				adHelper.removeAdViewFromParentLayout (this);
				adHelper.destroyAdView ();
				updateInformationScreen ();
			}
			catch (Exception e)
			{
				DebugLog.warnWithException (tag, "Banner exception: " + e, e);
			}
		}
	}

	/**
	 * Sets up the helpers, shows the startup dialogs and binds to the service.
	 * 
	 * @param savedInstanceState
	 *            Gets android state info
	 */
	@Override
	protected void onCreate (final Bundle savedInstanceState)
	{

		super.onCreate (savedInstanceState);

		final Locale l = Locale.getDefault ();
		DebugLog.info (tag, "onCreate() locale at startup=" + l);

		// Has to come first: the tag suffix, the ad helper and the license checker below all use
		// it.
		appConfig = AppLicenseManager.getInstance(this);
		
		// Appending the store name here means every later log line from this instance carries it.
		tag = tag + appConfig.getStoreName();

		displaySettings = AppSettings.getInstance (this);
		serviceStore = new ServiceStore(this);
		batteryInfo = PowerAdapter.getInstance (this);
		menuHandler = new MenuHandler (this);

		mobileDataAdapter = org.telbelor.greenpower.mobiledata.MobileDataAdapterFactory.create (this);

		if (AppLicenseManager.isFeatureEnabled (AppLicenseManager.Feature.ADS))
		{
			// The ad helper is built from the last known location, and only when ads are enabled;
			// otherwise adHelper stays null.
			adHelper = AdHelperFactory.getAdHelper (LocationProviderFactory.getProvider (this).getLastLocation (), appConfig);
		}

		LocaleUpdater upd = new LocaleUpdater (this);
		boolean changed = upd.applyLocale (this);
		if (changed)
		{
			// language changed, restart activity
			restart ();
		}

		apnSupported = mobileDataAdapter.isApnSupported ();

		// check the license
		try
		{
			if (appConfig != null && AppLicenseManager.isFeatureEnabled (AppLicenseManager.Feature.GOOGLE_LICENSE_CHECK))
			{
				// Any failure while building the verifier is logged and leaves licenseChecker
				// null, which the info screen treats as unlicensed.
				this.licenseChecker = new LicenseVerifier (this);
			}
		}
		catch (Exception e3)
		{
			DebugLog.warnWithException (tag, "exception17" + e3, e3);
		}

		DebugLog.info (tag, new DiagnosticsReport (this).buildReport (false, false));

		try
		{
			DebugLog.verbose (tag, "register mPermanentReceiver");
			permanentReceiver = new PermanentReceiver ();
			// Registered here and unregistered in onDestroy, which ties this receiver to the
			// Activity's whole lifetime.
			this.registerReceiver (permanentReceiver, permanentFilter);
		}
		catch (Exception e)
		{
			DebugLog.warnWithException (tag, "onCreate() mPermanentReceiver exception: " + e, e);
		}

		// When the app-of-the-day setting is on, feature flags are overridden in FeatureRegistry,
		// open preference screens are told to close, and the notification is refreshed with the
		// new flags.
		if (displaySettings.isAppOfTheDay ())
		{
			FeatureRegistry.enable (AppLicenseManager.Feature.WIDGET);
			FeatureRegistry.enable (AppLicenseManager.Feature.NIGHT_MODE);
			FeatureRegistry.enable (AppLicenseManager.Feature.APPS);
			FeatureRegistry.disable (AppLicenseManager.Feature.ADS);
			FeatureRegistry.disable (AppLicenseManager.Feature.GET_PREMIUM);
			FeatureRegistry.enable (AppLicenseManager.Feature.CUSTOM_NOTIF);
			FeatureRegistry.disable (AppLicenseManager.Feature.PURCHASE_FEATURES);
			FeatureRegistry.disable (AppLicenseManager.Feature.CHECK_FREE_PRESENT);
			FeatureRegistry.disable (AppLicenseManager.Feature.CHECK_PRO_PRESENT);
			FeatureRegistry.disable (AppLicenseManager.Feature.GOOGLE_LICENSE_CHECK);
			FeatureRegistry.enable (AppLicenseManager.Feature.LOCATION_BASED_WIFI);
			sendBroadcast (new Intent ("org.telbelor.greenpower.intent.ACTION_CLOSE_ALL_PREF_SCREENS"));
			NotificationController.getInstance (getApplicationContext()).updateNotification(true);
		}

		// ask the user to rate more than 2 days later
		PackageInfo pInfo;
		try
		{
			pInfo = getPackageManager ().getPackageInfo (getApplicationInfo ().packageName, PackageManager.GET_META_DATA);
			int newVersionCode = pInfo.versionCode;
			// A code of 0 is raised to 1 because a stored value of 0 means nothing has been stored
			// yet, which marks the first start after install.
			if (newVersionCode == 0)
			{
				newVersionCode = 1;
			}
			int storedVersionCode = displaySettings.getStoredVersionCode ();
			DebugLog.info (tag, "newVersionCode=" + newVersionCode + ", storedVersionCode=" + storedVersionCode);

			// Traced cases: stored 0 is a fresh install, handled further down. Stored 5 with
			// installed 6 is an upgrade, which resets the rate timer, records the upgrade and may
			// show dialog 7. Stored 6 with installed 6 falls through to the rate check.
			if (storedVersionCode != 0)
			{
				// new version: reset the rate timer and show the release log
				if (newVersionCode != storedVersionCode)
				{
					displaySettings.setRatePopupShownTime (System.currentTimeMillis ());
					displaySettings.setAppUpgraded ();
					if (AppLicenseManager.isFeatureEnabled (AppLicenseManager.Feature.SHOW_RELEASE_LOG))
					{
						this.showDialog (7);
					}
				}
				else
				{
					// after more than 2 days
					Long timeLong = Long.valueOf (System.currentTimeMillis () - displaySettings.getRatePopupShownTime ());

					// 172800000 ms is 48 hours. The rate dialog needs that long since the timer
					// was last reset, the do-not-show flag cleared and an upgrade recorded.
					// Showing it resets the timer, so it cannot appear again within the next 48
					// hours.
					if (timeLong > 172800000L && !displaySettings.isRatePopupDontShow () && displaySettings.isAppUpgraded ())
					{
						displaySettings.setRatePopupShownTime (System.currentTimeMillis ());
						this.showDialog (17);
					}
				}
			}

			// Until the EULA is approved dialog 12 is shown on each start. When online links are
			// disabled the EULA is instead marked approved without a dialog.
			if (!displaySettings.isEulaApproved ())
			{
				if (!AppLicenseManager.isFeatureEnabled (AppLicenseManager.Feature.NO_ONLINE_LINKS))
				{
					this.showDialog (12);
				}
				else
				{
					displaySettings.setEulaApproved ();
				}

			}

			// first start after a new install
			if (storedVersionCode == 0)
			{
				// On a fresh install, APN management and its notification are switched off if no
				// mobile data connection is up at that moment.
				if (!mobileDataAdapter.isMobileDataConnected ())
				{
					displaySettings.setManageApn (false);
					displaySettings.disableNotifApnMgmt ();
				}
				displaySettings.setRatePopupShownTime (System.currentTimeMillis ());

				// One device, matched by both manufacturer and device name, is switched to the APN
				// toggle method.
				if ("HTC".equalsIgnoreCase (Build.MANUFACTURER) && "pyramid".equalsIgnoreCase (Build.DEVICE))
				{
					displaySettings.setMobileDataToggleMethod (AppSettings.MobileDataToggleMethod.APN);
				}

			}
			
			displaySettings.initWifiScreenOffPolicy();

			// Stored on every start, so the next start compares against the version running now.
			displaySettings.setStoredVersionCode (newVersionCode);
			DebugLog.verbose (tag, "setStoredVersionCode:" + newVersionCode);

		}
		catch (PackageManager.NameNotFoundException e)
		{
			// If the package lookup fails, the whole block is skipped, including the EULA check
			// and storing the version.
			DebugLog.errorWithException (tag, "Exception: " + e.getMessage (), e);
		}

		// force the overflow menu even on devices with a menu key
		try
		{
			// Reflection sets the private static field of ViewConfiguration to false so the action
			// bar shows its overflow menu. If the field does not exist, getDeclaredField throws
			// and the catch logs it.
			ViewConfiguration config = ViewConfiguration.get (this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField ("sHasPermanentMenuKey");
			if (menuKeyField != null)
			{
				menuKeyField.setAccessible (true);
				menuKeyField.setBoolean (config, false);
			}
		}
		catch (Exception ex)
		{
			DebugLog.warn (tag, "getOverflowMenu exception: " + ex.getMessage ());
		}

		DebugLog.info (tag, "bindService()");

		// Sampled before binding, because bindService with flags 0 does not create the service. It
		// is started with ACTION_STARTED_BY_ACTIVITY only when it was not already running.
		final boolean wasRunning = isServiceRunning ();
		DebugLog.info (tag, "isServiceRunning: " + wasRunning);

		final Intent boundIntent = new Intent (GreenPowerActivity.this, GreenPowerService.class);
		// The connection only logs, and nothing from the binder is kept. It is held in a field so
		// onDestroy can unbind with the same object.
		serviceConnection = new ServiceConnection ()
		{

			@Override
			public void onServiceConnected (final ComponentName className, final IBinder service)
			{
				DebugLog.info (tag, "onServiceConnected()");
			}

			@Override
			public void onServiceDisconnected (final ComponentName className)
			{
				DebugLog.info (tag, "onServiceDisconnected()");
			}

		};

		DebugLog.info (tag, "binding...");
		bindService (boundIntent, serviceConnection, 0);

		// Start the service...
		if (!wasRunning)
		{
			boundIntent.setAction ("ACTION_STARTED_BY_ACTIVITY");
			startService (boundIntent);
		}

		DebugLog.info (tag, "isServiceRunning: " + isServiceRunning ());
		DebugLog.info (tag, "onCreate() end");

	}

	@Override
	protected Dialog onCreateDialog (final int id)
	{
		// Every showDialog id used in this class is turned into a dialog here by DialogFactory.
		// The framework calls this once per id and reuses the dialog it returns.
		DialogFactory factory = new DialogFactory (this);
		return factory.createDialog(id);
	}

	/**
	 * Inflates the menus enabled for this configuration.
	 * 
	 * @param menu
	 *            The options menu in which you place your items.
	 * 
	 * @return You must return true for the menu to be displayed; if you return false it will not be shown.
	 */
	@Override
	public boolean onCreateOptionsMenu (final Menu menu)
	{
		DebugLog.verbose (tag, "onCreateOptionsMenu");
		// Kept so updateActionBar can later toggle the pause and resume items.
		this.menu = menu;

		final MenuInflater inflater = getSupportMenuInflater();
		// The inflation order fixes the item order. The share, get-premium and help entries depend
		// on feature flags.
		inflater.inflate( R.menu.release_notes, menu);
		inflater.inflate( R.menu.settings, menu);
		if (!AppLicenseManager.isFeatureEnabled (AppLicenseManager.Feature.NO_SHARE))
		{
			inflater.inflate( R.menu.share, menu);
		}
		if (AppLicenseManager.isFeatureEnabled (AppLicenseManager.Feature.GET_PREMIUM))
		{
			inflater.inflate( R.menu.goprem, menu);
		}
		inflater.inflate( R.menu.battery, menu);
		if (!AppLicenseManager.isFeatureEnabled (AppLicenseManager.Feature.NO_ONLINE_LINKS))
		{
			inflater.inflate( R.menu.help, menu);
		}
		inflater.inflate( R.menu.pin_widget, menu);

		// Called here because this is the first point at which the menu exists.
		updateActionBar ();

		return true;
	}

	/**
	 * The activity is about to be destroyed.
	 */
	@Override
	protected void onDestroy ()
	{
		DebugLog.info (tag, "onDestroy()");

		super.onDestroy ();

		// Unbind when we've shutdown...
		DebugLog.info (tag, "unbindService()");
		try
		{
			// The connection field is set in onCreate. Any error from unbinding is only logged so
			// the rest of the teardown still runs.
			if (serviceConnection != null)
			{
				unbindService (serviceConnection);
			}
		}
		catch (Exception e1)
		{
			DebugLog.warn (tag, "Exception unbinding service: " + e1);
		}

		try
		{
			DebugLog.verbose (tag, "unregister mPermanentReceiver");
			// Pairs with the registration in onCreate. If that registration had failed, the
			// unregister failure is logged here.
			this.unregisterReceiver (permanentReceiver);
			permanentReceiver = null;
		}
		catch (Exception e)
		{
			DebugLog.warnWithException (tag, "onPause() unregister mPermanentReceiver exception: " + e, e);
		}

	}

	/**
	 * Hands the selected item to the menu handler.
	 * 
	 * @param item
	 *            The menu item that was selected.
	 * @return boolean false to allow normal menu processing to proceed.
	 */
	@Override
	public boolean onOptionsItemSelected (final MenuItem item)
	{
		DebugLog.info (tag, "onOptionsItemSelected(): " + item.getItemId () + ", " + item.getTitle ());

		// Returning false after handing the item on lets the framework continue its normal
		// processing.
		menuHandler.handleMenuItem (item);

		return false;
	}

	/**
	 * Removes the ad view and unregisters the receiver used while visible.
	 */
	@Override
	protected void onPause ()
	{
		DebugLog.info (tag, "onPause()");
		super.onPause ();
		resumed = false;
		
		try
		{
			if (AppLicenseManager.isFeatureEnabled (AppLicenseManager.Feature.ADS))
			{
				// The ad view is detached while paused. updateInformationScreen in onResume places
				// it again.
				adHelper.removeAdViewFromParentLayout (this);
			}
		}
		catch (Exception e)
		{
			DebugLog.warnWithException (tag, "onPause() Banner exception: " + e, e);
		}

		try
		{
			DebugLog.verbose (tag, "unregisterReceiver");
			// Pairs with the registration in onResume. A failure, such as a receiver that was
			// never registered, is only logged.
			unregisterReceiver (visibleReceiver);
			visibleReceiver = null;
		}
		catch (Exception e)
		{
			DebugLog.warnWithException (tag, "onPause() unregisterReceiver exception: " + e, e);
		}

	}

	/**
	 * Shows pending dialogs, refreshes the screen and registers the receiver used while visible.
	 */
	@Override
	protected void onResume ()
	{
		DebugLog.info (tag, "onResume()");

		super.onResume ();

		resumed = true;
		
		// With CHECK_PRO_PRESENT, finding the premium package installed disables start at boot and
		// shows dialog 5.
		if (AppLicenseManager.isFeatureEnabled (AppLicenseManager.Feature.CHECK_PRO_PRESENT))
		{
			// check if premium installed
			if (AppLicenseManager.isPremiumInstalled (this))
			{
				displaySettings.disableBootStartup ();
				this.showDialog (5);
			}
		}

		// Trial checks wait until the EULA is approved. An expired trial takes precedence over the
		// trial-period popup, which records the time it was shown.
		if (displaySettings.isEulaApproved () && AppLicenseManager.isFeatureEnabled (AppLicenseManager.Feature.TRIAL))
		{
			// check if trial has expired
			if (this.appConfig.isTrialExpired ())
			{
				DebugLog.error (tag, "Trial expired");
				displaySettings.disableBootStartup ();
				this.showDialog (10);
			}
			else if (displaySettings.isTrialPeriodOver ())
			{
				// show trial period popup
				DebugLog.error (tag, "Need to show popup");
				displaySettings.setTrialPopupShownTime ();
				this.showDialog (21);
			}
		}

		// The menu is invalidated so the pause and resume visibility is recomputed when it is
		// recreated.
		this.invalidateOptionsMenu ();
		this.updateInformationScreen ();

		Intent serviceIntent = new Intent (GreenPowerActivity.this, GreenPowerService.class);
		serviceIntent.setAction ("org.telbelor.greenpower.intent.ACTION_NOTIFICATION_UPDATE");
		// Asks the service to refresh its notification each time the screen comes to the front.
		startService (serviceIntent);

		try
		{
			DebugLog.verbose (tag, "register mVisibleReceiver");
			visibleReceiver = new VisibleReceiver ();
			// Pairs with onPause, which unregisters this receiver and clears the field.
			registerReceiver (visibleReceiver, visibleFilter);
		}
		catch (Exception e)
		{
			DebugLog.warnWithException (tag, "onResume() mReceiver exception: " + e, e);
		}

		DebugLog.info (tag, "onResume() end");

	}

	@Override
	public boolean onShareTargetSelected (ShareActionProvider provider, Intent intent)
	{
		// Starts the chosen share target directly and returns true.
		this.startActivity(intent);
		return true;
	}

	@Override
	protected void onStart ()
	{
		super.onStart ();
	}

	@Override
	protected void onStop()
	{
		super.onStop ();
	}

	/**
	 * Receiver registered while the Activity is visible
	 */
	private final class VisibleReceiver extends BroadcastReceiver
	{

		/**
		 * Handle the update requests
		 * 
		 * @param context
		 *            Android context
		 * @param intent
		 *            Intent with the request
		 */
		@Override
		public final void onReceive (final Context context, final Intent intent)
		{
			try
			{
				// Dispatches on the action string. Unknown actions, and the ad action while ads
				// are off, do nothing. A receiver registered without a handler runs onReceive on
				// the main thread, so updateInformationScreen can touch views here.
				String action = intent.getAction ();
				DebugLog.verbose (tag, "VisibleActivityBroadcastReceiver: " + action);

				if ("org.telbelor.greenpower.intent.ACTION_UPDATE_INFOSCREEN".equals (action))
				{
					updateInformationScreen ();
				}
				else if ("org.telbelor.greenpower.intent.ACTION_RESTART_ACTIVITY".equals (action))
				{
					restart ();
				}
				else if ("org.telbelor.greenpower.intent.ACTION_UPDATE_WINDOW_BRIGHTNESS".equals (action))
				{
					// A new BrightnessController is created for each request and applies the
					// brightness to this Activity's window.
					BrightnessController mBrightnessController = new BrightnessController(GreenPowerActivity.this);
					mBrightnessController.updateWindowBrightness (GreenPowerActivity.this);
				}
				else if ("org.telbelor.greenpower.intent.ACTION_UPDATE_ADS".equals (action) && AppLicenseManager.isFeatureEnabled (AppLicenseManager.Feature.ADS))
				{
					try
					{
						// An ad refresh failure is caught on its own and logged as a banner error.
						adHelper.refreshAd (GreenPowerActivity.this);
					}
					catch (Exception e)
					{
						DebugLog.warnWithException (tag, "Banner exception: " + e, e);
					}
				}
			}
			catch (final Exception e2)
			{
				DebugLog.warnWithException (tag, "VisibleActivityBroadcastReceiver exception: " + e2, e2);
			}
		}
	}

	/**
	 * Receiver registered for the whole lifetime of the Activity
	 */
	private final class PermanentReceiver extends BroadcastReceiver
	{

		/**
		 * Handle the close requests
		 * 
		 * @param context
		 *            Android context
		 * @param intent
		 *            Intent with the request
		 */
		@Override
		public final void onReceive (final Context context, final Intent intent)
		{
			try
			{
				String action = intent.getAction ();
				DebugLog.verbose (tag, "PermanentActivityBroadcastReceiver: " + action);

				// CLOSE_ALL_SCREENS always finishes this screen. CLOSE_ALL_FREE_SCREENS is ignored
				// unless CHECK_PRO_PRESENT is enabled.
				if ("org.telbelor.greenpower.intent.ACTION_CLOSE_ALL_SCREENS".equals (action))
				{
					GreenPowerActivity.this.finish ();
				}
				else if ("org.telbelor.greenpower.intent.ACTION_CLOSE_ALL_FREE_SCREENS".equals (action) &&
					AppLicenseManager.isFeatureEnabled (AppLicenseManager.Feature.CHECK_PRO_PRESENT))
				{
					GreenPowerActivity.this.finish ();
				}
			}
			catch (final Exception e2)
			{
				DebugLog.warnWithException (tag, "PermanentActivityBroadcastReceiver exception: " + e2, e2);
			}
		}
	}

	
}
