/*
 * Stand-in for iFlytek's speech SDK (a speech service, not rebuilt): one JSON result.
 */
package com.iflytek.cloud;

public class RecognizerResult {
    private final String mJson;

    public RecognizerResult(String json) {
        mJson = json;
    }

    public String getResultString() {
        return mJson;
    }
}
