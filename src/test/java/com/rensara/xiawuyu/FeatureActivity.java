package com.rensara.xiawuyu;

/** A game that turns on what MainActivity leaves off: Xunfei voice, voice chat and Play billing. */
public class FeatureActivity extends MainActivity {

    @Override
    public boolean GetXunfeiFunction() {
        return true;
    }

    @Override
    public boolean GetGcVoiceFunction() {
        return true;
    }

    @Override
    public boolean GetGooglePayFunction() {
        return true;
    }
}
