/*
 * Starts su, writes each command and a final exit to its input, reads all of its output, and
 * reports that output only when the shell exits with status zero. inviteSystemize builds on this:
 * it runs id and accepts root when the output shows uid 0. Otherwise it probes for an su binary
 * and, depending on the answer, either broadcasts the disable action with a warning dialog or
 * shows an upgrade dialog.
 */
package org.telbelor.greenpower.root;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.telbelor.greenpower.DebugLog;

/**
 * Runs commands in the device's root shell and tells whether the root-level features can work.
 */
public final class RootAdapter {

	public static final String ACTION_DISABLE_ROOT_FEATURES = "org.telbelor.greenpower.intent.ACTION_DISABLE_ROOT_FEATURES";

	private static final String tag = "RootAdapter";

	private final Context context;

	public RootAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Runs the commands in one root shell and returns what it printed, or null when no root shell
	 * could be started or root was refused.
	 */
	public static String runAsRoot(String... commands) {
		try {
			Process process = Runtime.getRuntime().exec("su");
			OutputStream in = process.getOutputStream();
			for (String command : commands) {
				DebugLog.verbose(tag, "runAsRoot: " + command);
				// Commands are written one per line in UTF-8. The trailing exit ends the shell, so
				// the output read below reaches end of stream.
				in.write((command + "\n").getBytes("UTF-8"));
			}
			in.write("exit\n".getBytes("UTF-8"));
			in.flush();
			in.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream stdout = process.getInputStream();
			byte[] buffer = new byte[1024];
			// Reads standard output until end of stream; standard error is not read.
			for (int n; (n = stdout.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			// A non-zero exit, such as a refused root request, gives null even when output was
			// read.
			return process.waitFor() == 0 ? out.toString("UTF-8") : null;
		} catch (Exception e) {
			DebugLog.warn(tag, "runAsRoot exception: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Tells whether the root-level features can work. They can without root where the platform
	 * allows both (noRootNeeded and noRootNeeded2), otherwise only with root. Where no root shell
	 * exists the user is invited to upgrade (dialog 19); where root is refused the app is told to
	 * turn the root features off and the user is warned (dialog 18).
	 */
	public boolean inviteSystemize(Boolean noRootNeeded, Boolean noRootNeeded2) {
		// Both flags must be non-null, since they are unboxed here.
		if (noRootNeeded && noRootNeeded2) {
			return true;
		}
		String id = runAsRoot("id");
		// Example: output "uid=0(root) gid=0(root)" passes, while output without uid=0, or null
		// from a failed shell, falls through to the su probe.
		if (id != null && id.contains("uid=0")) {
			return true;
		}
		boolean shellFound = false;
		try {
			// command -v su exits with zero when su is found, so shellFound separates "su exists
			// but root was refused" from "no su at all". A probe that throws counts as not found.
			shellFound = Runtime.getRuntime().exec(new String[] { "sh", "-c", "command -v su" }).waitFor() == 0;
		} catch (Exception e) {
			DebugLog.warn(tag, "su lookup exception: " + e.getMessage());
		}
		if (shellFound) {
			context.sendBroadcast(new Intent(ACTION_DISABLE_ROOT_FEATURES));
		}
		// With a context other than an Activity, no dialog appears and false is still returned.
		if (context instanceof Activity) {
			((Activity) context).showDialog(shellFound ? 18 : 19);
		}
		return false;
	}
}
