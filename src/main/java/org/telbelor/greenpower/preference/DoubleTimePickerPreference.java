package org.telbelor.greenpower.preference;

import android.content.Context;
import android.content.Intent;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TimePicker;

import org.telbelor.greenpower.AppException;
import org.telbelor.greenpower.AppSettings;
import org.telbelor.greenpower.BoundPair;
import org.telbelor.greenpower.DebugLog;
import org.telbelor.greenpower.GreenPowerService;
import org.telbelor.greenpower.InvalidTimeException;
import org.telbelor.greenpower.TimeOfDay;
import org.telbelor.greenpower.R;

/**
 * Dialog preference for editing a pair of times.
 * Each time can optionally be set to the common default, if the default boxes are shown.
 */
public class DoubleTimePickerPreference extends DialogPreference
{
	/**
	 * Stays true when there are no attributes or showDefaultBox is not set.
	 */
	private boolean showDefaultBox = true;
	private CheckBox startCheckBox, endCheckBox;
	private TimePicker startPicker, endPicker; 
	private String tag = getClass().getSimpleName(), defaultValue;
	private AppSettings settings;
	
	/**
	 * Constructor to setup a dialog from parent and a preference attribute set.
	 * @param context Parent context for dialog.
	 * @param attrs Preference attributes which are also passed to the parent.
	 */
	public DoubleTimePickerPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setPersistent(true);
		if (attrs != null)
		{
			// Read from the app's own attribute namespace, not the android one.
			showDefaultBox = attrs.getAttributeBooleanValue("http://batterysaverapp.com/schemas", "showDefaultBox", true);
		}
		settings = AppSettings.getInstance(context);
	}
	
	/**
	 * Disables the picker and shows the default time on it while its default box is checked.
	 */
	private final class PickerToggleListener implements CompoundButton.OnCheckedChangeListener
	{
		/**
		 * Each listener holds one picker and its common default time, so the start and end boxes
		 * act independently.
		 */
		private TimePicker picker;
		private TimeOfDay time;
		
		public PickerToggleListener(TimePicker picker, TimeOfDay time)
		{
			this.picker = picker;
			this.time = time;
		}

		@Override
		public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			try
			{
				if (isChecked)
				{
					// Checking overwrites the shown time with the default; unchecking leaves that
					// default shown rather than restoring the earlier value.
					picker.setEnabled(false);
					picker.setCurrentHour(time.getHour());
					picker.setCurrentMinute(time.getMinute());
				}
				else
				{
					picker.setEnabled(true);
				}
			}
			catch (AppException ae)
			{
				DebugLog.warn(tag, "Exception onCheckedChanged: " + ae.getMessage());
			}
		}
	}
	
	/**
	 * Enables the picker and sets the time from the time object to it, or disables it and shows the default time.
	 * @param picker The picker to change.
	 * @param time The time to apply to the picker.
	 * @param timeDefault The time to apply to the picker if the given time is set as default.
	 */
	private void bindPicker(TimePicker picker, TimeOfDay time, TimeOfDay timeDefault)
	{
		try
		{
			if (time.isDefault())
			{
				picker.setEnabled(false);
				picker.setCurrentHour(timeDefault.getHour());
				picker.setCurrentMinute(timeDefault.getMinute());
			}
			else
			{
				picker.setEnabled(true);
				picker.setCurrentHour(time.getHour());
				picker.setCurrentMinute(time.getMinute());
			}
		}
		catch (AppException e)
		{
			DebugLog.error(tag, "Exception: " + e.getMessage());
		}
	}
	
	@Override
	protected View onCreateDialogView()
	{
		DebugLog.debug(tag, "onCreateDialogView");
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialog = inflater.inflate(R.layout.doubleTimePickerDialog, null);
		
		try
		{
			// The common schedule supplies the times shown while a default box is checked.
			BoundPair defaultTimes = settings.getCommonSchedule();
			
			startPicker = (TimePicker) dialog.findViewById(R.id.startTimePicker);
			startPicker.setIs24HourView(true);
			
			endPicker = (TimePicker) dialog.findViewById(R.id.endTimePicker);
			endPicker.setIs24HourView(true);
			
			startCheckBox = (CheckBox) dialog.findViewById(R.id.startDefaultBox);
			endCheckBox = (CheckBox) dialog.findViewById(R.id.endDefaultBox);
			
			// Without the boxes no listeners are attached, but the boxes still get setChecked
			// below and onDialogClosed still reads them.
			if (showDefaultBox)
			{
				startCheckBox.setOnCheckedChangeListener(new PickerToggleListener(startPicker, defaultTimes.getLow()));
				endCheckBox.setOnCheckedChangeListener(new PickerToggleListener(endPicker, defaultTimes.getHigh()));
			}
			else
			{
				startCheckBox.setVisibility(View.GONE);
				endCheckBox.setVisibility(View.GONE);
			}
			
			// Falls back to the value kept by setDefaultValue when nothing is persisted.
			BoundPair boundPair = new BoundPair(getPersistedString(defaultValue));
			bindPicker(startPicker, boundPair.getLow(), defaultTimes.getLow());
			// The listener is already attached, so a state change here fires it too; bindPicker
			// has applied the same default values.
			startCheckBox.setChecked(boundPair.getLow().isDefault());
			bindPicker(endPicker, boundPair.getHigh(), defaultTimes.getHigh());
			endCheckBox.setChecked(boundPair.getHigh().isDefault());
		}
		catch (Exception e)
		{
			// Any failure is logged and the partly set-up view is still returned.
			DebugLog.errorWithException(tag, "Exception: " + e.getMessage(), e);
		}
		
		return dialog;
	}
	
	@Override
	public void onDialogClosed(boolean positiveResult)
	{
		if (positiveResult && isPersistent())
		{
			// Persisted as is if building the pair throws InvalidTimeException.
			String timeStr = "08:00,22:00";
			try
			{
				// A checked box stores the DEFAULT_TIME marker rather than the time shown on the
				// picker.
				final TimeOfDay startAt = startCheckBox.isChecked() ? TimeOfDay.DEFAULT_TIME : new TimeOfDay(startPicker.getCurrentHour(), startPicker.getCurrentMinute());
				final TimeOfDay endAt = endCheckBox.isChecked() ? TimeOfDay.DEFAULT_TIME : new TimeOfDay(endPicker.getCurrentHour(), endPicker.getCurrentMinute());
				BoundPair boundPair = new BoundPair(startAt, endAt);
				timeStr = boundPair.toString();

				DebugLog.verbose(tag, "closing dialog. timeStr= " + timeStr);
			}
			catch (InvalidTimeException ite)
			{
				DebugLog.warn(tag, "Exception closing dialog: " + ite.getMessage());
			}
			
			persistString(timeStr);
			// The preference key is the action, telling the service which setting changed.
			final Intent intent = new Intent(getContext(), GreenPowerService.class).setAction(getKey());
			getContext().startService(intent);
		}
	}

	@Override
	public void setDefaultValue(Object defaultValue)
	{
		super.setDefaultValue(defaultValue);
		
		// Only two times joined by a comma, e.g. "08:00,22:00", are kept; anything else leaves the
		// field unchanged.
		if (defaultValue instanceof String && ((String)defaultValue).matches("[0-2]*[0-9]:[0-5]*[0-9],[0-2]*[0-9]:[0-5]*[0-9]"))
		{
			this.defaultValue = (String) defaultValue;
		}
	}
}
