package com.ralsator.souratalkahfmuhammadayyub;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts one activity intent when run. AdLoader.showInterstitial runs it once the interstitial is
 * done (the ad stand-in runs it at once).
 */
public class IntentLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public IntentLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
