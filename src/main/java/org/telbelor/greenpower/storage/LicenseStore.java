package org.telbelor.greenpower.storage;

import android.content.Context;

import org.telbelor.greenpower.DebugLog;
import org.telbelor.greenpower.licensing.LicenseVerifier;

/**
 * We use the {@link PrefStore} to persist the result of the license check.
 */
public final class LicenseStore extends PrefStore {
	private static final String KEY_STORE_LICENSE_CHECKED = "KEY_STORE_LICENSE_CHECKED";

	/**
	 * Never returns null. A missing, unknown or unreadable stored name yields UNDEFINED. The
	 * stored text is upper-cased first, so a lower-case name still matches.
	 */
	public final LicenseVerifier.LicenseState getLicenseStatus() {
		LicenseVerifier.LicenseState val = LicenseVerifier.LicenseState.UNDEFINED;
		try {
			String lic = readString(KEY_STORE_LICENSE_CHECKED, LicenseVerifier.LicenseState.UNDEFINED.toString());
			val = LicenseVerifier.LicenseState.valueOf(lic.toUpperCase());
		}
		catch (Exception e) {
			/* An unreadable or unknown stored value leaves the state UNDEFINED. */
			DebugLog.warn(tag, "jkl exception:  " + e.getMessage());
		}
		if (val == null) val = LicenseVerifier.LicenseState.UNDEFINED;
		return val;
	}

	/**
	 * Stores the constant's name via toString(), so aState must not be null.
	 */
	public final void setLicenseStatus(LicenseVerifier.LicenseState aState) {
		writeString(KEY_STORE_LICENSE_CHECKED, aState.toString());
	}

	public LicenseStore(Context context) {
		super(context, "license_store");
	}

	private String tag = getClass().getSimpleName();
}
