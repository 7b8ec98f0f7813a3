/*
 * Stand-in for Google Play games achievements (a sign-in service, not rebuilt): logs under
 * "GooglePlay" what would be sent.
 */
package com.rensara.sdk.third.google.basegameutils;

import android.util.Log;

public class GgAchievements {
    private static final String TAG = "GooglePlay";
    private static final GgAchievements instance = new GgAchievements();

    public static GgAchievements getInstance() {
        return instance;
    }

    public void connectGoogle() {
        Log.i(TAG, "connectGoogle");
    }

    public void unlock(String achievementId) {
        Log.i(TAG, "unlock " + achievementId);
    }

    public void showAchievements() {
        Log.i(TAG, "showAchievements");
    }
}
