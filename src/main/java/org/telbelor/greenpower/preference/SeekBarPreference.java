/*
 * Builds its dialog in code: a message, a large value label and a seek bar, stacked vertically.
 * The progress field follows the bar as the user drags it. That value is saved as an int, sent to
 * the change listener and shown as the summary only when the dialog is confirmed. The framework
 * supplies the XML default through onGetDefaultValue and the starting value through
 * onSetInitialValue.
 */
package org.telbelor.greenpower.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.telbelor.greenpower.R;

/**
 * Shows a dialog preference with a seek bar so the user can set an integer value.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener
{
	/**
	 * defaultProgress holds the XML default and is used when nothing has been saved yet. progress
	 * is the value currently shown or chosen.
	 */
	private int maxValue, progress, defaultProgress;
	private String unitText, dialogMessage;
	private TextView messageView, valueView;
	private SeekBar seekBar;
	private Context context;
	
	/**
	 * Inits the dialog based on a given preference configuration context and an attribute set for the preference to init.
	 * @param context The context this dialog runs from.
	 * @param attrs The preference configuration, as per XML.
	 */
	public SeekBarPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		this.context = context;
		// The message and unit are read as string resource ids in the android namespace, falling
		// back to R.string.defaultText. The maximum falls back to 100.
		dialogMessage = this.context.getString(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "dialogMessage", R.string.defaultText));
		unitText = this.context.getString(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", R.string.defaultText));
		maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
	}
	
	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		seekBar.setMax(maxValue);
		// Max is set before progress each time the dialog is bound, so the stored value is not
		// clipped by an older maximum.
		seekBar.setProgress(progress);
	}

	@Override
	protected View onCreateDialogView() {

		LinearLayout.LayoutParams params;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6,6,6,6);

		messageView = new TextView(context);
		if (dialogMessage != null)
		{
			messageView.setText(dialogMessage);
		}
		layout.addView(messageView);

		valueView = new TextView(context);
		valueView.setGravity(Gravity.CENTER_HORIZONTAL);
		valueView.setTextSize(32);
		params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(valueView, params);

		seekBar = new SeekBar(context);
		seekBar.setOnSeekBarChangeListener(this);
		layout.addView(seekBar, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT));

		if (shouldPersist())
		{
			// The saved value is reloaded each time the dialog is created, so a change dropped by
			// cancelling does not carry over to the next opening.
			progress = (shouldPersist() ? getPersistedInt(defaultProgress) : 0);
		}

		// Setting max first matters because the bar clamps progress to its max. With max 200 and a
		// saved value of 150, setting progress first would clamp it to the default max of 100.
		seekBar.setMax(maxValue);
		seekBar.setProgress(progress);

		return layout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult && shouldPersist()) {
			persistInt(progress);
		}
		// Only a confirmed value reaches the listener and the summary.
		if (positiveResult) {
			callChangeListener(progress);
			// With progress 30 and unit "min", the summary reads "30 min".
			setSummary(progress + " " + unitText);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		// A missing XML default gives 0.
		defaultProgress = a.getInt(index, 0);
		return defaultProgress;
	}

	@Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch)
	{
		String text = String.valueOf(value);
		// Here the unit is appended without a space, so 30 and "min" show as "30min".
		valueView.setText(unitText != null ? text.concat(unitText) : text);
		progress = value;
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		if (restoreValue)
		{
			// When restoring, the saved int is used, or defaultProgress if none has been saved.
			progress = (shouldPersist() ? getPersistedInt(defaultProgress) : 0);
		}
		else
		{
			// Otherwise the framework passes the Integer returned by onGetDefaultValue.
			progress = (Integer) defaultValue;
		}
		setSummary(progress + " " + unitText);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek)
	{
		// Not used
	}

	@Override
	public void onStopTrackingTouch(SeekBar seek)
	{
		// Not used
	}
}
