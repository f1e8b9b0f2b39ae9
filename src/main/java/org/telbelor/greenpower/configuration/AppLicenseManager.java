/*
 * Builds one process-wide object holding app metadata, the build's ProjectConfiguration and the
 * trial clock, and seeds the shared FeatureRegistry. The constructor reads the package name, the
 * APK modification time and the version. It then loads ProjectConfigurationImpl by class name,
 * resolves two drawable ids and enables the configuration's default features before consulting
 * them for the optional signature step. Later getters mostly forward to the configuration, while
 * isFeatureEnabled reads the static registry and needs no instance. Trial checks measure 90 days
 * from the APK file's last-modified time.
 */
package org.telbelor.greenpower.configuration;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;

import java.io.File;
import java.util.Calendar;

import org.telbelor.greenpower.DebugLog;
import org.telbelor.greenpower.bluetooth.BluetoothController;
import org.telbelor.greenpower.R;

public final class AppLicenseManager {

	private final static String baseDirectory = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ File.separatorChar + "greenpower";

	public final static String logsDirectory = baseDirectory + File.separatorChar
			+ "logs";
	
	public final static String settingsDirectory = baseDirectory + File.separatorChar
			+ "settings";

	public final static String dumpDirectory = baseDirectory + File.separatorChar
			+ "dump";

	public final static String heapDumpFile = dumpDirectory + File.separatorChar
			 + "dump.hprof";

	public final static String primaryDecodedName = DebugLog
			.rot13("pbz.naqebvq.iraqvat.yvprafvat.VYvprafvatFreivpr");

	public final static String secondaryDecodedName = DebugLog
			.rot13("pbz.naqebvq.iraqvat.yvprafvat.VYvprafrErfhygYvfgrare");
	
	public enum Feature {
		NIGHT_MODE,
		BLUETOOTH,
		ADS,
		GET_PREMIUM,
		GOOGLE_LICENSE_CHECK,
		TRIAL,
		CHECK_PRO_PRESENT,
		TAMPER_CHECK,
		SHOW_RELEASE_LOG,
		CHECK_FREE_PRESENT,
		SIGNATURE_CHECK,
		APPS,
		LOCATION_BASED_WIFI,
		NO_ONLINE_LINKS,
		APPFREE,
		PURCHASE_FEATURES,			// enable feature purchasing
		CUSTOM_NOTIF,
		NO_SHARE,
		REMOVE_LOCATION_BASED_WIFI,
		REMOVE_GPS,
		WIDGET
	}

	private static AppLicenseManager instance;

	private final String logTag = getClass().getSimpleName();

	private String packageName;
	/**
	 * Trial start in epoch milliseconds. It stays 0 if the package lookup fails, and
	 * File.lastModified also gives 0 for a missing file; either way the trial counts from 1970 and
	 * reports expired.
	 */
	private long apkModifiedTime;
	private String appTitle;
	private int greenIconId, redIconId;
	private String versionName;
	private String languageCode;
	private ProjectConfiguration configuration;

	private AppLicenseManager(Context context) {
		packageName = context.getPackageName();
		PackageManager packageManager = context.getPackageManager();
		try {
			ApplicationInfo app = packageManager.getApplicationInfo(packageName,
					0);
			String apkPath = app.sourceDir;
			apkModifiedTime = (new File(apkPath)).lastModified();

			PackageInfo packageInfo = packageManager.getPackageInfo(
					packageName, 0);
			versionName = packageInfo.versionName;
			appTitle = context.getString(R.string.appTitle);
		} catch (NameNotFoundException e) {
			DebugLog.errorWithException(logTag, "Exception: " + e.getMessage(),
					e);
		}
		try {
			Resources resources = context.getResources();
			// Loaded by name, so renaming or removing ProjectConfigurationImpl shows up only at
			// runtime, as the RuntimeException below; the class needs a public no-argument
			// constructor.
			Class configurationClass = Class
					.forName("org.telbelor.greenpower.configuration.ProjectConfigurationImpl");
			configuration = (ProjectConfiguration) configurationClass
					.newInstance();
			// getIdentifier gives 0 when the named drawable isn't in this package, so the icon
			// getters may return 0.
			greenIconId = resources.getIdentifier(
					configuration.getGoogleIconName(), "drawable", packageName);
			redIconId = resources.getIdentifier(
					configuration.getAndroidpitIconName(), "drawable",
					packageName);
			Configuration config = resources.getConfiguration();
			languageCode = config.locale.getISO3Language();
		} catch (Exception e) {
			throw new RuntimeException("Configuration initialization failed", e);
		}
		// Must run after the configuration loads and before the check below, since
		// isFeatureEnabled only sees what the registry holds.
		FeatureRegistry.enableAll(configuration.getDefaultFeatures());
		// now we have to check signatures
		try {
			// Runs only when SIGNATURE_CHECK is in the registry, which the default list doesn't
			// add; any failure is logged and construction still completes.
			if (isFeatureEnabled(Feature.SIGNATURE_CHECK)) {
				BluetoothController bluetoothController = new BluetoothController(context);
				bluetoothController.packageInfo = this;
				bluetoothController.loadPackageInfo(context, getClass().getSimpleName().length() + 5);
				bluetoothController.computeSignal();
				bluetoothController.getSignal();
			}
		} catch (Exception e) {
			DebugLog.warn(logTag, "Exception: " + e.getMessage());
		}
	}

	public final boolean isTrialExpired() {
		Calendar nowCal = Calendar.getInstance();
		long nowTime = nowCal.getTimeInMillis();
		long expiryTime = apkModifiedTime;
		// 90 days is 7,776,000,000 ms, and the long suffix keeps the product from overflowing int.
		// Installed 91 days ago gives true; exactly 90 days gives false.
		return nowTime - expiryTime > 90 * 86400 * 1000L;
	}

	public final int getTrialDaysLeft() {
		Calendar nowCal = Calendar.getInstance();
		long nowTime = nowCal.getTimeInMillis();
		long expiryTime = apkModifiedTime;
		// Whole days remaining, truncated toward zero: 30.5 days elapsed leaves 59.5, returned as
		// 59. Past expiry the value turns negative, so 95 days elapsed gives -5.
		int days = (int) ((90 * 86400 * 1000L - (nowTime - expiryTime)) / (86400 * 1000));
		DebugLog.info(logTag, "Trial days left: " + days);
		return days;
	}

	public static AppLicenseManager getInstance(Context context) {
		// The first call fixes the instance with the application context, so no Activity is
		// retained; later calls ignore their context.
		if (instance == null) {
			instance = new AppLicenseManager(context.getApplicationContext());
		}
		return instance;
	}

	public final String getStoreName() {
		return configuration.getStoreName();
	}

	public final String getVersionLabel() {
		return "v" + versionName + " - " + appTitle;
	}

	public final String getWebUrl() {
		return configuration.getWebUrl();
	}

	public final String getMarketUrl() {
		return configuration.getMarketUrl();
	}

	public final String getUserGuideUrl() {
		return configuration.getUserGuideUrl();
	}

	public final String getPremiumMarketUrl() {
		return configuration.getPremiumMarketUrl();
	}

	public final String getPremiumWebUrl() {
		return configuration.getPremiumWebUrl();
	}

	public final int getGreenIconId() {
		return greenIconId;
	}

	public final int getRedIconId() {
		return redIconId;
	}

	public static boolean isFeatureEnabled(Feature feature) {
		return FeatureRegistry.isEnabled(feature);
	}

	public final String getPrimaryListenerClass() {
		return configuration.getGoogleListenerClass();
	}

	public final String getSecondaryListenerClass() {
		return configuration.getAndroidpitListenerClass();
	}

	public static String getReleaseNotesUrl() {
		return "http://vendor.example/index.php/release-notes";
	}
	
	public final String getConfiguration() {
		ProjectConfiguration projectConfiguration = configuration;
		return null;
	}

	// checks whether the premium package is installed on the device
	public static boolean isPremiumInstalled(Context context) {
		// getPackageInfo throws NameNotFoundException for an absent package; that and any other
		// exception become false.
		try {
			return context.getPackageManager().getPackageInfo(
					"org.telbelor.greenpower2", 0) != null;
		} catch (Exception e) {
		}
		return false;
	}

	public static boolean isPremiumEnabled() {
		return false;
	}

}
