package org.telbelor.greenpower.localeplugin.bundle;

import android.content.Intent;
import android.os.Bundle;

/**
 * Detects "bad" Bundles.
 * <p>
 * A corrupt {@link Bundle} throws as soon as it is queried. Such a Bundle is
 * detected by calling {@link Bundle#containsKey(String)} and is then cleared.
 */
public final class BundleScrubber
{
	/**
	 * Scrubs the {@link Intent} Bundle if necessary on the provided {@link Intent} Bundle.
	 *
	 * @param intent The {@link Intent} whose extras' Bundle will be scrubbed. May be null, in
	 * which case the result is this method is returning false.
	 *
	 * @return {@code true} if the Bundle was scrubbed or {@code false} if no scrubbing was performed.
	 */
	public static boolean cleanIntentExtras(final Intent intent)
	{
		if (null == intent) return false;
		return cleanBundle(intent.getExtras());
	}

	/**
	 * @param bundle The Bundle to scrub. May be null, in which case the method is returning false.
	 * @return {@code true} if the Bundle was scrubbed or {@code false} if no scrubbing was performed.
	 */
	public static boolean cleanBundle(final Bundle bundle)
	{
		if (null != bundle)
		{
			try
			{
				// The key and the result are irrelevant. The query forces the Bundle's contents to
				// be read, so a corrupt Bundle throws here instead of at a later read.
				bundle.containsKey(null);
			}
			catch (final Exception e)
			{
				// Clearing leaves an empty Bundle that later reads can query without throwing.
				bundle.clear();
				return true;
			}
		}
		return false;
	}
}
