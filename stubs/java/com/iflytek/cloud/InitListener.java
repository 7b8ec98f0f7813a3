/*
 * Stand-in for iFlytek's speech SDK (a speech service, not rebuilt): the recognizer's init callback.
 */
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
