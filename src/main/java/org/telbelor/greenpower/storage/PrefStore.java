/*
 * Base class that binds each subclass to one private SharedPreferences file named in its
 * constructor and gives it typed read and write helpers. Every write opens an editor and commits
 * it synchronously, so the value is persisted when the call returns, and reads return the given
 * default when the key is absent.
 */
package org.telbelor.greenpower.storage;

import android.content.Context;
import android.content.SharedPreferences;

import org.telbelor.greenpower.DebugLog;

public abstract class PrefStore {
	protected final int readInt(String aKey, int aDefault) {
		return prefs.getInt(aKey, aDefault);
	}

	/**
	 * Unlike the other reads, this one takes no default parameter, and a missing key yields 0.
	 */
	protected final long readLong(String aKey) {
		return prefs.getLong(aKey, 0);
	}

	protected final String readString(String aKey, String aDefault) {
		return prefs.getString(aKey, aDefault);
	}

	protected final void writeLong(String aKey, long aValue) {
		prefs.edit().putLong(aKey, aValue).commit();
	}

	protected final boolean readBoolean(String aKey, Boolean aDefault) {
		return prefs.getBoolean(aKey, aDefault);
	}

	protected final void writeInt(String aKey, int aValue) {
		prefs.edit().putInt(aKey, aValue).commit();
	}

	protected final void writeBoolean(String aKey, Boolean aValue) {
		prefs.edit().putBoolean(aKey, aValue).commit();
	}

	protected final void writeString(String aKey, String aValue) {
		prefs.edit().putString(aKey, aValue).commit();
	}

	protected PrefStore(Context context, String ipcPrefName) {
		prefs = context.getSharedPreferences(ipcPrefName, Context.MODE_PRIVATE);
	}

	public final void clearStore() {
		DebugLog.verbose(tag, "clearStore: " + getClass().getSimpleName());
		prefs.edit().clear().commit();
	}

	private String tag = getClass().getSimpleName();

	private SharedPreferences prefs;
}
