/*
 * Checked exception for app errors, with an optional detail message and no state of its own.
 */
package org.telbelor.greenpower.debug;

public final class GreenPowerException extends Exception {

	public GreenPowerException() {
	}

	public GreenPowerException(final String detailMessage) {
		super(detailMessage);
	}

}
