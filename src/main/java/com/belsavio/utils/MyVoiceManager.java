/*
 * Runs voice chat for a Unity game. It picks a recorder implementation and turns that recorder's
 * Handler messages into "OnMessage" strings sent to the Unity object "GameApp". When a recording
 * ends with message 262, the raw PCM is amplified into a gain file on a worker thread. Message 261
 * then starts a thread that converts the gain file to the path held in mAudioID. It also plays
 * audio by path or URL through one reused MediaPlayer. init must run first, on a thread that has a
 * Looper, since it creates the Handler that every other method posts to.
 */
package com.belsavio.utils;

import android.Manifest;
import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import be.tarsos.dsp.AudioDispatcher;
import be.tarsos.dsp.GainProcessor;
import be.tarsos.dsp.io.TarsosDSPAudioFormat;
import be.tarsos.dsp.io.UniversalAudioInputStream;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MyVoiceManager {

	/**
	 * Created eagerly; all recorder, player and path state is shared by every caller.
	 */
	private static MyVoiceManager instance = new MyVoiceManager();

	private MyVoiceManager() {
	}

	public static MyVoiceManager getInstance() {
		return instance;
	}

	private MediaPlayer mPlayer = null;
	public String mDataPath;
	public Activity mActivity;
	public Handler mHandler;
	private Thread mAmrThread = null;
	public MyVoiceInterface mVoiceImp;
	private GainProcessor gain;
	private Thread gainThread;
	private AudioDispatcher dispatcher;
	private MyPCMWriter pcmwriter;

	/**
	 * mPlayVolume is applied when playback next starts. mVoiceGain multiplies the computed gain
	 * factor.
	 */
	private float mPlayVolume = 1;
	private float mVoiceGain = 1;
	/**
	 * Read only in init, so it must be set before init; false selects the other recorder
	 * implementation.
	 */
	public static boolean mSystemRecorder = false;

	public void init(Activity activity, String datapath) {
		mActivity = activity;
		mDataPath = datapath;
		// create handler
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 257) {
					// 结束录音
					Log.d(Common.TAG, "input voice over");

					String str = String.format("onVoiceEvent;%d;%s;%s",
							0, mAudioID,
							mVoiceImp.getTextResult());
					UnityPlayer.UnitySendMessage("GameApp", "OnMessage", str);
				} else if (msg.what == 258) {
					// 错误
					Log.d(Common.TAG, "input voice error 2");
					String str = String.format("onVoiceEvent;%d;%s;%s",
							2, "", "");
					UnityPlayer.UnitySendMessage("GameApp", "OnMessage", str);
				} else if (msg.what == 259) {
					// 错误
					Log.d(Common.TAG, "input voice error 1");
					String str = String.format("onVoiceEvent;%d;%s;%s",
							3, "", "");
					UnityPlayer.UnitySendMessage("GameApp", "OnMessage", str);
				} else if (msg.what == 260) {
					Log.d(Common.TAG,
							"input voice volume " + mVoiceImp.getVolume()
									+ " max " + mVoiceImp.getMaxVolume());

					String str = String.format("onVoiceVolume;%d",
							mVoiceImp.getVolume());
					UnityPlayer.UnitySendMessage("GameApp", "OnMessage", str);
				} else if (msg.what == 261) {
					Log.d(Common.TAG, "input voice amr");
					String srcPath = getAudioGainPath();
					String descPath = mAudioID;

					// Any conversion still running is interrupted and replaced, so only one thread
					// writes to the destination.
					if (null != mAmrThread) {
						mAmrThread.interrupt();
						mAmrThread = null;
					}

					if (null == mAmrThread) {
						// Reads the amplified gain file and writes to mAudioID, which serves as
						// both the voice ID and the output path.
						mAmrThread = new MyAmrPcmThread(srcPath, descPath,
								mHandler);
						mAmrThread.start();
					}
				} else if (msg.what == 262) {
					// 结束录音
					startGainFile(getAudioPCMPath());
				}
			}
		};

		if (mSystemRecorder) {
			mVoiceImp = new MyVoiceSystemImp();
			mVoiceImp.init(activity, mHandler);
		} else {
			mVoiceImp = new MyVoiceXunfeiImp();
			mVoiceImp.init(activity, mHandler);
		}
	}

	/**
	 * Both temp files sit under mDataPath + "voice/", so mDataPath must end with a separator.
	 */
	public String getAudioPCMPath() {
		return mDataPath + "voice/tempvoice.pcm";
	}

	public String getAudioGainPath() {
		return mDataPath + "voice/tempgainvoice.pcm";
	}

	private String mAudioID;

	public void startVoice(String voiceID) {

		// Without the permission it asks for it and sends 258, so Unity gets result code 2;
		// mAudioID stays unchanged and the user has to start again.
		if (MyPermissionManager.getInstance().hasPermission(
				Manifest.permission.RECORD_AUDIO)) {
			mAudioID = voiceID;
			mVoiceImp.startVoice(voiceID);
		} else {
			MyPermissionManager.getInstance().reqPermission(
					Manifest.permission.RECORD_AUDIO);
			Message msg = Message.obtain(mHandler,
					258);
			mHandler.sendMessage(msg);
		}
	}

	public void cancelVoice() {
		mVoiceImp.cancelVoice();
	}

	public void finishVoice() {
		mVoiceImp.finishVoice();
	}

	private String mPlayID;

	/**
	 * The work runs on the Handler thread and reads mPlayID only when it runs, so two quick calls
	 * both play the latest ID. A reused player is stopped and reset before it gets the new source.
	 * prepare blocks until the source is ready, and an IOException is only printed.
	 */
	public void playVoice(String audioID) {
		mPlayID = audioID;
		mHandler.post(new Runnable() {
			public void run() {
				// try to play amr
				Log.d(Common.TAG, "playVoice " + mPlayID);
				String amrUrl = mPlayID;
				if (null != mPlayer) {
					mPlayer.stop();
					mPlayer.reset();
				} else {
					mPlayer = new MediaPlayer();
				}
				try {
					mPlayer.setDataSource(amrUrl);
					mPlayer.prepare();
					mPlayer.start();
					mPlayer.setVolume(mPlayVolume, mPlayVolume);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void stopPlayVoice() {
		mHandler.post(new Runnable() {
			public void run() {
				Log.d(Common.TAG, "stopPlayVoice ");
				if (null != mPlayer) {
					mPlayer.stop();
					mPlayer.reset();
				}
			}
		});
	}

	public void setPlayVoiceVolume(float newVolume) {
		mPlayVolume = newVolume;
	}

	public void setVoiceGain(float newGain) {
		mVoiceGain = newGain;
	}

	/**
	 * The gain factor is 30 / max volume, raised to at least 1, then multiplied by mVoiceGain. For
	 * example, a max of 15 gives 2, and with a gain of 1.5 that becomes 3; a max of 60 gives 0.5,
	 * which becomes 1. If the file is missing, nothing happens and no message is sent.
	 */
	private void startGainFile(String filePath) {
		// The previous pass is interrupted so two dispatchers never write the same gain file.
		if (null != gainThread) {
			gainThread.interrupt();
			gainThread = null;
		}

		File file = new File(filePath);
		if (file.exists()) {
			try {
				InputStream rawPcm = new FileInputStream(file);

				float gainFactor = 1.0f;

				if(mVoiceImp.getMaxVolume() > 0) {
					gainFactor = 30.0f / mVoiceImp.getMaxVolume(); // 尽量放大到30
				}

				gainFactor = Math.max(gainFactor, 1.0f);
				gainFactor *= mVoiceGain;

				gain = new GainProcessor(gainFactor);

				// 8000 Hz, 16-bit, mono, signed, little-endian, matching what the recorder writes.
				TarsosDSPAudioFormat format = new TarsosDSPAudioFormat(8000,
						16, 1, true, false);
				UniversalAudioInputStream audioStream = new UniversalAudioInputStream(
						rawPcm, format);
				// Buffers of 1024 samples with an overlap of 512. Processors run in the order
				// added: gain first, then the writer.
				dispatcher = new AudioDispatcher(audioStream, 1024, 512);

				dispatcher.addAudioProcessor(gain);

				pcmwriter = new MyPCMWriter(dispatcher.getFormat(),
						getAudioGainPath(), mHandler);
				dispatcher.addAudioProcessor(pcmwriter);

				gainThread = new Thread(dispatcher);
				gainThread.start();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
