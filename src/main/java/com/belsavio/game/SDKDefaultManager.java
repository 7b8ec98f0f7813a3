/*
 * Serves as the fallback SDKInterface that DefaultActivity uses unless a subclass supplies
 * another. Almost every method only logs under Common.TAG and returns an empty string, zero or
 * false. init stores the activity and handler and clears mInited, and initSDK sets it, so the flag
 * shows whether initSDK has run since the last init. onKeyBack is the only method with a real
 * effect: it asks Common to exit the app.
 */
package com.belsavio.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.belsavio.utils.Common;

public class SDKDefaultManager implements SDKInterface {

	protected Activity mActivity = null;
	protected Handler mHandler = null;

	protected boolean mInited = false;

	/**
	 * Never assigned in this class, so getUserId, getToken and getPassword return empty strings
	 * unless a subclass sets these fields.
	 */
	protected String mUserId = "";
	protected String mUserName = "";
	protected String mNickName = "";
	protected String mPassword = "";
	protected String mSessionId = "";

	
	/** Account */
	public String getUserId() {
		return mUserId;
	}

	public String getToken() {
		return mSessionId;
	}

	public String getPassword() {
		return mPassword;
	}

	public int getSubPlatformId() {
		return 0;
	}

	public int getPlatformId() {
		return 0;
	}

	/** Init */
	public void init(Activity activity, Handler handler) {
		Log.d(Common.TAG, "SDKManager init");
		mActivity = activity;
		mHandler = handler;
		mInited = false;
	}

	public void initSDK() {
		Log.d(Common.TAG, "SDKManager initSDK");
		mInited = true;
	}

	/** Account */
	public boolean isLogin() {
		// Always false here, so with this default the game sees no signed-in user.
		return false;
	}
	
	public void login(int nLoginType) {
		Log.d(Common.TAG, "SDKManager login");
	}
	
	public void logout() {
		Log.d(Common.TAG, "SDKManager logout");
	}
	
	public void changeAccount() {
		Log.d(Common.TAG, "SDKManager changeAccount");
	}
	
	public void pay(String orderNo, String price, String desc, String extendInfo) {
		Log.d(Common.TAG, "SDKManager pay");
	}


	public void sdkCommand(int commandID, String param) {
		Log.d(Common.TAG, "SDKManager sdkCommand");
	}

	public void onTalkingDataEvent(String strKey) {
		Log.d(Common.TAG, "SDKManager onTalkingDataEvent");
	}

	public String getSDKData(String key, String param) {
		Log.d(Common.TAG, "SDKManager getSDKData " + key + " param " + param);

		return "";
	}
	
    public void onCreate(Bundle savedInstanceState) {
		Log.d(Common.TAG, "SDKManager onCreate");
    }
    
    public void onStart() {
		Log.d(Common.TAG, "SDKManager onStart");
    }
    
    public void onRestart() {
		Log.d(Common.TAG, "SDKManager onRestart");
    }
    
    public void onResume() {
		Log.d(Common.TAG, "SDKManager onResume");
    }
    
    public void onPause() {
		Log.d(Common.TAG, "SDKManager onPause");
    }
    
    public void onStop() {
		Log.d(Common.TAG, "SDKManager onStop");
    }
    
    public void onDestroy() {
		Log.d(Common.TAG, "SDKManager onDestroy");
    }

    /**
     * DefaultActivity calls this on the back key unless the game marked the key handled; here it
     * ends the app through Common.
     */
    public void onKeyBack() {
		Log.d(Common.TAG, "SDKManager onKeyBack");
        Common.getInstance().exitApp();
    }
    
    public void onNewIntent(Intent newIntent) {
		Log.d(Common.TAG, "SDKManager onNewIntent");
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(Common.TAG, "SDKManager onActivityResult");
    }
    
    public void onSaveInstanceState(Bundle outState) {
		Log.d(Common.TAG, "SDKManager onSaveInstanceState");
    }
}
