/*
 * Keeps two manual-override flags and a pending-action string for Wi-Fi in the "wifi_store"
 * preference file, and the flags are independent and read false until set.
 */
package org.telbelor.greenpower.storage;

import android.content.Context;

public final class WifiStore extends PrefStore {
	private static final String KEY_STORE_WIFI_MANUALLY_DISABLED = "KEY_STORE_WIFI_MANUALLY_DISABLED";
	private static final String KEY_STORE_WIFI_MANUALLY_ENABLED = "KEY_STORE_WIFI_MANUALLY_ENABLED";
	private static final String KEY_STORE_WIFI_PENDING_ACTION = "KEY_STORE_WIFI_PENDING_ACTION";

	public final void setManuallyDisabled(boolean manualOverride) {
		writeBoolean(KEY_STORE_WIFI_MANUALLY_DISABLED, manualOverride);
	}

	public final boolean isManuallyDisabled() {
		return readBoolean(KEY_STORE_WIFI_MANUALLY_DISABLED, false);
	}

	/**
	 * The string is stored verbatim and is not checked.
	 */
	public final void setPendingAction(String action) {
		writeString(KEY_STORE_WIFI_PENDING_ACTION, action);
	}

	public final void setManuallyEnabled(boolean manual) {
		writeBoolean(KEY_STORE_WIFI_MANUALLY_ENABLED, manual);
	}

	public final boolean isManuallyEnabled() {
		return readBoolean(KEY_STORE_WIFI_MANUALLY_ENABLED, false);
	}

	public final String getPendingAction() {
		// Returns null when no action is stored, and storing null through setPendingAction removes
		// the key, so it also reads back as null.
		return readString(KEY_STORE_WIFI_PENDING_ACTION, null);
	}

	public WifiStore(Context context) {
		super(context, "wifi_store");
	}
}
