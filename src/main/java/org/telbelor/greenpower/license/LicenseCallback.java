/*
 * Receives the outcome of a license check: success, cancellation, or one of the listed
 * LicenseError reasons.
 */
package org.telbelor.greenpower.license;

public interface LicenseCallback {
    void onSuccess();

    void onError(LicenseError errorCode);

    void onCancel();

    enum LicenseError {
        INVALID_PACKAGE_NAME,
        NON_MATCHING_UID,
        NOT_MARKET_MANAGED,
        CHECK_IN_PROGRESS,
        INVALID_PUBLIC_KEY,
        MISSING_PERMISSION,
    }
}
