/*
 * Singleton front for voice chat. init stores the activity and creates a MyGcVoiceSystemImp, and
 * every other method forwards to it only when the static gcVoiceOpen flag is true. While the flag
 * is set, init must run before any forwarding call, because mVoiceImp is null until then.
 */
package com.belsavio.utils;

import android.app.Activity;
import android.content.Context;

import com.tencent.gcloud.voice.GCloudVoiceEngine;

public class MyGcVoiceManager 
	{
	private static MyGcVoiceManager instance = new MyGcVoiceManager();

	public Activity mActivity;
	public MyGcVoiceInterface mVoiceImp;
	
	/**
	 * Must be set before init, which initialises the engine only when this flag is true.
	 */
	public static boolean gcVoiceOpen = false;

	private MyGcVoiceManager() {}

	public static MyGcVoiceManager getInstance() {
		return instance;
	}
	
	public void init(Activity activity, Context context) {
		mActivity = activity;

		mVoiceImp = new MyGcVoiceSystemImp();

		if (gcVoiceOpen) {
			GCloudVoiceEngine.getInstance().init(context, activity);
		}
		
	}
	
	public int GcloudVoiceInit(String appID, String appKey, String openID){
		// When voice is off this returns 0, the same value the backend treats as success, so
		// callers cannot tell disabled voice from a working call.
		return (gcVoiceOpen == false) ? 0 : mVoiceImp.GcloudVoiceInit(appID, appKey, openID);
	}
	
	public int GcloudVoiceSetMode(int mode)
	{
		return (gcVoiceOpen == false) ? 0 : mVoiceImp.GcloudVoiceSetMode(mode);
	}
	
	
	public int 	GcloudVoiceJoinTeamRoom(String roomName, int timeOut){
		return (gcVoiceOpen == false) ? 0 : mVoiceImp.GcloudVoiceJoinTeamRoom(roomName, timeOut);
	}
	
	public int 	GcloudVoiceJoinNationalRoom(String roomName, int role, int timeOut){
		return (gcVoiceOpen == false) ? 0 : mVoiceImp.GcloudVoiceJoinNationalRoom(roomName, role, timeOut);
	}
	
	public int 	GcloudVoiceQuitRoom(String roomName){
		return (gcVoiceOpen == false) ? 0 : mVoiceImp.GcloudVoiceQuitRoom(roomName);
	}

	public int 	GcloudVoiceFunction(int nType){
		return (gcVoiceOpen == false) ? 0 : mVoiceImp.GcloudVoiceFunction(nType);
	}

	// 恢复
	public void OnResume(){
		if(gcVoiceOpen== true)
			mVoiceImp.OnResume();
	}
	
	// 暂停
	public void OnPause(){
		if(gcVoiceOpen == true)
			mVoiceImp.OnPause();
	}
}
