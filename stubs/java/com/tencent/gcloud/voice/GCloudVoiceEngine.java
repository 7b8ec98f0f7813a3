/*
 * Stand-in for the GCloud voice chat engine (a voice-chat service, not rebuilt). Every call
 * answers 0 and is logged under "GCloudVoice"; joining and quitting a room succeed locally and,
 * as with the engine, their results reach the notify only from Poll().
 */
package com.tencent.gcloud.voice;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;

public class GCloudVoiceEngine {
    private static final String TAG = "GCloudVoice";
    private static final GCloudVoiceEngine instance = new GCloudVoiceEngine();
    private static final int MEMBER_ID = 1;

    private final ConcurrentLinkedQueue<Runnable> mPending = new ConcurrentLinkedQueue<Runnable>();
    private IGCloudVoiceNotify mNotify;

    public static GCloudVoiceEngine getInstance() {
        return instance;
    }

    private int call(String what) {
        Log.i(TAG, what);
        return 0;
    }

    public int init(Context context, Activity activity) {
        return call("init");
    }

    public int SetAppInfo(String appID, String appKey, String openID) {
        return call("SetAppInfo " + appID + " " + openID);
    }

    public int Init() {
        return call("Init");
    }

    public int SetNotify(IGCloudVoiceNotify notify) {
        mNotify = notify;
        return call("SetNotify");
    }

    /**
     * Delivers the results of the joins and quits made since the last poll.
     */
    public int Poll() {
        for (Runnable result; (result = mPending.poll()) != null; ) {
            result.run();
        }
        return 0;
    }

    public int SetMode(int mode) {
        return call("SetMode " + mode);
    }

    public int JoinTeamRoom(final String roomName, int msTimeout) {
        return join(roomName);
    }

    public int JoinNationalRoom(final String roomName, int role, int msTimeout) {
        return join(roomName);
    }

    private int join(final String roomName) {
        mPending.add(new Runnable() {
            public void run() {
                mNotify.OnJoinRoom(0, roomName, MEMBER_ID);
            }
        });
        return call("JoinRoom " + roomName);
    }

    public int QuitRoom(final String roomName, int msTimeout) {
        mPending.add(new Runnable() {
            public void run() {
                mNotify.OnQuitRoom(0, roomName);
            }
        });
        return call("QuitRoom " + roomName);
    }

    public int OpenMic() {
        return call("OpenMic");
    }

    public int CloseMic() {
        return call("CloseMic");
    }

    public int OpenSpeaker() {
        return call("OpenSpeaker");
    }

    public int CloseSpeaker() {
        return call("CloseSpeaker");
    }

    public int Resume() {
        return call("Resume");
    }

    public int Pause() {
        return call("Pause");
    }
}
