package com.rensara.sdk.mgr;

import android.content.Intent;
import android.os.Bundle;

/**
 * The activity lifecycle calls that the SDK follows.
 */
public interface EGSDKLifeCycle {
    void onCreate(Bundle savedInstanceState);

    void onResume();

    void onPause();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onSaveInstanceState(Bundle outState);

    void onStop();

    void onStart();
}
