/*
 * Maps menu item selections to actions for the activity it is built with: navigating home, showing
 * numbered dialogs, opening the user guide or the share chooser, sending a resume action to
 * GreenPowerService, or opening the battery usage screen. URLs for the guide and share text come
 * from the AppLicenseManager instance fetched once in the constructor. Item ids that match no
 * branch are ignored.
 */
package org.telbelor.greenpower;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.actionbarsherlock.view.MenuItem;

import org.telbelor.greenpower.configuration.AppLicenseManager;
import org.telbelor.greenpower.R;

public final class MenuHandler {
	public Activity activity;
	private AppLicenseManager config;
	private String tag = this.getClass().getSimpleName();

	public MenuHandler(Activity activity) {
		this.activity = activity;
		if (this.activity != null) {
			// Sets result code 1 on the activity as soon as a handler is attached; the null check
			// guards only this call, while handleMenuItem still needs a non-null activity.
			this.activity.setResult(1);
		}
		this.config = AppLicenseManager.getInstance(activity);
	}

	// Dismiss a possibly open instance before showing the dialog again
	private void showDialog(int id) {
		try {
			// dismissDialog throws when no dialog with this id was shown before; that exception is
			// swallowed so the dialog is still shown.
			activity.dismissDialog(id);
		} catch (Exception e) {
		}
		activity.showDialog(id);
	}

	// Open the system's battery usage screen
	public static void openBatteryGauge(Context context) {
		try {
			Intent i = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
			ActivityInfo activityInfo = null;
			PackageManager pm = context.getPackageManager();
			// resolveActivity can return null when no app handles the power usage action; the
			// resulting NullPointerException lands in the catch below and is only logged.
			ResolveInfo resInfo = pm.resolveActivity(i, 0);
			activityInfo = resInfo.activityInfo;

			String pkg = activityInfo.applicationInfo.packageName;
			String cls = activityInfo.name;

			// Rebuilds the resolved activity as an explicit launcher intent, so that exact
			// component is started; its flags are reset to 0.
			Intent launcher = new Intent(Intent.ACTION_MAIN, null);
			launcher.addCategory(Intent.CATEGORY_LAUNCHER);
			launcher.setComponent(new ComponentName(pkg, cls));
			launcher.setFlags(0);

			context.startActivity(launcher);
		} catch (Exception e) {
			DebugLog.warn("", "Couldnt start battery gauge: " + e.getMessage());
		}
	}

	public final void handleMenuItem(MenuItem item) {
		int id = item.getItemId();

		if (android.R.id.home == id) {
			Intent intent = new Intent(activity, GreenPowerActivity.class);
			// CLEAR_TOP brings an existing GreenPowerActivity instance forward and finishes the
			// activities stacked above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);

		} else if (R.id.menuDialog2 == id) {
			this.showDialog(2);

		} else if (R.id.menuUserGuide == id) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.config.getUserGuideUrl()));
			this.activity.startActivity(browserIntent);

		} else if (R.id.menuDialog1 == id) {
			this.showDialog(1);

		} else if (R.id.menuDialog20 == id) {
			this.showDialog(20);

		} else if (R.id.menuResume == id) {
			Intent resume = new Intent(activity, GreenPowerService.class).setAction("org.telbelor.greenpower.api.action.ACTION_API_RESUME");
			activity.startService(resume);

		} else if (R.id.menuDialog6 == id) {
			this.showDialog(6);

		} else if (R.id.menuDialog13 == id) {
			this.showDialog(13);

		} else if (R.id.menuDialog14 == id) {
			this.showDialog(14);

		} else if (R.id.menuDialog15 == id) {
			this.showDialog(15);

		} else if (R.id.menuShare == id) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.shareSubject));
			String msg = activity.getString(R.string.shareText) + "\n\n";
			// The web URL line is added only when it is non-null and non-empty; otherwise the
			// message is the share text plus two newlines.
			if (this.config.getWebUrl() != null && this.config.getWebUrl().length() > 0) {
				msg = msg + this.config.getWebUrl() + "\n\n";
			}
			shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
			activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.shareChooserTitle)));

		} else if (R.id.menuBatteryUsage == id) {
			MenuHandler.openBatteryGauge(activity);
		}
	}
}
