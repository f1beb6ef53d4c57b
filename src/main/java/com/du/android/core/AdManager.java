package com.du.android.core;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.du.android.R;
import com.du.android.core.util.Util;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Show device banner ads.
 */
public class AdManager {

    /**
     * Create ad request.
     */
    private static AdRequest createAdRequest() {
        // Emulators and the listed test device receive test ads instead of live ones.
        return new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("707D05A89AD9CF2A17708AE8010D5B86")
                .build();
    }

    /**
     * Load ads. This will load an ad into the advertisement view of the specified activity and show the banner.
     *
     * If ads are not to be shown, activity layout will be left without changes and null returned.
     * If adView container isn't available, null will be returned.
     *
     * @param activity Activity to show the ad in.
     * @return adview instance if the ad was loaded, otherwise null.
     */
    public static AdView loadAds(Activity activity) {
        // Any failure is logged and reported to analytics, and the method then returns null, the
        // same as when ads are disabled.
        try {
            if (DuApplication.showAds(activity)) {
                AdView adView = (AdView) activity.findViewById(R.id.adView);
                // A layout without an adView leaves the banner container untouched and returns
                // null.
                if (adView != null) {
                    adView.loadAd(createAdRequest());
                    ((FrameLayout) activity.findViewById(R.id.hereWillBeBanner)).setVisibility(View.VISIBLE);
                    return adView;
                }
            }
        } catch (Exception e) {
            Log.e("AdManager", "Unable to load ads", e);
            Util.sendExceptionToAnalytics(activity, e);
        }
        return null;
    }

    public enum AdLifecycle {
        PAUSE, DESTROY, RESUME
    }
    /**
     * Notify ad view that its lifecycle has changed.
     *
     * Must be called when activity is paused, destroyed or resumed.
     *
     * @param adView Ad view.
     * @param lifecycle One of the {@link AdLifecycle} values.
     */
    public static void onLifecycle(AdView adView, AdLifecycle lifecycle) {
        // A null adView, which loadAds returns when no ad was loaded, makes every lifecycle call a
        // no-op.
        if (adView != null) {
            try {
                // Errors here are only logged, not sent to analytics, so a lifecycle call never
                // throws to the activity.
                switch (lifecycle) {
                    case PAUSE:
                        adView.pause();
                        break;
                    case DESTROY:
                        adView.destroy();
                        break;
                    case RESUME:
                        adView.resume();
                        break;
                }
            } catch (Exception e) {
                Log.e("AdManager", "onLifeCycle error", e);
            }
        }
    }
}
