/*
 * Each test drives MainActivity through Robolectric after AppHost has prepared the host: mounted
 * storage, the expansion file and the granted permissions, or some of these left out. The paths
 * covered are the hand-off to the downloader when no expansion file exists, the permission notice
 * with its request, rationale and settings branches, and the version check that wipes or keeps the
 * data path. Also covered are lifecycle and input forwarding, memory warnings, the back-key exit
 * dialog and optional permissions. Results are read from shadow dialogs, started intents and log
 * lines under the UnityPlayer and EGSDKImpl tags. The copy flag is reset before each test and the
 * activity is closed after it, because both live in static fields.
 */
package com.rensara.xiawuyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.belsavio.game.DefaultActivity;
import com.belsavio.utils.MyPermissionManager;
import com.belsavio.utils.permission.PermissionActivity;
import com.unity3d.player.UnityPlayer;
import com.unity3d.plugin.downloader.UnityDownloaderActivity;
import com.unity3d.plugin.downloader.UnityDownloaderService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

/** Start without the expansion file, permissions and update, lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    /**
     * DefaultActivity.mCopyFinished is static, so it would carry over from an earlier test in the
     * same JVM; clearing it makes each test start as a fresh process would.
     */
    @Before
    public void freshProcess() {
        DefaultActivity.mCopyFinished = false;
    }

    @After
    public void closeActivity() {
        // AppHost keeps the last controller in a static field and destroys it only if it is still
        // alive, so a test that already destroyed its activity is left alone.
        AppHost.close();
    }

    /**
     * Sets what the shadow package manager reports from shouldShowRequestPermissionRationale: true
     * stands for a first denial the system may still explain, false for a denial "for good" in
     * these tests.
     */
    private static void rationale(String permission, boolean show) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(permission, show);
    }

    /** The permission screen that the last request started, answered by the user. */
    private static void answerPermissions(Activity from, boolean grant) {
        // Permissions are not requested from the calling activity: PermissionActivity is started
        // with an intent, so the helper pops that intent, checks its target and builds the screen
        // from the same intent.
        Intent request = shadowOf(from).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), request.getComponent().getClassName());
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        // The answer is built from the permissions the screen actually asked for, so its results
        // array always has the same length and order as the request.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Granting in the shadow application before the results arrive makes later permission
        // checks agree with the GRANTED values being delivered.
        if (grant) {
            AppHost.grant(asked);
        }
        screen.onRequestPermissionsResult(1, asked, results);
        // The screen has to finish after an answer either way; otherwise it would stay on top of
        // the game.
        assertTrue(screen.isFinishing());
    }

    /**
     * Polls every 50 ms, at most 100 times (about five seconds), because checkUpdate need not be
     * true at the moment the grant is delivered; the final assert fails the test if it never turns
     * true.
     */
    private static void waitForUpdate(MainActivity activity) throws InterruptedException {
        for (int i = 0; i < 100 && !activity.checkUpdate(); i++) {
            Thread.sleep(50);
        }
        assertTrue(activity.checkUpdate());
    }

    @Test
    public void withoutExpansionFileTheDownloaderRefusesAndTheActivityFinishes() {
        // Storage is mounted but putObb is not called, so no expansion file exists for this
        // launch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = AppHost.launch().get();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityDownloaderActivity.class.getName(), download.getComponent().getClassName());
        // The downloader is told which activity to return to through the "launcheractivity" extra.
        assertEquals(MainActivity.class.getName(), download.getStringExtra("launcheractivity"));
        assertEquals("YOUR_GOOGLE_PLAY_LICENSE_KEY", UnityDownloaderService.BASE64_PUBLIC_KEY);
        // With the placeholder license key, the downloader activity built from that intent
        // finishes at once instead of downloading.
        assertTrue(Robolectric.buildActivity(UnityDownloaderActivity.class, download).setup().get().isFinishing());

        AppHost.idle();
        assertTrue(activity.isFinishing());
        // Passes if there is no content frame or it has no child, so neither the player nor the
        // splash was ever set.
        assertNull(activity.findViewById(android.R.id.content) == null ? null
                : ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void grantedPermissionsWipeTheDataPathAndSaveTheVersion() throws Exception {
        AppHost.putObb();
        MainActivity activity = AppHost.launch().get();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permissions", shadowOf(notice).getTitle().toString());
        File old = new File(activity.getDataPath(), "old.dat");
        // A file placed in the data path before the grant has to be gone after the update check.
        assertTrue(old.createNewFile());

        AppHost.click(notice, AlertDialog.BUTTON_POSITIVE);
        answerPermissions(activity, true);
        waitForUpdate(activity);

        assertFalse(old.exists());
        assertTrue(new File(activity.getDataPath()).isDirectory());
        // readInt reads four bytes in big-endian order, as writeInt writes them; 5 is the same
        // number as in the name main.5.com.rensara.xiawuyu.obb that putObb creates.
        RandomAccessFile version = new RandomAccessFile(new File(activity.getFilesDir(), "VERSION.dat"), "r");
        assertEquals(5, version.readInt());
        version.close();
    }

    @Test
    public void anUnchangedVersionSkipsTheWipe() throws Exception {
        AppHost.putObb();
        AppHost.grant(AppHost.REQUIRED);
        File versionFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "VERSION.dat");
        RandomAccessFile version = new RandomAccessFile(versionFile, "rw");
        version.writeInt(5);
        version.close();
        // A file under the external GameAdventure folder has to survive the launch.
        File kept = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("GameAdventure"), "kept.dat");
        assertTrue(kept.createNewFile());

        // held already: no notice and no request, the check runs at once
        MainActivity activity = AppHost.launch().get();
        // No waitForUpdate is needed: with the permissions already held, checkUpdate is true right
        // after setup.
        assertTrue(activity.checkUpdate());
        assertTrue(kept.exists());
    }

    @Test
    public void deniedPermissionsAreAskedAgainOrSentToSettings() throws Exception {
        AppHost.putObb();
        MainActivity activity = AppHost.launch().get();
        AppHost.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

        // denied while the system may still explain: the rationale shows, and asks again
        for (String permission : AppHost.REQUIRED) {
            // With the rationale on for all three required permissions, the denial brings the
            // "Permission needed" dialog and checkUpdate stays false.
            rationale(permission, true);
        }
        answerPermissions(activity, false);
        assertFalse(activity.checkUpdate());
        AlertDialog why = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission needed", shadowOf(why).getTitle().toString());
        // Its positive button requests again; that second request is the one answered further
        // down.
        AppHost.click(why, AlertDialog.BUTTON_POSITIVE);

        // denied for good: the settings dialog, and the return from settings asks again
        for (String permission : AppHost.REQUIRED) {
            // Rationale off means denied for good, so the next denial shows "Permission denied",
            // whose positive button opens the app details settings for a result with request code
            // 301.
            rationale(permission, false);
        }
        answerPermissions(activity, false);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission denied", shadowOf(settings).getTitle().toString());
        AppHost.click(settings, AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult toSettings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, toSettings.intent.getAction());
        assertEquals(301, toSettings.requestCode);

        // Coming back from settings, even cancelled, closes the dialog and starts a new request;
        // granting it lets the update check finish.
        shadowOf(activity).receiveResult(toSettings.intent, Activity.RESULT_CANCELED, null);
        assertFalse(settings.isShowing());
        answerPermissions(activity, true);
        waitForUpdate(activity);
    }

    @Test
    public void theRationaleCancelReportsFailure() throws Exception {
        AppHost.putObb();
        // The rationale is on before launch, so clicking the notice leads straight to the
        // "Permission needed" dialog.
        for (String permission : AppHost.REQUIRED) {
            rationale(permission, true);
        }
        MainActivity activity = AppHost.launch().get();
        AppHost.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog why = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission needed", shadowOf(why).getTitle().toString());
        // Clearing the shadow dialogs means any dialog found after the click must be a new one.
        ShadowAlertDialog.reset();
        AppHost.click(why, AlertDialog.BUTTON_NEGATIVE);
        // onFailed for the required set asks again, which explains again
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        // Nothing was ever started, not even PermissionActivity, since getNextStartedActivity
        // would still hold an unread intent.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.checkUpdate());
    }

    @Test
    public void lifecycleAndInputReachThePlayerAndTheSdk() throws Exception {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        // MotionEvent.obtain takes downTime 0, eventTime 0, ACTION_DOWN, x 1, y 1 and metaState 0.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        activity.onWindowFocusChanged(true);
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        // The activity is destroyed here, so the AppHost.close that follows does nothing.
        controller.pause().resume().pause().stop().destroy();
        AppHost.close();
        assertTrue(AppHost.unity().contains("pause"));
        assertTrue(AppHost.unity().contains("quit"));
        assertTrue(AppHost.logged(UnityPlayer.TAG, "injectEvent MotionEvent"));
        assertTrue(AppHost.unity().contains("windowFocusChanged true"));
        assertTrue(AppHost.logged(UnityPlayer.TAG, "configurationChanged"));
        assertTrue(AppHost.logged("EGSDKImpl", "onStop"));
        assertTrue(AppHost.logged("EGSDKImpl", "destroy"));
    }

    @Test
    public void memoryWarningsFromModerateUpReachUnity() throws Exception {
        MainActivity activity = AppHost.start().get();
        // TRIM_MEMORY_BACKGROUND is 40, below TRIM_MEMORY_MODERATE (60), so only the second call
        // has to reach Unity.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        assertFalse(AppHost.unity().contains("GameApp.OnMessage: onTrimMemory"));
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
        assertTrue(AppHost.unity().contains("GameApp.OnMessage: onTrimMemory"));
        activity.onLowMemory();
        assertTrue(AppHost.unity().contains("GameApp.OnMessage: onLowMemory"));
    }

    private static void back(Activity activity) {
        // Only a key-down goes to onKeyDown; no key-up is sent.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backTwiceWithinTwoSecondsAsksToExit() throws Exception {
        MainActivity activity = AppHost.start().get();
        ShadowAlertDialog.reset();
        back(activity);
        // The first press sends event 15 to Unity and shows no dialog.
        assertTrue(AppHost.unity().contains("GameApp.OnEventFromSdk: 15"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Waiting 2.2 s moves past the two-second window, so the next press counts as a first
        // press again.
        Thread.sleep(2200);
        back(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        back(activity);
        assertEquals("Exit the game?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        Thread.sleep(2200);
        ShadowAlertDialog.reset();
        // With didBackKeyDown(true), even a quick double press brings no exit dialog.
        activity.didBackKeyDown(true);
        back(activity);
        back(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void optionalPermissionsOfferSettingsOnlyWhenDeniedForGood() throws Exception {
        MainActivity activity = AppHost.start().get();
        MyPermissionManager manager = MyPermissionManager.getInstance();
        // AppHost.start grants only the required set, so RECORD_AUDIO is not held yet.
        assertFalse(manager.hasPermission(Manifest.permission.RECORD_AUDIO));
        ShadowAlertDialog.reset();

        rationale(Manifest.permission.RECORD_AUDIO, true);
        manager.reqPermission(Manifest.permission.RECORD_AUDIO);
        answerPermissions(activity, false);
        // Denied while the rationale is on, the optional permission is simply dropped, with no
        // dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        rationale(Manifest.permission.RECORD_AUDIO, false);
        manager.reqPermission(Manifest.permission.RECORD_AUDIO);
        answerPermissions(activity, false);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        AppHost.click(settings, AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult toSettings = shadowOf(activity).getNextStartedActivityForResult();
        // Optional permissions return from settings with request code 300; the required set uses
        // 301.
        assertEquals(300, toSettings.requestCode);
        shadowOf(activity).receiveResult(toSettings.intent, Activity.RESULT_CANCELED, null);
        assertFalse(settings.isShowing());

        AppHost.grant(Manifest.permission.RECORD_AUDIO);
        // The manager's check reflects a grant made directly in the shadow, with no new request.
        assertTrue(manager.hasPermission(Manifest.permission.RECORD_AUDIO));
    }
}
