/*
 * Represents a time of day as an hour from 0 to 23 and a minute from 0 to 59, or as a DEFAULT
 * marker with no hour or minute. Instances come from the int constructor or from parsing "H:M"
 * text, and both throw InvalidTimeException when a value is out of range. The string "DEFAULT"
 * yields the marker, shared as DEFAULT_TIME. getHour, getMinute and isBefore throw AppException on
 * the marker, so callers check isDefault first. toString gives "DEFAULT" or zero-padded "HH:MM",
 * which the string constructor parses back.
 */
package org.telbelor.greenpower;

public final class TimeOfDay  {

    /**
     * Set in the static block; the string constructor never throws for "DEFAULT", so this is not
     * null once the class has loaded.
     */
    public static TimeOfDay DEFAULT_TIME;

    static {
        try {
            DEFAULT_TIME = new TimeOfDay("DEFAULT");
        } catch (InvalidTimeException e) {
        }
    }

    private boolean isDefaultTime = false;
    private int hour;
    private int minute;




    public TimeOfDay (int h, int m) throws InvalidTimeException {
        if (h < 0 || h > 23 || m < 0 || m > 59) {
            // force error
            throw new InvalidTimeException("Incorrect hour (" + h + ") or minute (" + m + ")");
        }
        hour = h;
        minute = m;
    }

    public TimeOfDay(String time) throws InvalidTimeException {

        if (time != null && "DEFAULT".equals(time)) {
            isDefaultTime = true;
        } else {

            try {
                // E.g. "7:05" gives 7 and 5; extra parts as in "7:05:30" are ignored, while "7"
                // fails on hm[1] and null fails on split.
                String[] hm = time.split(":");
                hour = Integer.valueOf(hm[0]);
                minute = Integer.valueOf(hm[1]);
            } catch (Exception e) {
                // null, no minute part or not a number
                throw new InvalidTimeException("String "+time+" doesnt match regular expression");
            }
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
                // force error
                throw new InvalidTimeException("String "+time+" doesnt match regular expression");
            }

        }
    }

    public boolean isDefault() {
        return isDefaultTime;
    }

    /**
     * Strictly earlier, so equal times return false; a null other throws NullPointerException at
     * other.getHour().
     */
    public boolean isBefore (TimeOfDay other) throws AppException {

        boolean isAbefore = true;
        if (isDefaultTime || (other != null && other.isDefaultTime)) {
            throw new AppException();
        }
        // Hours decide unless equal, then minutes: 9:30 before 9:45 gives true, 10:00 before 9:59
        // gives false.
        if (hour >= other.getHour()) {
            if (hour == other.getHour()) {
                if (minute >= other.getMinute()) {
                    isAbefore = false;
                }
            } else {
                isAbefore = false;
            }
        }
        return isAbefore;

    }

    public int getHour() throws AppException {
        if (isDefaultTime) {
            throw new AppException();
        }
        return hour;
    }

    public int getMinute() throws AppException {
        if (isDefaultTime) {
            throw new AppException();
        }
        return minute;
    }

    @Override
    public String toString() {

        if (isDefaultTime) {
            return "DEFAULT";
        } else {
            // Pads both fields to two digits, e.g. 7 and 5 become "07:05".
            return String.format("%02d:%02d", hour, minute);
        }
    }

}
