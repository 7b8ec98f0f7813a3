/*
 * Records numbered SDK events and posts them to the data server, keyed by a server-issued gene id.
 * Each logEgEvent call either sends the event alone or, if earlier events are waiting to be
 * resent, queues it with them and posts the whole set as a batch. With no gene id yet, it queues
 * the event and requests an id. Separate helpers keep per-file sets of event timestamps for the AF
 * event and AF purchase flows. initEgEvent must run first, since it sets the context the other
 * paths use.
 */
package com.rensara.event;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.utils.DateTimeUtils;
import com.rensara.utils.EGUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EGEvent {

    @SuppressLint("StaticFieldLeak")
    private static EGEvent mEGEvent;
    private Context mContext;

    private EGEvent() {
    }

    public static EGEvent getInstance() {
        if (mEGEvent == null) {
            synchronized (EGEvent.class) {
                if (mEGEvent == null) {
                    mEGEvent = new EGEvent();
                }
            }
        }
        return mEGEvent;
    }

    public void initEgEvent(Activity context) {

        // Keeps the application context and starts the gene id request early, so the id may be
        // stored before the first event.
        mContext = context.getApplicationContext();
        getGenDeviceId(mContext);
    }

    private final static String TAG="EGEvent";

    public void logEgEvent(final int key) {

        // This string timestamp is the value both stored and sent for the event.
        final String currentUnixTimestamp = String.valueOf(DateTimeUtils.getCurrentUnixTimestamp());

        EGUtil.log(TAG,"eg sdk event..." + key + " time " + currentUnixTimestamp);


        String gen_id = SDKCount.getGeneId(mContext);
        // Without a gene id the event cannot be sent, so it is queued for resend and a new id is
        // requested; it goes out in a later batch once an id is stored.
        if (gen_id == null || TextUtils.isEmpty(gen_id)) {
            //重传标记
            saveReupEvent(mContext, String.valueOf(key), currentUnixTimestamp);
            //获取
            getGenDeviceId(mContext);
            return;
        }
        //检测是否需要重传上一次
        Map<String, Set<String>> allReupEvent = SDKCount.getAllReupEvent(mContext);
        // When events are waiting, this one joins the queue first, so the batch below sends old
        // and new events in one request.
        if (allReupEvent.size() > 0) {
            //保存需要上传的数据
            saveReupEvent(mContext, String.valueOf(key), currentUnixTimestamp);
            //重传上次上传失败的数据
            reUpDataEvents(key, mContext, currentUnixTimestamp, gen_id);
        } else {
            //直接上传
            upDataEvent(key, mContext, currentUnixTimestamp, gen_id);
        }

    }

    private void reUpDataEvents(final int key, final Context context, final String currentUnixTimestamp, String gen_id) {


        // The queue is read again here so the batch includes the event that logEgEvent just saved.
        Map<String, Set<String>> allReupEvent = SDKCount.getAllReupEvent(context);
        String json_params = EventParesJson.jsonFromEvents(allReupEvent);
        // jsonFromEvents returns null only when building the JSON fails; an empty map gives "[]"
        // and is still posted.
        if (json_params != null) {
            EventNetwork.getInstance().doBatchUpData(json_params, gen_id, context, new NetWorkMgr.EGNetCallBack() {
                @Override
                public void onResult(final int code, final NetWorkMgr.NetworkResult resultObj) {
                    // Success clears the whole resend queue; on failure this call's event is saved
                    // again, and the earlier queued events are still stored.
                    if (code == 0) {
                        SDKCount.clearEvents(context);
                    } else {
                        saveReupEvent(context, String.valueOf(key), currentUnixTimestamp);
                    }
                }
            });
        }
    }

    private void upDataEvent(final int key, final Context context, final String currentUnixTimestamp, String gen_id) {
        EventNetwork.getInstance().doUpData(key, currentUnixTimestamp, gen_id,
                context, new NetWorkMgr.EGNetCallBack() {
                    @Override
                    public void onResult(int code, NetWorkMgr.NetworkResult resultObj) {
                        // Only codes -200 and -1 queue the event for resend; code 0 and any other
                        // error code drop it.
                        if (code == -200 || code == -1) {
                            //断网
                            saveReupEvent(context, String.valueOf(key), currentUnixTimestamp);

                        }
                    }

                });
    }

    /**
     * Example: key "5" stored with {"100"} and a call at "160" saves {"100","160"} under "5"; a
     * key not yet stored starts with an empty set.
     */
    private void saveReupEvent(Context context, String eventKey, String currentUnixTimestamp) {
        Map<String, Set<String>> allReupEvent = SDKCount.getAllReupEvent(context);
        Set<String> reUpEvent;
        if (allReupEvent.containsKey(eventKey)) {
            reUpEvent = SDKCount.getReupEvent(context, eventKey);
        } else {
            reUpEvent = new HashSet<>();
        }
        reUpEvent.add(currentUnixTimestamp);
        SDKCount.saveReupEvent(context, eventKey, reUpEvent);
    }

    /**
     * 获取gen id
     */
    private void getGenDeviceId(final Context context) {
        // No request is made when an id is already stored, so repeated calls only read storage.
        String gen_id = SDKCount.getGeneId(context);

        if (!TextUtils.isEmpty(gen_id)) {
            return;
        }
        EventNetwork.getInstance().doGetGenId(new NetWorkMgr.EGNetCallBack() {
            @Override
            public void onResult(int code, NetWorkMgr.NetworkResult resultObj) {
                // The id is result.gene_id from the reply, which parserPostJson copies into
                // resultObj.result on code 0.
                if (code == 0)
                    SDKCount.saveGeneId(context, resultObj.result);
            }

        });
    }


    String getPlatMode() {
        // Device model and OS release are sent as pm and v with every data-server upload.
        return Build.MODEL;

    }

    String getOsVersion() {
        return Build.VERSION.RELEASE;
    }


    private void saveNeedReUpEvent(Context context, String event, String currentUnixTimestamp, String preferenceName) {
        // Same merge as saveReupEvent, but against the named preference file rather than the
        // resend queue.
        Map<String, Set<String>> allReupEvent = SDKCount.getSetEvent(context, preferenceName);
        Set<String> reUpEvent;
        if (allReupEvent.containsKey(event)) {
            reUpEvent = allReupEvent.get(event);
        } else {
            reUpEvent = new HashSet<>();
        }
        reUpEvent.add(currentUnixTimestamp);
        SDKCount.saveEventSetByPref(context, event, reUpEvent, preferenceName);
    }

    /**
     * Adds the timestamp to the event's set only in the returned map and leaves the file
     * unchanged; an empty event name returns the stored map as it is.
     */
    private Map<String, Set<String>> getEvent2Upload(Context context, String event, String currentUnixTimestamp, String preferenceName) {
        Map<String, Set<String>> allReupEvent = SDKCount.getSetEvent(context, preferenceName);
        if (!TextUtils.isEmpty(event)) {
            Set<String> reUpEvent;
            if (allReupEvent.size() > 0 && allReupEvent.containsKey(event)) {
                reUpEvent = allReupEvent.get(event);
            } else {
                reUpEvent = new HashSet<>();
            }
            reUpEvent.add(currentUnixTimestamp);
            allReupEvent.put(event, reUpEvent);
        }
        return allReupEvent;
    }

    void saveAfReUpEvent(Context context, String eventKey, String currentUnixTimestamp) {
        // These wrappers bind the two helpers to the AF event file and the AF purchase file.
        saveNeedReUpEvent(context, eventKey, currentUnixTimestamp, SDKCount.EG_AF_EVENT_FILE);
    }

    Map<String, Set<String>> getAfEvent2Upload(Context context, String event, String currentUnixTimestamp) {
        return getEvent2Upload(context, event, currentUnixTimestamp, SDKCount.EG_AF_EVENT_FILE);
    }

    void saveAfPurReUpEvent(Context context, String eventKey, String currentUnixTimestamp) {
        saveNeedReUpEvent(context, eventKey, currentUnixTimestamp, SDKCount.EG_AF_PUR_EVENT_FILE);
    }

    Map<String, Set<String>> getAfPurEvent2Upload(Context context, String event, String currentUnixTimestamp) {
        return getEvent2Upload(context, event, currentUnixTimestamp, SDKCount.EG_AF_PUR_EVENT_FILE);
    }

}
