package com.belsavio.utils;

import android.os.Handler;
import android.util.Log;

import be.tarsos.dsp.AudioEvent;
import be.tarsos.dsp.AudioProcessor;
import be.tarsos.dsp.io.TarsosDSPAudioFormat;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the processed samples as 16-bit little-endian PCM to a file, each sample once although
 * the dispatcher's buffers overlap. When processing finishes the file is closed and message 261
 * starts the AMR conversion.
 */
public class MyPCMWriter implements AudioProcessor {
	private final Handler mHandler;
	private FileOutputStream mOut;

	public MyPCMWriter(TarsosDSPAudioFormat format, String path, Handler handler) throws IOException {
		mHandler = handler;
		mOut = new FileOutputStream(path);
	}

	@Override
	public boolean process(AudioEvent audioEvent) {
		float[] samples = audioEvent.getFloatBuffer();
		int from = audioEvent.getOverlap();
		byte[] bytes = new byte[(samples.length - from) * 2];
		for (int i = from; i < samples.length; i++) {
			int value = Math.round(samples[i] * 32768f);
			value = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
			bytes[(i - from) * 2] = (byte) (value & 0xFF);
			bytes[(i - from) * 2 + 1] = (byte) (value >> 8);
		}
		try {
			mOut.write(bytes);
		} catch (IOException e) {
			Log.e(Common.TAG, "MyPCMWriter " + e);
			return false;
		}
		return true;
	}

	@Override
	public void processingFinished() {
		try {
			mOut.close();
		} catch (IOException e) {
			Log.e(Common.TAG, "MyPCMWriter close " + e);
		}
		mHandler.sendEmptyMessage(261);
	}
}
