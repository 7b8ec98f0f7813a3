/*
 * Stand-in for TalkingData's game analytics (an analytics service, not rebuilt): it logs under the
 * tag "TalkingData" what would be sent.
 */
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.UUID;

public class TalkingDataGA {
    static final String TAG = "TalkingData";
    private static final String DEVICE_ID = UUID.randomUUID().toString();

    public static void init(Context context, String appId, String channelId) {
        Log.i(TAG, "init " + appId + " channel " + channelId);
    }

    public static String getDeviceId(Context context) {
        return DEVICE_ID;
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume");
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "onPause");
    }

    public static void onEvent(String eventId) {
        Log.i(TAG, "onEvent " + eventId);
    }
}
