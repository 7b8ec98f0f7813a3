/*
 * Wraps the iFlytek cloud SpeechRecognizer so a Unity game can record speech, read microphone
 * volume and get a dictation transcript. init must run first: it sets up the SDK, stores the
 * handler and builds the recognizer once. startVoice, cancelVoice and finishVoice post their
 * recognizer work onto that handler's thread. The recognizer listener updates the volume fields
 * and buffers each partial result under its sn key, then joins them into mAudioResult on the last
 * one. The handler gets numeric what-codes, errors go straight to Unity, and callers poll the
 * three getters.
 */
package com.belsavio.utils;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.Setting;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MyVoiceXunfeiImp implements MyVoiceInterface {
    /**
     * Assigned in init; every posted runnable and status message goes through it, so init must
     * precede startVoice, cancelVoice and finishVoice.
     */
    public Handler mHandler;

    private String mAudioID;
    private String mAudioResult;
    private SpeechRecognizer mIat;

    private int mVolume;
    private int mMaxVolume;

    public static String TAG = "GameAdventure";


    @Override
    public void init(Activity activity, Handler messageHandler) {
        SpeechUtility.createUtility(activity, "appid=YOUR_APP_ID");
        Setting.setLocationEnable(false);
        mHandler = messageHandler;

        // Repeated init calls keep the existing recognizer instead of building a second one.
        if (mIat == null) {
            mIat = SpeechRecognizer.createRecognizer(activity, mInitListener);
            Log.e(TAG, "TSTS initAudio");
        }
    }

    /**
     * 初始化监听器。
     */
    private InitListener mInitListener = new InitListener() {

        @Override
        public void onInit(int code) {
            // Only a non-zero code is logged; the init outcome is neither stored nor acted on.
            if (code != 0) {
                Log.d(TAG, "TSTS SpeechRecognizer init() code = " + code);
            }
        }
    };

    @Override
    public void startVoice(String voiceid) {
        // Session state is reset before posting, so getters report an empty text and zero volume
        // until callbacks arrive; mMaxVolume is reset later, inside the runnable.
        mAudioID = voiceid;
        mAudioResult = "";
        mVolume = 0;
        mIatResults.clear();

        mHandler.post(new Runnable() {
            @Override
            public void run() {

                mMaxVolume = 0;

                String voicepath = MyVoiceManager.getInstance().getAudioPCMPath();

                // setParam first clears all parameters, so the audio path must be set after it or
                // it would be wiped.
                setParam();

                // If a session is already running, nothing is started and no failure message is
                // sent.
                if (!mIat.isListening()) {


                    mIat.setParameter("asr_audio_path", voicepath);


                    int ret = mIat.startListening(mRecognizerListener);


                    Log.d(TAG, "TSTS startListening result : " + ret);

                    // A non-zero return from startListening is reported to the handler as what
                    // 258.
                    if (ret != 0) {
                        Message msg = Message.obtain(mHandler, 258);
                        mHandler.sendMessage(msg);
                    }
                }
            }
        });
    }

    @Override
    public void cancelVoice() {
        Log.d(TAG, "TSTS cancelVoice ");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mIat.isListening()) {
                    Log.d(TAG, "TSTS mIat.cancel() ");
                    // cancel ends the session without going through onResult, so mAudioResult
                    // keeps the empty value set by startVoice.
                    mIat.cancel();
                }
            }
        });
    }

    @Override
    public void finishVoice() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mIat.isListening()) {
                    Log.d(TAG, "TSTS mIat.stopListening() ");
                    // stopListening ends recording, and the last result can still come through
                    // onResult with isLast.
                    mIat.stopListening();
                }
            }
        });
    }


    /**
     * LinkedHashMap keeps insertion order, so the final text follows arrival order; a repeated sn
     * replaces its text but keeps its first position.
     */
    private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();
    /**
     * 识别回调。
     */
    private RecognizerListener mRecognizerListener = new RecognizerListener() {

        @Override
        public void onVolumeChanged(int volume, byte[] arg1) {
            mVolume = volume;
            // Tracks the peak since the session reset, e.g. volumes 3, 12, 7 give 12; each change
            // also sends what 260.
            mMaxVolume = Math.max(mVolume, mMaxVolume);
            mHandler.sendEmptyMessage(260);
        }

        @Override
        public void onBeginOfSpeech() {

        }

        @Override
        public void onEndOfSpeech() {

        }

        @Override
        public void onResult(RecognizerResult recognizerResult, boolean isLast) {
            if (recognizerResult != null) {

                String text = parseIatResult(recognizerResult.getResultString());
                String sn = null;
                try {
                    JSONObject resultJson = new JSONObject(recognizerResult.getResultString());
                    sn = resultJson.optString("sn");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The key comes from a second parse of the same JSON; the text comes from
                // parseIatResult.
                mIatResults.put(sn, text);

                Log.d(TAG, "TSTS recognizer result" + text);

                // The chunks are joined with no separator, e.g. sn 1 "ni" and sn 2 "hao" give
                // "nihao".
                if (isLast) {
                    StringBuffer resultBuffer = new StringBuffer();
                    for(String key : mIatResults.keySet()) {
                        resultBuffer.append(mIatResults.get(key));
                    }

                    mAudioResult = resultBuffer.toString();

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mHandler.sendEmptyMessage(262);
                        }
                    });
                }
            } else {
                Log.d(TAG, "TSTS recognizer result : null");
                mAudioResult = "";

            }
        }

        @Override
        public void onError(SpeechError error) {
            Log.d(TAG, "TSTS onError Code : " + error.getErrorCode());
            // These two codes send Unity an event whose second field is 3, and every other code
            // sends 2.
            if (error.getErrorCode() == 25120 || error.getErrorCode() == 10118) {
                UnityPlayer.UnitySendMessage("GameApp", "OnMessage", "onVoiceEvent;3;;");
            } else {
                UnityPlayer.UnitySendMessage("GameApp", "OnMessage", "onVoiceEvent;2;;");
            }

        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

        }
    };

    /**
     * 参数设置
     */
    public void setParam() {
        // 清空参数
        mIat.setParameter("params", null);


        mIat.setParameter("request_audio_focus", "false");
        // 设置听写引擎
        mIat.setParameter("engine_type", "cloud");
        // 设置返回结果格式
        mIat.setParameter("result_type", "json");

        // With this fixed value the else branch runs, setting zh_cn with the mandarin accent.
        String language = "mandarin";
        if (language.equals("en_us")) {
            // 设置语言
            mIat.setParameter("language", "en_us");
        } else {
            // 设置语言
            mIat.setParameter("language", "zh_cn");
            // 设置语言区域
            mIat.setParameter("accent", language);
        }


        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        mIat.setParameter("vad_bos", "5000");
        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
        mIat.setParameter("vad_eos", "1500");
        // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        mIat.setParameter("asr_ptt", "0");
        // 设置语音输入超时时间ms
        mIat.setParameter("speech_timeout", "30000");

        mIat.setParameter("domain", "iat");
        mIat.setParameter("asr_dwa", "0");
        mIat.setParameter("text_encoding", "utf-8");
        mIat.setParameter("sample_rate", "8000");
    }

    /**
     * Appends the first candidate w from each cw entry of ws, e.g.
     * {"ws":[{"cw":[{"w":"a"}]},{"cw":[{"w":"b"}]}]} gives "ab"; on any exception it returns what
     * was appended so far, which is "" if ws is missing.
     */
    public static String parseIatResult(String json) {
        StringBuffer ret = new StringBuffer();
        try {
            JSONTokener tokener = new JSONTokener(json);
            JSONObject joResult = new JSONObject(tokener);

            JSONArray words = joResult.getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                // 转写结果词，默认使用第一个结果
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                JSONObject obj = items.getJSONObject(0);
                ret.append(obj.getString("w"));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret.toString();
    }

    @Override
    public String getTextResult() {
        // Null before any startVoice, then "" until the last result of the session is joined.
        return mAudioResult;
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
