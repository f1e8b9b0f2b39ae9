/*
 * Chooses the AdHelper the app uses, falling back to a mock when the AdMob one can't be obtained.
 * The mock helper is taken first as the default. The AdMob class is then loaded by name and its
 * static getInstance(Location) is called through reflection, which replaces the default only if
 * every step succeeds. Because the factory shares the AdMob class's package, the protected
 * getInstance can be invoked without changing its access.
 */
package org.telbelor.greenpower.ads;

import android.location.Location;

import java.lang.reflect.Method;

import org.telbelor.greenpower.DebugLog;
import org.telbelor.greenpower.configuration.AppLicenseManager;

/**
 * Utility class to get Adhelper.
 *
 * The AdMob Adhelper is created via reflection; in case of an exception,
 * the Mock Adhelper is returned.
 */
public class AdHelperFactory {

	private String mTag = getClass().getSimpleName();

	/**
      * Gets AdHelper implementation.
      * @param loc Adhelper implementation may need location info to fine
     *                      tune ads targeting
      * @param appLicenseManager Not null license manager
      * @return AdHelper Not null adhelper implementation
      */
     public static AdHelper getAdHelper(Location loc, AppLicenseManager appLicenseManager) {

         DebugLog.verbose("AdHelperFactory", "getAdHelper()");

         // Get configuration
         appLicenseManager.getConfiguration();

         // This fully qualified name must match AdHelperAdmobImpl's package and class name.
         // Otherwise loading fails and the mock is returned.
         final String Admob_Provider = "org.telbelor.greenpower.ads.AdHelperAdmobImpl";

         String eValue = Admob_Provider;
         DebugLog.verbose("AdHelperFactory", "Provider: " + eValue);

         // default adhelper
         AdHelper helper = AdHelperMockImpl.getInstance();

         // get adhelper via reflection
         try {
              // getDeclaredMethod finds the protected static getInstance. Invoking it with a null
              // target works because the method is static.
              Class<?> cls = (Class<?>) Class.forName(eValue);
              // find creation (singleton) method
              Method meth = cls.getDeclaredMethod("getInstance", new Class[] { Location.class });
              // create ad helper
              helper = (AdHelper) meth.invoke(null,
                           new Object[] { (Location) loc });
         } catch (Exception e) {
              // A missing class, a missing method or an exception inside getInstance all end here,
              // and the mock default is kept.
              DebugLog.warn("AdHelperFactory", "getAdHelper() exception: "
                      + e.getMessage());
         }

         return helper;
    }
}
