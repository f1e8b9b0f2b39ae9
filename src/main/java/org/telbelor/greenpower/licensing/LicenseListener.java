package org.telbelor.greenpower.licensing;

import org.telbelor.greenpower.DebugLog;
import org.telbelor.greenpower.license.LicenseCallback;

/**
 * Handle success and errors received when checking the application licence.
 */
public final class LicenseListener implements LicenseCallback
{
    /** Tag used for logging. */
    private String logTag = this.getClass().getSimpleName();

    /**
     * Allow the application execution.
     * @see LicenseCallback#onSuccess()
     */
    @Override
    public void onSuccess()
    {
        DebugLog.info(logTag, "cb_jkl1");

        // The LicenseManager singleton must already exist, because getInstance dereferences the
        // null context when no instance is held.
        LicenseManager.getInstance(null).setState(LicenseVerifier.LicenseState.ALLOW);
    }

    /**
     * Log the error; the license state is left unchanged.
     * @see LicenseCallback#onError(LicenseError)
     * @param errorCode The error encountered.
     */
    @Override
    public void onError(LicenseError errorCode)
    {
        DebugLog.info(logTag, "cb_jklego: " + errorCode);
    }

    /**
     * Deny application execution, log the cancel call.
     * @see LicenseCallback#onCancel()
     */
    @Override
    public void onCancel()
    {
        DebugLog.info(logTag, "cb_jkl0");

        // This has the same precondition as onSuccess: the manager must already be created.
        LicenseManager.getInstance(null).setState(LicenseVerifier.LicenseState.DONT_ALLOW);
    }
}
