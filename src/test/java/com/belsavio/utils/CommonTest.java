/*
 * Robolectric tests of Common's device queries, system actions, game-info setters, asset loading
 * and local notifications, each run on a MainActivity started by AppHost.start and closed
 * afterwards. The network helper replaces the ConnectivityManager's active network, so a test can
 * choose the connection type and its extra info, or no network at all. Results are read back
 * through Robolectric shadows: the vibrator pattern, started intents, broadcasts, the SMS manager,
 * clipboard, alarms and notifications. Some cases flip static fields on Common (mCollectIMEI,
 * s_expansionFile, s_isOBBFunction) to reach other branches.
 */
package com.belsavio.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.rensara.xiawuyu.AppHost;
import com.rensara.xiawuyu.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/** Common's calls for the game, asset files and local notifications. */
@RunWith(RobolectricTestRunner.class)
public class CommonTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can pause and resume the activity and see behaviour that depends on the game
     * being visible.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity game;
    private final Common common = Common.getInstance();

    @Before
    public void startGame() throws Exception {
        controller = AppHost.start();
        game = controller.get();
    }

    @After
    public void closeActivity() {
        AppHost.close();
    }

    private void network(int type, String extra) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means no network: the active network info is set to null.
        NetworkInfo info = type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        if (info != null) {
            // The extra info carries the APN name that getAPNType looks at.
            shadowOf(info).setExtraInfo(extra);
        }
        shadowOf(manager).setActiveNetworkInfo(info);
    }

    @Test
    public void deviceAndAppInfo() throws Exception {
        assertEquals("googleplay", common.getMetaDataString("TDGA_CHANNEL_ID"));
        assertEquals("true", common.getMetaDataString("egIsOpenAF"));
        assertEquals("", common.getMetaDataString("missing"));
        // Six colon-joined hex pairs, or the empty string, since the whole group is optional.
        assertTrue(common.getDeviceInfo(Common.DEVICEINFO_MAC).matches("(([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2})?"));

        // SDKManager turned collection off: SN is the install's id, IMEI is empty
        String sn = common.getDeviceInfo(Common.DEVICEINFO_SN);
        // The same id comes from getgoogleid and from the files/INSTALLATION file, so it is stored
        // there and read back.
        assertEquals(sn, Common.getgoogleid(app));
        assertEquals(sn, new String(java.nio.file.Files.readAllBytes(new File(app.getFilesDir(), "INSTALLATION").toPath())));
        assertEquals("", common.getDeviceInfo(Common.DEVICEINFO_IMEI));
        // With mCollectIMEI on, the IMEI is read from TelephonyManager; the flag is set back to
        // false afterwards.
        Common.mCollectIMEI = true;
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        assertEquals("356938035643809", common.getDeviceInfo(Common.DEVICEINFO_IMEI));
        assertEquals("", common.getDeviceInfo(Common.DEVICEINFO_IDFA));
        Common.mCollectIMEI = false;

        network(ConnectivityManager.TYPE_WIFI, null);
        // Wi-Fi is reported as "1".
        assertEquals("1", common.getDeviceInfo(Common.DEVICEINFO_NETSTATE));

        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // A package whose signature bytes are known (0a0b0c, that is 10, 11, 12), so the expected
        // key hash can be computed here.
        info.signatures = new Signature[]{new Signature("0a0b0c")};
        shadowOf(app.getPackageManager()).installPackage(info);
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(new byte[]{10, 11, 12});
        String hash = Common.getKeyHash(game);
        // SHA-1 gives 20 bytes; Base64 turns 18 of them into 24 characters and the last 2 into 3,
        // so 27 once the '=' padding is dropped.
        assertEquals(27, hash.length());
        // The hash uses the URL-safe alphabet without padding.
        assertEquals(java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(sha1), hash);

        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 100);
        app.sendBroadcast(battery);
        AppHost.idle();
        // level 45 over scale 100 gives 0.45.
        assertEquals(0.45f, common.getBatteryPercent(), 0.001f);
        controller.pause();
        app.sendBroadcast(battery.putExtra("level", 10));
        AppHost.idle();
        // A level of 10 sent while paused leaves the figure at 0.45, so the receiver is not
        // updating it while the activity is paused.
        assertEquals(0.45f, common.getBatteryPercent(), 0.001f);
        controller.resume();

        assertTrue(common.getAlbumPath().endsWith("DCIM"));
        // the host gives no process memory figures, so only the case without this process is run
        android.app.ActivityManager.RunningAppProcessInfo other = new android.app.ActivityManager.RunningAppProcessInfo();
        // A pid different from this process's, so getMemInfo finds no entry for itself and returns
        // "".
        other.pid = android.os.Process.myPid() + 1;
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(java.util.Collections.singletonList(other));
        assertEquals("", common.getMemInfo());
    }

    @Test
    public void apnTypes() {
        // No network gives -1, "CMNET" gives 3, "3gnet" or no extra gives 2, and Ethernet gives 4.
        network(-1, null);
        assertEquals(-1, common.getAPNType());
        network(ConnectivityManager.TYPE_MOBILE, "CMNET");
        assertEquals(3, common.getAPNType());
        network(ConnectivityManager.TYPE_MOBILE, "3gnet");
        assertEquals(2, common.getAPNType());
        network(ConnectivityManager.TYPE_MOBILE, null);
        assertEquals(2, common.getAPNType());
        network(ConnectivityManager.TYPE_ETHERNET, null);
        assertEquals(4, common.getAPNType());
    }

    @Test
    public void actions() throws Exception {
        // The ';'-separated text becomes the long[] pattern; idle lets the posted vibration run.
        common.phoneVibrate("0;200;100;300");
        AppHost.idle();
        assertArrayEquals(new long[]{0, 200, 100, 300}, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());

        // An empty path shares plain text; the chooser wraps the real intent under EXTRA_INTENT.
        common.shareMsg("Share", "Subject", "Come and play", "");
        Intent text = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", text.getType());
        assertEquals("Come and play", text.getStringExtra(Intent.EXTRA_TEXT));
        File picture = new File(game.getDataPath(), "shot.jpg");
        // An empty file is enough, since the share goes by path; it is sent as image/jpg through
        // the app's FileProvider authority.
        new FileOutputStream(picture).close();
        common.shareMsg("Share", "Subject", "Look", picture.getPath());
        Intent image = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpg", image.getType());
        assertEquals("com.rensara.xiawuyu.myfileprovider",
                ((android.net.Uri) image.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        common.saveFileToAlbum(picture.getPath());
        // The last broadcast asks the media scanner to index the file at the same path.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(picture.getPath(), scan.getData().getPath());

        common.openUrl("https://example.org/news");
        assertEquals("https://example.org/news", shadowOf(game).getNextStartedActivity().getDataString());
        // Without the social app installed the URL opens as given; once the package named below is
        // installed and enabled, it is rewritten to the app's facewebmodal form.
        common.openFacebook("https://facebook.com/game");
        assertEquals("https://facebook.com/game", shadowOf(game).getNextStartedActivity().getDataString());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.applicationInfo = new android.content.pm.ApplicationInfo();
        facebook.applicationInfo.packageName = facebook.packageName;
        facebook.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(facebook);
        common.openFacebook("https://facebook.com/game");
        assertEquals("fb://facewebmodal/f?href=https://facebook.com/game", shadowOf(game).getNextStartedActivity().getDataString());

        common.SMSSend("5550100", "hello");
        assertEquals("5550100", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        common.copyTextToClipboard("invite-42");
        // The clip is set through a posted task, so the looper must idle before it can be read.
        AppHost.idle();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void gameInfoAndAnalytics() {
        // Fields are '|'-separated; the second, shorter call overwrites only server id, server
        // name, role id and role name, so the first call's sixth field (profession) and fifteenth
        // (party) remain.
        common.setGameRoleInfo("2|S2|r2|Ann|7|Mage|30|t|f|900|50|3|t0|p1|Guild|");
        common.setGameRoleInfo("1|S1|r9|Bob");
        assertEquals("1", common.ServerID);
        assertEquals("S1", common.ServerName);
        assertEquals("r9", common.RoleID);
        assertEquals("Bob", common.RoleName);
        assertEquals("Mage", common.ProfessionName);
        assertEquals("Guild", common.PartyName);

        common.setGameInfoJson("{\"role_id\":\"r9\"}");
        // Text that is not JSON is ignored and the previous object stays.
        common.setGameInfoJson("not json");
        assertEquals("r9", common.GameInfoJson.optString("role_id"));

        // The analytics calls are checked through their log lines after idle; the count 100 is
        // logged as 100.0 and followed by SDKPay.
        common.onTalkingDataEvent("OpenShop");
        common.onChargeRequest("o-1", "gems_100", 4.99, "USD", 100);
        common.onChargeSuccess("o-1");
        AppHost.idle();
        assertTrue(AppHost.logged("TalkingData", "onEvent OpenShop"));
        assertTrue(AppHost.logged("TalkingData", "onChargeRequest o-1 gems_100 4.99 USD 100.0 SDKPay"));
        assertTrue(AppHost.logged("TalkingData", "onChargeSuccess o-1"));
    }

    @Test
    public void assetFiles() throws Exception {
        // MainActivity turns the expansion file on: names are looked up inside it
        assertEquals("level one from the expansion file", new String(common.loadAssetFile("jar:file:///data/app/base.apk!/assets/level1.txt"), "UTF-8"));
        // The jar URL and the "assets/"-prefixed name reach the same entry, while the bare name
        // finds nothing and gives an empty array rather than null.
        assertEquals("level one from the expansion file", new String(common.loadAssetFile("assets/level1.txt"), "UTF-8"));
        assertEquals(0, common.loadAssetFile("level1.txt").length);
        // a stream whose available() tells less than the entry holds is still read to its end
        Common.s_expansionFile = new ZipResourceFile(AppHost.putObb().getPath()) {
            @Override
            public InputStream getInputStream(String assetPath) throws IOException {
                return new FilterInputStream(super.getInputStream(assetPath)) {
                    @Override
                    public int available() {
                        return 4;
                    }
                };
            }
        };
        assertEquals("level one from the expansion file", new String(common.loadAssetFile("assets/level1.txt"), "UTF-8"));

        // With the expansion file off, names are read from the APK's assets: the bytes match the
        // file in src/main/assets, and the jar form gives the same bytes.
        Common.s_isOBBFunction = false;
        byte[] splash = common.loadAssetFile("safesplash.png");
        assertEquals(new File("src/main/assets/safesplash.png").length(), splash.length);
        assertArrayEquals(splash, common.loadAssetFile("jar:file:///data/app/base.apk!/assets/safesplash.png"));
        // A missing, empty or null name each gives an empty array.
        assertEquals(0, common.loadAssetFile("missing.png").length);
        assertEquals(0, common.loadAssetFile("").length);
        assertEquals(0, common.loadAssetFile(null).length);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void localNotifications() {
        long now = System.currentTimeMillis();
        // The fourth argument is a delay in seconds (60 puts the trigger about 60000 ms ahead,
        // within 5 s of slack); the last picks the repeat, 2 a day here, 1 a week and 0 none
        // below.
        common.addNotification(7, "Energy", "Your energy is full", 60, 2);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(24 * 3600 * 1000L, alarm.interval);
        assertTrue(Math.abs(alarm.triggerAtTime - now - 60000) < 5000);
        // Cancelling by id removes the alarm, through Common here and through
        // GANotificationManager for id 8.
        common.delNotification(7);
        assertNull(alarms().getNextScheduledAlarm());
        common.addNotification(8, "Event", "Weekly boss", 10, 1);
        assertEquals(7 * 24 * 3600 * 1000L, alarms().getNextScheduledAlarm().interval);
        GANotificationManager.CancelPendingNotification(8);
        assertNull(alarms().getNextScheduledAlarm());
        // 30 days is 2,592,000 s; the expected 2,592,000,000 ms exceeds the int range, hence the
        // 1000L.
        common.addNotification(9, "Gift", "Once", 30 * 24 * 3600, 0);
        ShadowAlarmManager.ScheduledAlarm once = alarms().getNextScheduledAlarm();
        assertEquals(0, once.interval);
        assertTrue(Math.abs(once.triggerAtTime - now - 30 * 24 * 3600 * 1000L) < 5000);

        // the alarm fires: nothing shows while the game is visible
        Intent fired = shadowOf(once.operation).getSavedIntent();
        NotificationManager shown = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The broadcast from the alarm shows nothing while the game is in front; after pause the
        // same intent posts notification 9 with its title and the ic_notification icon.
        new GANotificationManager().onReceive(app, fired);
        assertEquals(0, shadowOf(shown).getAllNotifications().size());
        controller.pause();
        new GANotificationManager().onReceive(app, fired);
        Notification notification = shadowOf(shown).getNotification(9);
        assertEquals("Gift", shadowOf(notification).getContentTitle().toString());
        assertEquals(app.getResources().getIdentifier("ic_notification", "drawable", app.getPackageName()),
                notification.getSmallIcon().getResId());

        common.clearAllNotifications();
        assertEquals(0, shadowOf(shown).getAllNotifications().size());
        // Firing again while still paused shows it once more, and ClearShowingNotifications
        // removes it as well.
        new GANotificationManager().onReceive(app, fired);
        GANotificationManager.ClearShowingNotifications();
        assertEquals(0, shadowOf(shown).getAllNotifications().size());
        controller.resume();
    }
}
