/*
 * Offers two choices. Upgrade passes the activity to UpgradeLauncher.launch and closes the dialog,
 * while Disable turns off GPS management through AppSettings.disableManageGps and closes it. An
 * Activity rather than a plain Context is kept because launch is given that activity.
 */
package org.telbelor.greenpower.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.upgrade.launcher.UpgradeLauncher;

import org.telbelor.greenpower.AppSettings;
import org.telbelor.greenpower.configuration.AppLicenseManager;
import org.telbelor.greenpower.R;

public final class UpgradeDialog extends Dialog
{
   private Activity activity;

   private AppSettings settings;

   private AppLicenseManager config;

   public UpgradeDialog(Activity aActivity)
   {
      super(aActivity);
      this.activity = aActivity;
      settings = AppSettings.getInstance(aActivity);
      config = AppLicenseManager.getInstance(aActivity);
   }
   
   @Override
   protected final void onCreate(Bundle icicle)
   {
      super.onCreate(icicle);

      setContentView(R.layout.upgrade_gps_dialog);

      setTitle(R.string.upgrade_gps_title);

      Button button = (Button) findViewById(R.id.upgrade_gps_upgrade);
      button.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public final void onClick(View v)
         {
            // The launcher is called before dismiss(), while the dialog is still showing.
            UpgradeLauncher.launch(activity);
            dismiss();
         }
      });

      // The button variable is reused for the second button; each listener is bound at its own
      // setOnClickListener call.
      button = (Button) findViewById(R.id.upgrade_gps_disable);
      button.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public final void onClick(View v)
         {
            settings.disableManageGps();
            dismiss();
         }
      });
   }
}
