/*
 * Stand-in for the Facebook SDK (ads and analytics, not rebuilt): logs under "Facebook" what would
 * be sent.
 */
package com.rensara.sdk.third.facebook;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class Fb {
    private static final String TAG = "Facebook";
    private static final Fb instance = new Fb();

    public static Fb getInstance() {
        return instance;
    }

    public void setActivity(Activity activity) {
        Log.i(TAG, "setActivity " + activity);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode);
    }

    public void logPurchase(double amount) {
        Log.i(TAG, "logPurchase " + amount + " USD");
    }

    public void loggerLevel(int level) {
        Log.i(TAG, "logEvent fb_mobile_level_achieved level " + level);
    }

    public void logEvent(String event) {
        Log.i(TAG, "logEvent " + event);
    }
}
