/*
 * Shows a dialog, built from the rate_dialog layout, that asks the user to rate the app. The rate
 * button marks the popup as never to be shown again in AppSettings, opens the market URL from
 * AppLicenseManager, and dismisses. The close button stores the state of the don't-show-again
 * checkbox, then dismisses.
 */
package org.telbelor.greenpower.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import org.telbelor.greenpower.AppSettings;
import org.telbelor.greenpower.configuration.AppLicenseManager;
import org.telbelor.greenpower.R;

/**
 * A dialog to ask user opinion.
 */
public final class RatingDialog extends Dialog {
    private Context context;
	private AppSettings settings;
	private AppLicenseManager config;

	public RatingDialog(final Context context) {
		super(context);
		this.context = context;
		// Both singletons are fetched here so the click handlers can use them.
		settings = AppSettings.getInstance(context);
        config = AppLicenseManager.getInstance(context);		
	}

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_dialog);
        this.setTitle(R.string.rate_title);
        final Button launchButton = (Button) findViewById(R.id.rate_now);
        launchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// The flag is stored before the activity is launched, so the popup stays
				// suppressed even if startActivity throws.
				settings.setRatePopupDontShow(true);
				context.startActivity(new Intent(Intent.ACTION_VIEW, 
						Uri.parse(config.getMarketUrl())));
				dismiss();
			}
		});

        final Button neverButton = (Button) findViewById(R.id.rate_close);
        neverButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				final CheckBox cb = (CheckBox) findViewById(R.id.rate_dont_show_again);
				// An unticked box writes false, so closing without ticking it leaves the popup
				// eligible to show again.
				final Boolean dontShowAgain = cb.isChecked();
				settings.setRatePopupDontShow( dontShowAgain.booleanValue() );
                dismiss();
			}
		});
    }    
}
