package org.telbelor.greenpower.storage;

import android.content.Context;

/**
 * Holds four independent mobile-data flags in the "mobiledata_store" preference file: manually
 * disabled, manually enabled, disable pending and enable pending. Each flag has its own key and
 * reads false until set, and this class does not keep the enabled and disabled flags mutually
 * exclusive, so setting one leaves its opposite unchanged.
 */
public final class MobileDataStore extends PrefStore {
	private static final String KEY_STORE_DATA_MANUALLY_DISABLED = "KEY_STORE_DATA_MANUALLY_DISABLED";
	private static final String KEY_STORE_DATA_MANUALLY_ENABLED = "KEY_STORE_DATA_MANUALLY_ENABLED";
	private static final String KEY_STORE_DATA_DISABLED_PENDING = "KEY_STORE_DATA_DISABLED_PENDING";
	private static final String KEY_STORE_DATA_ENABLED_PENDING = "KEY_STORE_DATA_ENABLED_PENDING";

	public final void setManuallyDisabled(boolean manualOverride) {
		writeBoolean(KEY_STORE_DATA_MANUALLY_DISABLED, manualOverride);
	}

	public final boolean isManuallyDisabled() {
		return readBoolean(KEY_STORE_DATA_MANUALLY_DISABLED, false);
	}

	public final void setManuallyEnabled(boolean manual) {
		writeBoolean(KEY_STORE_DATA_MANUALLY_ENABLED, manual);
	}

	public final boolean isManuallyEnabled() {
		return readBoolean(KEY_STORE_DATA_MANUALLY_ENABLED, false);
	}

	public final void setDisabledPending(boolean pending) {
		writeBoolean(KEY_STORE_DATA_DISABLED_PENDING, pending);
	}

	public final void setEnabledPending(boolean pending) {
		writeBoolean(KEY_STORE_DATA_ENABLED_PENDING, pending);
	}

	public MobileDataStore(Context context) {
		super(context, "mobiledata_store");
	}
	
	/**
	 * Returns false both when the flag was never written and after clearStore, so an unset flag
	 * cannot be told apart from an explicit false.
	 */
	public final boolean isDisabledPending() {
		return readBoolean(KEY_STORE_DATA_DISABLED_PENDING, false);
	}
	
	public final boolean isEnabledPending() {
		return readBoolean(KEY_STORE_DATA_ENABLED_PENDING, false);
	}
}
