/*
 * Stand-in for the EG account and payment service (sign-in and billing, not rebuilt). Login,
 * binding, the user centre and pay open NewMainDialogActivity on a plain screen; finishing the
 * screen answers the flow's callback (login: a local account kept on this device; binding: the
 * type asked for is bound; pay: unpaid, unless a test's own call setNextPayPaid says otherwise),
 * and Back in the dialog cancels the flow. Screens asked for while one shows follow it in the
 * same dialog. init also starts the event module.
 */
package com.rensara.sdk.api;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.rensara.event.EGEvent;
import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.sdk.mgr.EGPayMgr;
import com.rensara.sdk.third.google.basegameutils.GgAchievements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class EGSDKImpl {
    private static final String TAG = "EGSDKImpl";
    private static final int PERMISSION_REQUEST = 1200;
    private static final EGSDKImpl instance = new EGSDKImpl();

    public String CHANNEL_ID = "";
    private Activity mActivity;
    private String mAppId = "";
    private String mAppKey = "";
    private EGSDK.LoginCallback mLoginCallback;
    private EGSDK.UserInfo mUser;
    private boolean mNextPayPaid;

    /** A screen waiting in the dialog, with the flow that it answers. */
    private static class Screen {
        final String action;
        final String flow;
        final Object callback;

        Screen(String action, String flow, Object callback) {
            this.action = action;
            this.flow = flow;
            this.callback = callback;
        }
    }

    private final List<Screen> mScreens = new ArrayList<Screen>();

    public static EGSDKImpl getInstance() {
        return instance;
    }

    public void init(Activity activity, String gameId, String channel, String appKey, String gaAppId) {
        mActivity = activity;
        mAppId = gameId;
        CHANNEL_ID = channel;
        mAppKey = appKey;
        Log.i(TAG, "init game " + gameId + " channel " + channel);
        EGEvent.getInstance().initEgEvent(activity);
    }

    public Activity getContext() {
        return mActivity;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getAppKey() {
        return mAppKey;
    }

    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
    }

    public void onStart() {
        Log.i(TAG, "onStart");
    }

    public void onStop() {
        Log.i(TAG, "onStop");
    }

    public void destroy() {
        Log.i(TAG, "destroy");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }

    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState");
    }

    public void requestPermission(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, PERMISSION_REQUEST);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                           int[] grantResults, EGSDK.PermissionResultCallback callback) {
        int code = EGSDK.EG_CODE_SUCCESS;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                code = EGSDK.EG_CODE_FAIL;
            }
        }
        callback.onPermissionResult(code);
    }

    public void onPermissionResume(String[] permissions) {
        Log.i(TAG, "onPermissionResume " + permissions.length);
    }

    public void achievementUnlock(String achievementId) {
        GgAchievements.getInstance().unlock(achievementId);
    }

    public void doShowAchievements() {
        GgAchievements.getInstance().showAchievements();
    }

    public void setLoginCallback(EGSDK.LoginCallback loginCallback) {
        mLoginCallback = loginCallback;
    }

    public void login() {
        openScreen("Login", "login", mLoginCallback);
    }

    public void logOut() {
        mUser = null;
        if (mLoginCallback != null) {
            mLoginCallback.onLoginResult(EGSDK.EG_CODE_USER_LOGOUT, new EGSDK.UserInfo());
        }
    }

    public void switchAccount() {
        logOut();
        login();
    }

    public void bindingUser(String bindType, EGSDK.BindindCallback callback) {
        openScreen("bindEmail".equals(bindType) ? "BindEmail" : "BindAccount", bindType, callback);
    }

    public void openUserCenter() {
        openScreen("BindAll", "ucenter", null);
    }

    public void pay(Map<String, String> payInfo, EGSDK.PayCallback callback) {
        Map<String, String> order = new HashMap<String, String>(payInfo);
        order.put("order_id", UUID.randomUUID().toString());
        EGPayMgr.getInstance().mPayInfo = order;
        openScreen("GooglePay", "pay", callback);
    }

    /**
     * For tests only: the next pay screen to be finished answers paid.
     */
    public void setNextPayPaid(boolean paid) {
        mNextPayPaid = paid;
    }

    private void openScreen(String action, String flow, Object callback) {
        mScreens.add(new Screen(action, flow, callback));
        if (mScreens.size() == 1) {
            Intent intent = new Intent(mActivity, NewMainDialogActivity.class);
            intent.putExtra("Action", action);
            mActivity.startActivity(intent);
        }
    }

    /**
     * The shown screen is done: its flow is answered, then the next waiting screen shows, or the
     * dialog closes.
     */
    public void finishScreen(NewMainDialogActivity dialog) {
        if (mScreens.isEmpty()) {
            dialog.finish();
            return;
        }
        Screen screen = mScreens.remove(0);
        if ("login".equals(screen.flow)) {
            mUser = localAccount();
            ((EGSDK.LoginCallback) screen.callback).onLoginResult(EGSDK.EG_CODE_SUCCESS, mUser);
        } else if ("pay".equals(screen.flow)) {
            int code = mNextPayPaid ? EGSDK.EG_CODE_SUCCESS : EGSDK.EG_CODE_FAIL;
            mNextPayPaid = false;
            ((EGSDK.PayCallback) screen.callback).onPayResult(code);
        } else if (!"ucenter".equals(screen.flow)) {
            if (mUser == null) {
                mUser = localAccount();
            }
            if ("bindEmail".equals(screen.flow)) {
                mUser.is_email_bound = true;
            } else {
                mUser.is_account_bound = true;
            }
            mUser.bound_type_list.add(screen.flow);
            ((EGSDK.BindindCallback) screen.callback).onBindResult(EGSDK.EG_CODE_SUCCESS, mUser);
        }
        if (mScreens.isEmpty()) {
            dialog.finish();
        } else {
            dialog.createFragmentForDialog(mScreens.get(0).action, true);
        }
    }

    /**
     * Back in the dialog: the shown flow is cancelled and the waiting screens are dropped.
     */
    public void setUserCancelCallback() {
        if (mScreens.isEmpty()) {
            return;
        }
        Screen screen = mScreens.get(0);
        mScreens.clear();
        if ("login".equals(screen.flow)) {
            ((EGSDK.LoginCallback) screen.callback).onLoginResult(EGSDK.EG_CODE_CANCEL, null);
        } else if ("pay".equals(screen.flow)) {
            ((EGSDK.PayCallback) screen.callback).onPayResult(EGSDK.EG_CODE_CANCEL);
        } else if (screen.callback != null) {
            ((EGSDK.BindindCallback) screen.callback).onBindResult(EGSDK.EG_CODE_CANCEL, mUser);
        }
    }

    private EGSDK.UserInfo localAccount() {
        SharedPreferences preferences = mActivity.getSharedPreferences("eg_local_account", Activity.MODE_PRIVATE);
        String uid = preferences.getString("uid", null);
        if (uid == null) {
            uid = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits() % 100000000L));
            preferences.edit().putString("uid", uid).commit();
        }
        EGSDK.UserInfo user = new EGSDK.UserInfo();
        user.cp_uid = uid;
        user.cp_token = UUID.randomUUID().toString();
        return user;
    }
}
