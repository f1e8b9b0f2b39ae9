package org.telbelor.greenpower.location;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.telbelor.greenpower.AppSettings;
import org.telbelor.greenpower.DebugLog;

/**
 * WifiLocationTracker class is used to track known Wifi locations.
 */
public final class WifiLocationTracker
{
    /** Tag used for logging. */
    private String logTag = this.getClass().getSimpleName();

    /** Persistent data storage to maintain the list of known Wifi locations for this application. */
    private AppSettings locationStore;

    /** The list of known locations. */
    private static Map locations;

    /**
     * Create the WifiLocationTracker object.
     * @param context The application Context to use.
     */
    public WifiLocationTracker(Context context)
    {
        locationStore = AppSettings.getInstance(context);
        // The map is static, so each new tracker reloads it from the store and replaces the list
        // shared by all instances.
        locations = locationStore.getKnownWifiLocations();
    }

    /**
     * Add the specified location to the list of known locations
     * using the provided key.
     * @param key The identification of the location element.
     * @param location The known location to be stored.
     */
    private static void putLocation(String key, WifiLocation location)
    {
        // This changes only the in-memory map; callers save it with setKnownWifiLocations.
        locations.put(key, location);
    }

    /**
     * Return the list of known wifi locations with their distance
     * @param removeDuplicateSSIDs Sets if duplicate SSIDs should be removed. Only closest wifi location will be returned.
     * @param currentLocation The location to base distance calculations on.
     * @return A collection of Wifi locations with their distance.
     */
    public Collection getNearbyLocations(boolean removeDuplicateSSIDs, Location currentLocation)
    {
        HashMap<String, RangedLocation> locationMap = new HashMap<String, RangedLocation>();
        Collection<RangedLocation> locationList = new Vector<RangedLocation>();

        for (WifiLocation loc : (Collection<WifiLocation>) locations.values())
        {
            // Without a current location, every entry gets Integer.MAX_VALUE. With duplicates
            // removed, the first entry seen for each SSID is then kept.
            long distance = Integer.MAX_VALUE;

            if (currentLocation != null)
            {
                // Copied from the current location, so only latitude and longitude differ from it.
                Location wifiLocation = new Location(currentLocation);
                wifiLocation.setLatitude(loc.latitude);
                wifiLocation.setLongitude(loc.longitude);

                // The straight-line distance is rounded to whole metres.
                distance = Math.round(currentLocation.distanceTo(wifiLocation));
            }

            if (removeDuplicateSSIDs)
            {
                RangedLocation locationElement = locationMap.get(loc.ssid);

                if (locationElement == null)
                {
                    locationMap.put(loc.ssid, new RangedLocation(distance, loc));
                }
                else
                {
                    // Only a strictly smaller distance replaces the entry; on a tie the earlier
                    // entry stays.
                    if (distance < locationElement.getDistance())
                    {
                        locationMap.remove(loc.ssid);
                        locationMap.put(loc.ssid, new RangedLocation(distance, loc));
                    }
                }
            }
            else
            {
                locationList.add(new RangedLocation(distance, loc));
            }
        }

        // Neither result is sorted by distance; the order follows the HashMap iteration.
        return removeDuplicateSSIDs ? locationMap.values() : locationList;
    }

    /**
     * A known WiFi location with its distance from the current location.
     */
    public final class RangedLocation
    {
        /** The known WiFi location. */
        private WifiLocation location;

        /** The distance from the current location. */
        private Long distance;

        /**
         * Create the RangedLocation object.
         * @param distance Distance between the WiFi location and the current location.
         * @param location The WifiLocation object received.
         */
        public RangedLocation(long distance, WifiLocation location)
        {
            // Stored boxed; getDistance unboxes it.
            this.distance = distance;
            this.location = location;
        }

        /**
         * The distance of the location.
         * @return The distance in meters.
         */
        public long
        getDistance() {
            return distance;
        }

        /**
         * Return the known Wifi location.
         * @return WifiLocation Object matching current wifi record.
         */
        public WifiLocation getLocation()
        {
            return location;
        }

        /**
         * The distance and description of the known location.
         * @return The description of the location followed by the distance.
         */
        @Override
        public String toString()
        {
            String details = "";

            details += location.toString();
            details += ", distance=" + distance;

            return details;
        }
    }

    /**
     * Register the given location for the connected Wifi access point. An
     * already known access point is only updated if the new location is more
     * accurate or its delay is more than 10 seconds shorter. The locations
     * are saved to the settings.
     * @param location The newly updated location that is to be registered.
     * @param wifiInfo The information of the connected Wifi access point.
     */
    public void registerLocation(Location location, WifiInfo wifiInfo)
    {
        // Make sure a position and a Wifi BSSID are available.
        if (location != null && wifiInfo != null && wifiInfo.getBSSID() != null)
        {
            // Use this value to verify how long ago we gathered information
            long delayMillis = System.currentTimeMillis()-location.getTime();

            // Check if this location is already known.
            if (!locations.containsKey(wifiInfo.getBSSID()))
            {
                if (DebugLog.isEnabled())
                {
                    DebugLog.info(logTag, "Registering new wifi location for: " + wifiInfo.getSSID());
                }

                // delayMillis is how old the fix was when registered, and a smaller delay counts
                // as better.
                WifiLocation wifiLocation = new WifiLocation(wifiInfo.getSSID(), wifiInfo.getBSSID(), location.getLatitude(), location.getLongitude(), location.getAccuracy(), delayMillis);

                // Add this location and save the list.
                putLocation(wifiInfo.getBSSID(), wifiLocation);
                // The whole map is saved on every change.
                locationStore.setKnownWifiLocations(locations);
            }
            else
            {
                // Check if this location is more accurate or has a shorter delay.
                WifiLocation oldWifiLocation = ((WifiLocation) locations.get(wifiInfo.getBSSID()));
                float oldAccuracy = oldWifiLocation.accuracy;
                float newAccuracy = location.getAccuracy();

                if (DebugLog.isEnabled())
                {
                    DebugLog.debug(logTag, "Allready registered location for: " + wifiInfo.getSSID());
                }

                // Example: an old delay of 30000 ms and a new delay of 15000 ms differ by 15000 >
                // 10000, so the entry is replaced even if less accurate. A smaller accuracy radius
                // in metres also replaces it.
                if (newAccuracy < oldAccuracy || oldWifiLocation.delayMillis - delayMillis > 10 * 1000)
                {
                    if (DebugLog.isEnabled())
                    {
                        DebugLog.info(logTag, "Replacing wifi location with better accuracy or delay: " + wifiInfo.getBSSID());

                        DebugLog.info(logTag, "Old Acc: " + oldAccuracy + ", New Acc: " + newAccuracy + ", Old delay: " +
                                oldWifiLocation.delayMillis + ", New delay: " + delayMillis + "ms");
                    }

                    // The entry is replaced under the same BSSID, and its SSID is refreshed from
                    // wifiInfo.
                    locations.remove(wifiInfo.getBSSID());

                    WifiLocation wifiLocation = new WifiLocation(wifiInfo.getSSID(), wifiInfo.getBSSID(), location.getLatitude(), location.getLongitude(), location.getAccuracy(), delayMillis);

                    // Replace the location and save the list.
                    putLocation(wifiInfo.getBSSID(), wifiLocation);
                    locationStore.setKnownWifiLocations(locations);
                }
            }
        }
    }

    /**
     * Unregister the location from the location store. If all locations is set
     * to be removed, all locations for the same SSID as the current is removed.
     * @param locationRecord The location BSSID identification key.
     * @param allLocations Set this value to true if all locations with the same SSID as the current should also be deleted.
     */
    public void unregisterLocation(String locationRecord, boolean allLocations)
    {
        DebugLog.debug(logTag, "unregisterWifiLocation: bSSID" + locationRecord + ", unregisterAll=" + allLocations);

        try
        {
            // Removing a single unknown key changes nothing. With allLocations set, an unknown key
            // throws on its null entry, the exception is logged, and nothing is saved.
            if (!allLocations)
            {
                // Only remove this location.
                locations.remove(locationRecord);
            }
            else
            {
                // Remove all locations with the same SSID.
                WifiLocation selectedLocation = (WifiLocation) locations.get(locationRecord);
                String ssid = selectedLocation.ssid;
                // A copy of the values is iterated, so entries can be removed from the map inside
                // the loop.
                Object[] keyList = locations.values().toArray();

                for (int i = 0, j = keyList.length; i < j; i++)
                {
                    WifiLocation currentLocation = (WifiLocation) keyList[i];
                    if (currentLocation.ssid.equals(ssid)) locations.remove(currentLocation.bssid);
                }
            }

            locationStore.setKnownWifiLocations(locations);
        }
        catch (Exception e)
        {
            DebugLog.error(logTag, "unregisterWifiLocation exception:" + e.getMessage());
        }
    }

    /**
     * Verify if one of the known wifi locations is within 20m of the given
     * location, after subtracting both accuracies scaled by the accuracy factor.
     * @param lastLocation The position to compare Wifi positions with.
     * @return True if one of the known locations is in range, otherwise false.
     */
    public boolean isWifiInRange(Location lastLocation)
    {
        DebugLog.debug(logTag, "isWifiInRange()");

        boolean inRange = false;

        if (lastLocation != null)
        {
            float factor = locationStore.getAccuracyMultiplierFactor();
            // The factor scales both accuracy radii before they are subtracted from the distance.
            float lastLocationAccuracy = (factor * lastLocation.getAccuracy());

            // One Location object is reused for every entry; only its latitude and longitude
            // change.
            Location wifiLocation = new Location(lastLocation);

            Iterator i = locations.keySet().iterator();

            while (i.hasNext())
            {
                String locationRecord = (String) i.next();
                WifiLocation loc = ((WifiLocation) locations.get(locationRecord));

                float wifiLocationAccuracy = loc.accuracy * factor;
                wifiLocation.setLatitude(loc.latitude);
                wifiLocation.setLongitude(loc.longitude);

                // Example: points 100 m apart with accuracies of 30 and 40 and factor 1 give
                // max(0, 100-30-40) = 30, which is out of range. With factor 1.5, 100-45-60 clamps
                // to 0, which is in range.
                long distance = (long) Math.max(0.0F, lastLocation.distanceTo(wifiLocation) - lastLocationAccuracy - wifiLocationAccuracy);

                String message = "";

                if (DebugLog.isEnabled())
                {
                    DebugLog.verbose(logTag, "LocLast: " + lastLocation);
                    DebugLog.verbose(logTag, "LocWifi: " + wifiLocation);
                    message += "Wifi=" + loc.ssid + ", DlwMin=" + distance  + "m";
                }

                // The 20 m limit is inclusive, so a distance of exactly 20 is in range.
                if (distance > 20)
                {
                    if (DebugLog.isEnabled())
                    {
                        message += "Last loc out of range.";
                    }

                    inRange = false; // Out of range of this known wifi location.
                }
                else
                {
                    if (DebugLog.isEnabled())
                    {
                        message += "Last loc in range.";
                    }

                    inRange = true;
                }

                if (DebugLog.isEnabled())
                {
                    message += ", inRange:" + inRange + "\n";
                    DebugLog.verbose(logTag, message);
                }

                // The loop stops at the first entry in range. The result is false only if every
                // entry is out of range.
                if (inRange)
                {
                    break;
                }
            }
        }

        DebugLog.info(logTag, "isWifiInRange: " + inRange);
        return inRange;
    }
}
