/*
 * Converts a PCM recording to an AMR file on a background thread and, once MyAmrEncoder.pcm2Amr
 * returns, posts EVENT_AMR_OVER to the handler given at construction.
 */
package com.belsavio.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class MyAmrPcmThread extends Thread{
	/**
	 * Message.what value the handler receives when conversion has finished.
	 */
	final int EVENT_AMR_OVER = 0x101;
	
	private Handler mHandler = null;
			
	public String pcmPath;
	public String amrPath;
	
	public static String TAG = "GameAdventure";
	
	public MyAmrPcmThread(String pcmPath, String amrPath, Handler _handler){
		mHandler = _handler;
		this.pcmPath = pcmPath;
		this.amrPath = amrPath;
	}
	
	@Override
	public void run() {
		transfer();
	}
	
	private void transfer(){
		File pcmFile = new File(this.pcmPath);
		// If the PCM file is missing, or opening it throws, only a log line or stack trace results
		// and no message is sent, so the handler never hears back.
		if(pcmFile.exists()){
			try {
				InputStream inpcm =  new FileInputStream(pcmFile);
				MyAmrEncoder.pcm2Amr(inpcm, this.amrPath);
				Message msg = Message.obtain(mHandler, EVENT_AMR_OVER);
				mHandler.sendMessage(msg);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}else {
			Log.d(TAG, "not find " +this.pcmPath);
		}
		
		
	}
}
