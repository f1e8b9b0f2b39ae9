/*
 * Mutable holder for one status entry. toString joins priority, count, title, summary, details and
 * timestamp with "|" and leaves out path.
 */
package org.telbelor.greenpower.dialog;

import android.text.TextUtils;

public final class StatusRecord {
	public String title;
	public String summary;
	public String details;
	public String path;
	public int count;
	public int priority;
	public long timestamp;

	public StatusRecord() {
	}

	@Override
	public final String toString() {
		return TextUtils.join("|", new Object[] { priority, count, title,
				summary, details, timestamp });
	}
}
