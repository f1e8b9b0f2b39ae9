package org.telbelor.greenpower.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import org.telbelor.greenpower.AppSettings;
import org.telbelor.greenpower.DebugLog;
import org.telbelor.greenpower.configuration.AppLicenseManager;
import org.telbelor.greenpower.R;

/**
 * Dialog window that shows OK and Cancel buttons.
 */
public final class BackupDialog extends Dialog {

	/** Application context. */
	private Context context;
	/** Application setting store. */
	private AppSettings settingsStore;
	/** Log tag. */
	private String logTag = getClass().getSimpleName();

	/**
	 * Constructor that sets the dialog content.
	 */
	public BackupDialog(final Context parentContext) {
		super(parentContext);
		context = parentContext;
		settingsStore = AppSettings.getInstance(context);
	}

	/**
	 * Initialize the dialog controls.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.export_settings);
		setTitle(R.string.ExportSettingsDlgTitle);
		
		// Initialize OK button
		((Button) findViewById(R.id.export_ok_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String fileName = ((EditText) findViewById(R.id.settings_file)).getText().toString();

				// Empty or whitespace-only names show an error, and the dialog stays open so the
				// name can be corrected.
				if (fileName == null || fileName.trim().length() <= 0) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(context);

					dialog.setMessage(R.string.InvalidFileNameErrMsg);
					dialog.setPositiveButton(R.string.EndMissionOKBtn, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialog.create().show();
				} else {
					BufferedWriter fos = null;
					try {
						DebugLog.verbose(logTag, "backupSettingsToFile");

						File path = new File(AppLicenseManager.settingsDirectory);

						// Create parent directories, if needed
						if (!path.exists()) {
							// The mkdirs result is not checked. If the directory is still missing,
							// the FileWriter below throws, and that is caught and shown.
							path.mkdirs();
						}

						// The name is used exactly as typed, without trimming, so leading or
						// trailing spaces stay in the file name.
						File backupFile = new File(AppLicenseManager.settingsDirectory + File.separatorChar + fileName);

						DebugLog.verbose(logTag, "backupFile: " + backupFile.getAbsolutePath());

						// An existing file with the same name is overwritten.
						fos = new BufferedWriter(new FileWriter(backupFile));

						fos.write(settingsStore.exportToXml());
						fos.flush();
						fos.close();
						dismiss();
					} catch (Exception e) {
						DebugLog.error(logTag, "backupSettingsToFile exception: " + e.getMessage());
						e.printStackTrace();
						if (fos != null) {
							try {
								fos.close();
							} catch (Exception closeException) {
							}
						}
						// The dialog stays open, so the user sees the failure and can try another name.
						new AlertDialog.Builder(context).setMessage(R.string.ExportSettingsErrMsg)
								.setPositiveButton(R.string.EndMissionOKBtn, null).create().show();
					}
				}
			}
		});

		// Initialize Cancel button
		((Button) findViewById(R.id.export_cancel_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	protected void onStart() {
		// Runs each time the dialog is shown, so it replaces any name typed earlier.
		super.onStart();

		// Suggest file name based on the current time
		EditText fileNameText = (EditText) findViewById(R.id.settings_file);
		Time time = new Time();

		time.setToNow();

		// format2445 gives local time as YYYYMMDDTHHMMSS, so each export second gets its own file
		// name.
		fileNameText.setText("settings." + time.format2445() + ".xml");
	}
}
