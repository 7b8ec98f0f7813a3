/*
 * Drives GCloudVoiceEngine for MyGcVoiceManager. GcloudVoiceInit stores the engine in a static
 * field, configures it and starts a polling thread. The room, mode, mic/speaker and lifecycle
 * methods then call that engine. Before initialisation each int method returns -1 and the
 * lifecycle methods do nothing.
 */
package com.belsavio.utils;

import android.app.Activity;
import android.os.Handler;

import com.tencent.gcloud.voice.GCloudVoiceEngine;

public class MyGcVoiceSystemImp implements MyGcVoiceInterface {

	private static GCloudVoiceEngine mEngine = null;
	public Handler mHandler;
	
	private static Thread mVoiceThread = null;
	public static String TAG = "GameAdventure";
	
	public void init(Activity main, Handler msgHandler){
		mHandler = msgHandler;
	}
	
	// 初始化
	public int GcloudVoiceInit(String appID, String appKey, String openID ){
		
		// Each step runs only if the previous one returned 0 (SetAppInfo, Init, SetNotify); the
		// first non-zero code is returned and the poll thread is not started.
		int ret = -1;
		
		mEngine = GCloudVoiceEngine.getInstance();
		ret = mEngine.SetAppInfo(appID, appKey, openID);
		if(ret == 0)
		{
			ret = mEngine.Init();
		}else {
			return ret;
		}
		
		if( ret == 0 )
		{
			GcloudVoiceNotify notify = new GcloudVoiceNotify();
			ret = mEngine.SetNotify(notify);
		}else {
			return ret;
		}

		if( ret == 0 )
		{
			GcloudVoicePoll();
			ret = 0;
		}
		return ret;
	}
	
	// 线程轮询
	private void GcloudVoicePoll(){
		mVoiceThread = new Thread(){
			public void run(){
			   // Polls the engine about 15 times a second: 1000/15 is integer division, so it
			   // sleeps 66 ms between calls. The loop ends only when mEngine is null, and
			   // exceptions are printed while polling continues.
			   while(true)
               {
			        if( mEngine != null )
					{
						try
						{
							mEngine.Poll();
							Thread.sleep(1000/15);
						} catch(Exception e) {e.printStackTrace();}
					}
					else
						break;
               }				
			}
		};

		mVoiceThread.start();
	}

	
	// 设置语音模式
	public int GcloudVoiceSetMode(int mode)
	{
		int ret = -1;
		if(mEngine != null)
		{
			ret = mEngine.SetMode(mode);	
		}
		return ret;
	}
	
	// 加入小房间
	public int 	GcloudVoiceJoinTeamRoom(String roomName, int timeOut) {
		int ret = -1;
		if(mEngine != null)
		{
			ret = mEngine.JoinTeamRoom(roomName, timeOut);	
		}
		return ret;
	}
	
	// 加入大房间
	public int 	GcloudVoiceJoinNationalRoom(String roomName, int role, int timeOut) {
		int ret = -1;
		if(mEngine != null)
		{
			ret = mEngine.JoinNationalRoom(roomName, role, timeOut);	
		}
		return ret;
	}

	// 退出房间
	public int 	GcloudVoiceQuitRoom(String roomName) {
		int ret = -1;
		if(mEngine != null)
		{
			// The quit timeout is fixed at 10000 whatever the caller wants.
			ret = mEngine.QuitRoom(roomName, 10000);	
		}
		return ret;
	}
	
	// 设置麦克/扬声器
	public int 	GcloudVoiceFunction(int nType) {
		int ret = -1;
		if(mEngine != null)
		{
			// nType is compared against Common's voice event constants; any other value leaves ret
			// at -1.
			if(nType == Common.SDKEVENT_Voice_OpenMic) {
				ret = mEngine.OpenMic();
			}
			else if(nType == Common.SDKEVENT_Voice_OpenSpeaker) {
				ret = mEngine.OpenSpeaker();
			}
			else if(nType == Common.SDKEVENT_Voice_CloseMic) {
				ret = mEngine.CloseMic();
			}
			else if(nType == Common.SDKEVENT_Voice_CloseSpeaker) {
				ret = mEngine.CloseSpeaker();
			}
		}
		return ret;
	}

	// 恢复
	public void OnResume() {
		if(mEngine != null)
		{
			mEngine.Resume();
		}
	}
	
	// 暂停
	public void OnPause() {
		if(mEngine != null)
		{
			mEngine.Pause();
		}
	}

	
}
