/*
 * Declares what DefaultActivity needs from a platform SDK: account queries and actions, payment,
 * analytics events, a generic command and a key-based data lookup, plus hooks that mirror the
 * Activity's lifecycle, result, intent and state callbacks.
 */
package com.belsavio.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public interface SDKInterface {
	
	public String getUserId();
	public String getToken();
	public String getPassword();
	public int getSubPlatformId();
	public int getPlatformId();
	
	/**
	 * DefaultActivity calls init right after construction, before onCreate, passing the
	 * main-thread Handler; initSDK comes later and runs at most once per activity.
	 */
	public void init(Activity activity, Handler handler);
	public void initSDK();

	public boolean isLogin();
	public void login(int nLoginType);
	public void logout();
	public void changeAccount();
	
	public void pay(String orderNo, String price, String desc, String extendInfo);

	public void onTalkingDataEvent(String strKey);
	public String getSDKData(String key, String param);
	
    public void onCreate(Bundle savedInstanceState);
    public void onStart();
    public void onRestart();
    public void onResume();
    public void onPause();
    public void onStop();
    public void onDestroy();
    public void onKeyBack();
    public void onNewIntent(Intent newIntent);
    public void onActivityResult(int requestCode, int resultCode, Intent data);
    public void onSaveInstanceState(Bundle outState);
    
    public void sdkCommand(int commandID, String param);
    
}
