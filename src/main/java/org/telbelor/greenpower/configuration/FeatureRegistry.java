/*
 * Keeps the process-wide set of enabled features in one static list that every caller shares,
 * blocking duplicates on each add. Defaults arrive through enableAll from AppLicenseManager.
 * Purchased ones arrive by name through enableFromNames, which works only after PURCHASE_FEATURES
 * is enabled.
 */
package org.telbelor.greenpower.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.telbelor.greenpower.DebugLog;
import org.telbelor.greenpower.billing.BillingManager;

public final class FeatureRegistry {

	private static Collection enabledFeatures = new ArrayList();

	private static String tagName = "FeaturesAdapter";

	public static void enableAll(Collection features) {
		if (features == null || features.isEmpty()) {
			return;
		}
		Iterator i = features.iterator();
		while (i.hasNext()) {
			enable((AppLicenseManager.Feature) i.next());
		}
	}

	public static void enable(AppLicenseManager.Feature feature) {
		if (!enabledFeatures.contains(feature)) {
			enabledFeatures.add(feature);
		}
	}

	public static void disable(AppLicenseManager.Feature feature) {
		if (enabledFeatures.contains(feature))
			enabledFeatures.remove(feature);
	}

	/**
	 * Returns only the names newly enabled by this call, and an empty array when purchasing is off
	 * or the input is null. Any exception is logged and ends the loop, keeping whatever was
	 * already added.
	 */
	public static String[] enableFromNames(Collection features) {
		Collection result = new ArrayList();
		try {
			if (!isEnabled(AppLicenseManager.Feature.PURCHASE_FEATURES))
				return (String[]) result.toArray(new String[result.size()]);
			if (features == null)
				return (String[]) result.toArray(new String[result.size()]);
			Iterator i = features.iterator();
			while (i.hasNext()) {
				String featureName = (String) i.next();
				// get the enum value
				AppLicenseManager.Feature feature = BillingManager.featureForPackage(featureName);
				if (!enabledFeatures.contains(feature)) {
					enabledFeatures.add(feature);
					result.add(feature.toString());
				}
			}
		} catch (Exception e) {
			DebugLog.warn(tagName, "Exception: " + e.getMessage());
		}
		return (String[]) result.toArray(new String[result.size()]);
	}

	/**
	 * Any exception reads as disabled.
	 */
	public static boolean isEnabled(AppLicenseManager.Feature feature) {
		try {
			return enabledFeatures.contains(feature);
		} catch (Exception e) {
		}
		return false;
	}
}
