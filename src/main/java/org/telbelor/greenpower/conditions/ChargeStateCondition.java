package org.telbelor.greenpower.conditions;

import org.telbelor.greenpower.AppSettings;
import org.telbelor.greenpower.PowerAdapter;

/**
 * Met if wireless is set to be on while on power current and the device is plugged in.
 * At night, it is additionally not met while everything is set to be switched off.
 */
public final class ChargeStateCondition extends Condition
{
	private AppSettings settings;
	private PowerAdapter state;
	
	/**
	 * Default constructor.
	 * @param settings The settings instance to use.
	 * @param state The power source that is to be checked.
	 */
	public ChargeStateCondition(AppSettings settings, PowerAdapter state)
	{
		this.settings = settings;
		this.state = state;
	}

	@Override
	protected final boolean isMet()
	{
		boolean allowed =
		settings.isWirelessOnIfPowerOnCurrent() &&
		state.isPluggedIn();
		
		// By day the result is just the charge check; at night it is forced false while the
		// all-off night setting is on.
		return !settings.isDay() ? allowed & !settings.isNightAllOff() : allowed;
	}
}
