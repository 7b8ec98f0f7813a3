/*
 * Starts attribution tracking when the app's Application is created, and keeps a text summary of
 * the first install-conversion result in static fields. onCreate builds a listener whose four
 * callbacks log what arrives. It registers the listener with AppsFlyerLib through init, then
 * starts tracking, turns on debug logging and enables uninstall tracking with a sender ID. Only
 * the install-conversion callback calls setInstallData, which appends five labelled lines to
 * InstallConversionData. Because both fields are public statics, other code can read the summary
 * at any time, and it stays empty until that callback has run.
 */
package com.rensara.xiawuyu;

import android.app.Application;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.Map;

public class GAApplication extends Application {

    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    /**
     * Counts how many times the summary has been written. setInstallData acts only while this is
     * 0, so it appends at most one summary per process.
     */
    public static int sessionCount = 0;
    public static String InstallConversionData = "";

    @Override
    public void onCreate() {
        super.onCreate();
        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    Log.d("AppsFlyer_4.8.15", "attribute: " + attrName + " = " + conversionData.get(attrName));
                }
                // Only install conversions reach the summary; app-open attributions are just
                // logged.
                setInstallData(conversionData);
            }

            @Override
            public void onInstallConversionFailure(String errorMessage) {
                Log.d("AppsFlyer_4.8.15", "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    Log.d("AppsFlyer_4.8.15", "attribute: " + attrName + " = " + conversionData.get(attrName));
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d("AppsFlyer_4.8.15", "error onAttributionFailure : " + errorMessage);
            }
        };

        // The listener is registered together with the key before tracking starts on the next
        // line.
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionDataListener, getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(this);
        AppsFlyerLib.getInstance().setDebugLog(true);
        String FCM_SENDER_ID = "YOUR_FCM_SENDER_ID";
        AppsFlyerLib.getInstance().enableUninstallTracking(FCM_SENDER_ID);
    }

    public static void setInstallData(Map<String, String> conversionData) {
        if (sessionCount == 0) {
            // Each key that is absent from the map adds the text null, for example "Media Source:
            // null".
            String install_type = "Install Type: " + conversionData.get("af_status") + "\n";
            String media_source = "Media Source: " + conversionData.get("media_source") + "\n";
            String install_time = "Install Time(GMT): " + conversionData.get("install_time") + "\n";
            String click_time = "Click Time(GMT): " + conversionData.get("click_time") + "\n";
            String is_first_launch = "Is First Launch: " + conversionData.get("is_first_launch") + "\n";
            InstallConversionData = InstallConversionData + install_type + media_source + install_time + click_time + is_first_launch;
            sessionCount++;
        }
    }

}
