package org.telbelor.greenpower.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A confirmation preference dialog, which notifies a linked listener if the user accepted.
 */
public class ConfirmPreference extends DialogPreference implements DialogInterface.OnClickListener
{
	private Preference.OnPreferenceChangeListener changeListener;
	
	public ConfirmPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/**
	 * Setting a listener for the click event to the dialogs OK button.
	 * @param changeListener Some preference listener to run from.
	 */
	public final void setChangeListener(Preference.OnPreferenceChangeListener changeListener)
	{
		this.changeListener = changeListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		super.onClick(dialog, which);
		
		// Only the OK button notifies. The new value passed is always null and the returned
		// boolean is ignored, so the listener must act on the click alone.
		if (DialogInterface.BUTTON_POSITIVE == which)
		{
			changeListener.onPreferenceChange(this, null);
		}
	}
}
