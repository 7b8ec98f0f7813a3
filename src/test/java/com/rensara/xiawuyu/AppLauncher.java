package com.rensara.xiawuyu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import servers.LocalServers;

/**
 * The start: Robolectric, as the Android host, creates GAApplication and MainActivity from the
 * manifest with the expansion file in place; the game then calls initSDK() and enterUnity().
 * Run with: mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        LocalServers.start();
        MainActivity activity = AppHost.start().get();
        activity.initSDK();
        activity.enterUnity();
        AppHost.idle();
        Thread.sleep(3000);
        AppHost.idle();
        System.out.println("== the game received:");
        for (String message : AppHost.unity()) {
            System.out.println("   " + message);
        }
        System.out.println("== splash shown: " + (activity.findViewById(android.R.id.content) != null
                && ((android.view.ViewGroup) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildCount() > 0));
        LocalServers.stop();
    }
}
