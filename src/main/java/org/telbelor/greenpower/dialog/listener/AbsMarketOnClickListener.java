/*
 * Base holder for the Activity and URL that market click listeners read in onClick. Both start out
 * null until their setters are called.
 */
package org.telbelor.greenpower.dialog.listener;

import android.app.Activity;

public class AbsMarketOnClickListener {

	protected Activity mActivity;
	protected String mURL;

	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	public void setURL(String url) {
		mURL = url;
	}

}
