package org.telbelor.greenpower.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import org.telbelor.greenpower.AppSettings;
import org.telbelor.greenpower.configuration.AppLicenseManager;
import org.telbelor.greenpower.R;

/**
 * Dialog window that shows an OK button.
 */
public final class InfoDialog extends Dialog {

	/** Application context. */
	private Context context;
	/** Application setting manager. */
	private AppLicenseManager configuration;
	/** Application setting store. */
	private AppSettings settingsStore;

	/**
	 * Constructor that sets the dialog content.
	 */
	public InfoDialog(final Context context) {
		super(context);
		this.context = context;
		this.settingsStore = AppSettings.getInstance(this.context);
		this.configuration = AppLicenseManager.getInstance(context);
	}

	/**
	 * Initialize the dialog controls.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout has to be set before findViewById below; otherwise the button lookup finds
		// nothing.
		setContentView(R.layout.info);
		setTitle(R.string.InfoTitle);

		Button okButton = (Button) findViewById(R.id.ok_button);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// OK only closes the dialog; nothing is saved or returned to the caller.
				dismiss();
			}
		});
	}

}
