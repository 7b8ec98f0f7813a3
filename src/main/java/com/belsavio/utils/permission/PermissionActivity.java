package com.belsavio.utils.permission;

import android.app.Activity;
import android.os.Bundle;

/**
 * Asks the system for the permissions in its intent and hands the answer back to the request that
 * started it, since the game's activity does not forward onRequestPermissionsResult.
 */
public class PermissionActivity extends Activity {

    static final String KEY_PERMISSIONS = "permissions";

    interface ResultListener {
        void onResult(String[] permissions, int[] grantResults);
    }

    static ResultListener sListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            requestPermissions(getIntent().getStringArrayExtra(KEY_PERMISSIONS), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ResultListener listener = sListener;
        sListener = null;
        finish();
        if (listener != null) {
            listener.onResult(permissions, grantResults);
        }
    }
}
