/*
 * Lets the user pick a backup file from the settings directory and restore app settings from it.
 * onStart finds or creates a spinner in restore_layout, fills it with the directory's entry names,
 * and attaches a SpinnerSelectionListener that writes the chosen name into restoreFileName. The OK
 * button dismisses, broadcasts ACTION_RESTORE_SETTINGS with that name as EXTRA_RESTORE_FILE_NAME,
 * and asks GreenPowerService to refresh settings. dismiss removes the spinner, so the next onStart
 * builds a new one.
 */
package org.telbelor.greenpower.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.telbelor.greenpower.GreenPowerService;
import org.telbelor.greenpower.configuration.AppLicenseManager;
import org.telbelor.greenpower.R;

/**
 * A dialog to restore app settings from a backup file.
 */
public final class RestoreSettingsDialog extends Dialog {
	private String tag = this.getClass().getSimpleName();
    private Context context;
	private Spinner spinner;

    public RestoreSettingsDialog(final Context context) {
		super(context);
		this.context = context;
	}
    
    // names of the files in the settings directory
    private final static ArrayList listBackupFiles() {
    	ArrayList files;
    	try {
			String[] filenames = new File(AppLicenseManager.settingsDirectory).list();
	    	files = new ArrayList( Arrays.asList(filenames) );
    	} catch ( Exception e ) {
    		files = new ArrayList();
    	}
    	return files;
    }
    
    /**
     * Written by SpinnerSelectionListener; it is null until an item is selected and is sent
     * unchanged as the restore extra.
     */
    String restoreFileName = null;

    
    @Override
    public final void dismiss() {
    	super.dismiss();
    	try {
			LinearLayout layout = (LinearLayout)findViewById(R.id.restore_layout);
			if ( layout != null ) {
				layout.removeView(spinner);
			}
    	} catch ( Exception e ) {
    		// don't care
    	}
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restore_settings_dialog);
        this.setTitle(R.string.restore_settings_title);
        final Button launchButton = (Button) findViewById( R.id.restore_ok );
        launchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				dismiss();
				Intent i = new Intent("org.telbelor.greenpower.intent.ACTION_RESTORE_SETTINGS");
				// Holds the spinner's last reported selection, or null if none was reported.
				i.putExtra("EXTRA_RESTORE_FILE_NAME", restoreFileName);
				context.sendBroadcast(i);
				Intent svc = new Intent(context, GreenPowerService.class).setAction("ACTION_REFRESH_SETTINGS");
				context.startService(svc);
			}
		});

        final Button cancelButton = (Button) findViewById( R.id.restore_cancel );
        cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
                dismiss();
			}
		});        
    }
    
    
    @Override
    protected final void onStart() {
        super.onStart();
        // The layout may already contain a spinner with this id. If not, one is built in code,
        // given the id so later lookups find it, and appended at full width to restore_layout.
        spinner = (Spinner) findViewById( R.id.restore_file_spinner );
        if ( spinner == null ) {
            LinearLayout layout = (LinearLayout) findViewById( R.id.restore_layout );
            spinner = new Spinner( context );
            spinner.setId( R.id.restore_file_spinner );
            spinner.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) );
            layout.addView(spinner);
        }
		ArrayList files = listBackupFiles();
		// An empty file list gives a spinner with no items to select.
		ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, files);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// A new listener is attached on each start, and it writes straight into this dialog's
		// restoreFileName.
		spinner.setOnItemSelectedListener(new SpinnerSelectionListener(this));        
    }
}
