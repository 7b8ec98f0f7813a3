/*
 * Connects the game's SDKInterface calls to EGSDK and reports outcomes back through
 * Common.callUnityEvent. init stores the activity and handler and must run before onCreate, which
 * hands that activity to EGSDK.init; initSDK installs the login callback. The login and bind
 * callbacks write the shared user id, token and bind flags, which getUserId, getToken, isLogin and
 * getSDKData read. pay stores the price and product id for the purchase callback, sdkCommand posts
 * its work onto the stored handler, and the lifecycle methods forward to EGSDK.
 */
package com.rensara.xiawuyu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.rensara.event.EGEvent;
import com.rensara.sdk.api.EGSDK;
import com.rensara.sdk.third.facebook.Fb;
import com.rensara.sdk.third.firebase.Firebase;
import com.belsavio.game.SDKInterface;
import com.belsavio.utils.Common;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SDKManager implements SDKInterface
{
	private Activity mActivity = null;
	private Handler mHandler = null;
	private String mUserId = "";
	private String mToken = "";
	/**
	 * Price and product id of the latest pay call, kept for payCallback. A second pay call before
	 * the first result arrives replaces them.
	 */
	private String mPrice;
	private String mGoodsId;
	private boolean mBindAccount = false;
	private boolean mBindEmail = false;
	/**
	 * Used by both the normal path of pay and its catch block. On success the stored price goes to
	 * AppsFlyer as af_revenue in USD and to the Facebook purchase log; the other recognized codes
	 * only send a game event.
	 */
	EGSDK.PayCallback payCallback = new EGSDK.PayCallback() {
		@Override
		public void onPayResult(int resultCode) {
			Log.d(Common.TAG, "SDKManager onPayResult: " + resultCode);
			if (resultCode == EGSDK.EG_CODE_SUCCESS) {
				Common.getInstance().callUnityEvent(Common.SDKEVENT_PaySuccess);

				//appsflyer
				Map<String, Object> eventValue = new HashMap<String, Object>();
				eventValue.put("af_revenue", mPrice);
				eventValue.put("af_content_id", mGoodsId);
				eventValue.put("af_currency", "USD");
				AppsFlyerLib.getInstance().trackEvent(mActivity.getApplicationContext(), "af_purchase", eventValue);

				//manual
				Fb.getInstance().logPurchase(Double.valueOf(mPrice));
			} else if (resultCode == EGSDK.EG_CODE_FAIL) {
				Common.getInstance().callUnityEvent(Common.SDKEVENT_PayFailed);
			} else if (resultCode == EGSDK.EG_CODE_CANCEL) {
				Common.getInstance().callUnityEvent(Common.SDKEVENT_PayCancel);
			}
		}
	};

	/**
	 * Receives bindingUser results started by sdkCommand. Full success refreshes the id, token and
	 * both flags and tells the game to refresh its data; the email-bind code updates only the id
	 * and email flag and sends no event.
	 */
	private EGSDK.BindindCallback bindindCallback = new EGSDK.BindindCallback() {

		@Override
		public void onBindResult(int resultCode, EGSDK.UserInfo player) {

			if (resultCode == EGSDK.EG_CODE_SUCCESS){
				mUserId = player.cp_uid;
				mBindAccount = player.is_account_bound;
				mBindEmail = player.is_email_bound;
				mToken = player.cp_token;
				Log.d(Common.TAG, "SDKManager BIND_SUCCESS: userid="+mUserId + " account=" + String.valueOf(mBindAccount) + "  email=" + String.valueOf(mBindEmail));
				Common.getInstance().callUnityEvent(Common.SDKEVENT_RefreshSdkData);
			}else if(resultCode == EGSDK.EG_BIND_EMAIL_SUCESS){
				mUserId = player.cp_uid;
				mBindEmail = player.is_email_bound;
			}
		}
	};
	
	@Override
	public String getUserId()
	{
		return mUserId;
	}

	@Override
	public String getToken()
	{
		return mToken;
	}

	@Override
	public String getPassword()
	{
		return "";
	}

	@Override
	public int getSubPlatformId() {
		return 0;
	}
	
	@Override
	public int getPlatformId()
	{
		return 20;
	}

	/**
	 * Turns off Android ID and IMEI collection in Common and registers the activity with EGSDK.
	 * The mActivity set here is used later by onCreate and by event tracking.
	 */
	@Override
	public void init(Activity act, Handler msgHandler)
	{
		Log.d(Common.TAG, "SDKManager init");
		mActivity = act;
		mHandler = msgHandler;
		Common.mCollectAndroidID = false;
		Common.mCollectIMEI = false;
		EGSDK.getInstance().addActivity(mActivity);
	}

	@Override
	public void initSDK()
	{
		// On logout the id and token are cleared, so isLogin turns false, but the bind flags keep
		// their last values.
		EGSDK.getInstance().setLoginCallback(new EGSDK.LoginCallback() {
			@Override
			public void onLoginResult(int resultCode, EGSDK.UserInfo playerInfo) {
				Log.d(Common.TAG, "SDKManager onLoginResult: " + resultCode);

				if (resultCode == EGSDK.EG_CODE_SUCCESS) {
					mUserId = playerInfo.cp_uid;
					mToken = playerInfo.cp_token;
					mBindAccount = playerInfo.is_account_bound;
					mBindEmail = playerInfo.is_email_bound;
					Log.d(Common.TAG, "SDKManager LOGIN_SUCCESS: userid="+mUserId + " account=" + String.valueOf(mBindAccount) + "  email=" + String.valueOf(mBindEmail));
					Common.getInstance().callUnityEvent(Common.SDKEVENT_LoginSuccess);
				} else if (resultCode == EGSDK.EG_CODE_CANCEL){
					Common.getInstance().callUnityEvent(Common.SDKEVENT_LoginCancel);
				} else if (resultCode == EGSDK.EG_CODE_FAIL) {
					Common.getInstance().callUnityEvent(Common.SDKEVENT_LoginFailed);
				} else if (resultCode == EGSDK.EG_CODE_USER_LOGOUT) {
					mUserId = "";
					mToken = "";
					Common.getInstance().callUnityEvent(Common.SDKEVENT_LoginOut);
				}
			}
		});
	}

	@Override
	public boolean isLogin()
	{
		// Being logged in means having a non-empty user id; the id starts empty and is emptied
		// again on logout.
		if (mUserId.isEmpty() == false)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public void login(int nLoginType)
	{
		EGSDK.getInstance().login();
	}

	@Override
	public void logout()
	{
		EGSDK.getInstance().egLogout();
	}

	@Override
	public void changeAccount()
	{
		EGSDK.getInstance().switchAccount();
	}
	
	
	@Override
	public void pay(String gameBillNum, String productPrice, String productName, String productId)
	{
		try
		{
			// Stored before the request starts so that payCallback can read them when the result
			// arrives.
			mPrice = productPrice;
			mGoodsId = productId;
			JSONObject info = Common.getInstance().GameInfoJson;
			HashMap<String, String> params=new HashMap<String, String>();
			params.put("goods_id", productId);//商品Id
			params.put("goods_name", productName);//商品名称
			// GameInfoJson must contain role_id and server_id. If either is missing, getString
			// throws, no payment starts and the catch reports it as failed (event 6).
			params.put("role_id", info.getString("role_id"));//角色Id
			params.put("server_id", info.getString("server_id"));//服务器编号
			params.put("pay_description", gameBillNum); //游戏订单号
			EGSDK.getInstance().pay(params,payCallback);
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			// Sending the failure through payCallback gives the game the same failed-payment event
			// a real failure would.
			payCallback.onPayResult(EGSDK.EG_CODE_FAIL);
		}
	}
	

	@Override
	public void sdkCommand(final int commandid, final String commandparam)
	{
		Log.d(Common.TAG, "SDKManager sdkCommand, commandid: " + commandid + " commandparam: " + commandparam);

		// Commands run on the handler that init stored, so init must come first. The parameters
		// are final so that the Runnable can capture them, and an unknown commandid does nothing.
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				switch(commandid)
				{
					case Common.SDKCOMMAND_UserCenter:
					EGSDK.getInstance().openUCenter();
					break;

					case Common.SDKCOMMAND_SetUserBind:
						// "account" and "mail" choose the kind of binding; any other parameter
						// binds nothing but still opens the user center.
						if (commandparam.equals("account")) {
							EGSDK.getInstance().bindingUser("bindAccount", bindindCallback);
						} else if (commandparam.equals("mail")){
							EGSDK.getInstance().bindingUser("bindEmail", bindindCallback);
						}
						// the user center is opened after any bind request
						EGSDK.getInstance().openUCenter();
						break;

					case Common.SDKCOMMAND_LOGEVENT:
						logEvent(commandparam);
						break;
				 }
			}
		});
	}


	/**
	 * commandparam has the form target|event or target|event|param and is split on the literal
	 * bar. For example, "appsflyer|LevelUp|12" sends af_level_achieved with af_level "12". The
	 * target selects facebook, appsflyer, firebase or eg, and any other target does nothing.
	 */
	public void logEvent(String commandparam) {
		String[] items = commandparam.split("\\|");
		String name = items[0];
		String event =  items[1];
		String param = null;
		if (items.length > 2) {
			param = items[2];
		}

		if (name != null) {
			switch (name) {
				case "facebook":
					if (event != null) {
						switch (event) {
							case "LevelUp":
								// LevelUp without a third part logs nothing, and the same holds
								// for each of the three trackers.
								if (param != null) {
									Fb.getInstance().loggerLevel(Integer.valueOf(param));
								}
								break;
							default:
								Fb.getInstance().logEvent(event);
								break;
						}
					}
					break;
				case "appsflyer":
					if (event != null) {
						switch (event) {
							case "LevelUp":
								if (param != null) {
									Map<String, Object> eventValue = new HashMap<String, Object>();
									eventValue.put("af_level", param);
									AppsFlyerLib.getInstance().trackEvent(mActivity.getApplicationContext(), "af_level_achieved", eventValue);
								}
								break;
							default:
								// Any other event name is sent unchanged with no values.
								AppsFlyerLib.getInstance().trackEvent(mActivity.getApplicationContext(), event, null);
								break;
						}
					}
					break;
				case "firebase":
					if (event != null) {
						switch (event) {
							case "LevelUp":
								if (param != null) {
									try {
										JSONObject info = Common.getInstance().GameInfoJson;
										// The Firebase level event also needs role_id from
										// GameInfoJson. A missing key or a non-numeric level is
										// caught and only printed.
										Firebase.getInstance().logLevelUpEvent(info.getString("role_id"), Long.valueOf(param));
									} catch (Exception exception) {
										exception.printStackTrace();
									}
								}
								break;
							default:
								Firebase.getInstance().logCustomEvent(event);
								break;
						}
					}
					break;
				case "eg":
					if (event != null) {
						// For eg, the event part is itself the numeric event id, so "eg|3" logs id
						// 3.
						EGEvent.getInstance().logEgEvent(Integer.valueOf(event));
					}
					break;
			}
		}
	}
	
	@Override
	public void onTalkingDataEvent(String event)
	{
	}
	
	@Override
	public String getSDKData(String key, String param)
	{
		// Returns "true" or "false" for the two bind keys and an empty string for any other key.
		if (key.equals("getAccountBind")) {
			return String.valueOf(mBindAccount);
		}else if (key.equals("getMailBind")) {
			return String.valueOf(mBindEmail);
		}
		return "";
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Uses the activity stored by init and the channel from SDKCustom.
		EGSDK.getInstance().init(mActivity, "YOUR_EG_GAME_ID", "YOUR_EG_APP_KEY", SDKCustom.SDKChannel, "", savedInstanceState);
	}

	@Override
	public void onStart()
	{
		EGSDK.getInstance().onStart();
	}
	
	@Override
	public void onRestart()
	{
		
	}
	
	@Override
	public void onResume()
	{
		EGSDK.getInstance().onResume();
	}
	
	@Override
	public void onPause()
	{
		EGSDK.getInstance().onPause();
	}

	@Override
	public void onStop()
	{
		EGSDK.getInstance().onStop();
	}

	@Override
	public void onDestroy()
	{
		EGSDK.getInstance().destroy();
	}

	@Override
	public void onKeyBack()
	{
		// The back key exits the app through Common instead of going to EGSDK.
		Common.getInstance().exitApp();
	}

	@Override
	public void onNewIntent(Intent newIntent)
	{
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Passes activity results to EGSDK, whose screens may be waiting on them.
		EGSDK.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		EGSDK.getInstance().onSaveInstanceState(outState);
	}
}
