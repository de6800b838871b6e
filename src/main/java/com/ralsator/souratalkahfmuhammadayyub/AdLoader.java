package com.ralsator.souratalkahfmuhammadayyub;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service: it shows no ad. No ad SDK is part of this build. Banners are not
 * loaded, the banner container stays empty, and showInterstitial runs its launcher at once.
 */
public class AdLoader {

    /**
     * Would load a banner into container (R.id.contentAdLayout, may be null). The stand-in shows
     * no ad.
     */
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    /**
     * Would show an interstitial and run launcher when it closes. The stand-in shows no ad and
     * runs launcher at once.
     */
    public static void showInterstitial(Activity activity, IntentLauncher launcher) {
        launcher.run();
    }

    /**
     * Ad lifecycle hook for a stopped activity. Nothing to do without ads.
     */
    public static void onStop(Activity activity) {
    }

    /**
     * Would reset the interstitial pacing. Nothing to reset without ads.
     */
    public static void reset() {
    }
}
