package com.belsavio.utils;

import android.app.Activity;
import android.os.Handler;

/**
 * A voice recorder that MyVoiceManager drives. Results reach the handler as messages 257 to 262.
 */
public interface MyVoiceInterface {
	public void init(Activity activity, Handler messageHandler);
	public void startVoice(String voiceID);
	public void cancelVoice();
	public void finishVoice();
	public String getTextResult();
	public int getVolume();
	public int getMaxVolume();
}
