package org.telbelor.greenpower.licensing;

import android.content.Context;

import org.telbelor.greenpower.DebugLog;
import org.telbelor.greenpower.ads.LVLLicenseChecker;
import org.telbelor.greenpower.storage.LicenseStore;

/**
 * A license checker helper class which will verify the application license
 * according to the provided library LVLLicenseChecker.
 */
public final class LicenseManager
{
    /** The license checker. */
    private LVLLicenseChecker licenseChecker;

    /** The persistent settings store for this application. */
    private LicenseStore settings;

    /** The instance of this LicenseManager class (singleton pattern). */
    private static LicenseManager instance;

    /** Tag used for logging. */
    private String logTag = this.getClass().getSimpleName();

    /** The system time (in ms) of the last license check. */
    private long lastCheckTime = 0;

    /**
     * Creates a new instance of the LicenseManager object.
     * @param context The application context.
     */
    private LicenseManager(Context context)
    {
        //Google PlayStore public key.
        String publicKey = "YOUR_BASE64_PUBLIC_KEY";

        // The checker takes its verdict from LicensePolicy, which allows only after a LICENSED
        // response.
        this.licenseChecker = new LVLLicenseChecker(context, new LicensePolicy(), publicKey);

        settings = new LicenseStore(context);

        // A previously granted license has to be confirmed again.
        if (LicenseVerifier.LicenseState.ALLOW == settings.getLicenseStatus())
        {
            // After this reset, isAllowed(true) returns false until a new check reaches onSuccess.
            this.setState(LicenseVerifier.LicenseState.UNDEFINED);
        }
    }

    /**
     * get an instance of the singleton class
     * @param context The application context.
     * @return the instance of this class
     */
    public static LicenseManager getInstance(Context context)
    {
        // The first caller's context is kept; contexts passed on later calls are ignored.
        if (instance == null)
        {
            instance = new LicenseManager(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Execute a license check of the application unless the last check
     * was started less than 294705 ms ago.
     */
    public void checkLicense()
    {
        long currentTime = System.currentTimeMillis();

        // lastCheckTime starts at 0, so the first call always runs; calls within 294705 ms of the
        // last started check are dropped.
        if (currentTime - lastCheckTime > 294705)
        {
            // Stamped before the check runs, so a check that throws still blocks retries for the
            // full interval.
            lastCheckTime = currentTime;

            DebugLog.verbose(logTag, "jkl strt");

            try
            {
                licenseChecker.checkAccess(new LicenseListener());
            }
            catch (Exception e)
            {
                DebugLog.verbose(logTag, "jkl exception: " + e.getMessage());
            }
        }
    }

    /**
     * Set the license state (allow or do not allow application).
     * @param newState Define if the application is allowed to execute or not.
     */
    public void setState(LicenseVerifier.LicenseState newState)
    {
        settings.setLicenseStatus(newState);
    }

    /**
     * clean up resources
     */
    public void destroy()
    {
        if (licenseChecker != null)
        {
            licenseChecker.onDestroy();
            licenseChecker = null;
        }

        settings.clearStore();

        // Once the singleton is dropped, the next getInstance call must be given a non-null
        // context.
        instance = null;
    }
}
