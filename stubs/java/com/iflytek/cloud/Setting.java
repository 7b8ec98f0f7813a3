/*
 * Stand-in for iFlytek's speech SDK (a speech service, not rebuilt): its global settings.
 */
package com.iflytek.cloud;

public class Setting {
    static boolean sLocationEnable = true;

    public static void setLocationEnable(boolean enable) {
        sLocationEnable = enable;
    }
}
