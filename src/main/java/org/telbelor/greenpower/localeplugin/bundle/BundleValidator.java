/*
 * A Bundle counts as valid only when it is non-null and its message extra holds a non-null string.
 */
package org.telbelor.greenpower.localeplugin.bundle;

import android.os.Bundle;

/**
 * Checks that a plug-in Bundle holds the command message.
 */
public final class BundleValidator
{
	public static boolean isValid(final Bundle bundle)
	{
		return null != bundle
			&& bundle.getString("org.telbelor.greenpower.localeplugin.extra.STRING_MESSAGE") != null;
	}
}
