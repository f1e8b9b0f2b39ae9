/*
 * Customizes the standard checkbox preference row after the framework builds it, so long titles
 * and summaries wrap instead of being cut off.
 */
package org.telbelor.greenpower.preference;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The green power checkbox preference shows up to two title lines and up to ten summary lines.
 */
public class GPCheckBoxPreference extends CheckBoxPreference {
	public GPCheckBoxPreference(Context context)
	{
		super(context);
	}

	public GPCheckBoxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public GPCheckBoxPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected View onCreateView(ViewGroup parent)
	{
		View toplevel = super.onCreateView(parent);
		TextView title = (TextView) toplevel.findViewById(android.R.id.title);
		// Turning off single-line mode first lets the max-line limit below take effect, so the
		// title can wrap onto a second line.
		title.setSingleLine(false);
		title.setMaxLines(2);
		
		TextView summary = (TextView) toplevel.findViewById(android.R.id.summary);
		// The summary may wrap up to ten lines before it is cut off.
		summary.setMaxLines(10);
		
		return toplevel;
	}
}
