/*
 * Builds request parameters for each upload kind and posts them through EGTurAsyncTask. The three
 * request helpers differ only in what they add before posting: the advertising id as
 * "advertising_id" for AF calls, as "d_id" for data-server calls, or nothing for the gene id call.
 * The first two helpers also sign the parameters. Each reply string is parsed by EventParesJson
 * and handed with its code to the callback from inside the same runnable.
 */
package com.rensara.event;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.utils.EGHttpUtil;
import com.rensara.utils.EGTurAsyncTask;
import com.rensara.utils.EGUtil;

import java.util.HashMap;
import java.util.Map;

public class EventNetwork  {

    private static EventNetwork mInstance;
    private static String TAG = "EventNetwork";

    public static EventNetwork getInstance() {
        if (mInstance == null) {
            // Created on first use by getInstance.
            mInstance = new EventNetwork();
        }
        return mInstance;
    }

    private void doReqForEGNetCallByAf(final EGHttpUtil.Method method, final String url,
                                       final Map<String, String> params, final NetWorkMgr.EGNetCallBack egNetCallBack) {
        // Id lookup, signing, post and callback all run in the runnable given to runAsyncParallel,
        // so the callback runs wherever that task runs.
        EGTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {

                // AF requests send the advertising id as advertising_id; the rest matches
                // doReqForEGNetCall.
                addAdvertiseId(params, "advertising_id");

                String result = null;
                NetWorkMgr.NetworkResult resultObj = null;
                if (method == EGHttpUtil.Method.POST) {
                    result = EGHttpUtil.doPost(url, params);
                    resultObj = EventParesJson.parserPostJson(result);
                }
                EGUtil.log(TAG, "doReqForEGNetCall " + url + " " + result);
                // parserPostJson returns an object for every reply, so for a POST the callback
                // fires whenever one was given, with code 0 on success.
                if (egNetCallBack != null && resultObj != null) {
                    egNetCallBack.onResult(resultObj.code, resultObj);
                }
            }
        });
    }


    private void doReqForEGNetCall(final EGHttpUtil.Method method, final String url,
                                   final Map<String, String> params, final NetWorkMgr.EGNetCallBack egNetCallBack) {
        EGTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                // Data-server requests send the advertising id as d_id.
                addAdvertiseId(params, "d_id");

                String result = null;
                NetWorkMgr.NetworkResult resultObj = null;
                if (method == EGHttpUtil.Method.POST) {
                    result = EGHttpUtil.doPost(url, params);
                    resultObj = EventParesJson.parserPostJson(result);
                }
                EGUtil.log(TAG, "doReqForEGNetCall " + url + " " + result);
                if (egNetCallBack != null && resultObj != null) {
                    egNetCallBack.onResult(resultObj.code, resultObj);
                }
            }
        });
    }

    private void doReqForEGNetCallNoAdid(final EGHttpUtil.Method method, final String url,
                                         final Map<String, String> params, final NetWorkMgr.EGNetCallBack egNetCallBack) {
        // Used only for the gene id request, whose params are signed by doGetGenId before this
        // call.
        EGTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {

                String result = null;
                NetWorkMgr.NetworkResult resultObj = null;
                if (method == EGHttpUtil.Method.POST) {
                    result = EGHttpUtil.doPost(url, params);
                    resultObj = EventParesJson.parserPostJson(result);
                }
                EGUtil.log(TAG, "doReqForEGNetCall " + url + " " + result);
                if (egNetCallBack != null && resultObj != null) {
                    egNetCallBack.onResult(resultObj.code, resultObj);
                }
            }
        });
    }


    private void addAdvertiseId(Map<String, String> params, String adver_key) {

        Activity activity = EGSDKImpl.getInstance().getContext();

        final String advertiseIdInThread = EGUtil.getAdvertiseIdInThread(activity);
        // The id is put in before signing so the sign covers it; sign is added last, so it is not
        // part of its own input.
        params.put(adver_key, advertiseIdInThread);
        String sign = EGUtil.getMd5Sign(params);
        params.put("sign", sign);
    }


    /**
     * 上传数据
     */

    void doUpData(int key, String currentUnixTimestamp, String gen_id,
                  Context context, NetWorkMgr.EGNetCallBack callBack) {
        // Fields: sgid is the gene id, key is the event number, app and c are the app and channel
        // ids, cp is fixed at "0", pm is the model, v is the OS release and t is the timestamp;
        // d_id and sign are added later.
        Map<String, String> params = new HashMap<>();
        EGEvent mgr = EGEvent.getInstance();
        EGSDKImpl egsdkIml = EGSDKImpl.getInstance();
        params.put("sgid", gen_id);

        params.put("key", String.valueOf(key));
        params.put("app", egsdkIml.getAppId());//appid  eg sdk 提供的
        params.put("c", egsdkIml.CHANNEL_ID);
        params.put("cp", "0");
        params.put("pm", mgr.getPlatMode());
        params.put("v", mgr.getOsVersion());
        params.put("t", currentUnixTimestamp);

        doReqForEGNetCall(EGHttpUtil.Method.POST,
                EventConfig.EVENT_DATA_UP_URL, params, callBack);


    }

    /**
     * 获取GEN ID
     *
     * @param callback 回调
     */
    void doGetGenId(NetWorkMgr.EGNetCallBack callback) {
        Map<String, String> params = new HashMap<>();
        // The request carries only a sign computed over an empty map.
        String sign = EGUtil.getMd5Sign(params);
        params.put("sign", sign);
        doReqForEGNetCallNoAdid(EGHttpUtil.Method.POST, EventConfig.EVENT_GET_GENE_ID_URL, params, callback);
    }

    /**
     * 批量上传数据
     */
    void doBatchUpData(String json_params, String gen_id, Context context,
                       NetWorkMgr.EGNetCallBack callback) {

        Map<String, String> params = new HashMap<>();
        EGSDKImpl instance = EGSDKImpl.getInstance();
        EGEvent eventMgr = EGEvent.getInstance();

        // Same identity fields as doUpData but without key and t; the events JSON array carries
        // each key with its own time.
        params.put("sgid", gen_id);
        params.put("app", instance.getAppId());
        params.put("c", instance.CHANNEL_ID);
        params.put("cp", "0");
        params.put("pm", eventMgr.getPlatMode());
        params.put("v", eventMgr.getOsVersion());
        params.put("events", json_params);
        doReqForEGNetCall(EGHttpUtil.Method.POST, EventConfig.EVENT_BATCH_UP_URL, params, callback);
    }

    /**
     * 上传关于af的 点
     */
    void doUploadAfEvent(Context context,
                         String appsFlyerUID, String json_params, NetWorkMgr.EGNetCallBack callBack) {
        Map<String, String> params = new HashMap<>();
        EGSDKImpl instance = EGSDKImpl.getInstance();

        // The AF server receives the app id, the AppsFlyer UID, the channel and the events JSON as
        // events_name_time.
        params.put("app_id", instance.getAppId());
        params.put("appsflyer_id", appsFlyerUID);
        params.put("events_name_time", json_params);
        params.put("app_channel", instance.CHANNEL_ID);

        doReqForEGNetCallByAf(EGHttpUtil.Method.POST,
                EventConfig.AF_UPLOAD_URL, params, callBack);

    }

    void doUploadAfPurEvent(Context context, String appsFlyerUID, String goods_id, String json_params,
                            NetWorkMgr.EGNetCallBack callBack) {

        Map<String, String> params = new HashMap<>();
        EGSDKImpl instance = EGSDKImpl.getInstance();

        params.put("app_id", instance.getAppId());
        params.put("appsflyer_id", appsFlyerUID);
        // good_id is left out when the goods id is null or empty.
        if (!TextUtils.isEmpty(goods_id)) {
            params.put("good_id",goods_id);
        }
        // Purchase events go as events_order_time to the "/order" URL.
        params.put("events_order_time", json_params);
        params.put("app_channel", instance.CHANNEL_ID);
        doReqForEGNetCallByAf(EGHttpUtil.Method.POST,
                EventConfig.AF_UPLOAD_PUR_URL, params, callBack);

    }

}
