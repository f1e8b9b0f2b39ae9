/*
 * Groups the broadcasts the service listens to into static filters and registers them in sets on
 * one context, each set on its own GPBroadcastReceiver instance. Every event ends up forwarded to
 * the service as a start command. The permanent set stays on while the service runs. The pausable
 * and screen-on sets can be added and removed on their own. Each register or unregister call is
 * wrapped so that a failing call only logs a warning and does not stop the remaining calls in that
 * method.
 */
package org.telbelor.greenpower.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.telbelor.greenpower.DebugLog;
import org.telbelor.greenpower.bluetooth.BluetoothController;
import org.telbelor.greenpower.configuration.AppLicenseManager;

public final class ReceiverRegistry {

	/**
	 * Pausable set: wifi, supplicant, screen-off, airplane mode, connectivity, user-present, and
	 * four custom actions defined by other packages.
	 */
	static final IntentFilter pausableFilter = new IntentFilter();
	static final IntentFilter phoneStateFilter = new IntentFilter();
	static final IntentFilter premiumFilter = new IntentFilter();
	static final IntentFilter permanentFilter = new IntentFilter();
	static final IntentFilter batteryFilter = new IntentFilter();
	/**
	 * Matches only package intents carrying a package URI, because the data scheme is added in the
	 * static block.
	 */
	static final IntentFilter packageFilter = new IntentFilter();
	/**
	 * Bluetooth adapter and device events. This filter is registered only when the controller
	 * reports Bluetooth support.
	 */
	static final IntentFilter bluetoothFilter = new IntentFilter();

	
	private String logTag = getClass().getSimpleName();

	private AppLicenseManager configuration;
	
	/**
	 * Separate receiver instances let each group be unregistered without affecting the others. One
	 * unregister call on permanentReceiver removes all the filters it was registered with.
	 */
	private BroadcastReceiver permanentReceiver = new GPBroadcastReceiver();
	private BroadcastReceiver screenOnReceiver = new GPBroadcastReceiver();
	private BroadcastReceiver pausableReceiver = new GPBroadcastReceiver();
	private BroadcastReceiver phoneStateReceiver = new GPBroadcastReceiver();
	private Context context;
	
	static {
		pausableFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		pausableFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		pausableFilter.addAction(Intent.ACTION_SCREEN_OFF);
		pausableFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		pausableFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		pausableFilter.addAction(Intent.ACTION_USER_PRESENT);
		pausableFilter.addAction("com.teslacoilsw.widgetlocker.intent.UNLOCKED");
		pausableFilter.addAction("com.teslacoilsw.widgetlocker.intent.HIDDEN");
		pausableFilter.addAction("com.nanoha.UNLOCKED");
		pausableFilter.addAction("com.jiubang.goscreenlock.unlock");

		phoneStateFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

		batteryFilter.addAction("android.intent.action.BATTERY_CHANGED");

		premiumFilter.addAction("org.telbelor.greenpower.intent.ACTION_PREMIUM_STARTING");
		
		permanentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
		permanentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		permanentFilter.addAction("org.telbelor.greenpower.api.action.ACTION_API_PAUSE");
		permanentFilter.addAction("org.telbelor.greenpower.api.action.ACTION_API_RESUME"); 
		permanentFilter.addAction(Intent.ACTION_SCREEN_ON);
		permanentFilter.addAction("android.media.RINGER_MODE_CHANGED");
		permanentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		permanentFilter.addAction("org.telbelor.greenpower.widget.action.init");
		permanentFilter.addAction("org.telbelor.greenpower.intent.ACTION_DISABLE_ROOT_FEATURES");

		packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package add and remove broadcasts carry a data URI. A filter without a data scheme would
		// not match them.
		packageFilter.addDataScheme("package");

		bluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		bluetoothFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		bluetoothFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		bluetoothFilter.addAction(BluetoothDevice.ACTION_FOUND);
		bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		
	}

	/**
	 * The context given here is used for every registration, so register and unregister calls must
	 * go through the same registry object.
	 */
	public ReceiverRegistry(Context context) {
		this.context = context;
		configuration = AppLicenseManager.getInstance(context);
	}

	/**
	 * Registers the pausable receiver and the phone-state receiver separately, so a failure in one
	 * still lets the other register.
	 */
	public final void registerPausable() {
		DebugLog.info(logTag, "registerPausable()");
		try {
			context.registerReceiver(pausableReceiver, pausableFilter);
		} catch (Exception e) {
			DebugLog.warnWithException(logTag, "exception: " + e, e);
		}
		try {
			context.registerReceiver(phoneStateReceiver, phoneStateFilter);
		} catch (Exception e) {
			DebugLog.warnWithException(logTag, "exception: " + e, e);
		}
		DebugLog.info(logTag, "registerPausable() done");
	}

	/**
	 * Registers the screen-on receiver for battery-changed broadcasts only. Because that broadcast
	 * is sticky, the current battery state is delivered soon after registration.
	 */
	public final void registerScreenOn() {
		DebugLog.info(logTag, "registerScreenOn()");
		try {
			context.registerReceiver(screenOnReceiver, batteryFilter);
		} catch (Exception e) {
			DebugLog.warnWithException(logTag, "exception: " + e, e);
		}
		DebugLog.info(logTag, "registerScreenOn() done");
	}

	/**
	 * Registers the same receiver up to four times. The package filter always applies, the
	 * Bluetooth filter depends on hardware support, and the premium filter depends on a feature
	 * flag, giving two to four filters in total.
	 */
	public final void registerPermanent() {
		DebugLog.info(logTag, "registerPermanent()");

		try {
			context.registerReceiver(permanentReceiver, permanentFilter);
		} catch (Exception e) {
			DebugLog.warnWithException(logTag, "exception: " + e, e);
		}
		
		try {
			context.registerReceiver(permanentReceiver, packageFilter);
		} catch (Exception e) {
			DebugLog.warnWithException(logTag, "exception: " + e, e);
		}
		
		if (BluetoothController.isSupported()) {
			try {
				context.registerReceiver(permanentReceiver, bluetoothFilter);
			} catch (Exception e) {
				DebugLog.warnWithException(logTag, "exception: " + e, e);
			}
		}

		if (AppLicenseManager.isFeatureEnabled(AppLicenseManager.Feature.CHECK_PRO_PRESENT)) {
			try {
				context.registerReceiver(permanentReceiver, premiumFilter);
			} catch (Exception e) {
				DebugLog.warnWithException(logTag, "exception: " + e, e);
			}
		}

		DebugLog.info(logTag, "registerPermanent() done");
	}

	/**
	 * Unregisters pausable, permanent and screen-on in that order. Android throws for a receiver
	 * that is not registered, so a group that was never registered only produces a logged warning
	 * and the rest are still removed.
	 */
	public final void unregisterAll() {
		DebugLog.info(logTag, "unregisterAll()");
		unregisterPausable();
		DebugLog.info(logTag, "unregisterPermanent()");
		try {
			context.unregisterReceiver(permanentReceiver);
		} catch (Exception e) {
			DebugLog.warnWithException(logTag, "exception: " + e, e);
		}
		DebugLog.info(logTag, "unregisterPermanent() done");
		unregisterScreenOn();
		DebugLog.info(logTag, "unregisterAll() done");
	}

	/**
	 * Each receiver gets its own try block, so a missing phone-state registration cannot leave the
	 * pausable receiver registered.
	 */
	public final void unregisterPausable() {
		DebugLog.info(logTag, "unregisterPausable()");
		try {
			context.unregisterReceiver(pausableReceiver);
		} catch (Exception e) {
			DebugLog.warnWithException(logTag, "exception: " + e, e);
		}
		try {
			context.unregisterReceiver(phoneStateReceiver);
		} catch (Exception e) {
			DebugLog.warnWithException(logTag, "exception: " + e, e);
		}
		DebugLog.info(logTag, "unregisterPausable() done");
	}

	/**
	 * Calling this twice, or before registerScreenOn, logs a warning and has no other effect.
	 */
	public final void unregisterScreenOn() {
		DebugLog.info(logTag, "unregisterScreenOn()");
		try {
			context.unregisterReceiver(screenOnReceiver);
		} catch (Exception e) {
			DebugLog.warnWithException(logTag, "exception: " + e, e);
		}
		DebugLog.info(logTag, "unregisterScreenOn() done");
	}
}
