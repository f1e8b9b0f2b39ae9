/*
 * Contract for deciding a license state and handling each of three responses.
 */
package org.telbelor.greenpower.custom;

public interface LVLPolicy {

	public enum LicenseResponse {
		LICENSED, NOT_LICENSED, RETRY
	}

	boolean checkLicense();

	void processResponse(LicenseResponse response);
}
