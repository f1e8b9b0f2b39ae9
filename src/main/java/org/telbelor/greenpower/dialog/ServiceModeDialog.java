/*
 * Lets the user choose the exit action (on, off or none) and then exit. On OK it saves the choice
 * to AppSettings, stops GreenPowerService and broadcasts the close-all-screens action. The choice
 * is shown and saved only when the mobile data toggle method is INTERNAL; otherwise the radio
 * group is hidden, a not-supported message is shown, and OK just stops the service and broadcasts.
 * Cancel only dismisses.
 */
package org.telbelor.greenpower.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.telbelor.greenpower.AppSettings;
import org.telbelor.greenpower.DebugLog;
import org.telbelor.greenpower.GreenPowerService;
import org.telbelor.greenpower.R;

/**
 * This dialog displays the service mode controls.
 * 
 */
public final class ServiceModeDialog extends Dialog
{
   private Context context;
   private AppSettings settings;
   private String tag;

   /**
    * Creates an instance of this dialog with the specified context.
    * 
    * @param context the context where this instance is created
    */
   public ServiceModeDialog(Context context)
   {
      super(context);
      tag = getClass().getSimpleName();
      this.context = context;
      // The settings are read once here and shared by onCreate and the OK listener.
      settings = AppSettings.getInstance(context);
   }
   
   @Override
   protected final void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.service_mode_dialog);

      setTitle(R.string.service_mode_title);

      Button button = (Button) findViewById(R.id.service_mode_ok);
      // Unlike Cancel, OK does not call dismiss(); it ends with the service stop and the
      // broadcast.
      button.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View view)
         {
            DebugLog.debug(tag, "onClick() OK");
            // set the 'on exit' action as specified by the user
            if (AppSettings.MobileDataToggleMethod.INTERNAL.equals(settings.getMobileDataToggleMethod()))
            {
               RadioButton rbOn = (RadioButton) findViewById(R.id.service_mode_exit_on);
               if (rbOn.isChecked())
               {
                  settings.setExitAction(AppSettings.ExitAction.ON);
               }
               else
               {
                  // Neither on nor off being checked, which covers the none button, saves NONE.
                  RadioButton rbOff = (RadioButton) findViewById(R.id.service_mode_exit_off);
                  if (rbOff.isChecked())
                  {
                     settings.setExitAction(AppSettings.ExitAction.OFF);
                  }
                  else
                  {
                     settings.setExitAction(AppSettings.ExitAction.NONE);
                  }
               }
            }
            // now exit
            Intent start = new Intent(context, GreenPowerService.class);
            // The service is stopped in both modes, whether or not an exit action was saved.
            context.stopService(start);
            // close all screens
            context.sendBroadcast(new Intent("org.telbelor.greenpower.intent.ACTION_CLOSE_ALL_SCREENS"));
         }
      });

      // Uses the same INTERNAL test as the OK listener, so the controls are shown in the mode
      // where their value is saved.
      if (AppSettings.MobileDataToggleMethod.INTERNAL.equals(settings.getMobileDataToggleMethod()))
      {
         // Any stored value other than ON or OFF selects the none button.
         if (AppSettings.ExitAction.ON == settings.getExitAction())
         {
            RadioButton rb = (RadioButton) findViewById(R.id.service_mode_exit_on);
            rb.setChecked(true);
         }
         else if (AppSettings.ExitAction.OFF == settings.getExitAction())
         {
            RadioButton rb = (RadioButton) findViewById(R.id.service_mode_exit_off);
            rb.setChecked(true);
         }
         else
         {
            RadioButton rb = (RadioButton) findViewById(R.id.service_mode_exit_none);
            rb.setChecked(true);
         }
      }
      else
      {
         // if more advanced mode of operation is not supported then hide the
         // radio group controls
         RadioGroup group = (RadioGroup) findViewById(R.id.service_mode_exit_group);
         group.setVisibility(View.GONE);
         TextView message = (TextView) findViewById(R.id.service_mode_message);
         message.setText(context.getString(R.string.service_mode_not_supported));
      }

      Button cancel = (Button) findViewById(R.id.service_mode_cancel);
      cancel.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View view)
         {
            dismiss();
         }
      });
   }
}
