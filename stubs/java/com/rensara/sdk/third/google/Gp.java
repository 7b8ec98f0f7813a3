/*
 * Stand-in for Google Play games sign-in (a sign-in service, not rebuilt): only logs.
 */
package com.rensara.sdk.third.google;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class Gp {
    private static final String TAG = "GooglePlay";
    private static final Gp instance = new Gp();

    public static Gp getInstance() {
        return instance;
    }

    public void setActivity(Activity activity) {
        Log.i(TAG, "setActivity " + activity);
    }

    public void init(Activity activity) {
        Log.i(TAG, "init");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode);
    }

    public void onStart() {
        Log.i(TAG, "onStart");
    }

    public void onStop() {
        Log.i(TAG, "onStop");
    }
}
