/*
 * Keeps three device counters and two flags in the "bluetooth_pstore" preference file, each under
 * its own key, with setters and getters that work independently. Every read of a counter or flag
 * is logged, and so is every flag write, while counter writes are not logged. Nothing here ties
 * the counters to each other.
 */
package org.telbelor.greenpower.storage;

import android.content.Context;

import org.telbelor.greenpower.DebugLog;

/**
 * Persists Bluetooth device counts and state flags.
 */
public final class BluetoothStore extends PrefStore {
	/**
	 * Each key names one independent entry in the same preference file, so renaming a key leaves
	 * the value stored under the old name unread.
	 */
	private static final String KEY_STORE_BT_PAIRED_NB = "KEY_STORE_BT_PAIRED_NB";
	private static final String KEY_STORE_BT_CONNECTED_NB = "KEY_STORE_BT_CONNECTED_NB";
	private static final String KEY_STORE_BT_ANY_NB = "KEY_STORE_BT_ANY_NB";
	private static final String KEY_STORE_BT_INIT_DONE = "KEY_STORE_BT_INIT_DONE";
	private static final String KEY_STORE_BT_ENABLED_BY_CALL = "KEY_STORE_BT_ENABLED_BY_CALL";

	public BluetoothStore(Context context) {
		super(context, "bluetooth_pstore");
	}

	public final void setBTInitDone(Boolean initDone) {
		writeBoolean(KEY_STORE_BT_INIT_DONE, initDone);
		DebugLog.verbose(tag, "setBTInitDone(" + initDone + ")");
	}

	public final void setEnabledByCall(boolean enabled) {
		writeBoolean(KEY_STORE_BT_ENABLED_BY_CALL, enabled);
		DebugLog.verbose(tag, "setEnabledByCall(" + enabled + ")");
	}

	/**
	 * Counters read as 0 until their setter has stored a value, so a fresh install or a cleared
	 * store reports no devices.
	 */
	public final int getPairedDeviceCount() {
		int val = readInt(KEY_STORE_BT_PAIRED_NB, 0);
		DebugLog.verbose(tag, "getFoundPairedDevices: " + val);
		return val;
	}

	/**
	 * Accepts any int, negatives included, and commits it synchronously through writeInt.
	 */
	public final void setPairedDeviceCount(int count) {
		writeInt(KEY_STORE_BT_PAIRED_NB, count);
	}

	public final int getConnectedDeviceCount() {
		int val = readInt(KEY_STORE_BT_CONNECTED_NB, 0);
		DebugLog.verbose(tag, "getFoundConnectedDevices: " + val);
		return val;
	}

	public final void setConnectedDeviceCount(int count) {
		writeInt(KEY_STORE_BT_CONNECTED_NB, count);
	}

	public final int getAnyDeviceCount() {
		int val = readInt(KEY_STORE_BT_ANY_NB, 0);
		DebugLog.verbose(tag, "getFoundAnyDevices: " + val);
		return val;
	}

	public final void setAnyDeviceCount(int count) {
		writeInt(KEY_STORE_BT_ANY_NB, count);
	}
	
	/**
	 * Returns false until setBTInitDone(true) is stored. clearStore resets it to false.
	 */
	public final Boolean isBTInitDone() {
		Boolean val = readBoolean(KEY_STORE_BT_INIT_DONE, false);
		DebugLog.verbose(tag, "isBTInitDone: " + val);
		return val;
	}

	/**
	 * Returns false until setEnabledByCall(true) is stored.
	 */
	public final Boolean isEnabledByCall() {
		Boolean val = readBoolean(KEY_STORE_BT_ENABLED_BY_CALL, false);
		DebugLog.verbose(tag, "isEnabledByCall: " + val);
		return val;
	}
	
	/**
	 * Resolves to the runtime class name, here "BluetoothStore", which prefixes the log lines.
	 */
	private String tag = getClass().getSimpleName();
}
