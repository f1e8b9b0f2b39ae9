/*
 * Maps integer type codes to Dialog instances for one activity. It either constructs a dialog
 * class, builds a dialog here from layouts and strings, or wraps a notification's text. The
 * premium and trial dialogs take URLs, icon ids and listener class names from AppLicenseManager
 * and attach click listeners created by reflection. Types 3, 5 and 10 are AlertDialogs shown
 * inside createDialog itself; every other listed type is returned unshown, and an unlisted type
 * yields null. The exit buttons stop GreenPowerService and broadcast a close-screens intent.
 */
package org.telbelor.greenpower.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import org.telbelor.greenpower.DebugLog;
import org.telbelor.greenpower.GreenPowerService;
import org.telbelor.greenpower.configuration.AppLicenseManager;
import org.telbelor.greenpower.debug.DiagnosticsReport;
import org.telbelor.greenpower.debug.ReportMailer;
import org.telbelor.greenpower.dialog.listener.MarketOnClickListener;
import org.telbelor.greenpower.notification.AppNotification;
import org.telbelor.greenpower.notification.NotificationFactory;
import org.telbelor.greenpower.R;

/**
 * Builds the app's dialogs from an integer type code; see createDialog for the codes. Every
 * dialog is tied to the activity passed to the constructor.
 */
public final class DialogFactory
{
   /** The activity where this dialog factory was created. */
   Activity activity;

   /** Represents the logging tag for this class. */
   String logTag = getClass().getSimpleName();

   /** Represents the license manager. */
   AppLicenseManager config;

   /**
    * Creates an instance of this dialog factory using the specified activity.
    * 
    * @param activity the activity for which this dialog factory is created
    */
   public DialogFactory(Activity activity)
   {
      this.activity = activity;
      // The license manager supplies the premium URLs, icon resource ids and listener class names
      // read by the premium and trial dialogs.
      config = AppLicenseManager.getInstance(activity);
   }

   private Dialog createGetPremiumDialog()
   {
      Dialog dialog;

      dialog = new Dialog(activity);
      dialog.setContentView(R.layout.get_premium_dialog);
      dialog.setTitle(R.string.get_premium_title);

      TextView view = (TextView) dialog.findViewById(R.id.get_premium_text);
      String text = activity.getString(R.string.get_premium_intro);
      text += "\n\n";
      text += (String.format(activity.getString(R.string.get_premium_line1_format), activity.getString(R.string.get_premium_line1_value)) + "\n");
      text += (activity.getString(R.string.get_premium_line2) + "\n");
      text += (String.format(activity.getString(R.string.get_premium_line3_format), activity.getString(R.string.get_premium_line3_value)) + "\n");
      text += (activity.getString(R.string.get_premium_line4) + "\n");
      text += (String.format(activity.getString(R.string.get_premium_line5_format), activity.getString(R.string.get_premium_line5_value)) + "\n");
      text += (String.format(activity.getString(R.string.get_premium_line6_format), activity.getString(R.string.get_premium_line6_value)) + "\n");
      text += (activity.getString(R.string.get_premium_footer));
      view.setText(text);

      try
      {
         ImageView imageView = (ImageView) dialog.findViewById(R.id.get_premium_market_icon);
         // A null or empty URL hides the icon with GONE, which also removes its space from the
         // layout.
         if (config.getPremiumMarketUrl() != null && config.getPremiumMarketUrl().length() > 0)
         {
            imageView.setImageResource(config.getGreenIconId());
            // The listener class is named by the license manager and created reflectively through
            // its public no-argument constructor; a missing class, a failing constructor or a
            // class that is not a MarketOnClickListener throws and lands in the catch below.
            MarketOnClickListener itemOnClickListener = (MarketOnClickListener)Class.forName(config.getPrimaryListenerClass()).newInstance();
            itemOnClickListener.setActivity(activity);
            itemOnClickListener.setURL(config.getPremiumMarketUrl());
            imageView.setOnClickListener(itemOnClickListener);
         }
         else
         {
            imageView.setVisibility(View.GONE);
         }
      }
      catch (Exception e)
      {
         // On failure the icon keeps whatever state it had reached, for example the image set but
         // no click listener attached.
         DebugLog.error(logTag, "createDialogGetPremium exception:" + e.getMessage());
      }

      try
      {
         // The web icon mirrors the market icon above but uses the red icon id, the web URL and
         // the secondary listener class.
         ImageView imageView = (ImageView) dialog.findViewById(R.id.get_premium_web_icon);
         if (config.getPremiumWebUrl() != null && config.getPremiumWebUrl().length() > 0)
         {
            imageView.setImageResource(config.getRedIconId());
            MarketOnClickListener itemOnClickListener = (MarketOnClickListener)Class.forName(config.getSecondaryListenerClass()).newInstance();
            itemOnClickListener.setActivity(activity);
            itemOnClickListener.setURL(config.getPremiumWebUrl());
            imageView.setOnClickListener(itemOnClickListener);
         }
         else
         {
            imageView.setVisibility(View.GONE);
         }
      }
      catch (Exception e)
      {
         DebugLog.error(logTag, "createDialogGetPremium exception:" + e.getMessage());
      }

      return dialog;
   }

   /**
    * Shows the trial days left plus a market icon built the same way as in the get-premium dialog;
    * there is no web icon here. For example, 3 days left is passed as the string "3" into the
    * message format, followed by a newline.
    */
   private Dialog createTrialReminderDialog()
   {
      Dialog dialog;

      dialog = new Dialog(activity);
      dialog.setContentView(R.layout.trial_reminder_dialog);
      dialog.setTitle(R.string.trial_reminder_title);

      TextView view = (TextView) dialog.findViewById(R.id.trial_reminder_text);

      int days = config.getTrialDaysLeft();
      String text = String.format(activity.getString(R.string.trial_reminder_message), String.valueOf(days));
      text += "\n";

      view.setText(text);

      try
      {
         ImageView imageView = (ImageView) dialog.findViewById(R.id.trial_reminder_market_icon);
         if (config.getPremiumMarketUrl() != null && config.getPremiumMarketUrl().length() > 0)
         {
            imageView.setImageResource(config.getGreenIconId());
            MarketOnClickListener itemOnClickListener = (MarketOnClickListener)Class.forName(config.getPrimaryListenerClass()).newInstance();
            itemOnClickListener.setActivity(activity);
            itemOnClickListener.setURL(config.getPremiumMarketUrl());
            imageView.setOnClickListener(itemOnClickListener);
         }
         else
         {
            imageView.setVisibility(View.GONE);
         }
      }
      catch (Exception e)
      {
         DebugLog.error(logTag, "createDialogTrialReminder exception:" + e.getMessage());
      }

      return dialog;
   }

   /**
    * Types 1 and 7 both use AboutDialog, passing modes 0 and 1 respectively.
    */
   private Dialog createSimpleDialog(int aMode)
   {
      Dialog dialog = new AboutDialog(activity, aMode);
      return dialog;
   }

   /**
    * Shows the text and summary of the notification built for the given notification id, with a blank
    * line between them.
    */
   private Dialog createInfoDialog(final int notificationId)
   {
      // The notification is created only to read its text and summary; if either is null, string
      // concatenation writes the word null into the text.
      AppNotification notification = NotificationFactory.createNotification(activity, notificationId);
      Dialog dialog;
      dialog = new Dialog(activity);
      dialog.setContentView(R.layout.notification_info_dialog);
      dialog.setTitle(R.string.notification_info_title);

      TextView view = (TextView) dialog.findViewById(R.id.notification_info_text);
      String text = notification.getText();
      text += "\n\n";
      text += notification.getSummary();
      view.setText(text);
      return dialog;
   }

   /**
    * Constructs a Dialog instance based on the specified dialog type.
    * 
    * @param dialogType the type of dialog to be displayed
    * @return the Dialog instance for the specified dialog type
    */
   public final Dialog createDialog(int dialogType)
   {
      // Stays null for any type not listed below, e.g. 4, 8 or 1103, so callers must handle a null
      // result.
      Dialog dialog = null;
      DebugLog.debug(logTag, "createDialog()");
      switch (dialogType)
      {
         case 1:
            dialog = createSimpleDialog(0);
            break;
         case 2:
            // Constructed dialogs such as this one are returned unshown, so their onCreate runs
            // only once the caller shows them.
            dialog = new ServiceModeDialog(activity);
            break;
         case 3:
            {
               // Offers to send a diagnostics report; this dialog is created and shown here, so
               // the caller receives a dialog that is already visible.
               DebugLog.debug(logTag, "createDialogAPNSupport()");
               AlertDialog.Builder builder = new AlertDialog.Builder(activity);
               builder.setTitle(activity.getString(R.string.apn_support_title));
               builder.setMessage(activity.getString(R.string.apn_support_message));
               builder.setPositiveButton(R.string.apn_support_send, new DialogInterface.OnClickListener()
               {
                  public void onClick(DialogInterface dialog, int whichButton)
                  {
                     DiagnosticsReport rep = new DiagnosticsReport(activity);
                     // The report is built with both flags true and mailed with the title and body
                     // strings; the negative button below has no listener and only closes the
                     // dialog.
                     String report = rep.buildReport(true, true);
                     ReportMailer rm = new ReportMailer(activity);
                     rm.sendReport(activity.getString(R.string.apn_report_title), activity.getString(R.string.apn_report_text), report);
                  }
               });
               builder.setNegativeButton(R.string.button_no, null);
               dialog = builder.create();
               dialog.show();
            }
            break;
         case 5:
            {
               // Shown immediately, with only a positive button, which stops the service and
               // broadcasts the close-all-free-screens action; cancelling the dialog does neither.
               AlertDialog.Builder builder = new AlertDialog.Builder(activity);
               builder.setMessage(R.string.close_free_message);
               builder.setPositiveButton(R.string.close_free_ok, new DialogInterface.OnClickListener()
               {
                  public void onClick(DialogInterface dialog, int whichButton)
                  {
                     Intent i = new Intent(activity, GreenPowerService.class);
                     activity.stopService(i);
                     activity.sendBroadcast(new Intent("org.telbelor.greenpower.intent.ACTION_CLOSE_ALL_FREE_SCREENS"));
                  }
               });
               dialog = builder.create();
               dialog.show();
            }
            break;
         case 6:
            dialog = createGetPremiumDialog();
            break;
         case 7:
            dialog = createSimpleDialog(1);
            break;
         case 10:
            {
               // Every way out of this dialog stops the service and broadcasts close-all-screens.
               // No does it directly, and the dismiss listener does it again, since AlertDialog
               // buttons dismiss the dialog after their listener runs.
               AlertDialog.Builder builder = new AlertDialog.Builder(activity);
               builder.setMessage(R.string.exit_get_premium_message);
               builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener()
               {
                  public void onClick(DialogInterface dialog, int whichButton)
                  {
                     Intent i = new Intent(activity, GreenPowerService.class);
                     activity.stopService(i);
                     activity.sendBroadcast(new Intent("org.telbelor.greenpower.intent.ACTION_CLOSE_ALL_SCREENS"));
                  }
               });
               builder.setPositiveButton(R.string.button_get_premium, new DialogInterface.OnClickListener()
               {
                  public void onClick(DialogInterface dialog, int whichButton)
                  {
                     try
                     {
                        String url = config.getPremiumMarketUrl();
                        // With a null or empty URL the Get premium click does nothing itself, but
                        // the dismiss listener still stops the service.
                        if (url != null && url.length() > 0)
                        {
                           Intent i = new Intent(activity, GreenPowerService.class);
                           activity.stopService(i);
                           activity.sendBroadcast(new Intent("org.telbelor.greenpower.intent.ACTION_CLOSE_ALL_SCREENS"));
                           // The view intent is started after the service stop and the broadcast.
                           // A failure such as no app able to open the URL is caught and logged,
                           // and the service stays stopped.
                           activity.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                     }
                     catch (Exception e)
                     {
                        DebugLog.error(logTag, "createDialogGetPremium exception:" + e.getMessage());
                     }
                  }
               });
               dialog = builder.create();
               // The listener is set before show(), so it also runs when the dialog is cancelled
               // with back, since cancelling dismisses it.
               dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
               {
                  public void onDismiss(DialogInterface dialog)
                  {
                     DebugLog.error(logTag, "onDismiss()");
                     Intent i = new Intent(activity, GreenPowerService.class);
                     activity.stopService(i);
                     activity.sendBroadcast(new Intent("org.telbelor.greenpower.intent.ACTION_CLOSE_ALL_SCREENS"));
                  }
               });
               dialog.show();
            }
            break;
         case 12:
            dialog = new EulaDialog(activity);
            break;
         case 13:
            dialog = new ResetSettingsDialog(activity);
            break;
         case 14:
            dialog = new BackupDialog(activity);
            break;
         case 15:
            dialog = new RestoreSettingsDialog(activity);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
               @Override
               public final void onDismiss(DialogInterface aDialog)
               {
               }
            });
            break;
         case 17:
            dialog = new RatingDialog(activity);
            // Android requires window features to be requested before content is added, so this
            // runs here, before the caller shows the dialog.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);          
            break;
         case 18:
            dialog = new WarningDialog(activity);
            break;
         case 19:
            dialog = new UpgradeDialog(activity);
            break;
         case 20:
            dialog = new DataPauseDialog(activity);
            break;
         case 21:
            dialog = createTrialReminderDialog();
            break;
         case 22:
            dialog = new InfoDialog(activity);
            break;
         // Types from 1100 up map to the info dialog for the type minus 1000, e.g. 1105 gives
         // notification 105.
         case 1100:
            dialog = createInfoDialog(100);
            break;
         case 1101:
            dialog = createInfoDialog(101);
            break;
         case 1102:
            dialog = createInfoDialog(102);
            break;
         case 1105:
            dialog = createInfoDialog(105);
            break;
         case 1107:
            dialog = createInfoDialog(107);
            break;
         case 1109:
            dialog = createInfoDialog(109);
            break;
         case 1110:
            dialog = createInfoDialog(110);
            break;
         case 1111:
            dialog = createInfoDialog(111);
            break;
         case 1112:
            dialog = createInfoDialog(112);
            break;
         case 1113:
            dialog = createInfoDialog(113);
            break;
         default:
            break;
      }
      return dialog;
   }
}
