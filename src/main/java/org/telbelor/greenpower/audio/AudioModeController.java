/*
 * Wraps the system AudioManager. storeDayAudioMode saves the current ringer mode in AudioStore, so
 * that restoreDayAudioMode can put it back after setSilentMode or setVibrateMode. Storing has to
 * happen before switching, or restoring applies whatever AudioStore last held.
 */
package org.telbelor.greenpower.audio;

import android.content.Context;
import android.media.AudioManager;

import org.telbelor.greenpower.storage.AudioStore;

/**
 * Switches the ringer between the day mode the user chose and the night's silent or vibrate mode.
 */
public final class AudioModeController {

	private final AudioManager audioManager;
	private final AudioStore store;

	public AudioModeController(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		store = new AudioStore(context);
	}

	public void storeDayAudioMode() {
		store.setDayAudioMode(audioManager.getRingerMode());
	}

	public void restoreDayAudioMode() {
		audioManager.setRingerMode(store.getDayAudioMode());
	}

	public void setSilentMode() {
		audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
	}

	public void setVibrateMode() {
		audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
	}
}
