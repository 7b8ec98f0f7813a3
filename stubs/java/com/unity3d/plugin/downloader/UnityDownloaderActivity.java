/*
 * Stand-in for Unity's expansion-file download screen. Its licence check always refuses, so it
 * downloads nothing and finishes; the launching activity then finds the file still missing.
 */
package com.unity3d.plugin.downloader;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class UnityDownloaderActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w("UnityDownloader", "licence check refused for " + getIntent().getStringExtra("launcheractivity")
                + ": no expansion file is downloaded");
        finish();
    }
}
