/*
 * Stand-in for iFlytek's speech recognizer (a speech service, not rebuilt). While listening it
 * records the microphone as 16-bit mono PCM to the "asr_audio_path" parameter and reports the
 * volume (0 to 30); recognition itself is not rebuilt, so stopListening ends with one last result
 * that holds no words. Callbacks arrive on the main thread, as the SDK's do.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the SDK, this recognizer has no engine at all: it only records audio and hands back empty
 * results.
 */
public class SpeechRecognizer {
    public static final int ERROR_AUDIO_RECORD = 20006;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final Map<String, String> mParams = new HashMap<String, String>();
    private volatile boolean mListening;
    private Thread mRecording;
    private RecognizerListener mListener;

    private SpeechRecognizer() {
    }

    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // Always reports code 0, where the SDK passes a failure code if its engine fails
                // to start.
                listener.onInit(0);
            }
        });
        return new SpeechRecognizer();
    }

    /**
     * "params" with a null value clears every parameter.
     */
    public boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            mParams.clear();
        } else {
            mParams.put(key, value);
        }
        return true;
    }

    public boolean isListening() {
        return mListening;
    }

    public int startListening(RecognizerListener listener) {
        mListener = listener;
        final String path = mParams.get("asr_audio_path");
        final int rate = mParams.containsKey("sample_rate") ? Integer.parseInt(mParams.get("sample_rate")) : 16000;
        mListening = true;
        mRecording = new Thread(new Runnable() {
            public void run() {
                record(path, rate);
            }
        }, "iFlytek recorder");
        mRecording.start();
        // Always returns 0, where the SDK returns an error code; here a recording failure arrives
        // only later, through onError.
        return 0;
    }

    private void record(String path, int rate) {
        AudioRecord recorder = null;
        try {
            File file = new File(path);
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, 2048);
            recorder.startRecording();
            post(new Runnable() {
                public void run() {
                    mListener.onBeginOfSpeech();
                }
            });
            short[] samples = new short[512];
            byte[] bytes = new byte[samples.length * 2];
            while (mListening) {
                int n = recorder.read(samples, 0, samples.length);
                if (n <= 0) {
                    continue;
                }
                double sum = 0;
                for (int i = 0; i < n; i++) {
                    bytes[i * 2] = (byte) samples[i];
                    bytes[i * 2 + 1] = (byte) (samples[i] >> 8);
                    sum += samples[i] * (double) samples[i];
                }
                out.write(bytes, 0, n * 2);
                final int volume = (int) Math.max(0, Math.min(30, 10 * Math.log10(sum / n) / 3));
                post(new Runnable() {
                    public void run() {
                        // The audio-data argument is always null here, while the SDK passes the
                        // recorded buffer.
                        mListener.onVolumeChanged(volume, null);
                    }
                });
            }
            out.close();
        } catch (final IOException e) {
            mListening = false;
            post(new Runnable() {
                public void run() {
                    mListener.onError(new SpeechError(ERROR_AUDIO_RECORD, e.toString()));
                }
            });
        } finally {
            if (recorder != null) {
                recorder.stop();
                recorder.release();
            }
        }
    }

    private void post(Runnable callback) {
        mMain.post(callback);
    }

    private void stopRecording() {
        mListening = false;
        if (mRecording != null) {
            try {
                mRecording.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mRecording = null;
        }
    }

    /**
     * Ends the recording, then gives the last result.
     */
    public void stopListening() {
        // The join blocks the caller until the recorder thread has closed the audio file, so the
        // file is complete before onEndOfSpeech arrives.
        stopRecording();
        post(new Runnable() {
            public void run() {
                mListener.onEndOfSpeech();
                mListener.onResult(new RecognizerResult("{\"sn\":1,\"ls\":true,\"bg\":0,\"ed\":0,\"ws\":[]}"), true);
            }
        });
    }

    public void cancel() {
        stopRecording();
    }
}
