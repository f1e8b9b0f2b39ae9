/*
 * Shows the app's settings as a tree of preference screens, where each sub-screen opens in a new
 * instance of this same activity, started with a boolean extra that names the screen. onCreate
 * loads the whole preference XML, picks the screen from the intent, and then enables, disables or
 * fills its items from license features, device support and stored settings. Every stored change
 * goes through onSharedPreferenceChanged, which keeps dependent items in step and forwards the key
 * to GreenPowerService as the intent action. Two receivers handle app broadcasts: one for the
 * whole activity life (closing screens, dropping root-dependent options) and one only while the
 * activity is resumed (restore, reset, brightness, ads, location refresh).
 */
package org.telbelor.greenpower;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.telbelor.greenpower.AppSettings.DisplayBrightnessMode;
import org.telbelor.greenpower.ads.AdHelper;
import org.telbelor.greenpower.ads.AdHelperFactory;
import org.telbelor.greenpower.billing.BillingManager;
import org.telbelor.greenpower.bluetooth.BluetoothController;
import org.telbelor.greenpower.configuration.AppLicenseManager;
import org.telbelor.greenpower.configuration.AppLicenseManager.Feature;
import org.telbelor.greenpower.dialog.DialogFactory;
import org.telbelor.greenpower.brightness.BrightnessController;
import org.telbelor.greenpower.license.AppInfo;
import org.telbelor.greenpower.license.AppMonitor;
import org.telbelor.greenpower.location.DistanceFormatter;
import org.telbelor.greenpower.location.LocationProvider;
import org.telbelor.greenpower.location.LocationProviderFactory;
import org.telbelor.greenpower.location.WifiLocation;
import org.telbelor.greenpower.location.WifiLocationTracker;
import org.telbelor.greenpower.location.WifiLocationTracker.RangedLocation;
import org.telbelor.greenpower.mobiledata.MobileDataAdapter;
import org.telbelor.greenpower.mobiledata.MobileDataAdapterFactory;
import org.telbelor.greenpower.preference.ConfirmPreference;
import org.telbelor.greenpower.preference.DoubleTimePickerPreference;
import org.telbelor.greenpower.R;
import org.telbelor.greenpower.root.RootAdapter;

/**
 * Serves as its own shared-preference listener. It registers in onResume and unregisters in
 * onPause, so changes made while a child screen is in front are handled by that child instance,
 * not by this one.
 */
public class GreenPowerPreferenceActivity extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Actions that matter only while this screen is visible. VisibleReceiver receives them between
	 * onResume and onPause.
	 */
	private static final IntentFilter visibleFilter = new IntentFilter();
	static {
		visibleFilter.addAction("org.telbelor.greenpower.intent.ACTION_UPDATE_WINDOW_BRIGHTNESS");
		visibleFilter.addAction("org.telbelor.greenpower.intent.ACTION_UPDATE_LOCATION_WIFI_SCREEN");
		visibleFilter.addAction("org.telbelor.greenpower.intent.ACTION_UPDATE_ADS");
		visibleFilter.addAction("org.telbelor.greenpower.intent.ACTION_RESTORE_SETTINGS");
		visibleFilter.addAction("org.telbelor.greenpower.intent.ACTION_RESET_SETTINGS");
	}
	
	/**
	 * Actions that must reach every open instance, including paused ones lower in the back stack.
	 * PermanentReceiver receives them from onCreate until onDestroy.
	 */
	private static final IntentFilter permanentFilter = new IntentFilter();
	static {
		permanentFilter.addAction("org.telbelor.greenpower.intent.ACTION_CLOSE_ALL_SCREENS");
		permanentFilter.addAction("org.telbelor.greenpower.intent.ACTION_CLOSE_ALL_FREE_SCREENS");
		permanentFilter.addAction("org.telbelor.greenpower.intent.ACTION_CLOSE_ALL_PREF_SCREENS");
		permanentFilter.addAction("org.telbelor.greenpower.intent.ACTION_DISABLE_ROOT_FEATURES");
	}
	
	private final String logTag = getClass().getSimpleName();
	
	/**
	 * Sub-screen keys that can be opened as their own activity. initPreferences gives each one a
	 * relaunch intent. onCreate picks the first key in this order whose intent extra is true, so
	 * one intent that sets several extras opens the earliest listed screen.
	 */
	private static final String[] screenKeys = {"KEY_BT_SETTINGS", "KEY_NIGHT_SETTINGS", "KEY_WIFI_SETTINGS", "KEY_MOBILE_DATA_SETTINGS", "KEY_WIFI_ADVANCED_SETTINGS", 
		"KEY_SYNC_SETTINGS", "KEY_TRAFFIC_SETTINGS", "KEY_DAY_SETTINGS", "KEY_NOTIF_SETTINGS", "KEY_ADVANCED_SETTINGS", "KEY_APPS_SETTINGS",
		"KEY_APPS_WHITELIST_SETTINGS", "KEY_APPS_BLACKLIST_SETTINGS", "KEY_WIFI_LOCATION_BASED_SETTINGS", "KEY_NIGHT_SCHEDULE_SETTINGS",
		"KEY_GPS_SETTINGS", "KEY_GPS_WHITELIST_SETTINGS", "KEY_OTHER_SETTINGS" };
	
	/**
	 * Maps a screen key to a string resource id, which onCreate casts back to Integer. A screen
	 * with no entry gets no summary text above its list.
	 */
	private static final Map summaryResByScreen = new HashMap() { // screen key to summary id
		{
			put("KEY_APPS_SETTINGS", R.string.apps_settings_summary);
			put("KEY_APPS_WHITELIST_SETTINGS", R.string.apps_whitelist_summary);
			put("KEY_APPS_BLACKLIST_SETTINGS", R.string.apps_blacklist_summary);
			put("KEY_WIFI_ADVANCED_SETTINGS", R.string.wifi_advanced_summary);
			put("KEY_BT_SETTINGS", R.string.bluetooth_summary);
			put("KEY_WIFI_LOCATION_BASED_SETTINGS", R.string.wifi_location_based_summary);
			put("KEY_GPS_SETTINGS", R.string.gps_summary);
			put("KEY_GPS_WHITELIST_SETTINGS", R.string.gps_whitelist_summary);
		}
	};
	
	/**
	 * Lists the screens that need a license feature. A screen key absent here is treated as free,
	 * so both unlock buttons are hidden on it.
	 */
	private static final Map featureByScreen = new HashMap() { // screen key to feature enum value
		{
			put("KEY_BT_SETTINGS", AppLicenseManager.Feature.BLUETOOTH);
			put("KEY_APPS_SETTINGS", AppLicenseManager.Feature.APPS);
			put("KEY_WIFI_LOCATION_BASED_SETTINGS", AppLicenseManager.Feature.LOCATION_BASED_WIFI);
			put("KEY_NIGHT_SETTINGS", AppLicenseManager.Feature.NIGHT_MODE);
		}
	};
	
	/**
	 * Set once in onCreate, either to "KEY_MAIN_SCREEN" or to the chosen sub-screen key. onCreate,
	 * onPause, onResume and VisibleReceiver all branch on it.
	 */
	private String currentScreenKey;
	
	private AppLicenseManager configuration;
	private AppSettings settings;
	private SharedPreferences preferences;
	private AppMonitor appListLoader;
	/**
	 * Asked through inviteSystemize before root-dependent options (GPS, airplane at night, APN)
	 * are left switched on. A false answer turns the matching setting back off.
	 */
	private RootAdapter platformChecks;
	/**
	 * Stays null when PURCHASE_FEATURES is off or when BillingManager.getInstance threw. Every use
	 * checks for null first.
	 */
	private BillingManager purchaseManager;
	/**
	 * Guards initPreferences, so the XML is added to the hierarchy at most once per instance.
	 */
	private boolean preferencesLoaded;
	/**
	 * Assigned only when the ADS feature is enabled. Every use sits behind the same feature check.
	 */
	private AdHelper adHelper;
	private RelativeLayout adLayout;
	/**
	 * Non-null only between onResume and onPause, which matches when it is registered.
	 */
	private VisibleReceiver visibleReceiver;
	private PermanentReceiver permanentReceiver;
	private MenuHandler menuHandler;
	
	
	/**
	 * Passes only results for request code 1000001 to the billing manager, and only when one
	 * exists. Other codes are ignored, and any exception is logged so the activity does not crash.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (requestCode == 1000001 && purchaseManager != null) {
				purchaseManager.onActivityResult(resultCode, data);
			}
		} catch (Exception e) {
			DebugLog.error(logTag, "onActivityResult exception: " + e.getMessage());
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DebugLog.error(logTag, "onConfigurationChanged");
		
        // The ad view is rebuilt for the new configuration. The layout is looked up again, the old
        // view is detached and destroyed, and a fresh one is placed. Skipping the destroy step
        // would leave the old view alive outside any layout.
        if (configuration.isFeatureEnabled(Feature.ADS)) {
			try {
	        	adLayout = (RelativeLayout) findViewById(R.id.adsLayout);
	    		adHelper.removeAdViewFromParentLayout(this);
	    		adHelper.destroyAdView();
	        	adHelper.putAdViewOnLayout(this, adLayout);
			} catch (Exception e) {
				DebugLog.warnWithException(logTag, "Banner exception: " + e, e);
			}
        }
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.info(logTag, "onCreate()");
		
		// These singletons and helpers are fetched before anything reads settings or features. The
		// locale is applied before any layout or string is loaded, so the texts come out in the
		// chosen language.
		configuration = AppLicenseManager.getInstance(this);
		settings = AppSettings.getInstance(this);
		appListLoader = AppMonitor.getInstance(this);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		new LocaleUpdater(this).applyLocale(this);
		menuHandler = new MenuHandler(this);
		platformChecks = new RootAdapter(this);
		
		if (configuration.isFeatureEnabled(Feature.ADS)) {
			// The last known location is read once at creation and passed to the ad helper factory
			// together with the license manager.
			adHelper = AdHelperFactory.getAdHelper(LocationProviderFactory.getProvider(this).getLastLocation(), configuration);
		}
		
		if (configuration.isFeatureEnabled(Feature.PURCHASE_FEATURES)) {
			try {
				purchaseManager = BillingManager.getInstance(this);
			} catch (Exception e) {
				DebugLog.warn(logTag, "Exception: " + e.getMessage());
				purchaseManager = null;
			}
		}
		
        // Must run before the screen lookup below, because findPreference only finds keys after
        // the XML has been added.
        initPreferences();
        
		currentScreenKey = "KEY_MAIN_SCREEN";
		// Falls back to the main screen when no extra is set. Otherwise that sub-screen becomes
		// the root, so the same preference objects then come from the narrowed hierarchy.
		for (String screenKey : screenKeys) {
			if (getIntent().getBooleanExtra(screenKey, false)) {
				setPreferenceScreen((PreferenceScreen)findPreference(screenKey));
				currentScreenKey = screenKey;
				break;
			}
		}
		DebugLog.info(logTag, "currentScreenKey=" + currentScreenKey);
		
		// Captured in a final local so that later code uses one fixed value.
		final String finalCurrentScreenKey = currentScreenKey;
		
        // setContentView comes after setPreferenceScreen. The ad layout variant also holds an
        // adsLayout container into which the helper puts its view. Ad failures are logged, and the
        // screen still opens.
        if (configuration.isFeatureEnabled(Feature.ADS)) {
			setContentView(R.layout.preferences_with_ads);
			try {
	        	adLayout = (RelativeLayout) findViewById(R.id.adsLayout);
	        	adHelper.putAdViewOnLayout(this, adLayout);
			} catch (Exception e) {
				DebugLog.warnWithException(logTag, "Banner exception: " + e, e);
			}
        } else {
			setContentView(R.layout.preferences);
        }
		
		// Summary
		if (summaryResByScreen.containsKey(finalCurrentScreenKey)) {
			// Shown only when the resource resolves to non-empty text and the layout has the
			// summary view. Otherwise the view keeps its layout default.
			String summary = getString((Integer)summaryResByScreen.get(finalCurrentScreenKey));
			TextView summaryTextView = (TextView) findViewById(R.id.summaryTextView);
			if (summaryTextView != null && !TextUtils.isEmpty(summary)) {
				summaryTextView.setText(summary);
				summaryTextView.setVisibility(View.VISIBLE);
			}
		}
		
		// Unlock button
		TextView unlockTextView = (TextView) findViewById(R.id.unlockTextView);
		TextView premiumUnlockTextView = (TextView) findViewById(R.id.unlockPremiumTextView);
		// Unlock buttons appear only on a paid screen whose feature is not yet enabled. The
		// purchase button also needs purchasing enabled, a billing manager, and isRestored() to be
		// true. Either button is hidden on its own when its condition fails.
		if (featureByScreen.containsKey(finalCurrentScreenKey)) { // we have mapping for this screen
			AppLicenseManager.Feature f = (AppLicenseManager.Feature)featureByScreen.get(finalCurrentScreenKey);
			if (!configuration.isFeatureEnabled(f)) { // this feature is not enabled
				// check in-app purchase, display buttons if available
				if (configuration.isFeatureEnabled(Feature.PURCHASE_FEATURES) && purchaseManager != null && purchaseManager.isRestored()) {
					unlockTextView.setOnClickListener(new PurchaseClickListener(this, (AppLicenseManager.Feature)featureByScreen.get(finalCurrentScreenKey)));
				} else {
					unlockTextView.setVisibility(View.GONE);
				}
				// check premium, display buttons if available
				if (configuration.isFeatureEnabled(Feature.GET_PREMIUM)) {
					premiumUnlockTextView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Dialog id 6 goes through onCreateDialog to
							// DialogFactory.createDialog.
							showDialog(6);
						}
					});
				} else {
					premiumUnlockTextView.setVisibility(View.GONE);
				}
			} else {
				unlockTextView.setVisibility(View.GONE);
				premiumUnlockTextView.setVisibility(View.GONE);
			}
		} else { // we do not have mapping for this screen (meaning it is not paid)
			unlockTextView.setVisibility(View.GONE);
			premiumUnlockTextView.setVisibility(View.GONE);
		}

		// PROCESS SCREENS
		if ("KEY_MAIN_SCREEN".equals(currentScreenKey)) {
			// Toggle Method
			try {
				TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
				int phoneType = telephonyManager.getPhoneType();
				// On CDMA phones the toggle-method preference is greyed out. Any failure here,
				// such as a missing telephony service, is swallowed, and the preference stays as
				// declared.
				if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
					// Disable preferences related to changing radio type for CDMA phones
					Preference toggleMethodPref = findPreference("KEY_MOBILE_DATA_TOGGLE_METHOD");
					toggleMethodPref.setEnabled(false);
				}
			} catch (Exception e) {
			}
			
			setWifiItemsEnabled(settings.isManageWifi());
			setApnItemsEnabled(settings.isManageApn());
			boolean checkTraffic = settings.isCheckTraffic();
			boolean syncForce = settings.isSyncForce();
			
			if (configuration.isFeatureEnabled(Feature.NIGHT_MODE)) {
				setNightAirplaneEnabled(settings.isEnableNight());
			} else {
				// Without the NIGHT_MODE feature, the stored flag is forced to false and committed
				// before the preference is disabled, so the service never sees night mode as
				// active. This commit happens before onResume registers the listener, so it does
				// not reach onSharedPreferenceChanged.
				Preference enableNightPref = findPreference("KEY_ENABLE_NIGHT");
				enableNightPref.getEditor().putBoolean("KEY_ENABLE_NIGHT", false).commit();
				enableNightPref.setEnabled(false);
			}
			
			if (configuration.isFeatureEnabled(Feature.BLUETOOTH)) {
				boolean isBtSupported = BluetoothController.isSupported();
				if (isBtSupported) {
					boolean btEnabled = settings.isManageBluetooth();
				}
			}
			
			// Devices that return no Wi-Fi service cannot have Wi-Fi management switched on from
			// this screen.
			if (getApplicationContext().getSystemService(Context.WIFI_SERVICE) == null) {
				Preference manageWifiPref = findPreference("KEY_MANAGE_WIFI");
				manageWifiPref.setEnabled(false);
			}
		} else if ("KEY_NIGHT_SETTINGS".equals(currentScreenKey)) {
			// With night mode licensed, dependent items follow the current values. With it
			// unlicensed, every night item is disabled, including the link to the schedule
			// sub-screen.
			if (configuration.isFeatureEnabled(Feature.NIGHT_MODE)) {
				setNightAirplaneEnabled(settings.isEnableNight());
				findPreference("KEY_ENABLE_NIGHT").setSummary("");
				setNightPoliciesEnabled(settings.isNightAllOff());
				setNightBrightnessEnabled(settings.getNightDisplayBrightnessMode().toString());
			} else {
				findPreference("KEY_ENABLE_NIGHT").setEnabled(false);
				findPreference("KEY_NIGHT_ALL_OFF").setEnabled(false);
				findPreference("KEY_NIGHT_AIRPLANE").setEnabled(false);
				findPreference("KEY_WIRELESS_ON_DURATION_NIGHT").setEnabled(false);
				findPreference("KEY_WIRELESS_OFF_DURATION_NIGHT").setEnabled(false);
				findPreference("KEY_SCREEN_TOGGLE_POLICY_NIGHT").setEnabled(false);
				findPreference("KEY_WIRELESS_ON_IF_POWER_ON_NIGHT").setEnabled(false);
				findPreference("KEY_NIGHT_DISPLAY_BRIGHTNESS_LEVEL").setEnabled(false);
				findPreference("KEY_NIGHT_DISPLAY_BRIGHTNESS_MODE").setEnabled(false);
				findPreference("KEY_NIGHT_SCHEDULE_SETTINGS").setEnabled(false);
			}
		} else if ("KEY_NIGHT_SCHEDULE_SETTINGS".equals(currentScreenKey)) {
			setupNightSchedule();
		} else if ("KEY_DAY_SETTINGS".equals(currentScreenKey)) {
			setDayBrightnessEnabled(settings.getDayDisplayBrightnessMode().toString());
		} else if ("KEY_BT_SETTINGS".equals(currentScreenKey)) {
			// Bluetooth needs both the license feature and hardware support. Otherwise the manage
			// flag is committed as false and every Bluetooth option is disabled.
			if (configuration.isFeatureEnabled(Feature.BLUETOOTH) && BluetoothController.isSupported()) {
				findPreference("KEY_MANAGE_BLUETOOTH").setSummary(getString(R.string.manage_bluetooth_summary));
			} else {
				Preference enableBtPref = findPreference("KEY_MANAGE_BLUETOOTH");
				enableBtPref.getEditor().putBoolean("KEY_MANAGE_BLUETOOTH", false).commit();
				enableBtPref.setEnabled(false);
				findPreference("KEY_BT_CHECK_PERIOD").setEnabled(false);
				findPreference("KEY_BT_DEVICES_TOGGLE_POLICY").setEnabled(false);
				findPreference("KEY_BT_SCREEN_TOGGLE_POLICY").setEnabled(false);
				findPreference("KEY_BT_ON_IF_POWER_ON").setEnabled(false);
				findPreference("KEY_BT_INSTANT_OFF_WHEN_POWER_OFF").setEnabled(false);
				findPreference("KEY_BT_ON_IF_CALL_RECEIVED").setEnabled(false);
				findPreference("KEY_BT_ON_IF_CALL_MADE").setEnabled(false);
				findPreference("KEY_BT_OFF_CALL_END").setEnabled(false);
				findPreference("KEY_BT_AUTO_CONNECT_PAIRED").setEnabled(false);
			}
		} else if ("KEY_APPS_WHITELIST_SETTINGS".equals(currentScreenKey)) {
			// The whitelist and blacklist screens are filled from the installed apps using the
			// stored filter flags. Without the APPS feature, only the two filter checkboxes are
			// disabled here, because fillAppList is not called.
			if (configuration.isFeatureEnabled(Feature.APPS)) {
				boolean showSystem = settings.isWhitelistShowSystemApps();
				boolean showSelected = settings.isWhitelistShowSelectedApps();
				fillWhitelist(appListLoader.getInstalledApps(), showSystem, showSelected);
			} else {
				findPreference("KEY_WHITELIST_SHOW_SELECTED_APPS").setEnabled(false);
				findPreference("KEY_WHITELIST_SHOW_SYSTEM_APPS").setEnabled(false);
			}
		} else if ("KEY_APPS_BLACKLIST_SETTINGS".equals(currentScreenKey)) {
			if (configuration.isFeatureEnabled(Feature.APPS)) {
				boolean showSystem = settings.isBlacklistShowSystemApps();
				boolean showSelected = settings.isBlacklistShowSelectedApps();
				fillBlacklist(appListLoader.getInstalledApps(), showSystem, showSelected);
			} else {
				findPreference("KEY_BLACKLIST_SHOW_SELECTED_APPS").setEnabled(false);
				findPreference("KEY_BLACKLIST_SHOW_SYSTEM_APPS").setEnabled(false);
			}
		} else if ("KEY_APPS_SETTINGS".equals(currentScreenKey)) {
			if (configuration.isFeatureEnabled(Feature.APPS)) {
				setAppItemsEnabled(settings.isEnableApps());
				findPreference("KEY_ENABLE_APPS").setSummary("");
			} else {
				Preference enableAppsPref = findPreference("KEY_ENABLE_APPS");
				enableAppsPref.getEditor().putBoolean("KEY_ENABLE_APPS", false).commit();
				enableAppsPref.setEnabled(false);
			}
		} else if ("KEY_WIFI_SETTINGS".equals(currentScreenKey)) {
			setWifiItemsEnabled(settings.isManageWifi());
			// Runs after setWifiItemsEnabled, so that call still found the entry. onResume and
			// setWifiItemsEnabled both allow for the entry being gone later.
			if (configuration.isFeatureEnabled(Feature.REMOVE_LOCATION_BASED_WIFI)) {
				Preference prefScr = findPreference("KEY_WIFI_LOCATION_BASED_SETTINGS");
				getPreferenceScreen().removePreference(prefScr);
			}
		} else if ("KEY_MOBILE_DATA_SETTINGS".equals(currentScreenKey)) {
			// When the adapter reports no APN support, the option is disabled and committed as
			// false. A null adapter is treated as supported and falls through to the stored value.
			MobileDataAdapter mobileDataManager = MobileDataAdapterFactory.create(this);
			if (mobileDataManager != null && !mobileDataManager.isApnSupported()) {
				Preference manageApnPref = findPreference("KEY_MANAGE_APN");
				manageApnPref.setEnabled(false);
				manageApnPref.getEditor().putBoolean("KEY_MANAGE_APN", false).commit();
				setApnItemsEnabled(false);
			} else {
				boolean manageApn = settings.isManageApn();
				setApnItemsEnabled(manageApn);
			}
		} else if ("KEY_TRAFFIC_SETTINGS".equals(currentScreenKey)) {
			boolean checkTraffic = settings.isCheckTraffic();
		} else if ("KEY_GPS_SETTINGS".equals(currentScreenKey)) {
			setGpsItemsEnabled(settings.isManageGps());
		} else if ("KEY_GPS_WHITELIST_SETTINGS".equals(currentScreenKey)) {
			fillGpsWhitelist(appListLoader.getInstalledApps(), settings.isGpsWhitelistShowSystemApps(), settings.isGpsWhitelistShowSelectedApps());
		} else if ("KEY_ADVANCED_SETTINGS".equals(currentScreenKey)) {
			// Reset on every creation of this screen. Ten taps on the external logging entry
			// trigger a heap dump, and the count then starts again from zero.
			debugTapCount = 0;
	        Preference prefAdvancedDebug = (Preference) findPreference("KEY_EXTERNAL_LOGGING");
			prefAdvancedDebug.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					try { // do not throw anything
						debugTapCount++;
						if (debugTapCount >= 10) { // dump memory
							debugTapCount = 0;
							Toast.makeText(GreenPowerPreferenceActivity.this, "Dumping memory. Please wait.", Toast.LENGTH_SHORT).show();
							try {
					    		// The dump directory is created first, because dumpHprofData
					    		// throws IOException when the parent directory is missing.
					    		new File(AppLicenseManager.dumpDirectory).mkdirs();
								Debug.dumpHprofData(AppLicenseManager.heapDumpFile);
								Toast.makeText(GreenPowerPreferenceActivity.this, "Memory dumped in sdcard/greenpower/dump", Toast.LENGTH_SHORT).show();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					} catch (Exception e) {
					}
					return true;
				}
			});
		} else if ("KEY_NOTIF_SETTINGS".equals(currentScreenKey)) {
			MobileDataAdapter mobileDataManager = MobileDataAdapterFactory.create(this);
			if (mobileDataManager != null && !mobileDataManager.isApnSupported()) {
				Preference apnNotifPref = findPreference("KEY_NOTIF_APN_MGMT");
				apnNotifPref.setEnabled(false);
				apnNotifPref.getEditor().putBoolean("KEY_NOTIF_APN_MGMT", false).commit();
			}
		}
        
		// Registered in onCreate and paired with onDestroy, so close broadcasts reach this
		// instance even while it is paused under a child screen.
		try {
			DebugLog.verbose(logTag, "register mPermanentReceiver");
			permanentReceiver = new PermanentReceiver();
			registerReceiver(permanentReceiver, permanentFilter);
		} catch (Exception e) {
			DebugLog.warnWithException(logTag, "onCreate() mPermanentReceiver exception: " + e, e);
		}
		
		// force the 3 dot overflow menu to be shown
		try {
		    // Clears ViewConfiguration's private static sHasPermanentMenuKey so the action bar
		    // shows the overflow button even on devices with a hardware menu key. If the field
		    // does not exist, getDeclaredField throws, and the failure is only logged.
		    ViewConfiguration config = ViewConfiguration.get(this);
		    Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
		    if (menuKeyField != null) {
		        menuKeyField.setAccessible(true);
		        menuKeyField.setBoolean(config, false);
		    }
		} catch (Exception e) {
			DebugLog.warn(logTag, "getOverflowMenu exception: " + e.getMessage());
		}
    }
	
	/**
	 * Counts taps on the external logging entry on the advanced screen. It is touched only by the
	 * click listener set in onCreate.
	 */
	private int debugTapCount;
	
	private void initPreferences() {
		// Loads the full preference definitions, then points every sub-screen entry at a new
		// instance of this activity. The boolean extra carries the screen key, so tapping a
		// sub-screen starts an activity instead of opening it inline.
		if (!preferencesLoaded) {
			addPreferencesFromResource(R.xml.preference_definitions);
			// each sub screen is opened in its own activity instance
			for (String screenKey : screenKeys) {
				PreferenceScreen screen = (PreferenceScreen) findPreference(screenKey);
				if (screen != null) {
					screen.setIntent(new Intent(this, GreenPowerPreferenceActivity.class).putExtra(screenKey, true));
				}
			}
			preferencesLoaded = true;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// A new DialogFactory is built per request. Dialog ids map to dialogs only inside that
		// factory.
		return new DialogFactory(this).createDialog(id);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is inflated in layers. The base items come first, then unlock (only with
		// GET_PREMIUM), then feedback, then the website entry unless NO_ONLINE_LINKS is set.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); // to display "up" button on home button
		MenuInflater mi = getSupportMenuInflater();
		mi.inflate(R.menu.preference_menu, menu);
		
        if (configuration.isFeatureEnabled(Feature.GET_PREMIUM)) {
			mi.inflate(R.menu.unlock_menu, menu);
        }
        
		mi.inflate(R.menu.feedback_menu, menu);
		
		if (!configuration.isFeatureEnabled(Feature.NO_ONLINE_LINKS)) {
			mi.inflate(R.menu.website_menu, menu);
		}
		return true;
	}
	
    @Override
	protected void onDestroy() {
		// Unregistering can throw if onCreate failed to register. That case is logged and ignored.
		super.onDestroy();
		DebugLog.info(logTag, "onDestroy()");
		try {
			DebugLog.verbose(logTag, "unregister mPermanentReceiver");
			unregisterReceiver(permanentReceiver);
			permanentReceiver = null;
		} catch (Exception e) {
			DebugLog.warnWithException(logTag, "onPause() unregister mPermanentReceiver exception: " + e, e);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		DebugLog.info(logTag, "onOptionsItemSelected(): " + item.getItemId() + ", " + item.getTitle());
		// All items, including the home/up button, go to MenuHandler. The method returns false
		// whatever the handler did.
		this.menuHandler.handleMenuItem(item);
		return false;
	}
	
	@Override
	protected void onPause() {
		// Undoes what onResume set up: the visible receiver and the preference listener. The inner
		// try means a failed listener removal does not skip the rest.
		super.onPause();
		DebugLog.info(logTag, "onPause()");
		resumed = false;
		
		try {
			DebugLog.verbose(logTag, "unregisterReceiver");
			unregisterReceiver(visibleReceiver);
			visibleReceiver = null;
			try {
				preferences.unregisterOnSharedPreferenceChangeListener(this);
			} catch (Exception e) {
			}
		} catch (Exception e) {
			DebugLog.warnWithException(logTag, "onPause() unregisterReceiver exception: " + e, e);
		}

		// clear cached lists
		if ("KEY_APPS_WHITELIST_SETTINGS".equals(currentScreenKey)) {
			settings.clearAppLists();
			startService(new Intent(this, GreenPowerService.class).setAction("ACTION_WHITELIST_PREFERENCE_ACTIVITY_PAUSED"));
		} else if ("KEY_APPS_BLACKLIST_SETTINGS".equals(currentScreenKey)) {
			settings.clearAppLists();
			startService(new Intent(this, GreenPowerService.class).setAction("ACTION_BLACKLIST_PREFERENCE_ACTIVITY_PAUSED"));
		} else if ("KEY_GPS_WHITELIST_SETTINGS".equals(currentScreenKey)) {
			settings.clearAppLists();
			startService(new Intent(this, GreenPowerService.class).setAction("ACTION_GPS_WHITELIST_PREFERENCE_ACTIVITY_PAUSED"));
		}
		
		try {
	        // The ad view is detached here and attached again in onResume, so it never stays
	        // attached while the activity is not in front.
	        if (configuration.isFeatureEnabled(Feature.ADS) && adLayout != null) {
				adHelper.removeAdViewFromParentLayout(this);
	        }
		} catch (Exception e) {
			DebugLog.warnWithException(logTag, "onPause() Banner exception: " + e, e);
		}
    }

    @Override
	protected void onResume() {
		super.onResume();
		DebugLog.info(logTag, "onResume()");
		// Marks the visible period, mirrored in onPause.
		resumed = true;
		
		try {
			DebugLog.verbose(logTag, "registerReceiver");
			// A new receiver is made on each resume, because onPause unregisters the old one and
			// drops it.
			visibleReceiver = new VisibleReceiver();
			registerReceiver(visibleReceiver, visibleFilter);
			preferences.registerOnSharedPreferenceChangeListener(this);
		} catch (Exception e) {
			DebugLog.warnWithException(logTag, "onResume() mReceiver exception: " + e, e);
		}

        if (configuration.isFeatureEnabled(Feature.ADS)) {
			try {
	        	adLayout = (RelativeLayout) findViewById(R.id.adsLayout);	        	
	        	adHelper.putAdViewOnLayout(this, adLayout);
			} catch (Exception e) {
				DebugLog.warnWithException(logTag, "Banner exception: " + e, e);
			}
        }
		
		// Child screens may have changed these values while this instance was paused, so the
		// summaries that describe sub-screens are refreshed each time this screen returns.
		if ("KEY_WIFI_SETTINGS".equals(currentScreenKey)) {
			Preference prefScr = findPreference("KEY_WIFI_LOCATION_BASED_SETTINGS");
			if (prefScr != null) {
				prefScr.setSummary(settings.isLocationBasedWifi() ? R.string.summary_on : R.string.summary_off);
			}
		} else if ("KEY_OTHER_SETTINGS".equals(currentScreenKey)) {
			findPreference("KEY_NOTIF_SETTINGS").setSummary(settings.isDisplayNotification() ? R.string.summary_on : R.string.summary_off);
		} else if ("KEY_NIGHT_SETTINGS".equals(currentScreenKey)) {
			findPreference("KEY_NIGHT_SCHEDULE_SETTINGS").setSummary(buildNightScheduleSummary());
		} else if ("KEY_WIFI_LOCATION_BASED_SETTINGS".equals(currentScreenKey)) {
			refreshLocationBasedWifiScreen();
		}
	}
	
	/**
	 * True between onResume and onPause.
	 */
	private boolean resumed;
	
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		try {
			// Each change first drops the cached day/night state in AppSettings and refreshes the
			// schedule summary for that key. That summary step does nothing unless the key belongs
			// to a DoubleTimePickerPreference on this screen.
			settings.clearIsDayCache();
			updateScheduleSummary(key);
			
			// The changed key itself becomes the service action. The branches below only adjust
			// dependent items or add extras, and the intent is sent at the end for every key.
			Intent intent = new Intent(this, GreenPowerService.class).setAction(key);
			if ("KEY_NIGHT_ALL_OFF".equalsIgnoreCase(key)) {
	            setNightPoliciesEnabled(sharedPreferences.getBoolean(key, true));
			} else if ("KEY_NIGHT_DISPLAY_BRIGHTNESS_MODE".equalsIgnoreCase(key)) {
				String newValue = sharedPreferences.getString(key, "");
				setNightBrightnessEnabled(newValue);
				intent.putExtra("EXTRA_DISPLAY_BRIGHTNESS_LEVEL", settings.getNightDisplayBrightnessLevel());
				// valueOf throws for a string that is not a DisplayBrightnessMode name, such as
				// the "" default. The outer catch then logs it, and startService is skipped for
				// this change.
				intent.putExtra("EXTRA_DISPLAY_BRIGHTNESS_MODE", DisplayBrightnessMode.valueOf(sharedPreferences.getString(key, "")));
			} else if ("KEY_DAY_DISPLAY_BRIGHTNESS_MODE".equalsIgnoreCase(key)) {
				String newValue = sharedPreferences.getString(key, "");
				setDayBrightnessEnabled(newValue);
				intent.putExtra("EXTRA_DISPLAY_BRIGHTNESS_LEVEL", settings.getDayDisplayBrightnessLevel());
				intent.putExtra("EXTRA_DISPLAY_BRIGHTNESS_MODE", DisplayBrightnessMode.valueOf(sharedPreferences.getString(key, "")));
			} else if ("KEY_NIGHT_DISPLAY_BRIGHTNESS_LEVEL".equalsIgnoreCase(key)) {
				// On a level change, the extras carry the new level with the stored mode. On a
				// mode change, they carry the new mode with the stored level. Either way the
				// service gets both values.
				intent.putExtra("EXTRA_DISPLAY_BRIGHTNESS_LEVEL", sharedPreferences.getInt(key, 0));
				intent.putExtra("EXTRA_DISPLAY_BRIGHTNESS_MODE", settings.getNightDisplayBrightnessMode());
			} else if ("KEY_DAY_DISPLAY_BRIGHTNESS_LEVEL".equalsIgnoreCase(key)) {
				intent.putExtra("EXTRA_DISPLAY_BRIGHTNESS_LEVEL", sharedPreferences.getInt(key, 0));
				intent.putExtra("EXTRA_DISPLAY_BRIGHTNESS_MODE", settings.getDayDisplayBrightnessMode());
			} else if ("KEY_MANAGE_WIFI".equalsIgnoreCase(key)) {
	            setWifiItemsEnabled(sharedPreferences.getBoolean(key, true));
			} else if ("KEY_MANAGE_APN".equalsIgnoreCase(key)) {
	            setApnItemsEnabled(sharedPreferences.getBoolean(key, true));
			} else if ("KEY_MANAGE_BLUETOOTH".equalsIgnoreCase(key)) {
				boolean newValue = sharedPreferences.getBoolean(key, true);
			} else if ("KEY_CHECK_TRAFFIC".equalsIgnoreCase(key)) {
				boolean newValue = sharedPreferences.getBoolean(key, true);
			} else if ("KEY_SYNC_FORCE".equalsIgnoreCase(key)) {
				boolean newValue = sharedPreferences.getBoolean(key, true);
			} else if ("KEY_ENABLE_NIGHT".equalsIgnoreCase(key)) {
	            setNightAirplaneEnabled(sharedPreferences.getBoolean(key, true));
			} else if ("KEY_NIGHT_SCHEDULE_IS_UNIQUE".equalsIgnoreCase(key)) {
	            onNightTimesIsUniqueChange(sharedPreferences.getBoolean(key, true));
			} else if ("KEY_NIGHT_SCHEDULE_COMMON".equalsIgnoreCase(key)) {
				setupNightSchedule();
			} else if ("KEY_ENABLE_APPS".equalsIgnoreCase(key)) {
	            setAppItemsEnabled(sharedPreferences.getBoolean(key, true));
			} else if ("KEY_WIRELESS_ON_DURATION".equals(key)) {
	            // Each side of an on/off duration pair passes the default that the other side
	            // takes when it leaves an extreme. Setting the other side can itself fire this
	            // listener for that key, and by then the pair already agrees.
	            linkDurationPair("KEY_WIRELESS_ON_DURATION", "KEY_WIRELESS_OFF_DURATION", "15");
			} else if ("KEY_WIRELESS_OFF_DURATION".equals(key)) {
	            linkDurationPair("KEY_WIRELESS_OFF_DURATION", "KEY_WIRELESS_ON_DURATION", "1");
			} else if ("KEY_WIRELESS_ON_DURATION_NIGHT".equals(key)) {
	            linkDurationPair("KEY_WIRELESS_ON_DURATION_NIGHT", "KEY_WIRELESS_OFF_DURATION_NIGHT", "60");
			} else if ("KEY_WIRELESS_OFF_DURATION_NIGHT".equals(key)) {
	            linkDurationPair("KEY_WIRELESS_OFF_DURATION_NIGHT", "KEY_WIRELESS_ON_DURATION_NIGHT", "1");
			} else if ("KEY_WHITELIST_SHOW_SYSTEM_APPS".equals(key)) {
				boolean showSelected = settings.isWhitelistShowSelectedApps();
				fillWhitelist(appListLoader.getInstalledApps(), sharedPreferences.getBoolean(key, true), showSelected);
			} else if ("KEY_WHITELIST_SHOW_SELECTED_APPS".equals(key)) {
				boolean showSystem = settings.isWhitelistShowSystemApps();
				fillWhitelist(appListLoader.getInstalledApps(), showSystem, sharedPreferences.getBoolean(key, true));
			} else if ("KEY_BLACKLIST_SHOW_SYSTEM_APPS".equals(key)) {
				boolean showSelected = settings.isBlacklistShowSelectedApps();
				fillBlacklist(appListLoader.getInstalledApps(), sharedPreferences.getBoolean(key, true), showSelected);
			} else if ("KEY_BLACKLIST_SHOW_SELECTED_APPS".equals(key)) {
				boolean showSystem = settings.isBlacklistShowSystemApps();
				fillBlacklist(appListLoader.getInstalledApps(), showSystem, sharedPreferences.getBoolean(key, true));
			} else if ("KEY_MANAGE_GPS".equalsIgnoreCase(key)) {
	            setGpsItemsEnabled(sharedPreferences.getBoolean(key, true));
			} else if ("KEY_WIFI_LOCATION_BASED".equalsIgnoreCase(key)) {
				// Turning location-based Wi-Fi on without an enabled location source reverts it.
				// The setting is disabled in AppSettings, and the checkbox is unchecked. The
				// unchecking fires this listener again with false, which does nothing in this
				// branch.
				Boolean enabled = sharedPreferences.getBoolean(key, true);
				if (enabled) {
					boolean locationEnabled = locationSource != null && locationSource.isEnabled(this); 
					if (!locationEnabled) { // turn it off
						settings.disableLocationBasedWifi();
			            CheckBoxPreference pref = (CheckBoxPreference) findPreference("KEY_WIFI_LOCATION_BASED");
			            if (pref != null) {
			            	pref.setChecked(false);
			            }
					}
				}
			} else if ("KEY_NIGHT_AIRPLANE".equalsIgnoreCase(key)) {
				Boolean newValue = sharedPreferences.getBoolean(key, true);
				// On Android 4.2 and newer, airplane mode at night needs inviteSystemize to
				// succeed, or it is switched off again.
				onAirplaneModeAtNightChange(newValue);
			} else if ("KEY_GPS_WHITELIST_SHOW_SYSTEM_APPS".equals(key)) {
				fillGpsWhitelist(appListLoader.getInstalledApps(), sharedPreferences.getBoolean(key, true), settings.isGpsWhitelistShowSelectedApps());
			} else if ("KEY_GPS_WHITELIST_SHOW_SELECTED_APPS".equals(key)) {
				fillGpsWhitelist(appListLoader.getInstalledApps(), settings.isGpsWhitelistShowSystemApps(), sharedPreferences.getBoolean(key, true));
			} else if ("KEY_WIFI_GROUP_BY_NAME".equals(key)) {
				// Regrouping by name re-queries the nearby networks with the new flag and redraws
				// the list. It does nothing until refreshLocationBasedWifiScreen has set
				// locationSource.
				if (locationSource != null) {
					Collection<RangedLocation> locations = networkScanner.getNearbyLocations(sharedPreferences.getBoolean(key, true), locationSource.getLastLocation());
					fillKnownNetworks(locations, locationSource.getLastLocation(), sharedPreferences.getBoolean(key, true));
				}
			}
			// Sent for every key that reached here without an exception, including keys that no
			// branch above handles.
			startService(intent);
		} catch (Exception e) {
			DebugLog.errorWithException(logTag, "onSharedPreferenceChanged exception: " + e.getMessage(), e);
		}
	}
	
    /**
     * Rebuilds the known-networks list. A new location provider and tracker are created on each
     * call and kept in fields for later change events. Without the LOCATION_BASED_WIFI feature,
     * the switch is committed as false and disabled instead.
     */
    public final void refreshLocationBasedWifiScreen() {
		DebugLog.info(logTag, "handleLocationBasedWifiScreen");
        // Clearing the summary on the licensed path removes any text that the preference XML sets
        // on this entry.
        if (configuration.isFeatureEnabled(Feature.LOCATION_BASED_WIFI)) {
            findPreference("KEY_WIFI_LOCATION_BASED").setSummary("");
            locationSource = LocationProviderFactory.getProvider(this);
            networkScanner = new WifiLocationTracker(this);
            if (locationSource != null) {
                Collection<RangedLocation> locations = networkScanner.getNearbyLocations(settings.isWifiGroupByName(), locationSource.getLastLocation());
                fillKnownNetworks(locations, locationSource.getLastLocation(), settings.isWifiGroupByName());
            }
        } else {
            Preference enableLocationPref = findPreference("KEY_WIFI_LOCATION_BASED");
        	enableLocationPref.getEditor().putBoolean("KEY_WIFI_LOCATION_BASED", false).commit();
        	enableLocationPref.setEnabled(false);
        }
	}
			
    /**
     * Clears the category and re-adds the group-by-name toggle so that it survives the rebuild.
     * One confirm entry is then added per network. Its key is the bssid, which
     * NetworkGroupChangeListener later uses to unregister that network.
     */
    private void fillKnownNetworks(Collection<RangedLocation> locations, Location l, boolean withDetails) {
		DebugLog.info(logTag, "fillKnownNetworks()");
		PreferenceCategory groupCat = (PreferenceCategory) findPreference("KEY_WIFI_LOCATION_KNOWN_NETWORKS_DISPLAY");
		Preference wifiGroupByNamePref = (Preference) findPreference("KEY_WIFI_GROUP_BY_NAME");
        groupCat.removeAll();
        groupCat.addPreference(wifiGroupByNamePref);
        for (RangedLocation n : locations) {
	    	WifiLocation wifiLoc = n.getLocation();
			DebugLog.verbose(logTag, "One network:" + wifiLoc.toString());
			Long distance = n.getDistance();
			ConfirmPreference groupPref = new ConfirmPreference(this, null);
			// Double quotes are stripped from the title only. The dialog message still shows the
			// ssid exactly as stored.
			groupPref.setTitle(wifiLoc.ssid.replace("\"", ""));
			groupPref.setDialogTitle(getString(R.string.unregister_network_title));
			groupPref.setDialogMessage(String.format(getString(R.string.unregister_network_message), wifiLoc.ssid));
			groupPref.setKey(wifiLoc.bssid);
			groupPref.setChangeListener(new NetworkGroupChangeListener(withDetails));
			if (l != null) {
				float accuracy = l.getAccuracy();
				// The range adds the network's stored accuracy to the accuracy of the current fix.
				// For example, 25.0 plus 12.6 rounds to 38, shown next to the formatted distance.
				// The summary is left empty when there is no fix.
				int totalRange = Math.round(wifiLoc.accuracy + accuracy);
				String rangeFormatted = DistanceFormatter.formatDistance(distance) + " +- " + DistanceFormatter.formatDistance(totalRange);
				
				if (locationSource != null && locationSource.hasProviderLabel()) {
					groupPref.setSummary(rangeFormatted + " (" + getString(R.string.location_provider_label) + ")");
				} else {
					// The age of the fix in whole seconds. For example, a fix taken 12,400 ms ago
					// gives round(12.4) = 12, shown as "(12s)". It is used only when the provider
					// has no label of its own.
					long age = Math.round((System.currentTimeMillis() - l.getTime()) / 1000.0);
					groupPref.setSummary(rangeFormatted + " (" + age + "s)");
				}
			}
			groupCat.addPreference(groupPref);
		}
	}
	
	private String buildNightScheduleSummary() {
		String summary = "";
		try {
			// Stored schedules are strings in the "08:00,22:00" form. That value is the default
			// for the common schedule and for every day.
			BoundPair commonSchedule = new BoundPair(preferences.getString("KEY_NIGHT_SCHEDULE_COMMON", "08:00,22:00"));
			// A unique schedule yields a single range. Otherwise the seven days are grouped by
			// their formatted range, and each day's range is formatted against the common
			// schedule.
			if (settings.isNightScheduleUnique()) {
				summary = BoundPair.formatRange(commonSchedule, commonSchedule, false, false);
			} else {
				final String[] scheduleKeys = {"KEY_NIGHT_SCHEDULE_MONDAY", "KEY_NIGHT_SCHEDULE_TUESDAY", 
			    		"KEY_NIGHT_SCHEDULE_WEDNESDAY", "KEY_NIGHT_SCHEDULE_THURSDAY", 
			    		"KEY_NIGHT_SCHEDULE_FRIDAY", "KEY_NIGHT_SCHEDULE_SATURDAY", 
			    		"KEY_NIGHT_SCHEDULE_SUNDAY"
			    };
				
				// group the days by their schedule
			    Map<String, Collection<CharSequence>> schedules = new HashMap<String, Collection<CharSequence>>();
		        for (String key : scheduleKeys) {
		        	Collection<CharSequence> days;
		        	final CharSequence title = findPreference(key).getTitle();
		        	String scheduleStr = BoundPair.formatRange(new BoundPair(preferences.getString(key, "08:00,22:00")), commonSchedule, false, false);
					if (schedules.containsKey(scheduleStr)) {
						days = schedules.get(scheduleStr);
						days.add(title);
					} else {
						days = new ArrayList<CharSequence>(1);
						days.add(title);
						schedules.put(scheduleStr, days);
					}
				}
		        
		        for (String key : schedules.keySet()) {
			        Collection<CharSequence> days = schedules.get(key);
		        	// Each distinct range is followed by its day titles and a newline. When all
		        	// seven days share one range, only that range is shown, with no day list. The
		        	// order of the groups follows HashMap iteration order. For example, weekdays
		        	// on one range and the weekend on another give two lines, each listing its day
		        	// titles in brackets.
		        	summary = summary + key;
		        	if (days.size() < 7) {
		        		summary = summary + " " + days.toString() + "\n";
		        	}
				}
			}
		} catch (Exception e) {
			DebugLog.error(logTag, "setPrefSummary exception: " + e.getMessage());
		}
		return summary;
	}
	
	private void setupNightSchedule() {
		// Runs only with NIGHT_MODE. It sets the same default on all eight pickers, writes their
		// summaries, and enables the per-day pickers only when the schedule is not unique.
		if (configuration.isFeatureEnabled(Feature.NIGHT_MODE)) {
			findPreference("KEY_NIGHT_SCHEDULE_COMMON").setDefaultValue("08:00,22:00");
			findPreference("KEY_NIGHT_SCHEDULE_MONDAY").setDefaultValue("08:00,22:00");
			findPreference("KEY_NIGHT_SCHEDULE_TUESDAY").setDefaultValue("08:00,22:00");
			findPreference("KEY_NIGHT_SCHEDULE_WEDNESDAY").setDefaultValue("08:00,22:00");
			findPreference("KEY_NIGHT_SCHEDULE_THURSDAY").setDefaultValue("08:00,22:00");
			findPreference("KEY_NIGHT_SCHEDULE_FRIDAY").setDefaultValue("08:00,22:00");
			findPreference("KEY_NIGHT_SCHEDULE_SATURDAY").setDefaultValue("08:00,22:00");
			findPreference("KEY_NIGHT_SCHEDULE_SUNDAY").setDefaultValue("08:00,22:00");
			updateScheduleSummary("KEY_NIGHT_SCHEDULE_COMMON");
			updateScheduleSummary("KEY_NIGHT_SCHEDULE_MONDAY");
			updateScheduleSummary("KEY_NIGHT_SCHEDULE_TUESDAY");
			updateScheduleSummary("KEY_NIGHT_SCHEDULE_WEDNESDAY");
			updateScheduleSummary("KEY_NIGHT_SCHEDULE_THURSDAY");
			updateScheduleSummary("KEY_NIGHT_SCHEDULE_FRIDAY");
			updateScheduleSummary("KEY_NIGHT_SCHEDULE_SATURDAY");
			updateScheduleSummary("KEY_NIGHT_SCHEDULE_SUNDAY");
			onNightTimesIsUniqueChange(settings.isNightScheduleUnique());
		}
	}
	
	private void updateScheduleSummary(String key) {
		try {
			// Only time-range pickers get a summary, so this is a no-op for every other key passed
			// in from onSharedPreferenceChanged. The value is formatted against the common
			// schedule, with the final flag true, unlike the summary builder.
			Preference pref = findPreference(key);
			if (pref instanceof DoubleTimePickerPreference) {
				pref.setSummary(BoundPair.formatRange(new BoundPair(preferences.getString(key, "08:00,22:00")),
						new BoundPair(preferences.getString("KEY_NIGHT_SCHEDULE_COMMON", "08:00,22:00")), false, true));
			}
		} catch (Exception e) {
			DebugLog.error(logTag, "setPrefSummary exception: " + e.getMessage());
		}
	}

	private void setNightPoliciesEnabled(Boolean newValue) {
        // When everything is off at night, the night duration and toggle policies have no effect,
        // so they are disabled. They are enabled again when that option is cleared.
        findPreference("KEY_WIRELESS_ON_DURATION_NIGHT").setEnabled(!newValue);
        findPreference("KEY_WIRELESS_OFF_DURATION_NIGHT").setEnabled(!newValue);
        findPreference("KEY_WIRELESS_ON_IF_POWER_ON_NIGHT").setEnabled(!newValue);
        findPreference("KEY_SCREEN_TOGGLE_POLICY_NIGHT").setEnabled(!newValue);
	}
	
	private void setNightBrightnessEnabled(String newValue) {
        // The manual level is enabled only in MANUAL mode. An unknown mode name makes valueOf
        // throw, and the caller handles that.
        findPreference("KEY_NIGHT_DISPLAY_BRIGHTNESS_LEVEL").setEnabled(DisplayBrightnessMode.MANUAL == DisplayBrightnessMode.valueOf(newValue));
	}
	
	private void setDayBrightnessEnabled(String newValue) {
        findPreference("KEY_DAY_DISPLAY_BRIGHTNESS_LEVEL").setEnabled(DisplayBrightnessMode.MANUAL == DisplayBrightnessMode.valueOf(newValue));
	}
	
	// "always on" on one side means "never on" on the other (values in minutes)
	private void linkDurationPair(String thisKey, String thatKey, String defValue) {
        // Values are minutes stored as strings, and 24*60 = 1440 means "always". For example, if
        // ON is set to 1440, OFF becomes "0"; if ON is set to 0, OFF becomes "1440". If ON is set
        // to 30 while OFF sits at 0 or 1440, OFF takes the default passed in, such as "15". A
        // non-numeric value makes parseLong throw.
        ListPreference thisPref = (ListPreference)findPreference(thisKey);
        ListPreference thatPref = (ListPreference) findPreference(thatKey);
        long thisValue = Long.parseLong(thisPref.getValue());
        if (thisValue == 24*60) {
            thatPref.setValue("0");
        } else if (thisValue == 0) {
            thatPref.setValue("1440");
        } else {
        	long thatValue = Long.parseLong(thatPref.getValue());
            if (thatValue == 0 || thatValue == 24*60) {
                thatPref.setValue(defValue);
            }
        }
	}
	
	private void fillWhitelist(List<AppInfo> allApps, boolean showSystem, boolean showSelected) {
		// The app whitelist and blacklist are disabled entry by entry when APPS is not licensed.
		// The GPS whitelist passes false for that flag, so its entries always stay enabled.
		fillAppList(allApps, showSystem, showSelected, true, "KEY_APP_PREFIX_", "KEY_APPS_WHITELIST");
	}
	
	private void fillBlacklist(List<AppInfo> allApps, boolean showSystem, boolean showSelected) {
		fillAppList(allApps, showSystem, showSelected, true, "KEY_BLACK_APP_PREFIX", "KEY_APPS_BLACKLIST");
	}
	
	private void fillGpsWhitelist(List<AppInfo> allApps, boolean showSystem, boolean showSelected) {
		fillAppList(allApps, showSystem, showSelected, false, "KEY_GPS_APP_PREFIX_", "KEY_GPS_APPS_WHITELIST");
	}
	
	private void fillAppList(List<AppInfo> allApps, boolean showSystem, boolean showSelected, boolean paid, String keyPrefix, String listKey) {
        // Rebuilds the category from scratch each time a filter changes. Each checkbox key is the
        // prefix followed by the app label, so the checked state is stored per label, not per
        // package.
        boolean appsEnabled = configuration.isFeatureEnabled(Feature.APPS);
        PreferenceCategory appsList = (PreferenceCategory) findPreference(listKey);	        
        appsList.removeAll();
		
		for (AppInfo item : allApps) {
			// System apps are listed only when showSystem is set. With showSelected, unchecked
			// entries are removed again right after being added.
			if (!item.isSystem() || showSystem) {
				CheckBoxPreference p = new CheckBoxPreference(this);
				p.setKey(keyPrefix + item.getLabel());
				p.setTitle(item.getLabel());
	            if (paid && !appsEnabled) {
	    			p.setEnabled(false);
	            }
				appsList.addPreference(p);
				// added first so that the stored checked state is loaded
				if (!p.isChecked() && showSelected) {
					appsList.removePreference(p);
				}
			}
		}
	}
	
	private void onAirplaneModeAtNightChange(Boolean newValue) {
		// Only switching the option on is checked, and only from Android 4.2 on. If
		// inviteSystemize returns false, the option is turned off in AppSettings.
		DebugLog.error(logTag, "onAirplaneModeAtNightChange newValue=" + newValue);
		if (newValue && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			if (!platformChecks.inviteSystemize(false, false)) {
				settings.disableNightAirplane();
			}
		}
	}
	
	private void onNightTimesIsUniqueChange(Boolean newValue) {
		// The per-day pickers are usable only when each day has its own schedule. A unique
		// schedule greys them out and uses only the common picker.
		DebugLog.info(logTag, "onNightTimesIsUniqueChange newValue=" + newValue);
        findPreference("KEY_NIGHT_SCHEDULE_MONDAY").setEnabled(!newValue);
        findPreference("KEY_NIGHT_SCHEDULE_TUESDAY").setEnabled(!newValue);
        findPreference("KEY_NIGHT_SCHEDULE_WEDNESDAY").setEnabled(!newValue);
        findPreference("KEY_NIGHT_SCHEDULE_THURSDAY").setEnabled(!newValue);
        findPreference("KEY_NIGHT_SCHEDULE_FRIDAY").setEnabled(!newValue);
        findPreference("KEY_NIGHT_SCHEDULE_SATURDAY").setEnabled(!newValue);
        findPreference("KEY_NIGHT_SCHEDULE_SUNDAY").setEnabled(!newValue);
	}

	private void setAppItemsEnabled(Boolean newValue) {
		// Both app list sub-screens follow the apps master switch.
		findPreference("KEY_APPS_WHITELIST_SETTINGS").setEnabled(newValue);
		findPreference("KEY_APPS_BLACKLIST_SETTINGS").setEnabled(newValue);
	}

	private void setNightAirplaneEnabled(Boolean newValue) {
		// Airplane mode and the schedule sub-screen are usable only while night mode is on.
		findPreference("KEY_NIGHT_AIRPLANE").setEnabled(newValue);
        findPreference("KEY_NIGHT_SCHEDULE_SETTINGS").setEnabled(newValue);
	}
	
	private void setWifiItemsEnabled(Boolean newValue) {
        // The location-based entry may have been removed when REMOVE_LOCATION_BASED_WIFI is set,
        // hence the null check. The advanced entry is always present.
        Preference locationBasedWifiPref = findPreference("KEY_WIFI_LOCATION_BASED_SETTINGS");
        if (locationBasedWifiPref != null) {
        	locationBasedWifiPref.setEnabled(newValue);
        }
		findPreference("KEY_WIFI_ADVANCED_SETTINGS").setEnabled(newValue);
	}

	private void setApnItemsEnabled(Boolean newValue) {
		// Only acts when APN management is being switched on, and only from Android 5.0 on. If
		// inviteSystemize returns false, the setting is turned off again, and no preference is
		// enabled or disabled here.
		if (newValue) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    			if (!platformChecks.inviteSystemize(false, false)) {
                    settings.setManageApn(false);
                }
            }
		}
	}
	
	private void setGpsItemsEnabled(Boolean newValue) {
		DebugLog.error(logTag, "onManageGPSChange newValue=" + newValue);
		// The GPS whitelist follows the switch. Turning GPS management on also needs
		// inviteSystemize to succeed, called with (false, false) from Android 4.2 on and (true,
		// true) before that. On failure the setting is disabled.
		findPreference("KEY_GPS_WHITELIST_SETTINGS").setEnabled(newValue);
		if (newValue) {
			Boolean systemized;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				systemized = platformChecks.inviteSystemize(false, false);
			} else { // Android 4.1 and older
				systemized = platformChecks.inviteSystemize(true, true);
			}
			if (!systemized) {
				settings.disableManageGps();
			}
		}
	}
	
	/**
	 * Handles the confirm action on one known network. It unregisters the network by its bssid key
	 * and rebuilds the list from a fresh query. It returns false, so the confirm preference never
	 * stores a value of its own.
	 */
	private final class NetworkGroupChangeListener implements Preference.OnPreferenceChangeListener {
		private boolean paid;

		protected NetworkGroupChangeListener(boolean withDetails) {
			// The field keeps the group-by-name flag from the time the list was built, and it is
			// passed to unregisterLocation as given.
			this.paid = withDetails;
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
    		// Does nothing until refreshLocationBasedWifiScreen has created both the provider and
    		// the tracker.
    		if (locationSource != null && networkScanner != null) { // do not try to unregister if there is no location api
				networkScanner.unregisterLocation(preference.getKey(), paid);
				
				Collection<RangedLocation> locations = networkScanner.getNearbyLocations(
						settings.isWifiGroupByName(),
						locationSource.getLastLocation()
				);
				fillKnownNetworks(locations, locationSource.getLastLocation(), settings.isWifiGroupByName()); // refill preferences
    		}
			return false;
		}
	}
	
	private final class PermanentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				DebugLog.verbose(logTag, "PermanentActivityBroadcastReceiver: " + action);
				// The two close-all actions always finish this instance. The free-screens action
				// finishes it only when CHECK_PRO_PRESENT is enabled.
				if ("org.telbelor.greenpower.intent.ACTION_CLOSE_ALL_SCREENS".equals(action)) {
					finish();
				} else if ("org.telbelor.greenpower.intent.ACTION_CLOSE_ALL_PREF_SCREENS".equals(action)) {
					finish();
				} else if ("org.telbelor.greenpower.intent.ACTION_CLOSE_ALL_FREE_SCREENS".equals(action)) {
			        if (configuration.isFeatureEnabled(Feature.CHECK_PRO_PRESENT)) {
						finish();
			        }
				} else if ("org.telbelor.greenpower.intent.ACTION_DISABLE_ROOT_FEATURES".equals(action)) {
					// Unchecks the root-dependent options that exist on the current screen. Each
					// uncheck persists and can go through onSharedPreferenceChanged. Airplane and
					// APN follow the same Android version limits as their enabling checks.
					final CheckBoxPreference gpsPref = (CheckBoxPreference) findPreference("KEY_MANAGE_GPS");
					if (gpsPref != null) {
						gpsPref.setChecked(false);
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						final CheckBoxPreference airplanePref = (CheckBoxPreference) findPreference("KEY_NIGHT_AIRPLANE");
						if (airplanePref != null) {
							airplanePref.setChecked(false);
						}
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						final CheckBoxPreference apnPref = (CheckBoxPreference) findPreference("KEY_MANAGE_APN");
						if (apnPref != null) {
							apnPref.setChecked(false);
						}
					}
				}
			} catch (Exception e) {
				DebugLog.warnWithException(logTag, "PermanentActivityBroadcastReceiver exception: " + e, e);
			}
		}
	}
	
	private final class VisibleReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				DebugLog.verbose(logTag, "VisibleActivityBroadcastReceiver: " + action);
				if ("org.telbelor.greenpower.intent.ACTION_RESTORE_SETTINGS".equals(action)) {
					// The listener is dropped first, so that clearing and importing all settings
					// does not start the service once for every key.
					try {preferences.unregisterOnSharedPreferenceChangeListener(GreenPowerPreferenceActivity.this);} catch (Exception e) {}
					String filename = (String) intent.getExtras().get("EXTRA_RESTORE_FILE_NAME");
					DebugLog.verbose(logTag, "restoreSettingsFromFile");
					// The file name comes from the broadcast extra. The file is imported only if
					// its canonical path lies inside the settings directory; otherwise it is
					// logged and nothing is changed.
					File backupFile = new File(AppLicenseManager.settingsDirectory + File.separatorChar + filename);
					DebugLog.verbose(logTag, "backupFile: " + backupFile.getAbsolutePath());
					try {
						if (isInsideDir(new File(AppLicenseManager.settingsDirectory), backupFile)) {
							settings.clearAllSettings();
							settings.importFromXml(backupFile);
						} else {
							DebugLog.error(logTag, "backupFile is outside the settings directory: " + filename);
						}
					} catch (Exception e) {
						DebugLog.error(logTag, "backupSettingsToFile exception: " + e.getMessage());
						e.printStackTrace();
					}
					// Every open preference screen, including this one, receives this through
					// PermanentReceiver and finishes, so no screen goes on showing values from
					// before the restore.
					Intent stopPrefsIntent = new Intent("org.telbelor.greenpower.intent.ACTION_CLOSE_ALL_PREF_SCREENS");
					sendBroadcast(stopPrefsIntent);
				} else if ("org.telbelor.greenpower.intent.ACTION_RESET_SETTINGS".equals(action)) {
					try {preferences.unregisterOnSharedPreferenceChangeListener(GreenPowerPreferenceActivity.this);} catch (Exception e) {}
			    	// Same order as a restore: stop listening, wipe, then close every preference
			    	// screen.
			    	settings.clearAllSettings();
			    	Intent stopPrefsIntent = new Intent("org.telbelor.greenpower.intent.ACTION_CLOSE_ALL_PREF_SCREENS");
					sendBroadcast(stopPrefsIntent);
				} else if ("org.telbelor.greenpower.intent.ACTION_UPDATE_LOCATION_WIFI_SCREEN".equals(action)) {
					// Only the location-based Wi-Fi screen redraws its network list on this
					// action.
					if ("KEY_WIFI_LOCATION_BASED_SETTINGS".equals(currentScreenKey)) {
						refreshLocationBasedWifiScreen();
					}
				} else if ("org.telbelor.greenpower.intent.ACTION_UPDATE_WINDOW_BRIGHTNESS".equals(action)) {
					// Applies the brightness to this activity's window, so the screen in front
					// shows the change at once.
					final BrightnessController brightnessController = new BrightnessController(GreenPowerPreferenceActivity.this);
					brightnessController.updateWindowBrightness(GreenPowerPreferenceActivity.this);
				} else if ("org.telbelor.greenpower.intent.ACTION_UPDATE_ADS".equals(action)) {
                    if (configuration.isFeatureEnabled(Feature.ADS)) {
            			try {
            				adHelper.refreshAd(GreenPowerPreferenceActivity.this);
            			} catch (Exception e) {
            				DebugLog.warnWithException(logTag, "Banner exception: " + e, e);
            			}
                    }
				}
			} catch (Exception e) {
				DebugLog.warnWithException(logTag, "VisibleActivityBroadcastReceiver exception: " + e, e);
			}
		}
	}
	
    /**
     * Holds the activity and the feature of the screen it was created on. A click starts the
     * purchase of that feature, and the result comes back through onActivityResult.
     */
    private final class PurchaseClickListener implements View.OnClickListener {
		private Activity context;
		private AppLicenseManager.Feature feature;
		
		public PurchaseClickListener(Activity c, AppLicenseManager.Feature f) {
			this.context = c;
			this.feature = f;
		}

		@Override
		public void onClick(View v) {
    		try {
    			if (purchaseManager != null) {
    				purchaseManager.purchase(context, feature);
    			}
    		} catch (final Exception e) {
    			DebugLog.errorWithException(logTag, "Purchase exception: " + e.getMessage(), e);
    		}
		}
	}
    
	private static boolean isInsideDir(File dir, File file) throws IOException {
		// Both paths are made canonical, which resolves "." and ".." and links. A separator is
		// added to the base, so a sibling such as "/x/settings2/f" does not match base
		// "/x/settings/". A file equal to the directory itself does not match either.
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Both are assigned in refreshLocationBasedWifiScreen. They stay null on every other screen,
	 * which the change handlers check before use.
	 */
	private LocationProvider locationSource; // used by location based network screen
	private WifiLocationTracker networkScanner; // used by location based network screen

	/**
	 * Adds nothing beyond the framework's own start and stop handling. Registration work happens
	 * in onCreate and onResume instead.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
