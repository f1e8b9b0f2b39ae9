/*
 * Themes preference category headers after the framework builds them. Each header gets a drawable
 * background and white title text, while the standard layout and behavior are kept.
 */
package org.telbelor.greenpower.preference;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.telbelor.greenpower.R;

/**
 * The green power preference category is themed with a custom background and a white title.
 */
public class GPPreferenceCategory extends PreferenceCategory {
	public GPPreferenceCategory(Context context) {
		super(context);
	}

	public GPPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GPPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected View onCreateView(ViewGroup parent)
	{
		View toplevel = super.onCreateView(parent);
		// The background replaces the default category background on the whole header view, not
		// just on the title.
		toplevel.setBackgroundResource(R.drawable.categoryBackground);
		TextView title = (TextView) toplevel.findViewById(android.R.id.title);
		// White title text stays readable against the custom background.
		title.setTextColor(Color.WHITE);
		
		return toplevel;
	}
}
