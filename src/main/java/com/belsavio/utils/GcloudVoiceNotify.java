/*
 * Receives GCloud voice engine callbacks after MyGcVoiceSystemImp registers it with SetNotify.
 * Join and quit results are forwarded to Unity through Common.callUnityEvent with the engine's
 * code and room name. The array form of the member voice callback only logs, and the remaining
 * callbacks are empty.
 */
package com.belsavio.utils;

import android.util.Log;

import com.tencent.gcloud.voice.IGCloudVoiceNotify;

public class GcloudVoiceNotify implements IGCloudVoiceNotify {
	public final String tag = "GCloudVoiceNotify";

	@Override
	public void OnJoinRoom(int code, String roomname, int memberID) {
		// The engine's result code is passed to Unity unchanged, together with the room name and
		// member id.
		Log.i(tag, "OnJoinRoom CallBack code=" + code + " roomname:" 
		+ roomname + " memberID:" + memberID);
		
		//call unity event
		Common.getInstance().callUnityEvent(Common.SDKEVENT_Voice_OnJoinRoom, code, roomname, memberID);
	}

	@Override
	public void OnQuitRoom(int code, String roomname) {
		Log.i(tag, "OnQuitRoom CallBack code=" + code + " roomname:" 
				+ roomname);
		
		//call unity event
		Common.getInstance().callUnityEvent(Common.SDKEVENT_Voice_OnQuitRoom, code, roomname);
	}

	@Override
	public void OnMemberVoice(int[] members, int count) {
		// Only logs; the members array and count are not forwarded anywhere.
		Log.i(tag, "OnMemberVoice CallBack " );
	}
	

	/**
	 * Status updates, file upload and download, playback, recording and speech-to-text results are
	 * all ignored from here on.
	 */
	@Override
	public void OnStatusUpdate(int status, String roomName, int memberID) {

	}

	@Override
	public void OnMemberVoice(String roomName, int member, int status) {
	}

	@Override
	public void OnUploadFile(int code, String filePath, String fileID) {

	}

	@Override
	public void OnDownloadFile(int code, String filePath, String fileID) {

	}

	@Override
	public void OnPlayRecordedFile(int code, String filePath) {

	}

	@Override
	public void OnApplyMessageKey(int code) {

	}

	@Override
	public void OnSpeechToText(int code, String fileID, String result) {

	}

	@Override
	public void OnRecording(char[] audioData, int dataLength) {

	}

	@Override
	public void OnRoleChanged(int code, String roomName, int memberID, int role) {

	}

	@Override
	public void OnStreamSpeechToText(int code, int error, String result,
			String voicePath) {

	}

}
