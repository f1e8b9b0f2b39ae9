/*
 * Asks the user to confirm a reset of all app settings, using the reset_settings_dialog layout.
 * Confirming dismisses the dialog, broadcasts ACTION_RESET_SETTINGS and then starts
 * GreenPowerService with ACTION_REFRESH_SETTINGS. Cancelling only dismisses.
 */
package org.telbelor.greenpower.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import org.telbelor.greenpower.GreenPowerService;
import org.telbelor.greenpower.R;

/**
 * A dialog to confirm resetting all app settings.
 */
public final class ResetSettingsDialog extends Dialog {
    private Context context;

	public ResetSettingsDialog( final Context context ) {
		super( context );
		this.context = context;
	}

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_settings_dialog);
        this.setTitle(R.string.reset_settings_title);
        final Button launchButton = (Button) findViewById( R.id.reset_ok );
        launchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				dismiss();
				// sendBroadcast and startService both return at once, so the service refresh may
				// run before the reset receivers have finished.
				context.sendBroadcast( new Intent("org.telbelor.greenpower.intent.ACTION_RESET_SETTINGS") );
				Intent svc = new Intent(context, GreenPowerService.class).setAction("ACTION_REFRESH_SETTINGS");
				context.startService(svc);
			}
		});

        final Button cancelButton = (Button) findViewById( R.id.reset_cancel );
        cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
                dismiss();
			}
		});
    }    
}
