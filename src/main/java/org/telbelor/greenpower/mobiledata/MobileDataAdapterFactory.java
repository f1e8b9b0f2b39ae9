package org.telbelor.greenpower.mobiledata;

import android.content.Context;
import android.os.Build;

import org.telbelor.greenpower.AppSettings;

public final class MobileDataAdapterFactory {

    /**
     * The APN method, if chosen in settings, wins over the platform version. Otherwise Lollipop
     * and later use the root shell adapter, Gingerbread up to Lollipop uses GingerbreadMobileDataAdapter,
     * and older releases use the internal telephony interface.
     */
    public static MobileDataAdapter create(Context context) {

        MobileDataAdapter adapter;
        AppSettings settings = AppSettings.getInstance(context);

        AppSettings.MobileDataToggleMethod toggleMethod = settings.getMobileDataToggleMethod();

        if (AppSettings.MobileDataToggleMethod.APN.equals(toggleMethod)) {
            adapter = new ApnMobileDataAdapter(context);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            adapter = new LollipopMobileDataAdapter(context);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            adapter = new GingerbreadMobileDataAdapter(context);
        }
        else {
            adapter = new InternalApiMobileDataAdapter(context);
        }

        return adapter;
    }
}
