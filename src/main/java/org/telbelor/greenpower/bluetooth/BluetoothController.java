/*
 * Drives the default Bluetooth adapter for the service and keeps persistent counts of paired,
 * found and connected devices in BluetoothStore; the has-methods read those counts back. The scan
 * flag and the pending-enable flag are static, so every instance in the process shares them.
 * enable records whether a call asked for Bluetooth, and disableIfNotRequested respects that flag
 * and any connected device. The class also loads this app's package info and folds its signatures
 * into one int through loadPackageInfo and then computeSignal.
 */
package org.telbelor.greenpower.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.lang.reflect.Method;

import org.telbelor.greenpower.DebugLog;
import org.telbelor.greenpower.configuration.AppLicenseManager;
import org.telbelor.greenpower.storage.BluetoothStore;

/**
 * Turns Bluetooth on and off for the service and counts the devices its scans find; the counts
 * and the "enabled by a call" flag are kept in BluetoothStore.
 */
public final class BluetoothController {

	/** Set by the signature check of AppLicenseManager. */
	public AppLicenseManager packageInfo;

	/** An enable request that came while our own disable was still turning the radio off. */
	private static boolean disabledByManager;

	/** Set while a device scan started by the service runs. */
	private static boolean discovering;

	private final String tag = getClass().getSimpleName();
	private final Context context;
	private final BluetoothAdapter adapter;
	private final BluetoothStore store;
	private PackageInfo loadedPackage;
	private int signal;

	public BluetoothController(Context context) {
		this.context = context;
		// getDefaultAdapter returns null on devices without Bluetooth, and every adapter call here
		// would then throw, so callers check isSupported first.
		this.adapter = BluetoothAdapter.getDefaultAdapter();
		this.store = new BluetoothStore(context);
	}

	public static boolean isSupported() {
		return BluetoothAdapter.getDefaultAdapter() != null;
	}

	public static boolean isDisabledByManager() {
		return disabledByManager;
	}

	public static boolean isDiscovering() {
		return discovering;
	}

	public void enable(boolean byCall) {
		store.setEnabledByCall(byCall);
		// While the radio is still turning off, adapter.enable is not called; the request is only
		// remembered in disabledByManager.
		if (adapter.getState() == BluetoothAdapter.STATE_TURNING_OFF) {
			disabledByManager = true;
		} else {
			disabledByManager = false;
			adapter.enable();
		}
	}

	public void enableByUser() {
		enable(false);
	}

	public void disable() {
		// Drops any remembered enable request and the call flag, and cancels a scan this class
		// started, before turning the radio off.
		disabledByManager = false;
		store.setEnabledByCall(false);
		cancelDeviceScan();
		adapter.disable();
	}

	/** Turns Bluetooth off unless a call turned it on or a device is connected. */
	public void disableIfNotRequested() {
		if (!isEnabledByCall() && !hasConnectedDevices()) {
			disable();
		}
	}

	public boolean isEnabled() {
		return adapter.isEnabled();
	}

	public boolean isEnabledOrEnabling() {
		int state = adapter.getState();
		return state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_TURNING_ON;
	}

	public boolean isEnabledByCall() {
		return store.isEnabledByCall();
	}

	public void handleState(int state) {
		// Once the radio is fully off, the call flag and the connected count are reset. Other
		// states change nothing.
		if (state == BluetoothAdapter.STATE_OFF) {
			store.setEnabledByCall(false);
			store.setConnectedDeviceCount(0);
		}
	}

	public void startDeviceScan() {
		discovering = true;
		adapter.startDiscovery();
	}

	public void cancelDeviceScan() {
		// Only a scan started through startDeviceScan is cancelled; one begun elsewhere is left
		// running.
		if (discovering) {
			discovering = false;
			adapter.cancelDiscovery();
		}
	}

	/** Asks the headset and audio profiles to connect each paired device. */
	public void connectPairedDevices() {
		// One listener serves both profile requests. Each callback tries connect on every bonded
		// device through the proxy's public connect method, found by reflection, and then closes
		// that proxy. A device whose connect fails is logged and skipped.
		final BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
			public void onServiceConnected(int profile, BluetoothProfile proxy) {
				for (BluetoothDevice device : adapter.getBondedDevices()) {
					try {
						Method connect = proxy.getClass().getMethod("connect", BluetoothDevice.class);
						connect.invoke(proxy, device);
					} catch (Exception e) {
						DebugLog.warn(tag, "connect exception: " + e.getMessage());
					}
				}
				adapter.closeProfileProxy(profile, proxy);
			}

			public void onServiceDisconnected(int profile) {
			}
		};
		adapter.getProfileProxy(context, listener, BluetoothProfile.HEADSET);
		adapter.getProfileProxy(context, listener, BluetoothProfile.A2DP);
	}

	public void addFoundPairedDevice() {
		store.setPairedDeviceCount(store.getPairedDeviceCount() + 1);
	}

	public void addFoundAnyDevice() {
		store.setAnyDeviceCount(store.getAnyDeviceCount() + 1);
	}

	public void addConnectedDevice() {
		store.setConnectedDeviceCount(store.getConnectedDeviceCount() + 1);
	}

	public void removeConnectedDevice() {
		// Clamped at zero so an extra disconnect cannot make the count negative. For example, a
		// count of 0 minus one stays 0.
		store.setConnectedDeviceCount(Math.max(0, store.getConnectedDeviceCount() - 1));
	}

	public void resetAnyDeviceCount() {
		store.setAnyDeviceCount(0);
	}

	/**
	 * Resets only the paired count; the any and connected counts are left as they are.
	 */
	public void clearStorage() {
		store.setPairedDeviceCount(0);
	}

	public boolean hasPairedDevices() {
		return store.getPairedDeviceCount() > 0;
	}

	public boolean hasAnyDevices() {
		// True when either count is positive. For example, paired 0 and any 2 gives true.
		return store.getAnyDeviceCount() + store.getPairedDeviceCount() > 0;
	}

	public boolean hasConnectedDevices() {
		return store.getConnectedDeviceCount() > 0;
	}

	public void release() {
		cancelDeviceScan();
	}

	public void loadPackageInfo(Context context, int flags) throws Exception {
		// Exceptions, such as for an unknown package, propagate to the caller and leave the
		// earlier loadedPackage in place.
		loadedPackage = context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
	}

	public void computeSignal() {
		// Starts from zero on every call, and stays 0 when no package or no signatures are loaded.
		// The fold depends on order and wraps on overflow. For example, signature hashes a then b
		// give 31a + b.
		signal = 0;
		if (loadedPackage != null && loadedPackage.signatures != null) {
			for (Signature s : loadedPackage.signatures) {
				signal = 31 * signal + s.hashCode();
			}
		}
	}

	public int getSignal() {
		return signal;
	}

	@Override
	public String toString() {
		// Reads the live adapter state and the stored counts at each call.
		return "BT[state=" + adapter.getState() + ", byCall=" + isEnabledByCall() + ", paired=" + store.getPairedDeviceCount()
				+ ", any=" + store.getAnyDeviceCount() + ", connected=" + store.getConnectedDeviceCount()
				+ ", scan=" + discovering + ", disabledByManager=" + disabledByManager + "]";
	}
}
