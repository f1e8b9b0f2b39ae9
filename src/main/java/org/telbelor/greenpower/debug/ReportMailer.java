/*
 * Builds one send intent whose body is the text, a blank line and then the report, and lets the
 * user pick the app through a chooser titled with the subject.
 */
package org.telbelor.greenpower.debug;

import android.app.Activity;
import android.content.Intent;

/**
 * Hands a report to a mail app.
 */
public final class ReportMailer {

	private final Activity activity;

	public ReportMailer(Activity activity) {
		this.activity = activity;
	}

	public void sendReport(String subject, String text, String report) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to apps that handle email.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text + "\n\n" + report);
		activity.startActivity(Intent.createChooser(intent, subject));
	}

}
