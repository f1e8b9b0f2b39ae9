/*
 * Supplies the user-guide link that ProjectConfigurationImpl inherits instead of defining.
 */
package org.telbelor.greenpower.configuration;

public class ConfigurationBase {

	public final String getUserGuideUrl() {
		return "http://vendor.example/index.php/user-guide";
	}

}
