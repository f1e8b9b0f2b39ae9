package org.telbelor.greenpower.location;

import android.content.Context;

/**
 * Factory class to create location providers.
 */
public final class LocationProviderFactory
{
    /**
     * get the default location provider - currently this is the GoogleLocationProvider
     * @return LocationProvider object
     */
    public static LocationProvider getProvider(Context context)
    {
        // This returns the shared singleton, which is null if its construction threw.
        return GoogleLocationProvider.getInstance(context);
    }
}
