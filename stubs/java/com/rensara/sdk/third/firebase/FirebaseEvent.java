/*
 * Stand-in for Firebase Analytics' set-up (not rebuilt): only logs.
 */
package com.rensara.sdk.third.firebase;

import android.app.Activity;
import android.util.Log;

public class FirebaseEvent {
    private static final FirebaseEvent instance = new FirebaseEvent();

    public static FirebaseEvent getInstance() {
        return instance;
    }

    public void initFirebase(Activity activity) {
        Log.i(Firebase.TAG, "initFirebase");
    }
}
