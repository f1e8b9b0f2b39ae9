/*
 * The activity and the URL arrive through setters rather than a constructor, so both should be set
 * before the first click.
 */
package org.telbelor.greenpower.dialog.listener;

import android.app.Activity;
import android.view.View;

/**
 * Opens a market page for the given activity when clicked.
 */
public interface MarketOnClickListener extends View.OnClickListener {

	void setActivity(Activity activity);

	void setURL(String url);

}
