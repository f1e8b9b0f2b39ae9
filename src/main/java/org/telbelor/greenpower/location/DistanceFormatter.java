package org.telbelor.greenpower.location;

import java.text.DecimalFormat;

/**
 * DistanceFormatter helper class responsible to format a distance.
 */
public final class DistanceFormatter
{
    /**
     * format the distance with an appropriate unit.
     * @param distance the distance to format
     * @return the distance formatted with an apropriate unit
     * Below 10m the distance is rounded to an integer, otherwise to two
     * significant digits. km: restrict one additionnal decimal.
     */
    public static String formatDistance(double distance)
    {
        String result;

        if (distance < 10)
        {
            // Small distances are rounded to whole metres, e.g. 4.6 gives "5m".
            result = (int) Math.round(distance) + "m";
        }
        else
        {
            // pow is the unit of the second significant digit. For 1234, 10^(3-1) = 100, so 1234
            // rounds to 1200.
            double pow = Math.pow(10, Math.floor(Math.log10(distance)) - 1);


            int intResult = (int) (pow * Math.round(distance / pow));

            if (intResult < 1000)
            {
                result = intResult + "m";
            }
            else
            {
                DecimalFormat decFormatter = new DecimalFormat("#.#");
                // Kilometres get one optional decimal: 1234 becomes 1200 and then "1.2km", while
                // 12345 becomes 12000 and then "12km". The separator follows the default locale.
                result = decFormatter.format(intResult / 1000.0) + "km";
            }
        }

        return result;
    }
}
