/*
 * Keeps one ongoing status notification that combines the battery level, day or night mode, the
 * pause state and any pending alerts. A lazily created singleton holds a map of AppNotification
 * objects keyed by id, and each add or remove calls update, which rebuilds and posts the single
 * notification under a fixed id. The last posted icon, text and battery level are cached so
 * repeated updates with unchanged content post nothing. reset cancels everything and drops the
 * singleton so the next getInstance starts fresh.
 */
package org.telbelor.greenpower.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.telbelor.greenpower.AppSettings;
import org.telbelor.greenpower.DebugLog;
import org.telbelor.greenpower.GreenPowerActivity;
import org.telbelor.greenpower.GreenPowerService;
import org.telbelor.greenpower.PowerAdapter;
import org.telbelor.greenpower.configuration.AppLicenseManager;
import org.telbelor.greenpower.R;
import org.telbelor.greenpower.storage.ServiceStore;

/**
 * This class is responsible to display the notifications
 *
 */
public final class NotificationController {

	// ------------------------------------------------------
	// Members
	// ------------------------------------------------------

	private static NotificationController instance = null;

	private String logTag = getClass().getSimpleName();

	private AppSettings settings;
	private ServiceStore pauseState;
    private PowerAdapter powerAdapter;
    private AppLicenseManager configuration;

	private NotificationManager notificationManager;
	/**
	 * Keys are Integer ids (autoboxed from AppNotification.getId), values are AppNotification;
	 * HashMap keeps no order, so the order of the combined alert text is not defined.
	 */
	private Map notifications;
	private Context context;

	private final String appName;
	/**
	 * lastIconResId, lastText and lastProgress hold what was last posted; 0 and null mean nothing
	 * is shown, which makes the next update post.
	 */
	private int lastIconResId, iconAlertBackground, iconAlertOtherBackground, iconDisconnectedBackground, iconConnectedBackground, iconPausedBackground;
	private int iconAlert, iconAlertOther, iconDisconnected, iconConnected, iconPaused;
	private String lastText;
	private int lastProgress;

	// ------------------------------------------------------
	// Construction
	// ------------------------------------------------------

	public static NotificationController getInstance(final Context context) {
		// Built on first call from the application context rather than the caller's, so the
		// long-lived singleton keeps no reference to the caller's context.
		if (instance == null) {
			instance = new NotificationController(context.getApplicationContext());
		}
		return instance;
	}

	private NotificationController(Context context) {
		this.settings = AppSettings.getInstance(context);
		this.configuration = AppLicenseManager.getInstance(context);
		this.context = context;
		this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		this.notifications = new HashMap();
        this.pauseState = new ServiceStore(context);
        this.powerAdapter = PowerAdapter.getInstance(context);

		appName = this.context.getString(R.string.app_name);

		iconAlert = R.drawable.icon_alert;
		iconAlertOther = R.drawable.icon_alert_other;
		iconDisconnected = R.drawable.icon_disconnected;
        iconPaused = R.drawable.icon_paused;
        iconConnected = R.drawable.icon_connected;

		iconAlertBackground = R.drawable.icon_alert_background;
		iconAlertOtherBackground = R.drawable.icon_alert_other_background;
		iconDisconnectedBackground = R.drawable.icon_disconnected_background;
        iconPausedBackground = R.drawable.icon_paused_background;
        iconConnectedBackground = R.drawable.icon_connected_background;

		// Runs an update right away, so creating the controller posts the notification when
		// display is enabled.
		update();
	}

	/**
	 * Resetting the cache before cancelling guarantees the next displayed update posts even if its
	 * content matches the old one.
	 */
	private void clearNotifications() {
		lastIconResId = 0;
		lastText = null;
		notificationManager.cancelAll();
	}

	// ------------------------------------------------------
	// Public methods
	// ------------------------------------------------------

	/**
	 * Update the notification
	 */
	public final void update() {
		// Not forced: posts only if the icon, text or battery level differs from the cached
		// values.
		updateNotification(false);
	}

	/**
	 * Remove a notification
	 */
	public final void removeNotification(int id) {
		DebugLog.debug(logTag, "removeNotif(): " + id);
		// The int id is autoboxed to Integer, matching the keys stored by addNotification;
		// removing an absent id is harmless and still refreshes.
		notifications.remove(id);
		update();
	}

	/**
	 * Add a notification
	 * @param notification
	 */
	public final void addNotification(AppNotification notification) {
		DebugLog.debug(logTag, "addNotif(): " + notification.getId());
		// A duplicate id keeps the first stored object; the new one is ignored, but the refresh
		// still runs.
		if (!notifications.containsKey(notification.getId())) {
			DebugLog.debug(logTag, "adding notif in list");
			notifications.put(notification.getId(), notification);
		} else {
			DebugLog.debug(logTag, "notif allready in list");
		}
		update();
	}
	
    /**
     * Display the notification or clear it if display is not allowed
     */
	public final void updateNotification(boolean force) {
		DebugLog.verbose(logTag, "updateNotification()");
		String text = "";
		int level = R.drawable.level_default;
		boolean isBatteryLeft = this.settings.isNotifBatteryLeft();
		int batteryLevel = powerAdapter.getBatteryLevel();
		int iconResId = 0;
		AppNotification.Level mLevel = AppNotification.Level.MINOR;

		// Base icon: connected in day mode, disconnected otherwise, each with a background variant
		// when the battery-left setting is on.
		if (settings.isDay()) {
			if (isBatteryLeft) {
				iconResId = iconConnectedBackground;
			} else {
				iconResId = iconConnected;
			}
		} else {
			if (isBatteryLeft) {
				iconResId = iconDisconnectedBackground;
			} else {
				iconResId = iconDisconnected;
			}
		}

		// Precedence is pause, then alerts, then the plain day or night text; a paused service
		// hides pending alerts.
		if (pauseState.isServicePaused()) {
			text = "" + context.getString(R.string.notif_paused);
			iconResId = isBatteryLeft ? iconPausedBackground : iconPaused;
			level = R.drawable.level_paused;
		} else if (notifications != null && !notifications.isEmpty()) {
			level = R.drawable.level_alert;
			// Notification level defaults to MINOR
			for (AppNotification notification : (Collection<AppNotification>) notifications.values()) {
				// Texts are joined with a trailing space each, so alerts "A" and "B" give "A B ".
				text = text + notification.getText() + " ";
				if (notification.getLevel() == AppNotification.Level.MAJOR) {
					mLevel = AppNotification.Level.MAJOR;
				}
			}
			if (settings.isDay()) {
				iconResId = isBatteryLeft ? iconAlertBackground : iconAlert;
			} else {
				iconResId = isBatteryLeft ? iconAlertOtherBackground : iconAlertOther;
			}
		} else {
			if (settings.isDay()) {
                text = "" + context.getString(R.string.notif_day_text);
			} else {
                text = "" + context.getString(R.string.notif_night_text);
			}
		}

		if (this.settings.isDisplayNotification()) {
			// Only rebuild the notification when something shown has changed
			if (iconResId != lastIconResId || lastText == null || !lastText.equals(text)
					|| batteryLevel != lastProgress || force) {
				try {
					NotificationManager mNotificationManager = notificationManager;
					// The static panel shows only at night while the service is not paused.
					boolean useStaticNotif = !settings.isDay() && !pauseState.isServicePaused();

					Intent notificationIntent = new Intent(context, GreenPowerActivity.class);
					notificationIntent.setAction("org.telbelor.greenpower.intent.ACTION_NOTIFICATION_UPDATE");
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
					CharSequence tickerText = appName;
					// Title puts the percentage first, e.g. 54 gives "54% - " followed by the app
					// name.
					CharSequence contentTitle = batteryLevel + "% - " + appName;
					CharSequence contentText = text;

					NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context);

					// Passes the battery level as the icon's drawable level.
					notifBuilder.setSmallIcon(iconResId, batteryLevel);
					notifBuilder.setTicker(tickerText);
					notifBuilder.setContentIntent(contentIntent);
					notifBuilder.setContentText(contentText);
					notifBuilder.setContentTitle(contentTitle);
					// Ongoing keeps the notification from being swiped away; only-alert-once stops
					// reposts under the same id from alerting again.
					notifBuilder.setOngoing(true);
					notifBuilder.setOnlyAlertOnce(true);

					RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);

					remoteView.setTextViewText(R.id.notif_title, contentTitle);
					remoteView.setTextViewText(R.id.notif_text, contentText);

                    remoteView.setImageViewResource(R.id.notif_level, level);

					// Customizable notification
					if (AppLicenseManager.isFeatureEnabled(AppLicenseManager.Feature.CUSTOM_NOTIF)) {
						if (pauseState.isServicePaused()) {
							remoteView.setViewVisibility(R.id.pause_buttons, View.GONE);
							remoteView.setViewVisibility(R.id.resume_button,View.VISIBLE);
						} else {
							remoteView.setViewVisibility(R.id.pause_buttons, View.VISIBLE);
							remoteView.setViewVisibility(R.id.resume_button, View.GONE);
						}

						remoteView.setOnClickPendingIntent(R.id.pause_off_button, PendingIntent.getService(context, 0,
                                new Intent(context, GreenPowerService.class).setAction("ACTION_NOTIFICATION_PAUSE_OFF"), 0));
						remoteView.setOnClickPendingIntent(R.id.pause_on_button, PendingIntent.getService(context, 0,
                                new Intent(context, GreenPowerService.class).setAction("ACTION_NOTIFICATION_PAUSE_ON"), 0));
						remoteView.setOnClickPendingIntent(R.id.resume_button, PendingIntent.getService(context, 0,
                                new Intent(context, GreenPowerService.class).setAction("ACTION_NOTIFICATION_RESUME"), 0));
					} else {
						remoteView.setViewVisibility(R.id.custom_controls, View.GONE);
					}

					if (useStaticNotif) {
						remoteView.setViewVisibility(R.id.static_panel, View.VISIBLE);
					} else {
						remoteView.setViewVisibility(R.id.static_panel, View.GONE);
					}

                    notifBuilder.setContent(remoteView);

                    // A fixed id makes each post replace the previous notification instead of
                    // adding another.
                    mNotificationManager.notify(10000, notifBuilder.build());
				} catch (Exception e) {
					// A failed post is only logged; the cache below is still updated, so identical
					// content is not retried until something changes or force is set.
					DebugLog.errorWithException(logTag, "mNotificationManager.notify exception: " + e, e);
				}
			}
			// Cache is updated whether or not a post happened.
			lastIconResId = iconResId;
			lastText = text;
			lastProgress = batteryLevel;
		} else {
			// With display turned off, everything is cancelled and the cache reset, so re-enabling
			// posts at once.
			clearNotifications();
		}
	}

	/**
	 * Replaces each stored alert with a fresh one from NotificationFactory, e.g. to reload its
	 * text; keys are copied first because the loop modifies the map. No update is triggered here,
	 * so new texts appear on the next update.
	 */
	public final void rebuildNotifications() {
		if (notifications != null) {
			Set<Integer> keys = new HashSet<Integer>(notifications.keySet());
			for (Integer notifId : keys) {
				notifications.remove(notifId);
				notifications.put(notifId, NotificationFactory.createNotification(context, notifId));
			}
		}
	}

	public final void reset() {
		clearNotifications();
		notifications.clear();
		// Dropping the instance makes the next getInstance build a new controller, which posts
		// again.
		instance = null;
	}
}
