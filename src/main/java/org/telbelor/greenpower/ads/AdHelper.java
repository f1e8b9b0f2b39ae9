/*
 * A screen drives its banner through these four calls: place it in a layout, refresh it, detach it
 * from its parent and destroy it.
 */
package org.telbelor.greenpower.ads;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Places, refreshes and removes the ad banner of a screen.
 */
public interface AdHelper {

	void putAdViewOnLayout(Activity activity, ViewGroup viewGroup);

	void removeAdViewFromParentLayout(Activity activity);

	void destroyAdView();

	void refreshAd(Activity activity);

}
