/*
 * Stand-in for the EG service's activity pages and adverts (an ad service, not rebuilt): an
 * activity page opens its "url" in the browser; there is never an advert to show.
 */
package com.rensara.sdk.mgr;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.rensara.sdk.api.EGSDK;
import com.rensara.sdk.api.EGSDKImpl;

import java.util.Map;

public class AdvMgr {
    private static final AdvMgr instance = new AdvMgr();

    public static AdvMgr getInstance() {
        return instance;
    }

    public void openActivityPage(Map<String, Object> page) {
        Object url = page.get("url");
        Log.i("AdvMgr", "openActivityPage " + url);
        if (url != null) {
            EGSDKImpl.getInstance().getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())));
        }
    }

    public void openAdvertise(Activity context, EGSDK.LoadWebCallback callback) {
        Log.i("AdvMgr", "openAdvertise: no advert");
        callback.onLoadWebResult(EGSDK.EG_CODE_FAIL);
    }
}
