package org.telbelor.greenpower.conditions;

import org.telbelor.greenpower.AppSettings;
import org.telbelor.greenpower.PowerAdapter;

/**
 * Met if the screen is off, or a screen toggle policy is set.
 */
public final class PowerSourceCondition extends Condition
{
	private AppSettings settings;
	private PowerAdapter state;
	
	/**
	 * Default constructor.
	 * @param settings The settings instance to use.
	 * @param state The power source that is to be checked.
	 */
	public PowerSourceCondition(AppSettings settings, PowerAdapter state) {
		this.settings = settings;
		this.state = state;
	}

	@Override
	protected final boolean isMet()
	{
		// A screen that is off always satisfies this; with the screen on, any toggle policy other
		// than NONE does.
		return
		!state.isScreenOn() ||
		settings.getScreenTogglePolicy() != AppSettings.ScreenTogglePolicy.NONE;
	}
}
