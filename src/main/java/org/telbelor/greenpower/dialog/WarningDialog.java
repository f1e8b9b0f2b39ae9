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
 * Shows a GPS warning whose only button turns GPS management off.
 */
public final class WarningDialog extends Dialog
{
   /** Represents the context in which this dialog is created. */
   private Context context;

   /** Represents the license manager. */
   private AppLicenseManager config;

   /** Represents the application settings. */
   private AppSettings settings;

   /**
    * Creates an instance of this dialog in the specified context.
    * 
    * @param context the context in which the dialog is created
    */
   public WarningDialog(Context context)
   {
      super(context);
      this.context = context;
      settings = AppSettings.getInstance(context);
      config = AppLicenseManager.getInstance(context);
   }
   
   @Override
   protected final void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.gps_warning_dialog);

      setTitle(R.string.gps_warning_title);

      Button button = (Button) findViewById(R.id.gps_warning_ok);
      button.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View view)
         {
            // The setting changes only through OK. Closing with back leaves GPS management as it
            // was.
            dismiss();
            settings.disableManageGps();
         }
      });
   }

}
