package com.rensara.xiawuyu;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Puts the host in the state the app expects and starts MainActivity as the launcher does. */
public class AppHost {
    public static final String[] REQUIRED = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The expansion file main.5.com.rensara.xiawuyu.obb with one asset, and mounted storage. */
    public static File putObb() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.rensara.xiawuyu");
        dir.mkdirs();
        File obb = new File(dir, "main.5.com.rensara.xiawuyu.obb");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb));
        zip.putNextEntry(new ZipEntry("assets/level1.txt"));
        zip.write("level one from the expansion file".getBytes("UTF-8"));
        zip.close();
        return obb;
    }

    public static void grant(String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permissions);
    }

    private static ActivityController<? extends MainActivity> last;

    /** MainActivity created, started and resumed in the host's present state. */
    public static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        last = controller;
        return controller;
    }

    /** With the expansion file and the required permissions in place. */
    public static ActivityController<MainActivity> start() throws Exception {
        putObb();
        grant(REQUIRED);
        ActivityController<MainActivity> controller = launch();
        idle();
        return controller;
    }

    /** The same for a game that turns the optional features on. */
    public static FeatureActivity startWithFeatures() throws Exception {
        putObb();
        grant(REQUIRED);
        ActivityController<FeatureActivity> controller = Robolectric.buildActivity(FeatureActivity.class).setup();
        last = controller;
        idle();
        return controller.get();
    }

    /** Ends the test's activity, as the process would before another one starts. */
    public static void close() {
        if (last != null && !last.get().isDestroyed()) {
            last.pause().stop().destroy();
        }
        last = null;
    }

    /** A dialog button pressed; its handler runs on the main looper. */
    public static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the game has received so far. */
    public static List<String> unity() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Waits up to five seconds for a log line that work on other threads writes. */
    public static boolean awaitLogged(String tag, String message) throws InterruptedException {
        for (int i = 0; i < 100 && !logged(tag, message); i++) {
            Thread.sleep(50);
        }
        return logged(tag, message);
    }

    public static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(message)) {
                return true;
            }
        }
        return false;
    }
}
