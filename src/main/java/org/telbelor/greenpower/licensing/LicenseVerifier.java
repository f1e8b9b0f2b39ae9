package org.telbelor.greenpower.licensing;

import android.content.Context;

import org.telbelor.greenpower.storage.LicenseStore;

/**
 * LicenseVerifier class used to verify application licensing.
 */
public final class LicenseVerifier
{
    /**
     * The license settings store to be used.
     */
    private LicenseStore settings;

    /**
     * Constructor creates the LicenseVerifier object.
     * @param context The application Context.
     */
    public LicenseVerifier(Context context)
    {
        this.settings = new LicenseStore(context);
    }

    /**
     * Verify if the stored license state matches the expected answer.
     * @param defaultAnswer True to test for ALLOW, false to test for DONT_ALLOW.
     * Returned unchanged if the license state cannot be read.
     * @return Indicate if the stored license state matches.
     */
    public boolean isAllowed(boolean defaultAnswer)
    {
        // UNDEFINED matches neither test, so both isAllowed(true) and isAllowed(false) return
        // false for it.
        boolean allow = false;

        try
        {
            LicenseState licenseState = settings.getLicenseStatus();

            // A stored DONT_ALLOW with defaultAnswer true gives false, just like UNDEFINED does.
            if (licenseState == LicenseState.ALLOW && defaultAnswer == true)
            {
                allow = true;
            }
            else
            {
                if (licenseState == LicenseState.DONT_ALLOW && defaultAnswer == false)
                {
                    allow = true;
                }
            }
        }
        catch (Exception dummy)
        {
            // Fall back to the default answer.
            allow = defaultAnswer;
        }

        return allow;
    }

    /**
     * The license states stored for the application.
     */
    public enum LicenseState
    {
        /**
         * This is the state held after a stored ALLOW is reset on startup.
         */
        UNDEFINED,
        ALLOW,
        DONT_ALLOW
    }
}
