/*
 * Supplies a build's store-specific strings: the store name, market and web links for the free and
 * premium editions, icon and listener class names per store, the default features and the user
 * guide link.
 */
package org.telbelor.greenpower.configuration;

import java.util.Collection;

/**
 * Store-specific values of a build, loaded by name by AppLicenseManager.
 */
public interface ProjectConfiguration {

	String getStoreName();

	String getMarketUrl();

	String getWebUrl();

	String getPremiumMarketUrl();

	String getPremiumWebUrl();

	String getGoogleIconName();

	String getAndroidpitIconName();

	String getGoogleListenerClass();

	String getAndroidpitListenerClass();

	Collection getDefaultFeatures();

	String getUserGuideUrl();

}
