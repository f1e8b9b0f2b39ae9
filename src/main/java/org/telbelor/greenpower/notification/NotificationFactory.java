/*
 * Maps an alert id to a new AppNotification holding that id's localized text, an empty summary and
 * icon number 1000 plus the id. Ids 107 and 109 get MAJOR level, the other listed ids the default
 * MINOR.
 */
package org.telbelor.greenpower.notification;

import android.content.Context;

import org.telbelor.greenpower.R;

public final class NotificationFactory {

	public static AppNotification createNotification(Context context, int pNotifId) {
		AppNotification notification = null;

		// Example: 105 yields text notif_alert_105, icon 1105 and MINOR level.
		switch (pNotifId) {
		case 100:
			notification = new AppNotification(100, context.getString(R.string.notif_alert_100), "", 1100);
			break;
		case 101:
			notification = new AppNotification(101, context.getString(R.string.notif_alert_101), "", 1101);
			break;
		case 102:
			notification = new AppNotification(102, context.getString(R.string.notif_alert_102), "", 1102);
			break;
		case 105:
			notification = new AppNotification(105, context.getString(R.string.notif_alert_105), "", 1105);
			break;
		case 107:
			notification = new AppNotification(107, context.getString(R.string.notif_alert_107), "", 1107,
					AppNotification.Level.MAJOR);
			break;
		case 109:
			notification = new AppNotification(109, context.getString(R.string.notif_alert_109), "", 1109,
					AppNotification.Level.MAJOR);
			break;
		case 110:
			notification = new AppNotification(110, context.getString(R.string.notif_alert_110), "", 1110);
			break;
		case 112:
			notification = new AppNotification(112, context.getString(R.string.notif_alert_112), "", 1112);
			break;
		case 113:
			notification = new AppNotification(113, context.getString(R.string.notif_alert_113), "", 1113);
			break;
		}
		// Ids with no case, such as 103, leave this null, so callers receive null.
		return notification;
	}

}
