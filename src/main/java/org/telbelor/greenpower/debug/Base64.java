/*
 * Decodes with the platform Base64 in DEFAULT mode and turns its IllegalArgumentException on bad
 * input into a GreenPowerException carrying the same message.
 */
package org.telbelor.greenpower.debug;

/**
 * Base64 decoding of keys and signatures.
 */
public final class Base64 {

	public static byte[] decode(String s) throws GreenPowerException {
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new GreenPowerException(e.getMessage());
		}
	}

}
