package org.telbelor.greenpower.location;

import java.util.HashMap;
import java.util.Map;

import org.telbelor.greenpower.DebugLog;

/**
 * WifiLocation class is used to keep track of records of all known wifi
 * locations.
 */
public final class WifiLocation
{
    /** Tag used for logging. */
    private String logTag = this.getClass().getSimpleName();

    /** The Wifi SSID associated with this record. */
    public final String ssid;

    /** The Wifi BSSID associated with this record. */
    public final String bssid;

    /** The latitude of this Wifi known location. */
    public final double latitude;

    /** The longitude of this Wifi known location. */
    public final double longitude;

    /** The recorded accuracy for this Wifi known location. */
    public final float accuracy;

    /** The delay between the location fix and the time of this recording. */
    public final long delayMillis;

    /**
     * Creates a new instance of the WifiLocation object.
     * @param ssid The Wifi SSID associated with this record.
     * @param bssid The Wifi BSSID associated with this record.
     * @param latitude The latitude of this Wifi known location.
     * @param longitude The longitude of this Wifi known location.
     * @param accuracy The recorded accuracy for this Wifi known location.
     * @param delayMillis The delay between the location fix and the time of this recording.
     */
    public WifiLocation(
            String ssid,
            String bssid,
            double latitude,
            double longitude,
            float accuracy,
            long delayMillis)
    {
        super();

        this.ssid = ssid;
        this.bssid = bssid;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.delayMillis = delayMillis;
    }

    /**
     * Deserialise the string from the data store and create each
     * correspondingly named local variable. This constructor is
     * intended to be used locally.
     * @param data The string to be de-serialised.
     */
    private WifiLocation(String data)
    {
        // Stripping the parentheses lets both "(a;b;...)" and the bare "a;b;..." form parse alike.
        data = data.replace("(", "");
        data = data.replace(")", "");

        // Six fields are needed. Fewer fields throw ArrayIndexOutOfBoundsException, and a
        // non-numeric field throws NumberFormatException. An SSID or BSSID must not contain ';',
        // '(' or ')'.
        String[] values = data.split(";");

        this.ssid = values[0];
        this.bssid = values[1];
        this.latitude = Double.valueOf(values[2]);
        this.longitude = Double.valueOf(values[3]);
        this.accuracy = Float.valueOf(values[4]);
        this.delayMillis = Long.valueOf(values[5]);
    }

    /**
     * Return the Wifi locations store in a key/value map keyed by BSSID.
     * The string is expected to contain serialized wifi location records,
     * each containing a value for each variable of the current class. Example:
     *
     * "(ssid;bssid;latitude;longitude;accuracy;delayMillis)(ssid;bssid;latitude;longitude;accuracy;delayMillis)"
     *
     * @param value All serialized records for the Wifi locations to
     * be restored for this application.
     * @return The retrieved Wifi locations.
     */
    public static Map deserialize(String value)
    {
        Map<String, WifiLocation> locationList = new HashMap<String, WifiLocation>();

        if (value != null && value.length() > 0)
        {
            try
            {
                // Removing ')' and then splitting on '(' leaves an empty first element. For
                // example, "(a;...)(b;...)" gives ["", "a;...", "b;..."], and the empty entry is
                // skipped below.
                value = value.replace(")", "");
                String[] separated = value.split("\\(");

                for (int i = 0, j = separated.length; i < j; i++)
                {
                    String location = separated[i];

                    if (location != null && location.length() > 0)
                    {
                        try
                        {
                            WifiLocation wifiLocation = new WifiLocation(location);

                            // Records are keyed by BSSID, so a later record with the same BSSID
                            // replaces an earlier one.
                            locationList.put(wifiLocation.bssid, wifiLocation);
                        }
                        catch (Exception e)
                        {
                            // A malformed record is logged and skipped, and the remaining records
                            // still load.
                            DebugLog.error("", "deserialize Exception:" + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            }
            catch (Exception e)
            {
                DebugLog.error("", "deserialize Exception:" + e.getMessage());
                e.printStackTrace();
            }
        }

        // The result is never null; it is empty for null or empty input.
        return locationList;
    }

    /**
     * Return a readable description of the current Wifi location. Example:
     *
     * "(ssid BSSID=bssid lat=latitude lon=longitude acc=accuracy delay=delayMillis)"
     *
     * @return The description of this object.
     */
    @Override
    public String toString()
    {
        // This format differs from the ';' storage format, so its output cannot be passed to
        // deserialize.
        String value = "";

        value += "(";
        value += ssid;
        value += " BSSID=" + bssid;
        value += " lat=" + latitude;
        value += " lon=" + longitude;
        value += " acc=" + accuracy;
        value += " delay=" + delayMillis;
        value += ")";

        return value;
    }
}
