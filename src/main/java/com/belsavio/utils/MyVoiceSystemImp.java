/*
 * Records the microphone through AudioRecord as 8 kHz mono 16-bit PCM into the manager's PCM path
 * on a background thread, and takes a loudness figure from each buffer. A 200 ms timer on the
 * shared Handler scales that figure to 0–30 and sends message 260. Start, cancel and finish are
 * posted to the Handler, so they run in order on one thread. finishVoice sends 262 only when the
 * recording lasted at least 800 ms; otherwise it tells Unity result 3 directly. The writer thread
 * and the Handler thread share isRecording and mNowVolume.
 */
package com.belsavio.utils;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MyVoiceSystemImp implements MyVoiceInterface {
	public static String TAG = "GameAdventure"; // 定义Log标签

	// 录音相关
	private static final int RECORDER_SAMPLERATE = 8000; // 采样率
	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO; // 通道
	private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT; // 编码格式
	public Handler mHandler;
	private String mAudioID;
	private int mVolume;
	/**
	 * Starts at 80 and only grows; startVoice does not reset it, so the volume scale stays
	 * relative to the loudest reading seen in any recording.
	 */
	private int mMaxVolume = 80;

	private AudioRecord recorder = null;
	private Thread recordingThread = null;
	private volatile boolean isRecording = false;
	private long starttime = 0;

	/**
	 * 1024 shorts of 2 bytes each: 2048 bytes is both the AudioRecord buffer size and the size of
	 * each file write.
	 */
	int BufferElements2Rec = 1024;
	int BytesPerElement = 2;

	@Override
	public void init(Activity activity, Handler messageHandler) {
		mHandler = messageHandler;
	}

	@Override
	public void startVoice(String voiceID) {
		mVolume = 0;
		mHandler.post(new Runnable() {
			public void run() {

				mVolume = 0;
				mNowVolume = 0;
				starttime = System.currentTimeMillis();
				MyVoiceSystemImp.this.startRecording();
				mHandler.post(mUpdateMicStatusTimer);
			}
		});
	}

	@Override
	public void cancelVoice() {
		mHandler.post(new Runnable() {
			public void run() {
				MyVoiceSystemImp.this.stopRecording();
			}
		});
	}

	@Override
	public void finishVoice() {
		mHandler.post(new Runnable() {
			public void run() {
				MyVoiceSystemImp.this.stopRecording();

				// Recordings shorter than 800 ms are rejected and the gain step never runs.
				if (System.currentTimeMillis() - starttime >= 800) {
					Message msg = Message.obtain(mHandler,
							262);
					mHandler.sendMessage(msg);
				} else {
					UnityPlayer.UnitySendMessage("GameApp", "OnMessage",
							"onVoiceEvent;3;;");
				}
			}
		});
	}

	private void startRecording() {
		// A recording still running is ended first, so only one writer uses the file.
		stopRecording();
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
				RECORDER_SAMPLERATE, RECORDER_CHANNELS,
				RECORDER_AUDIO_ENCODING, BufferElements2Rec * BytesPerElement);

		recorder.startRecording();
		isRecording = true;
		recordingThread = new Thread(new Runnable() {
			public void run() {
				writeAudioDataToFile();
			}
		}, "AudioRecorder Thread");
		recordingThread.start();
	}

	/**
	 * Low byte first (little-endian): 0x1234 becomes 0x34, 0x12. It also zeroes the source array,
	 * which is summed in full on the next read.
	 */
	private byte[] short2byte(short[] sData) {
		int shortArrsize = sData.length;
		byte[] bytes = new byte[shortArrsize * 2];
		for (int i = 0; i < shortArrsize; i++) {
			bytes[i * 2] = (byte) (sData[i] & 0x00FF);
			bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
			sData[i] = 0;
		}
		return bytes;
	}

	private void writeAudioDataToFile() {
		String filePath = MyVoiceManager.getInstance().getAudioPCMPath();
		short sData[] = new short[BufferElements2Rec];
		FileOutputStream os;
		try {
			// Creates the "voice/" folder under the data path so the stream can open.
			new File(filePath).getParentFile().mkdirs();
			os = new FileOutputStream(filePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// If the file cannot be opened, error 258 is sent and nothing is recorded to disk.
			Message msg = Message.obtain(mHandler, 258);
			mHandler.sendMessage(msg);
			return;
		}

		while (isRecording) {
			// reads the microphone samples as 16-bit values
			int r = recorder.read(sData, 0, BufferElements2Rec);
			long v = 0;
			// 将 buffer 内容取出，进行平方和运算
			for (int i = 0; i < sData.length; i++) {
				// Each square fits in an int (at most 2^30). If all 1024 samples are 100, the sum
				// is 10,240,000; divided by r = 1024 that gives 10,000, and 10·log10 gives 40.
				v += sData[i] * sData[i];
			}
			// 平方和除以数据总长度，得到音量大小。
			double volume = 10 * Math.log10(v / (double) r);
			mNowVolume = volume;
			try {
				byte bData[] = short2byte(sData);
				os.write(bData, 0, BufferElements2Rec * BytesPerElement);

			} catch (IOException e) {
				e.printStackTrace();
				Message msg = Message.obtain(mHandler,
						258);
				mHandler.sendMessage(msg);
				break;
			}
		}

		try {
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
			Message msg = Message.obtain(mHandler, 258);
			mHandler.sendMessage(msg);
		}
	}

	double mNowVolume = 0;
	/**
	 * Reschedules itself every 200 ms until isRecording is cleared. A reading of 40 against a max
	 * of 80 sends 15; a reading of 100 raises the max to 100 and sends 30. A zero reading sends
	 * nothing.
	 */
	private Runnable mUpdateMicStatusTimer = new Runnable() {
		public void run() {
			if (isRecording) {
				int vuSize = (int) mNowVolume;

				if (vuSize != 0) {
					mMaxVolume = Math.max(vuSize, mMaxVolume);
					mVolume = (int) ((vuSize / (float) mMaxVolume) * 30);
					mHandler.sendEmptyMessage(260);
				}

				mHandler.postDelayed(mUpdateMicStatusTimer, 200);
			}
		}
	};

	/**
	 * join blocks the Handler thread until the writer's current read returns.
	 */
	private void stopRecording() {
		if (recorder != null) {
			// The flag is cleared first and the writer is waited for: it leaves after its current
			// read and closes the file before the recorder is released.
			isRecording = false;
			try {
				recordingThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			recorder.stop();
			recorder.release();
			recorder = null;
			recordingThread = null;
		}
	}

	@Override
	public String getTextResult() {
		// Fixed text, sent as the third field of the 257 event.
		return "systemvoice";
	}

	@Override
	public int getVolume() {
		return mVolume;
	}

	@Override
	public int getMaxVolume() {
		return mMaxVolume;
	}

}
