/*
 * Stand-in for iFlytek's speech SDK (a speech service, not rebuilt): its set-up only logs.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.util.Log;

public class SpeechUtility {
    private static SpeechUtility sUtility;

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        Log.i("iFlytek", "createUtility " + params);
        if (sUtility == null) {
            sUtility = new SpeechUtility();
        }
        return sUtility;
    }
}
