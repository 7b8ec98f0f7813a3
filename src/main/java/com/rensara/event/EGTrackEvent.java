/*
 * Public entry point for tracking. initTrack checks the AF flag and starts AppsFlyer with the key
 * set by setAfKey. egTrackEvent and trackPurchase then forward to AF and save a local count under
 * the event name or order id. Both trackers read the flag that initTrack cached, so nothing is
 * tracked until initTrack has run with the flag on.
 */
package com.rensara.event;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.sdk.mgr.EGPayMgr;

import java.util.Map;

public class EGTrackEvent {
    public static final String ADJUST_MODEL_SANDBOX = "eg_sandbox";

    private static EGTrackEvent mEGTrackEvent;
    private Context context;
    public Map<String, String> mAdjustEventMap;//拓展用
    public Map<String, String> mAfEventMap;//拓展用
    /**
     * Stays empty until setAfKey is called; initTrack will not start AppsFlyer while the key is
     * empty, so setAfKey must come first.
     */
    private String afDevKey = "";

    private EGTrackEvent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static EGTrackEvent getInstance(Context context) {
        if (mEGTrackEvent == null) {
            synchronized (EGTrackEvent.class) {
                if (mEGTrackEvent == null) {
                    mEGTrackEvent = new EGTrackEvent(context);
                }
            }
        }
        return mEGTrackEvent;
    }

    //拓展接口 可设置key值
    public void setAfKey( String devKey) {
        afDevKey=devKey;
    }

    public void initTrack(Application app) {

        // isAfOpen both reads the metadata flag and caches it for the later getIsAfOpen checks.
        if (AF.getInstance(context).isAfOpen()) {
            //初始化开发者的key
            Log.e(TAG, "initTrack");
            if (TextUtils.isEmpty(afDevKey)) {
                Log.e(TAG, "initTrack: devKey can not be null or Empty String ！");
                return;
            }
            AF.getInstance(context).initAF(afDevKey, app);
        }

    }

    private static final String TAG = "EGTrackEvent";

    public void egTrackEvent(String egEVentName) {
        if (AF.getInstance(context).getIsAfOpen()) {
            //af
            AF.getInstance(context).trackAf(egEVentName);
            logEventBySava(egEVentName);

        }
    }


    public void trackPurchase() {
        if (AF.getInstance(context).getIsAfOpen()) {

            // If pay info is absent, both ids stay empty strings; a missing key in the map leaves
            // that id null.
            Map<String, String> payInfo = EGPayMgr.getInstance().mPayInfo;
            String order_id = "";
            String goods_Id = "";
            if (payInfo != null) {
                try {
                    order_id = payInfo.get("order_id");
                    goods_Id = payInfo.get("goods_id");
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            AF.getInstance(context).afTrackPurchase(order_id, goods_Id);
            // The order id, not a fixed event name, is used as the count key for purchases.
            logEventBySava(order_id);
        }
    }

    private void logEventBySava(String egEVentName) {
        Activity activity = EGSDKImpl.getInstance().getContext();
        // The count is saved only while the SDK's activity exists and is not finishing.
        if (activity != null && !activity.isFinishing()) {
            SDKCount.saveSdkCount(activity, egEVentName);
        }
    }

}
