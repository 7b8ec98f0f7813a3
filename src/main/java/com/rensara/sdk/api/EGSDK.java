/*
 * Public entry point of the SDK: a lazily created singleton whose methods forward to EGSDKImpl,
 * EGSDKMgr, EGLoginMgr, AdvMgr, AF and GgAchievements. It implements EGSDKLifeCycle so the host
 * activity can forward onCreate, onStart, onStop, onActivityResult and onSaveInstanceState;
 * onResume and onPause do nothing. init configures EGSDKImpl and then runs onCreate with the saved
 * state. Results come back through the nested callback interfaces as int codes, and login and bind
 * results also carry a UserInfo.
 */
package com.rensara.sdk.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.rensara.event.AF;
import com.rensara.sdk.mgr.AdvMgr;
import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.sdk.mgr.EGSDKLifeCycle;
import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.sdk.third.google.basegameutils.GgAchievements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EGSDK implements EGSDKLifeCycle {
	/**
	 * Codes 0 to 4 share one int range, so a code received by any callback can be compared against
	 * these constants.
	 */
	public static final int EG_CODE_SUCCESS = 0;
	public static final int EG_CODE_CANCEL = 1;
	public static final int EG_CODE_FAIL = 2;
	public static final int EG_CODE_USER_LOGOUT = 3;
	public static final int EG_BIND_EMAIL_SUCESS = 4;
	private static EGSDK mEGSDK;

	/**
	 * The instance is created on the first call and reused for all later calls.
	 */
	public static EGSDK getInstance() {
		if (mEGSDK == null) {
			mEGSDK = new EGSDK();
		}
		return mEGSDK;
	}

	public void init(Activity activity, String egGameId, String egGamekey,
			String channel, String gaAppid, Bundle savedInstanceState) {
		// The order differs from this method's own parameters: channel is passed before egGamekey
		// here.
		EGSDKImpl.getInstance().init(activity, egGameId, channel, egGamekey,
				gaAppid);
		// onCreate runs only after EGSDKImpl.init, so the saved state reaches an already
		// configured implementation.
		getInstance().onCreate(savedInstanceState);
	}
	
	public void initAF(Context context,String  afDevKey,Application appDel){
		// AF gets its own context-bound instance and is set up separately from init, with the dev
		// key and the Application.
		AF.getInstance(context).initAF(afDevKey, appDel);
	}
	
	public void requestPermission(Activity activity, String[] permissions) {
		EGSDKImpl.getInstance().requestPermission(activity, permissions);
	}
	
	public void onRequestPermissionsResult(Activity activity, int requestCode, @NonNull String[] permissions,
    		@NonNull int[] grantResults,PermissionResultCallback callback) {
		// The host's permission result is handed on together with the callback that receives the
		// outcome code.
		EGSDKImpl.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults,callback);
    }
	
	public void onPermissionResume(String[] permissions){
		EGSDKImpl.getInstance().onPermissionResume(permissions);
	}

	public void login() {
		EGSDKImpl.getInstance().login();
	}

	public void setLoginCallback(LoginCallback loginCallback) {
		EGSDKImpl.getInstance().setLoginCallback(loginCallback);
	}

	public void switchAccount() {
		EGSDKImpl.getInstance().switchAccount();
	}

	public void egLogout() {
		EGSDKImpl.getInstance().logOut();
	}

	public void bindingUser(String bindType, BindindCallback bindCallback) {
		EGSDKImpl.getInstance().bindingUser(bindType, bindCallback);
	}

	public void openUCenter() {
		// The user center opens through EGLoginMgr rather than EGSDKImpl.
		EGLoginMgr.getInstance().floatOpenItemUCenter();
	}

	public void pay(Map<String, String> payInfo, PayCallback payCallback) {
		EGSDKImpl.getInstance().pay(payInfo, payCallback);
	}

	public void setActivity(Activity activity) {
		EGSDKImpl.getInstance().setActivity(activity);
	}

	public void addActivity(Activity activity) {
		// This is the same registration NewMainDialogActivity performs on itself in onCreate.
		EGSDKMgr.getInstance().addActivity(activity);
	}
	
	public void connectGoogle(){
		GgAchievements.getInstance().connectGoogle();
	}

	public void achievementUnlock(String acgId) {
		EGSDKImpl.getInstance().achievementUnlock(acgId);
	}
	
	public void doShowAchievements() {
		EGSDKImpl.getInstance().doShowAchievements();
	}
	
	public void openActivityPage(Map<String,Object> url){
		AdvMgr.getInstance().openActivityPage(url);
	}
	public void openAdvertise(Activity context, LoadWebCallback callback) {
		AdvMgr.getInstance().openAdvertise(context,callback);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		EGSDKImpl.getInstance().onCreate(savedInstanceState);
	}

	/**
	 * Resume and pause reach nothing; only create, start, stop, activity results and saved state
	 * are forwarded.
	 */
	@Override
	public void onResume() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		EGSDKImpl.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		EGSDKImpl.getInstance().onSaveInstanceState(outState);
	}

	public void destroy() {
		// Teardown is delegated entirely to EGSDKImpl.
		EGSDKImpl.getInstance().destroy();
	}

	@Override
	public void onStop() {
		EGSDKImpl.getInstance().onStop();
	}

	@Override
	public void onStart() {
		EGSDKImpl.getInstance().onStart();
	}

	/**
	 * Every callback reports a single int code, and login and bind add a UserInfo.
	 */
	public static interface PayCallback {
		void onPayResult(int code);
	}

	public static interface LoginCallback {
		void onLoginResult(int code, UserInfo extra);
	}

	public static interface BindindCallback {
		void onBindResult(int code, UserInfo info);
	}
	
	public static interface LoadWebCallback {
		void onLoadWebResult(int code);
	}
	
	public static interface PermissionResultCallback {
		void onPermissionResult(int code);
	}

	/**
	 * Public-field holder for user results. A new instance has a null token and uid, both flags
	 * false, and an empty, non-null bound type list.
	 */
	public static class UserInfo {
		public String cp_token; /* 用户的临时身份标识 */
		public String cp_uid; /* 标记用户唯一身份的标识 */
		public boolean is_email_bound = false;/*邮箱是否绑定 */
		public boolean is_account_bound = false;/* 是否已绑定账号 */
		public List<String> bound_type_list = new ArrayList<String>();
	}

}
