/*
 * One shared instance implements every AdHelper call as an empty method, so screens can make the
 * same ad calls while nothing is ever placed or loaded.
 */
package org.telbelor.greenpower.ads;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * AdHelper used when no ad provider can be created: it shows nothing.
 */
public final class AdHelperMockImpl implements AdHelper {

	/**
	 * Created eagerly and holding no state, so a single instance serves every caller.
	 */
	private static final AdHelper instance = new AdHelperMockImpl();

	public static AdHelper getInstance() {
		return instance;
	}

	@Override
	public void putAdViewOnLayout(Activity activity, ViewGroup viewGroup) {
	}

	@Override
	public void removeAdViewFromParentLayout(Activity activity) {
	}

	@Override
	public void destroyAdView() {
	}

	@Override
	public void refreshAd(Activity activity) {
	}

}
