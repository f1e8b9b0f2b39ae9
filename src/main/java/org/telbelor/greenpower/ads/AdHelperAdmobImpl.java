/*
 * Keeps one AdMob banner shared across the app and moves it between layouts instead of rebuilding
 * it. getInstance creates the single helper and keeps the location from the first call. getAdView
 * creates the static banner on first use and makes its first ad request. putAdViewOnLayout
 * detaches the banner from any earlier parent and adds it to a new one, refreshAd reloads it at
 * most once per 20 seconds, and destroyAdView releases it. The banner and the last-refresh
 * timestamp are static, so every caller shares them.
 */
package org.telbelor.greenpower.ads;

import android.app.Activity;
import android.location.Location;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import org.telbelor.greenpower.R;

/**
 * AdMob ad integration helper class.
 */
public class AdHelperAdmobImpl implements AdHelper {

    private static final String TAG = "AdHelperAdmobImpl";

    /** Singleton object. */
    private static AdHelper mInstance;

    // ad minimum refresh time.
    private static final long MIN_REFRESH_TIME_MILLI = (long) 1000 * 20;

    // last ad refresh timestamp.
    private static long mLastRefreshTime;

    /**
     * Null means no banner exists, so the next getAdView call builds one and loads it.
     */
    private static AdView mAdview;

    // ad location.
    private Location mLocation;

    private AdHelperAdmobImpl(Location location) {
        this.mLocation = location;
    }

    /**
     * Returns the singleton instance, creating it on first call.
     * @param location Location used to target ads.
     * @return AdMob implementation of the AdHelper interface
     */
    protected static AdHelper getInstance(Location location) {
        // The location is captured only here, so later calls with a different location still
        // return the helper built with the first one.
        if (mInstance == null) {
            mInstance = new AdHelperAdmobImpl(location);
        }
        return mInstance;
    }

    /**
     * Get an AdRequest.
     */
    private AdRequest getAdRequest(Activity activity) {
        AdRequest request = new AdRequest();
        // Every request, including refreshes, marks the emulator as a test device.
        request.addTestDevice(AdRequest.TEST_EMULATOR);
        // Any failure while attaching the location is swallowed, so a request is always returned,
        // just without location targeting.
        try {
            if (null != mLocation) {
                request.setLocation(mLocation);
            }
        } catch (Exception e) {
            /* Ignored. */
        }
        return request;
    }

    @Override
    public void destroyAdView() {
        try {
            mAdview.destroy();
            // Clearing the field makes the next getAdView call create and load a fresh banner. If
            // no banner exists, the destroy call above throws and only a warning is logged.
            mAdview = null;
        } catch (Exception ex) {
            Log.w(TAG, "Banner destroyAdView exception: " + ex.getMessage());
        }
    }

    /**
     * gets AdMob banner, creating it and requesting a first ad if needed.
     * @param activity Activity used to create the ad view.
     * @return the ad view.
     */
    protected AdView getAdView(Activity activity) {
        if (null == mAdview) {
                // create adview
                mAdview = new AdView(activity, AdSize.SMART_BANNER,
                        activity.getString(R.string.resourceId));

                // With WRAP_CONTENT size plus CENTER_IN_PARENT, the banner is centred when its
                // parent is a RelativeLayout.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                mAdview.setLayoutParams(params);
                // Make a first ad request
                mAdview.loadAd(getAdRequest(activity));
        }
        return mAdview;
    }

    /**
     * Puts AdView on the layout.
     *
     * @param activity context.
     * @param viewGroup layout to embed the ad view in.
     */
    @Override
    public void putAdViewOnLayout(Activity activity, ViewGroup viewGroup) {
        // Detaching first lets the shared banner move between layouts, because addView throws for
        // a view that already has a parent.
        try {
            Log.v(TAG, "putAdViewOnLayout()");
            // first, ensure that ad view is not created/attached.
            removeAdViewFromParentLayout(activity);
            // add ad view to the layout
            viewGroup.addView(getAdView(activity));
        } catch (Exception ex) {
            Log.w(TAG, "Banner putAdViewOnLayout exception: " + ex, ex);
        }
    }

    @Override
    public void refreshAd(Activity activity) {
        try {
            Log.v(TAG, "Banner refreshAd called");
            // mLastRefreshTime starts at 0, so the first call always loads. For example, after a
            // refresh at 100000 ms, a call at 115000 gives 15000, which is not above 20000, so
            // nothing loads. A call at 121000 gives 21000 and does load. The first load in
            // getAdView does not set this timestamp.
            if ((System.currentTimeMillis() - mLastRefreshTime) > MIN_REFRESH_TIME_MILLI) {
                // update refresh time
                mLastRefreshTime = System.currentTimeMillis();
                // refresh ad !
                Log.v(TAG, "Banner refreshAd refreshing");
                // If no banner has been created yet, this throws and the catch below only logs a
                // warning.
                mAdview.loadAd(getAdRequest(activity));
            }
        } catch (Exception ex) {
            Log.w(TAG, "Banner refreshAd exception: " + ex.getMessage());
        }
    }

    /**
     * Ensures ad view is removed from the layout and remains on existence as object. That way,
     * creation of Adview is expensive task and it's best to avoid its re-creation everytime
     * the ad has to be removed the screen.
     */
    @Override
    public void removeAdViewFromParentLayout(Activity activity) {
        try {
            if (null != mAdview) {
                Log.v(TAG, "removeAdViewFromParentLayout()");
                ViewGroup parent = (ViewGroup) mAdview.getParent();
                if (null != parent) {
                    // remove EXISTING ad from its parent
                    AdView currentAd = getAdView(activity);
                    if (currentAd != null) {
                        parent.removeView(currentAd);
                    }
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, "Banner removeAdViewFromParentLayout exception: " + ex.getMessage());
        }
    }

}
