/*
 * Builds the agreement dialog from a layout. An intro names the app, two formatted lines and a
 * footer come from string resources, and the full agreement text is read from a raw resource.
 * Accept stores the approval in AppSettings and closes the dialog. Decline stops
 * GreenPowerService, broadcasts the close-all-screens action and closes. Both buttons only
 * dismiss, so whoever shows the dialog decides what follows.
 */
package org.telbelor.greenpower.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.InputStream;

import org.telbelor.greenpower.AppSettings;
import org.telbelor.greenpower.GreenPowerService;
import org.telbelor.greenpower.R;

/**
 * Shows the agreement. Accepting records approval; declining stops the service and closes all
 * screens.
 */
public final class EulaDialog extends Dialog
{
   private AppSettings settings;

   private Context context;

   public EulaDialog(Context context)
   {
      super(context);
      this.context = context;
      // Settings are fetched once here; the same context later loads the resources, stops the
      // service and sends the broadcast.
      settings = AppSettings.getInstance(context);
   }

   @Override
   protected final void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // The layout has to be set before any findViewById below, which would otherwise find no
      // views.
      setContentView(R.layout.eula_dialog);

      setTitle(R.string.eula_title);

      TextView tvMessage = (TextView) findViewById(R.id.eula_message);
      PackageManager pm = context.getPackageManager();
      // The installed application label is used, so the intro names the app as the device shows
      // it.
      String appName = pm.getApplicationLabel(context.getApplicationInfo()).toString();
      // Each format string takes one value: the app label here and a resource value for each line
      // below. The two lines are joined by a space, and sections are separated by blank lines.
      String message = String.format(context.getString(R.string.eula_intro_format), appName);
      message += "\n\n";
      message += String.format(context.getString(R.string.eula_line1_format), context.getString(R.string.eula_line1_value)) + " ";
      message += String.format(context.getString(R.string.eula_line2_format), context.getString(R.string.eula_line2_value)) + "\n\n";
      message += context.getString(R.string.eula_footer);
      tvMessage.setText(message);

      TextView tvAgreement = (TextView) findViewById(R.id.eula_agreement);
      // readText closes this stream itself, even when reading fails.
      InputStream is = context.getResources().openRawResource(R.raw.eula);
      tvAgreement.setText(TextStreamUtils.readText(is));

      Button button = (Button) findViewById(R.id.eula_accept);
      button.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public final void onClick(View v)
         {
            // Approval is saved before the dialog closes.
            settings.setEulaApproved();
            dismiss();
         }
      });

      Button cancel = (Button) findViewById(R.id.eula_decline);
      cancel.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public final void onClick(View v)
         {
            // stop the service and close all screens
            Intent start = new Intent(context, GreenPowerService.class);
            // The service is stopped before the broadcast, so it is already asked to stop when the
            // screens close.
            context.stopService(start);
            // Only receivers registered for this action react; the dialog itself is dismissed
            // right after.
            context.sendBroadcast(new Intent("org.telbelor.greenpower.intent.ACTION_CLOSE_ALL_SCREENS"));
            dismiss();

         }
      });
   }
}
