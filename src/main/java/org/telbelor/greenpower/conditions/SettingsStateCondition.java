package org.telbelor.greenpower.conditions;

import org.telbelor.greenpower.AppSettings;
import org.telbelor.greenpower.WifiController;

/**
 * Not met while the hotspot check is enabled in the settings and a wifi hotspot or USB tethering is active.
 * If the hotspot check is disabled, any other related state is ignored.
 */
public final class SettingsStateCondition extends Condition
{
	private AppSettings settings;
	private WifiController status;
	
	/**
	 * Default constructor.
	 * @param settings The settings instance to use.
	 * @param status The state to look up at.
	 */
	public SettingsStateCondition(AppSettings settings, WifiController status)
	{
		this.settings = settings;
		this.status = status;
	}

	@Override
	protected final boolean isMet() {
		// With the hotspot check off, the tether state is never queried; otherwise it is met only
		// when neither a hotspot nor USB tethering is active.
		return
		!settings.isWifiHotspotCheck() ||
		!(status.isHotSpotActive() || status.isUsbTetheringEnabled());
	}
}
