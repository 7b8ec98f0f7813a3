/*
 * Stand-in for Firebase Analytics (not rebuilt): logs under "Firebase" what would be sent.
 */
package com.rensara.sdk.third.firebase;

import android.util.Log;

public class Firebase {
    static final String TAG = "Firebase";
    private static final Firebase instance = new Firebase();

    public static Firebase getInstance() {
        return instance;
    }

    public void logLevelUpEvent(String character, long level) {
        Log.i(TAG, "level_up character " + character + " level " + level);
    }

    public void logCustomEvent(String event) {
        Log.i(TAG, "logEvent " + event);
    }
}
