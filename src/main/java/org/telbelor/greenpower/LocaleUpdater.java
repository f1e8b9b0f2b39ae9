/*
 * Applies the language stored in AppSettings to the process default locale and to the given
 * context's resource configuration. The constructor fetches the settings and notification
 * controller singletons. applyLocale builds a locale from the stored language code and optional
 * country, and swaps in the startup system locale when the code is "xx". Only if the result
 * differs from the current default does it update Locale, the resources and the notifications, and
 * it returns whether anything changed.
 */
package org.telbelor.greenpower;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import org.telbelor.greenpower.notification.NotificationController;

public final class LocaleUpdater {

    /**
     * Captured once when the class loads, before applyLocale can call Locale.setDefault, so
     * choosing "xx" returns to the locale that was default at that time.
     */
    private static final Locale systemLocale = Locale.getDefault();

    private NotificationController notificationController;
    private String tag = getClass().getSimpleName();
    private AppSettings settings = null;

    public LocaleUpdater(Context context) {

        settings = AppSettings.getInstance(context);
        notificationController = NotificationController.getInstance(context);
    }




    protected boolean applyLocale ( Context context ) {

        Locale locale;
        if (settings.getLanguageCountry() == null) {
            locale = new Locale(settings.getLanguageCode());
        } else {
            locale = new Locale(settings.getLanguageCode(), settings.getLanguageCountry());
        }
        // "xx" selects the system locale
        if ("xx".equalsIgnoreCase(settings.getLanguageCode())) {
            locale = systemLocale ;
        }
        boolean updated = false;
        // Equal locales skip the configuration update and the notification rebuild; e.g. code "en"
        // with no country while the default is already "en" gives false.
        if (!locale.equals(Locale.getDefault())) {
            final Resources resources = context.getResources();
            Locale.setDefault(locale);
            final Configuration configuration = resources.getConfiguration();
            configuration.locale = locale;
            resources.updateConfiguration(configuration,resources.getDisplayMetrics());
            if (notificationController != null) {
                notificationController.rebuildNotifications();
            }
            updated = true;
        }
        return updated;
    }


}
