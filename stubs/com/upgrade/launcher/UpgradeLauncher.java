/*
 * Just opens the helper package's store page.
 */
package com.upgrade.launcher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the upgrade helper launcher (outside code, not served here): it opens the
 * helper's market page.
 */
public final class UpgradeLauncher {

	public static void launch(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.upgrade.launcher")));
	}
}
