package org.telbelor.greenpower.conditions;

import org.telbelor.greenpower.AppSettings;
import org.telbelor.greenpower.PowerAdapter;

/**
 * Met if the screen is on and a screen toggle policy is set.
 * This extension supports night mode.
 */
public final class PowerSourceStateCondition extends Condition
{
	private AppSettings settings;
	private PowerAdapter state;
	
	/**
	 * Default constructor.
	 * @param settings The settings instance to use.
	 * @param state The power source that is to be checked.
	 */
	public PowerSourceStateCondition(AppSettings settings, PowerAdapter state)
	{
		this.settings = settings;
		this.state = state;
	}

	@Override
	protected final boolean isMet() {
		// Unlike PowerSourceCondition, a screen that is off never satisfies this.
		boolean allowed =
		(state.isScreenOn() &&
		settings.getScreenTogglePolicy() != AppSettings.ScreenTogglePolicy.NONE);
		
		// Same night rule as ChargeStateCondition: outside the day, the all-off setting overrides
		// an otherwise met screen state.
		return ! settings.isDay() ? allowed & !settings.isNightAllOff() : allowed;
	}
}
