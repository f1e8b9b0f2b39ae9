/*
 * Persists in the "service_store" file whether the service is paused, plus a long value kept as
 * the last intent time, both through the PrefStore helpers.
 */
package org.telbelor.greenpower.storage;

import android.content.Context;

import org.telbelor.greenpower.DebugLog;

public final class ServiceStore extends PrefStore {
	private static final String KEY_STORE_LAST_INTENT_TIME = "KEY_STORE_LAST_INTENT_TIME";
	private static final String KEY_STORE_SERVICE_PAUSED = "KEY_STORE_SERVICE_PAUSED";

	public final void setLastIntentTime(long timeStamp) {
		writeLong(KEY_STORE_LAST_INTENT_TIME, timeStamp);
	}

	public final void setServicePaused(boolean paused) {
		DebugLog.verbose(tag, "setServicePaused: " + paused);
		writeBoolean(KEY_STORE_SERVICE_PAUSED, paused);
	}

	public final boolean isServicePaused() {
		// Defaults to not paused.
		return readBoolean(KEY_STORE_SERVICE_PAUSED, false);
	}

	public final long getLastIntentTime() {
		// Reads 0 when no time was ever stored, or after clearStore.
		return readLong(KEY_STORE_LAST_INTENT_TIME);
	}

	public ServiceStore(Context context) {
		super(context, "service_store");
	}

	private String tag = getClass().getSimpleName();
}
