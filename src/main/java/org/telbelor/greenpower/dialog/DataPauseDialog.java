/*
 * Shows a three-way choice (on, off or none) for the stored pause action. On OK it saves the
 * choice to AppSettings and sends an ACTION_API_PAUSE intent to GreenPowerService. When the choice
 * is on or off, the intent carries DATA_ON or DATA_OFF as the data change extra; with none it
 * carries no extra. The radio buttons are preset from the stored pause action each time the dialog
 * is created, and Cancel only dismisses.
 */
package org.telbelor.greenpower.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import org.telbelor.greenpower.AppSettings;
import org.telbelor.greenpower.GreenPowerService;
import org.telbelor.greenpower.R;

public final class DataPauseDialog extends Dialog
{
   /** Represents the context in which this dialog is created. */
   private Context context;

   /** Represents the mobile data settings. */
   private AppSettings settings;

   private String tag;

   /**
    * Creates an instance of this dialog in the specified context.
    * 
    * @param context the context in which the dialog is created
    */
   public DataPauseDialog(Context context)
   {
      super(context);
      tag = getClass().getSimpleName();
      this.context = context;
      // The settings are fetched once here and then read and written both in onCreate and in the
      // OK listener.
      settings = AppSettings.getInstance(context);
   }

   @Override
   protected final void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.data_pause_dialog);

      setTitle(R.string.data_pause_title);

      Button button = (Button) findViewById(R.id.data_pause_ok);
      button.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View v)
         {
            // The intent is built before the branches so every branch, including none, reuses it,
            // and the service is started in all three cases.
            Intent i = new Intent(context, GreenPowerService.class).setAction("org.telbelor.greenpower.api.action.ACTION_API_PAUSE");
            if (((RadioButton) findViewById(R.id.data_pause_on)).isChecked())
            {
               settings.setPauseAction(AppSettings.ExitAction.ON);
               i.putExtra("org.telbelor.greenpower.api.extra.EXTRA_DATA_CHANGE", "DATA_ON");
            }
            else if (((RadioButton) findViewById(R.id.data_pause_off)).isChecked())
            {
               settings.setPauseAction(AppSettings.ExitAction.OFF);
               i.putExtra("org.telbelor.greenpower.api.extra.EXTRA_DATA_CHANGE", "DATA_OFF");
            }
            else
            // neither on nor off is checked
            {
               settings.setPauseAction(AppSettings.ExitAction.NONE);
            }
            context.startService(i);

            dismiss();
         }
      });

      // initialise the pause action
      if (AppSettings.ExitAction.ON == settings.getPauseAction())
      {
         ((RadioButton) findViewById(R.id.data_pause_on)).setChecked(true);
      }
      else if (AppSettings.ExitAction.OFF == settings.getPauseAction())
      {
         ((RadioButton) findViewById(R.id.data_pause_off)).setChecked(true);
      }
      else
      {
         ((RadioButton) findViewById(R.id.data_pause_none)).setChecked(true);
      }

      // Cancel leaves the stored pause action unchanged and sends nothing to the service.
      Button cancel = (Button) findViewById(R.id.data_pause_cancel);
      cancel.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View view)
         {
            dismiss();
         }
      });
   }


}
