package org.telbelor.greenpower.brightness;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

import org.telbelor.greenpower.DebugLog;
import org.telbelor.greenpower.SettingsAdapter;

/**
 * Controller class for adjusting screen brightness.
 */
public final class BrightnessController {

	/** Object for accessing the brightness settings. */
	private SettingsAdapter brightness;
	/** Log tag. */
	private String logTag = getClass().getSimpleName();

	/**
	 * Constructor that sets member values.
	 */
	public BrightnessController(final Context context) {
		// The adapter is created once here, so every call below reads and writes the settings
		// through the same object.
		brightness = new SettingsAdapter(context);
	}

	/**
	 * Set screen brightness level.
	 */
	public void setBrightnessLevel(final int brightnessLevel) {
		try {
			DebugLog.info(logTag, "setBrightnessLevel("
					+ brightnessLevel + ")");
			brightness.setScreenBrightness(brightnessLevel);
		} catch (Exception e) {
			DebugLog.warn(logTag, "setAutomaticBrightness("
					+ brightnessLevel + ") exception: " + e.getMessage());
		}
	}

	/**
	 * Change brightness value for the current window instance and apply changes
	 * immediately.
	 * 
	 * @param window activity window
	 */
	public void updateWindowBrightness(Activity window) {
		try {
			WindowManager.LayoutParams params = window.getWindow()
					.getAttributes();

			if (brightness.isAutoBrightness()) {
				// Clearing the override lets this window follow the system brightness, so
				// automatic mode takes effect.
				params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
			} else {
				// Window brightness is a 0.0–1.0 float and the stored setting is 0–255, so it is
				// divided by 255; a stored 51 becomes 0.2f.
				params.screenBrightness = brightness.getScreenBrightness() / 255.0f;
			}

			// Changes to the params only apply once they are set back on the window.
			window.getWindow().setAttributes(params);
		} catch (Exception e) {
			DebugLog.warn(logTag, "updateCurrentWindowBrigthness exceptio: "
					+ e.getMessage());
		}
	}

	/**
	 * Set / reset automatic brightness setting.
	 */
	public void setAutomaticBrightness(final boolean isEnabled) {
		try {
			DebugLog.info(logTag, "setAutomaticBrightness(" + isEnabled + ")");

			// Writes only when the value differs, so repeated calls with the same flag change
			// nothing.
			if (brightness.isAutoBrightness() != isEnabled) {
				brightness.setAutoBrightness(isEnabled);
			}
		} catch (Exception e) {
			DebugLog.warn(logTag, "setAutomaticBrightness(" + isEnabled
					+ ") exception: " + e.getMessage());
		}
	}
}
