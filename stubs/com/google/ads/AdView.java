/*
 * Shows a gray text placeholder and fetches nothing; loadAd only counts, and destroy resets the
 * count.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the AdMob banner view (an ad network is not rebuilt here): a plain placeholder
 * banner that shows the ad unit it was made for and counts the requests it got.
 */
public final class AdView extends TextView {

	private int requests;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		setText("Ad " + adUnitId);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.DKGRAY);
		setTextColor(Color.WHITE);
		setMinHeight(size.height);
	}

	public void loadAd(AdRequest request) {
		requests++;
	}

	public int getRequestCount() {
		return requests;
	}

	public void destroy() {
		requests = 0;
	}
}
