/*
 * Small helpers shared by the SDK: debug logging, lenient integer parsing, reads of the app's
 * manifest meta-data, request signing and the advertising id. The readers turn failure into a
 * default ("" or the caller's def) instead of throwing, while getMd5Sign wraps a digest failure in
 * IllegalStateException. getMetaDataBool builds on getMetaDataStr, so a missing key reads as
 * false.
 */
package com.rensara.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.rensara.sdk.api.EGSDKImpl;

import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

public class EGUtil {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static int str2Int(String value, int def) {
        try {
            // trim lets " 42 " parse as 42; a null value, "4.5" or "" throws and yields def.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return def;
        }
    }

    private static Bundle getMetaData(Context context) throws PackageManager.NameNotFoundException {
        ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA);
        // metaData is null when the manifest declares none; the empty Bundle makes the lookup
        // return null, which getMetaDataStr turns into "".
        return info.metaData == null ? new Bundle() : info.metaData;
    }

    /**
     * The manifest's meta-data value as text, "" where it is absent.
     */
    public static String getMetaDataStr(Context context, String key) {
        try {
            Object value = getMetaData(context).get(key);
            return value == null ? "" : value.toString();
        } catch (Exception e) {
            log("EGUtil", "getMetaDataStr " + key + " " + e);
            return "";
        }
    }

    public static boolean getMetaDataBool(Context context, String key) {
        // Only "true" in any letter case gives true; "yes", "1" or "" give false.
        return Boolean.parseBoolean(getMetaDataStr(context, key));
    }

    /**
     * md5 of "name=value&" for each parameter in name order, followed by the EG app key.
     */
    public static String getMd5Sign(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        // The TreeMap sorts by name, so the signature does not depend on the caller's map order:
        // {b=2, a=1} gives "a=1&b=2&" followed by the app key.
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        text.append(EGSDKImpl.getInstance().getAppKey());
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes("UTF-8"))) {
                // For a Byte argument, %02x prints the two's-complement value, so (byte) -1 gives
                // "ff" and 0x0a gives "0a"; the 16-byte digest always becomes 32 hex characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The advertising id, "" where the device has none. It blocks, so it is called off the main
     * thread.
     */
    public static String getAdvertiseIdInThread(Context context) {
        try {
            String id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
            return id == null ? "" : id;
        } catch (Throwable e) {
            log("EGUtil", "getAdvertiseIdInThread " + e);
            return "";
        }
    }
}
