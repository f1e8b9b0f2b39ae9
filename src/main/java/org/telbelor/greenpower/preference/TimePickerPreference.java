package org.telbelor.greenpower.preference;

import android.content.Context;
import android.content.Intent;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import org.telbelor.greenpower.DebugLog;
import org.telbelor.greenpower.GreenPowerService;

/**
 * Dialog preference for editing a single time of day.
 */
public class TimePickerPreference extends DialogPreference
{
	private String tag = getClass().getSimpleName(), defaultValue;
	private TimePicker picker;
	/**
	 * Set from the picker when the dialog is built, then kept up to date by the picker listener.
	 */
	private int hour = 0, minute = 0;
	
	/**
	 * Constructor to setup a dialog from parent and a preference attribute set.
	 * @param context Parent context for dialog.
	 * @param attrs Preference attributes which are also passed to the parent.
	 */
	public TimePickerPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setPersistent(true);
	}
	
	/**
	 * Recursively disables every text view within the given view group.
	 * @param container The view group whose text views get disabled.
	 */
	private void disableTextViews(ViewGroup container)
	{
		for (int i = 0, childCount = container.getChildCount(); i < childCount; i++)
		{
			View v = container.getChildAt(i);
			if (v instanceof TextView)
			{
				v.setEnabled(false);
			}
			else if (v instanceof ViewGroup)
			{
				disableTextViews((ViewGroup) v);
			}
		}
	}
	
	/**
	 * Simple time-set listener for tracking time changes.
	 */
	private final class TimeChangedListener implements TimePicker.OnTimeChangedListener
	{
		@Override
		public final void onTimeChanged(TimePicker view, int hourOfDay, int minute)
		{
			TimePickerPreference.this.hour = hourOfDay;
			TimePickerPreference.this.minute = minute;
		}
	}
	
	@Override
	protected View onCreateDialogView()
	{
		picker = new TimePicker(getContext());
		picker.setIs24HourView(true);
		// Registered before the stored time is applied, so applying a different time also updates
		// hour and minute.
		picker.setOnTimeChangedListener(new TimeChangedListener());
		// Disables the inner text fields so the time cannot be typed in.
		disableTextViews(picker);
		
		int hour = -1, minute = -1;
		String timeString = getPersistedString(defaultValue);
		if (timeString != null && timeString.matches("[0-2]*[0-9]:[0-5]*[0-9]"))
		{
			// E.g. "7:05" gives hour 7.
			hour = Integer.valueOf(timeString.split(":")[0]);
		}
		
		timeString = getPersistedString(defaultValue);
		if (timeString != null && timeString.matches("[0-2]*[0-9]:[0-5]*[0-9]"))
		{
			minute = Integer.valueOf(timeString.split(":")[1]); 
		}
		
		// Both parts must parse; otherwise the picker keeps its own initial time.
		if (hour >= 0 && minute >= 0)
		{
			picker.setCurrentHour(hour);
			picker.setCurrentMinute(minute);
		}
		// The listener fires only for a changed field, so the time shown is taken as it stands.
		this.hour = picker.getCurrentHour();
		this.minute = picker.getCurrentMinute();
		
		return picker;
	}
	
	@Override
	public void onDialogClosed(boolean positiveResult)
	{
		if (positiveResult && isPersistent())
		{
			final Intent intent = new Intent(getContext(), GreenPowerService.class).setAction(getKey());
			getContext().startService(intent);
			
			// Zero-padded, e.g. hour 7 and minute 5 give "07:05".
			String timeStr = String.format("%02d:%02d", hour, minute);
			DebugLog.verbose(tag, "closing dialog. timeStr= " + timeStr);
			persistString(timeStr);
		}
	}

	@Override
	public void setDefaultValue(Object defaultValue)
	{
		super.setDefaultValue(defaultValue);
		
		// Only strings shaped like a single time are kept as the getPersistedString fallback.
		if (defaultValue instanceof String && ((String)defaultValue).matches("[0-2]*[0-9]:[0-5]*[0-9]"))
		{
			this.defaultValue = (String) defaultValue;
		}
	}
}
