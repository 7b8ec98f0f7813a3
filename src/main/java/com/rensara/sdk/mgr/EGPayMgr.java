package com.rensara.sdk.mgr;

import java.util.Map;

/**
 * Holds the pay request under way: the pay flow sets mPayInfo, purchase tracking reads it.
 */
public class EGPayMgr {

    private static final EGPayMgr instance = new EGPayMgr();

    public Map<String, String> mPayInfo;

    public static EGPayMgr getInstance() {
        return instance;
    }
}
