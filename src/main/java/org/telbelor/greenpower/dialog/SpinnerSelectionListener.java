/*
 * Copies the spinner's selected item, through its toString, into the owning
 * RestoreSettingsDialog's restoreFileName, and sets that field to null when the selection is
 * cleared.
 */
package org.telbelor.greenpower.dialog;

import android.view.View;
import android.widget.AdapterView;

final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
	final RestoreSettingsDialog restoreDialog;
	
	SpinnerSelectionListener(RestoreSettingsDialog dialog) {
		restoreDialog = dialog;
	}

	public void onItemSelected(AdapterView parent, View view, int pos, long id) {
		restoreDialog.restoreFileName = parent.getItemAtPosition(pos).toString();
	}

	public void onNothingSelected(AdapterView parent) {
		restoreDialog.restoreFileName = null;
	}
}
