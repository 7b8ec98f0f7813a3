/*
 * Turns server replies into NetworkResult objects and turns stored sets of event times into JSON
 * array strings for upload.
 */
package com.rensara.event;

import android.text.TextUtils;

import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.utils.EGUtil;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventParesJson {
    /**
     * 解析json
     */
    static NetWorkMgr.NetworkResult parserPostJson(final String result) {
        NetWorkMgr.NetworkResult resultObj = new NetWorkMgr.NetworkResult();
        // A null reply maps to serverErr and the "Disconnet" reply maps to networkErr; the codes
        // these set come from NetworkResult.
        if (result == null) {
            resultObj.serverErr();
        } else if ("Disconnet".equals(result)) {
            resultObj.networkErr();
        } else {
            try {
                JSONObject oj = new JSONObject(result);
                // Example: {"code":"0","result":{"gene_id":"g1"}} gives code 0 and result "g1";
                // {"code":"3","reason":"bad"} gives code 3 and result "bad"; str2Int is given -1
                // as its default.
                resultObj.code =
                        EGUtil.str2Int(oj.getString("code"), -1);
                if (resultObj.code == 0) {
                    if (oj.has("result")) {
                        JSONObject obj = oj.getJSONObject("result");
                        if (obj.has("gene_id")) {
                            resultObj.result = obj.getString("gene_id");
                        }
                    }
                } else {
                    resultObj.result = oj.getString("reason");
                }
            } catch (Exception e) {
                // Any parse failure, such as a missing code or, on error, a missing reason,
                // becomes serverErr.
                resultObj.serverErr();
            }
        }
        return resultObj;
    }


    static String jsonFromEvents(Map<String, Set<String>> eventMap) {
        JSONArray jsonArray = new JSONArray();
        Set<String> keySet = eventMap.keySet();
        // Stays null only if a JSONException stops the build.
        String s = null;
        try {
            for (String key : keySet) {
                Set<String> timeS = eventMap.get(key);
                // One object per timestamp: {"k": {"1","2"}} becomes two entries,
                // {"key":"k","time":"1"} and {"key":"k","time":"2"}, in set order.
                for (String time : timeS) {
                    JSONObject json = new JSONObject();
                    json.put("key", key);
                    json.put("time", time);
                    jsonArray.put(json);
                }
            }
            s = jsonArray.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return s;
    }

    /**
     * 连接json
     */
    static String events2JsonArray(Map<String, Set<String>> events, String nameKey, String timeKey) {
        // Null or empty input returns "", which callers treat as nothing to send.
        String s = "";
        if (events != null && events.size() > 0) {
            JSONArray jsonArray = new JSONArray();
            Set<String> keySet = events.keySet();
            try {
                for (String key : keySet) {
                    // Entries with an empty event name are skipped, along with all their times.
                    if (!TextUtils.isEmpty(key)) {
                        Set<String> timeS = events.get(key);
                        for (String time : timeS) {
                            JSONObject json = new JSONObject();
                            json.put(nameKey, key);
                            json.put(timeKey, time);
                            jsonArray.put(json);
                        }
                    }
                }
                s = jsonArray.toString();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return s;

    }
}
