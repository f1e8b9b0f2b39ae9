/*
 * Stores a single ringer-mode integer in the "audio_store" preference file through the PrefStore
 * helpers, logging each value read.
 */
package org.telbelor.greenpower.storage;

import android.content.Context;
import android.media.AudioManager;

import org.telbelor.greenpower.DebugLog;

public final class AudioStore extends PrefStore {
	private static final String KEY_STORE_DAY_AUDIO_MODE = "KEY_STORE_DAY_AUDIO_MODE";

	public final void setDayAudioMode(int aDayAudioMode) {
		writeInt(KEY_STORE_DAY_AUDIO_MODE, aDayAudioMode);
	}
	public final int getDayAudioMode() {
		// Before any write, or after clearStore, the read falls back to RINGER_MODE_NORMAL.
		int val = readInt(KEY_STORE_DAY_AUDIO_MODE, AudioManager.RINGER_MODE_NORMAL);
		DebugLog.verbose(tag, "getDayAudioMode: " + val);
		return val;
	}
	private String tag = getClass().getSimpleName();

	public AudioStore(Context context) {
		super(context, "audio_store");
	}
}
