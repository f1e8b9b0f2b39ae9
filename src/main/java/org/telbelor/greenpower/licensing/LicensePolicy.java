package org.telbelor.greenpower.licensing;

import org.telbelor.greenpower.custom.LVLPolicy;

/**
 * Implement the application specific licensing policy.
 */
public final class LicensePolicy implements LVLPolicy
{
    /** The latest policy response received. */
    private LicenseResponse policyResponse = LicenseResponse.RETRY;

    /**
     * Record the license response provided by the server.
     * @param response The response received from the license server.
     */
    @Override
    public void processResponse(LicenseResponse response)
    {
        // Only the latest response counts, and earlier ones are overwritten.
        policyResponse = response;
    }

    /**
     * Allow access if the user passed the license test.
     * @return True if the application is licensed to be executed, otherwise returns false.
     */
    @Override
    public boolean checkLicense()
    {
        // The response starts as RETRY, so this stays false until a LICENSED response is
        // processed.
        return LicenseResponse.LICENSED.equals(policyResponse);
    }
}
