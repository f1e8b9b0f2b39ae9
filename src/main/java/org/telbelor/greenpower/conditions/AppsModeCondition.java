package org.telbelor.greenpower.conditions;

import org.telbelor.greenpower.AppSettings;
import org.telbelor.greenpower.configuration.AppLicenseManager;
import org.telbelor.greenpower.license.AppMonitor;

/**
 * Not met while the apps feature is available and enabled and a blacklisted app is active.
 */
public final class AppsModeCondition extends Condition
{
	private AppLicenseManager config;
	private AppSettings settings;
	private AppMonitor state;
	
	/**
	 * Default constructor.
	 * @param config Configuration manager instance for status of apps feature.
	 * @param settings Settings manager instance for status of apps feature.
	 * @param state Either the current apps state from the monitor, or null if there is no monitor running.
	 */
	public AppsModeCondition(AppLicenseManager config, AppSettings settings, AppMonitor state)
	{
		this.config = config;
		this.settings = settings;
		this.state = state;
	}

	@Override
	protected final boolean isMet() {
		// Checks short-circuit in order: license feature, user setting, monitor presence. A null
		// monitor counts as met, so isBlacklistAppsActive is only called on a non-null state.
		return
		!AppLicenseManager.isFeatureEnabled(AppLicenseManager.Feature.APPS) ||
		!settings.isEnableApps() ||
		state == null ||
		!state.isBlacklistAppsActive();
	}
}
