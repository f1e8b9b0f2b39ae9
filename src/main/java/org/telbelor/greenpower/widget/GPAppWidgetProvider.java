/*
 * Drives the home-screen widget. Every received broadcast rebuilds the widget views and binds a
 * tap on the image to a service start with the toggle-pause action. The pause and resume actions
 * also swap the icon. onUpdate binds the same tap for each widget id and then broadcasts
 * ACTION_INIT, which is in ReceiverRegistry's permanent filter and so reaches the running service.
 */
package org.telbelor.greenpower.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import org.telbelor.greenpower.DebugLog;
import org.telbelor.greenpower.GreenPowerService;
import org.telbelor.greenpower.R;

public class GPAppWidgetProvider extends AppWidgetProvider {

	/**
	 * Sent to the service when the widget image is tapped, so the service decides whether to pause
	 * or resume.
	 */
	public static String ACTION_TOGGLE_PAUSE = "org.telbelor.greenpower.widget.action.toggle.pause";
	public static String ACTION_PAUSE = "org.telbelor.greenpower.widget.action.pause";
	public static String ACTION_RESUME = "org.telbelor.greenpower.widget.action.resume";
	public static String ACTION_INIT = "org.telbelor.greenpower.widget.action.init";

	private String tag = getClass().getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		DebugLog.verbose(tag, "onReceive: " + intent.getAction());
    	    	 
    	// This will update the icon at any onReceive.
		super.onReceive(context, intent);
	    AppWidgetManager manager = AppWidgetManager.getInstance(context);
	    RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget);

	    // For any other action no icon is set, so the layout's default image is pushed.
	    if(ACTION_PAUSE.equals(intent.getAction())) {
	    	updateViews.setImageViewResource(R.id.widgetImage,
	    			R.drawable.widgetPaused);
	    } else 	    if(ACTION_RESUME.equals(intent.getAction())) {
	    	updateViews.setImageViewResource(R.id.widgetImage,
	    			R.drawable.widgetActive);
	    }	
	    
	     Intent toggleIntent = new Intent(context,
	    	      GreenPowerService.class).setAction(ACTION_TOGGLE_PAUSE);
	     // With request code 0 and no flags, every call yields a pending intent that matches the
	     // same service intent.
	     updateViews.setOnClickPendingIntent(R.id.widgetImage,
	    	      PendingIntent.getService(context, 0, toggleIntent, 0));  
	 	 // Pushes the views to every widget instance of this provider at once, not to a single
	 	 // widget id.
	 	 manager.updateAppWidget(new ComponentName(context.getPackageName(), this.getClass().getName()), updateViews);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		// An empty id array skips the loop, but ACTION_INIT is still broadcast.
		final int N = appWidgetIds.length;

		DebugLog.verbose(tag, "onUpdate()");

		for (int i = 0; i < N; i++) {
			Intent svcIntent = new Intent(context, GreenPowerService.class).setAction(ACTION_TOGGLE_PAUSE);

	    	RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget);
	    	DebugLog.verbose(tag, "setOnClickPendingIntent: pack: " + context.getPackageName() + ", layout: " + R.layout.widget);
	    	updateViews.setOnClickPendingIntent(R.id.widgetImage, PendingIntent.getService(context, 0, svcIntent, 0));
	        appWidgetManager.updateAppWidget(appWidgetIds[i], updateViews);
	    }
		
		
		// Lets the service learn that a widget was added or updated, so it can send the current
		// pause or resume state back.
		Intent intent = new Intent(ACTION_INIT);
		context.sendBroadcast(intent);
		
	}

}
