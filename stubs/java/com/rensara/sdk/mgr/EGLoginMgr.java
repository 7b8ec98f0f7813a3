/*
 * Stand-in for the EG account service's login manager (not rebuilt): opens the user centre screen.
 */
package com.rensara.sdk.mgr;

import com.rensara.sdk.api.EGSDKImpl;

public class EGLoginMgr {
    private static final EGLoginMgr instance = new EGLoginMgr();

    public static EGLoginMgr getInstance() {
        return instance;
    }

    public void floatOpenItemUCenter() {
        EGSDKImpl.getInstance().openUserCenter();
    }
}
