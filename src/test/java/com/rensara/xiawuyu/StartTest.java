/*
 * Checks that a full start shows a UnityPlayer as the content view with a single ImageView child
 * as the splash, and that initSDK followed by enterUnity removes the splash and marks the SDK
 * finished.
 */
package com.rensara.xiawuyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsUnityWithSplashUntilEnterUnity() throws Exception {
        MainActivity activity = AppHost.start().get();
        // Child 0 of android.R.id.content is the view the activity set as its content.
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof UnityPlayer);
        UnityPlayer player = (UnityPlayer) content;
        assertEquals(1, player.getChildCount());
        assertTrue(player.getChildAt(0) instanceof ImageView);

        activity.initSDK();
        activity.enterUnity();
        // Runs whatever enterUnity posted to the main looper before the child count is checked.
        AppHost.idle();
        assertEquals(0, player.getChildCount());
        assertTrue(activity.isSDKFinished());
    }
}
