/*
 * Contract for the voice backend that MyGcVoiceManager delegates to; MyGcVoiceSystemImp implements
 * it over GCloudVoiceEngine, and the int results are the engine's return codes.
 */
package com.belsavio.utils;

import android.app.Activity;
import android.os.Handler;

public interface MyGcVoiceInterface {
	public void		init( Activity activity, Handler msgHandler);
	public int  GcloudVoiceInit(String appID, String appKey, String openID);
	public int  GcloudVoiceSetMode(int mode);
	public int 	GcloudVoiceJoinTeamRoom(String roomName, int timeOut) ;
	public int 	GcloudVoiceJoinNationalRoom(String roomName, int role, int timeOut) ;
	public int 	GcloudVoiceQuitRoom(String roomName);
	public int 	GcloudVoiceFunction(int nType);
	public void OnResume();
	public void OnPause();
}
