/*
 * Fixed build values for this store variant: store name, market and web links, drawable names,
 * listener class names and the starting feature list. AppLicenseManager instantiates it
 * reflectively by its full name and reads these through the ProjectConfiguration interface.
 * getUserGuideUrl comes from ConfigurationBase.
 */
package org.telbelor.greenpower.configuration;

import java.util.Arrays;
import java.util.Collection;

import org.telbelor.greenpower.configuration.AppLicenseManager.Feature;

public class ProjectConfigurationImpl extends ConfigurationBase implements
		ProjectConfiguration {

	@Override
	public final String getStoreName() {
		return "googlef";
	}

	@Override
	public final String getMarketUrl() {
		return "market://details?id=org.telbelor.greenpower";
	}

	@Override
	public final String getWebUrl() {
		return "http://play.google.com/store/apps/details?id=org.telbelor.greenpower";
	}

	@Override
	public final String getPremiumMarketUrl() {
		return "market://details?id=org.telbelor.greenpower2&utm_source=googlef&utm_medium=getpremiumbutton&utm_campaign=freeapp";
	}

	@Override
	public final String getPremiumWebUrl() {
		return "http://www.androidpit.com/en/android/market/apps/app/org.telbelor.greenpower2/GreenPower-Premium?utm_source=googlef&utm_medium=getpremiumbutton&utm_campaign=freeapp";
	}

	@Override
	public final String getGoogleIconName() {
		return "market_google";
	}

	@Override
	public final String getAndroidpitIconName() {
		return "market_androidpit";
	}

	@Override
	public final String getGoogleListenerClass() {
		return "org.telbelor.greenpower.dialog.listener.DefaultOnClickListener";
	}

	@Override
	public final String getAndroidpitListenerClass() {
		return "org.telbelor.greenpower.dialog.listener.DefaultOnClickListener";
	}

	/**
	 * Arrays.asList gives a fixed-size view backed by the array, so callers may read it, but
	 * adding or removing throws UnsupportedOperationException.
	 */
	@Override
	public final Collection getDefaultFeatures() {
		return Arrays.asList(defaultFeatures);
	}

	/**
	 * Features enter FeatureRegistry in this order. SIGNATURE_CHECK is absent, so the signature
	 * step in AppLicenseManager doesn't run from these defaults alone.
	 */
	private static final Feature defaultFeatures[] = {
			Feature.ADS, Feature.GET_PREMIUM, Feature.CHECK_PRO_PRESENT,
			Feature.SHOW_RELEASE_LOG, Feature.PURCHASE_FEATURES,
			Feature.TAMPER_CHECK, Feature.BLUETOOTH };

}
