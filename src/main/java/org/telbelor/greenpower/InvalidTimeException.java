/*
 * Checked exception carrying a message, thrown by TimeOfDay on invalid times.
 */
package org.telbelor.greenpower;

public final class InvalidTimeException extends Exception {
    public InvalidTimeException (String message) {
        super (message);
    }
}
