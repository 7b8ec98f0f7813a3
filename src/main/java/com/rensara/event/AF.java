/*
 * Wraps the AppsFlyer library: it reads an on/off flag and a dev key from app metadata, starts
 * AppsFlyer, and sends named events and purchases to the SDK's own server along with the AppsFlyer
 * UID. Each send merges the current event with those still stored from earlier failed sends,
 * builds one JSON array and posts it. Success clears the stored file, and failure stores only the
 * current event. isAfOpen must run before getIsAfOpen is relied on, since only isAfOpen loads the
 * flag.
 */
package com.rensara.event;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AFLogger;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.utils.DateTimeUtils;
import com.rensara.utils.EGFileUtils;
import com.rensara.utils.EGPreference;
import com.rensara.utils.EGUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AF {
    /**
     * Shared instance; the context from the first getInstance call is the one kept, and contexts
     * passed later are ignored.
     */
    private static AF mAf;
    private Context context;
    private static String afOpenKey="egIsOpenAF";
    boolean isOpenAf = false;
    private static String afInitKey="afDevKey";
    private AF(Context context) {
        this.context = context.getApplicationContext();
    }

    public static AF getInstance(Context context) {
        if (mAf == null) {
            synchronized (AF.class) {
                if (mAf == null) {
                    mAf = new AF(context);
                }
            }
        }
        return mAf;
    }

    public void initAF(String devKey, Application application) {
        AppsFlyerLib.getInstance().setLogLevel(AFLogger.LogLevel.VERBOSE);
        AppsFlyerLib.getInstance().setDebugLog(true);

        // Only the install-conversion callbacks do anything, and they only log; the attribution
        // callbacks are empty.
        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {

            @Override
            public void onInstallConversionDataLoaded(Map<String, String> map) {
                for (String attrName : map.keySet()){
                    Log.d("AppsFlyer_4.8.13", "attribute: " + attrName + " = " + map.get(attrName));
                }
            }

            @Override
            public void onInstallConversionFailure(String s) {
                Log.d("AppsFlyer_4.8.13", "error: " + s);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {
            }

            @Override
            public void onAttributionFailure(String s) {
            }
        };
        AppsFlyerLib.getInstance().init(devKey, conversionDataListener, context);
        AppsFlyerLib.getInstance().startTracking(application);
    }


    void trackAf(final String eventName) {
        String uId = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
        final String currentUnixTimestamp = String.valueOf(DateTimeUtils.getCurrentUnixTimestamp());
        // Returns the stored events from the AF event file with this call's name and timestamp
        // added in memory; the current event is not written to the file here.
        Map<String, Set<String>> eventInfo = EGEvent.getInstance().getAfEvent2Upload(
                context, eventName, currentUnixTimestamp);
        // Example: stored {"login": {"100"}} and a new "login" at "160" give
        // [{"eventName":"login","eventTime":"100"},{"eventName":"login","eventTime":"160"}], in
        // set order.
        String json_params = EventParesJson.events2JsonArray(eventInfo, "eventName", "eventTime");
        // An empty string means there is nothing to send (no stored events and an empty name), so
        // no request is made.
        if (!TextUtils.isEmpty(json_params)) {
            EventNetwork.getInstance().doUploadAfEvent(context, uId, json_params, new NetWorkMgr.EGNetCallBack() {
                @Override
                public void onResult(int code, NetWorkMgr.NetworkResult resultObj) {
                    // Code 0 clears the whole file, including the earlier entries sent in this
                    // batch; any other code adds only this call's event, and older entries stay
                    // because they were never removed.
                    if (code == 0) {
                        //清除数据
                        EGPreference.clearFileByPref(context, SDKCount.EG_AF_EVENT_FILE);
                    } else {
                        //失败后再次上传失败时保存数据
                        EGEvent.getInstance().saveAfReUpEvent(context, eventName, currentUnixTimestamp);
                    }
                }

            });
        }
    }


    /**
     * Same flow as trackAf, keyed by order id in a separate purchase file; goods_id goes only into
     * the request and is not stored.
     */
    void afTrackPurchase(final String order_id, String goods_id) {
        String uId = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
        final String currentUnixTimestamp = String.valueOf(DateTimeUtils.getCurrentUnixTimestamp());
        Map<String, Set<String>> eventInfo = EGEvent.getInstance().getAfPurEvent2Upload(
                context, order_id, currentUnixTimestamp);
        // Example: order "A1" at "200" becomes [{"orderId":"A1","eventTime":"200"}]; an empty
        // order id with nothing stored yields "" and no request.
        String json_params = EventParesJson.events2JsonArray(eventInfo, "orderId", "eventTime");
        if (!TextUtils.isEmpty(json_params)) {
            EventNetwork.getInstance().doUploadAfPurEvent(context, uId,goods_id, json_params, new NetWorkMgr.EGNetCallBack() {
                @Override
                public void onResult(int code, NetWorkMgr.NetworkResult resultObj) {
                    if (code == 0) {
                        //清除数据
                        EGPreference.clearFileByPref(context, SDKCount.EG_AF_PUR_EVENT_FILE);
                    } else {
                        //失败后再次上传失败时保存数据
                        EGEvent.getInstance().saveAfPurReUpEvent(context, order_id, currentUnixTimestamp);
                    }
                }

            });
        }
    }


    void afTrackRegist(String registMathod, Map<String, Object> eventValue) {
        // Writes into the caller's map, so the map must be non-null and mutable.
        eventValue.put("af_registration_method", registMathod);
    }


    Map<String, String> getAfAllEventKey() {
        // The shared map on EGTrackEvent is created on first use, so getProperties2Map is given a
        // non-null map with the "af_event" name.
        if (EGTrackEvent.getInstance(context).mAfEventMap == null) {
            EGTrackEvent.getInstance(context).mAfEventMap = new HashMap<>();
        }
        return EGFileUtils.getProperties2Map(context, "af_event", EGTrackEvent.getInstance(context).mAfEventMap);
    }

    boolean isAfOpen() {
        isOpenAf=EGUtil.getMetaDataBool(context,afOpenKey);
        return isOpenAf;
    }
   boolean getIsAfOpen(){
        // Returns the value cached by the last isAfOpen call without reading metadata, and false
        // before any such call.
        return isOpenAf;
    }
    String getAfInitKey(){
         return EGUtil.getMetaDataStr(context,afInitKey);
    }

}
