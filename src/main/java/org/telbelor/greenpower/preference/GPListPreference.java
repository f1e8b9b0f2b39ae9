/*
 * Replaces the standard list dialog with a custom list view that can have an optional header row
 * showing the dialog message. Tapping a row stores that choice and closes the dialog, since the
 * buttons are removed in onPrepareDialogBuilder. valueOffset links the list positions to entry
 * indexes, and setValue keeps the summary in step with the chosen entry.
 */
package org.telbelor.greenpower.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.telbelor.greenpower.DebugLog;
import org.telbelor.greenpower.R;

/**
 * The green power list preference is themed with a custom combination of list and heading 
 */
public class GPListPreference extends ListPreference {
	/**
	 * Holds 1 while a header row is added, otherwise 0. It converts between entry indexes and list
	 * positions.
	 */
	private int valueOffset;
	
	public GPListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	protected View onCreateDialogView()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ListView listView = (ListView) inflater.inflate(R.layout.listDialog, null);
		
		CharSequence d = getDialogMessage();
		// A header row is added only for a message that is neither null nor empty.
		if (d != null && ! "".equals(d))
		{
			TextView header = (TextView) inflater.inflate(R.layout.listDialogHeader, null);
			header.setText(d);
			header.setClickable(false);
			listView.addHeaderView(header);
			valueOffset = 1;
		}
		
		listView.setAdapter(new ArrayAdapter<CharSequence>(getContext(), R.layout.listDialogItem, getEntries()));
		listView.setClickable(true);
		listView.setEnabled(true);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Entry indexes shift by the header row. With a header, the value at entry index 2 is
		// checked at list position 3.
		listView.setItemChecked(findIndexOfValue(getValue()) + valueOffset, true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
			{
				// A click on the header gives i = -1 and is ignored, but the dialog still closes.
				i -= valueOffset;
				if (i >= 0)
				{
					setValueIndex(i);
				}
				GPListPreference.this.getDialog().dismiss();
			}
		});
		return listView;
	}
	
	@Override
	protected View onCreateView(ViewGroup parent)
	{
		View toplevel = super.onCreateView(parent);
		TextView title = (TextView) toplevel.findViewById(android.R.id.title);
		title.setSingleLine(false);
		title.setMaxLines(2);
		
		TextView summary = (TextView) toplevel.findViewById(android.R.id.summary);
		summary.setMaxLines(10);
		
		return toplevel;
	}
	
	/**
	 * Removes the dialog's buttons; clicking an item selects it and closes the dialog.
	 */
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		builder.setNegativeButton(null, null);
		builder.setPositiveButton(null, null);
	}
	
	/**
	 * Sets the value and shows the selected entry as summary, escaping '%' from API level 14 on.
	 */
	@Override
	public void setValue(String value)
	{
		super.setValue(value);
		try
		{
			String entry = getEntry().toString();
			// Each '%' is doubled from API 14 on, so the summary shows it literally. If getEntry
			// returns null, the exception is logged and the summary stays as it was.
			setSummary(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && entry.contains("%") ? entry.replace("%", "%%") : entry);
		}
		catch (Exception e)
		{
			DebugLog.errorWithException("", "Exception:" + e.getMessage(), e);
		}
	}
}
