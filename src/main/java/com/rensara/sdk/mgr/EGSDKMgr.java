/*
 * A single, eagerly created instance holds a list of activities, and addActivity appends each
 * activity at most once, compared with equals.
 */
package com.rensara.sdk.mgr;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the SDK's activities, the game's and its own dialogs.
 */
public class EGSDKMgr {

    private static final EGSDKMgr instance = new EGSDKMgr();

    private final List<Activity> mActivities = new ArrayList<Activity>();

    public static EGSDKMgr getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        if (!mActivities.contains(activity)) {
            mActivities.add(activity);
        }
    }
}
