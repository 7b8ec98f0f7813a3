/*
 * Runs the account, payment, binding and log-event flows through MainActivity and checks what
 * reaches the game and the logs. Calls that open the SDK dialog are followed by dialog(), which
 * takes the next started intent, builds NewMainDialogActivity from it and idles the looper;
 * screen() then reads the fragment in the login frame and ok() presses its buttons. Tests that
 * need the SDK start through game(), which calls initSDK, while the screen and size tests build
 * the dialog directly with openDialog. The teardown resets the user cancel callback and closes the
 * host.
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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.belsavio.utils.Common;
import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.sdk.api.EGSDK;
import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.sdk.fragment.BaseFragment;
import com.rensara.sdk.mgr.EGPayMgr;
import com.rensara.utils.RUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.Map;

/** Account, payment, binding, log events and the SDK dialog. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @After
    public void closeAll() {
        EGSDKImpl.getInstance().setUserCancelCallback();
        AppHost.close();
    }

    private static MainActivity game() throws Exception {
        MainActivity activity = AppHost.start().get();
        // initSDK runs before any account or pay call in these tests.
        activity.initSDK();
        return activity;
    }

    /** The SDK dialog that the last call opened. */
    private static NewMainDialogActivity dialog(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each call takes the next
        // dialog; if nothing was started the intent is null and the test fails here.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(NewMainDialogActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs the dialog through create, start and resume; idling afterwards lets its
        // fragment transaction commit before screen() looks.
        NewMainDialogActivity dialog = Robolectric.buildActivity(NewMainDialogActivity.class, intent).setup().get();
        AppHost.idle();
        return dialog;
    }

    private static BaseFragment screen(NewMainDialogActivity dialog) {
        // The fragment currently in the login frame, or null once the back stack is empty.
        return (BaseFragment) dialog.getSupportFragmentManager()
                .findFragmentById(RUtils.getViewId(dialog, "eg_new_account_login_frame"));
    }

    /** The user finishes the shown screen. */
    private static void ok(NewMainDialogActivity dialog) {
        ViewGroup view = (ViewGroup) screen(dialog).getView();
        // Clicks only Buttons that are direct children of the screen's root view, in order.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof Button) {
                view.getChildAt(i).performClick();
            }
        }
        AppHost.idle();
    }

    private static void pay(MainActivity game) {
        // order-7 ends up as pay_description, 4.99 as the logged purchase amount, Gems as
        // goods_name and gems_100 as goods_id.
        game.pay("order-7", "4.99", "Gems", "gems_100");
    }

    @Test
    public void loginCancelAndLogout() throws Exception {
        MainActivity game = game();
        assertEquals(20, game.getPlatformId());
        // Login opens the dialog with Action Login; ok sends event 1 and leaves a user id and a
        // token set.
        game.login(0);
        NewMainDialogActivity login = dialog(game);
        assertEquals("Login", login.getIntent().getStringExtra("Action"));
        ok(login);
        assertTrue(login.isFinishing());
        assertTrue(AppHost.unity().contains("GameApp.OnEventFromSdk: 1"));
        assertTrue(game.isLogin());
        assertFalse(game.getUserId_2().isEmpty());
        assertFalse(game.getToken().isEmpty());

        // Logout sends event 4 and clears the token to an empty string.
        game.logout();
        assertTrue(AppHost.unity().contains("GameApp.OnEventFromSdk: 4"));
        assertFalse(game.isLogin());
        assertEquals("", game.getToken());

        game.login(0);
        // Backing out of the login dialog sends event 3 and leaves the user logged out.
        dialog(game).onBackPressed();
        assertTrue(AppHost.unity().contains("GameApp.OnEventFromSdk: 3"));
        assertFalse(game.isLogin());
    }

    @Test
    public void changeAccountLogsOutAndOpensTheLogin() throws Exception {
        MainActivity game = game();
        game.login(0);
        ok(dialog(game));
        String user = game.getUserId_2();
        // changeAccount logs out with event 4 and opens the login dialog again; logging in from it
        // gives back the same user id.
        game.changeAccount();
        assertTrue(AppHost.unity().contains("GameApp.OnEventFromSdk: 4"));
        assertFalse(game.isLogin());
        ok(dialog(game));
        assertEquals(user, game.getUserId_2());
    }

    @Test
    public void payAnswersUnpaidAndBackCancels() throws Exception {
        MainActivity game = game();
        // role_id and server_id from the game info are copied into the order together with the pay
        // arguments.
        Common.getInstance().setGameInfoJson("{\"role_id\":\"r9\",\"server_id\":\"S1\"}");
        pay(game);
        Map<String, String> order = EGPayMgr.getInstance().mPayInfo;
        assertEquals("gems_100", order.get("goods_id"));
        assertEquals("Gems", order.get("goods_name"));
        assertEquals("r9", order.get("role_id"));
        assertEquals("S1", order.get("server_id"));
        assertEquals("order-7", order.get("pay_description"));
        NewMainDialogActivity screen = dialog(game);
        View header = screen.findViewById(RUtils.getViewId(screen, "eg_new_account_login_ll"));
        // The pay screen's header gets a bitmap background.
        assertTrue(header.getBackground() instanceof BitmapDrawable);
        ok(screen);
        // Without a paid result, ok sends event 6, not 5.
        assertTrue(AppHost.unity().contains("GameApp.OnEventFromSdk: 6"));

        pay(game);
        // Backing out of the pay dialog sends 7, and neither pay so far has sent 5.
        dialog(game).onBackPressed();
        assertTrue(AppHost.unity().contains("GameApp.OnEventFromSdk: 7"));
        assertFalse(AppHost.unity().contains("GameApp.OnEventFromSdk: 5"));
    }

    @Test
    public void aPaidOrderIsTracked() throws Exception {
        MainActivity game = game();
        Common.getInstance().setGameInfoJson("{\"role_id\":\"r9\",\"server_id\":\"S1\"}");
        pay(game);
        // Set before ok, so this pay ends paid: event 5, a purchase log with the price 4.99, and a
        // purchase event that has to be awaited on the tracking tag's log.
        EGSDKImpl.getInstance().setNextPayPaid(true);
        ok(dialog(game));
        assertTrue(AppHost.unity().contains("GameApp.OnEventFromSdk: 5"));
        assertTrue(AppHost.logged("Facebook", "logPurchase 4.99"));
        assertTrue(AppHost.awaitLogged("AppsFlyer_4.8.13", "af_purchase"));
    }

    @Test
    public void payWithoutRoleStartsNothing() throws Exception {
        MainActivity game = game();
        // Game info without role_id: pay starts no dialog at all.
        Common.getInstance().setGameInfoJson("{\"server_id\":\"S1\"}");
        pay(game);
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void bindingThenTheUserCentre() throws Exception {
        MainActivity game = game();
        // Command 1007 with mail opens BindEmail; ok sends 16 and marks mail bound but not
        // account.
        game.sdkCommand(1007, "mail");
        AppHost.idle();
        NewMainDialogActivity screen = dialog(game);
        assertEquals("BindEmail", screen.getIntent().getStringExtra("Action"));
        ok(screen);
        assertTrue(AppHost.unity().contains("GameApp.OnEventFromSdk: 16"));
        assertEquals("true", game.getSDKData("getMailBind", ""));
        assertEquals("false", game.getSDKData("getAccountBind", ""));
        // The dialog stays open and moves on to screen 1105; a second ok closes it.
        assertFalse(screen.isFinishing());
        assertEquals(1105, screen(screen).getScreenId());
        ok(screen);
        assertTrue(screen.isFinishing());

        // With account, the same command binds the account; an unknown key for getSDKData gives an
        // empty string.
        game.sdkCommand(1007, "account");
        AppHost.idle();
        ok(dialog(game));
        assertEquals("true", game.getSDKData("getAccountBind", ""));
        assertEquals("", game.getSDKData("other", ""));
    }

    @Test
    public void sdkCommandOneOpensTheUserCentre() throws Exception {
        MainActivity game = game();
        // sdkCommand 1 starts nothing at once; the user centre dialog appears only after the
        // looper idles, showing screen 1105.
        game.sdkCommand(1, "");
        assertNull(shadowOf(game).peekNextStartedActivity());
        AppHost.idle();
        assertEquals(1105, screen(dialog(game)).getScreenId());
    }

    @Test
    public void logEventsReachTheirTargets() throws Exception {
        MainActivity game = game();
        Common.getInstance().setGameInfoJson("{\"role_id\":\"r9\",\"server_id\":\"S1\"}");
        // Commands have the form target|event or target|event|level. facebook|LevelUp without a
        // level logs no LevelUp event, and the firebase level event takes the role r9 from the
        // game info.
        for (String command : new String[]{"facebook|Tutorial", "facebook|LevelUp|12", "facebook|LevelUp",
                "appsflyer|Tutorial", "appsflyer|LevelUp|12", "firebase|LevelUp|12", "firebase|Tutorial",
                "eg|7"}) {
            game.sdkCommand(1008, command);
        }
        AppHost.idle();
        assertTrue(AppHost.logged("Facebook", "logEvent Tutorial"));
        assertTrue(AppHost.logged("Facebook", "level 12"));
        assertFalse(AppHost.logged("Facebook", "logEvent LevelUp"));
        assertTrue(AppHost.awaitLogged("AppsFlyer_4.8.13", "Tutorial"));
        assertTrue(AppHost.awaitLogged("AppsFlyer_4.8.13", "af_level_achieved"));
        assertTrue(AppHost.logged("Firebase", "level_up character r9 level 12"));
        assertTrue(AppHost.logged("Firebase", "logEvent Tutorial"));
        assertTrue(AppHost.logged("EGEvent", "eg sdk event...7"));
    }

    private static NewMainDialogActivity openDialog(String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewMainDialogActivity.class);
        intent.putExtra("Action", action);
        NewMainDialogActivity dialog = Robolectric.buildActivity(NewMainDialogActivity.class, intent).setup().get();
        AppHost.idle();
        return dialog;
    }

    @Test
    public void everyActionShowsItsScreen() {
        String[] actions = {"Loginentry", "Login", "Reg", "Email", "GooglePay", "EGPointEnoughPay", "BandingSuccess",
                "Recharge", "PayBanding", "BindAccount", "BindEmail", "BindTips", "BindAll"};
        // Parallel to actions: action i must show screen i.
        int[] screens = {101, 102, 103, 1103, 2101, 2102, 2103, 2104, 2105, 2106, 2107, 1104, 1105};
        for (int i = 0; i < actions.length; i++) {
            assertEquals(actions[i], screens[i], screen(openDialog(actions[i])).getScreenId());
        }
        // A null action shows the Login screen, 102.
        assertEquals(102, screen(openDialog(null)).getScreenId());
        NewMainDialogActivity dialog = openDialog("Reg");
        // An unknown action leaves the current screen, 103 from Reg, in place.
        dialog.createFragmentForDialog("Unknown");
        AppHost.idle();
        assertEquals(103, screen(dialog).getScreenId());
    }

    @Test
    public void goBackReturnsThroughTheStack() {
        NewMainDialogActivity dialog = openDialog("Email");
        // goBack pops one screen at a time: BindAccount back to Email (1103), then Email to
        // nothing.
        dialog.createFragmentForDialog("BindAccount");
        AppHost.idle();
        dialog.goBack();
        AppHost.idle();
        assertEquals(1103, screen(dialog).getScreenId());
        dialog.goBack();
        AppHost.idle();
        assertNull(screen(dialog));

        // Opened with true as its second argument, BindTips (1104) is still showing after goBack.
        dialog.createFragmentForDialog("BindTips", true);
        AppHost.idle();
        dialog.goBack();
        AppHost.idle();
        assertEquals(1104, screen(dialog).getScreenId());
    }

    private static FrameLayout.LayoutParams size(NewMainDialogActivity dialog) {
        return (FrameLayout.LayoutParams) dialog.findViewById(RUtils.getViewId(dialog, "eg_new_account_login_ll")).getLayoutParams();
    }

    @Test
    public void portraitDialogSize() {
        // The header's layout params are 320 by 294 in portrait; in landscape the width is 418.
        FrameLayout.LayoutParams lp = size(openDialog("Login"));
        assertEquals(320, lp.width);
        assertEquals(294, lp.height);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeDialogSize() {
        assertEquals(418, size(openDialog("Login")).width);
    }

    @Test
    public void otherPublicCallsRunThrough() throws Exception {
        MainActivity game = game();
        EGSDK sdk = EGSDK.getInstance();
        final int[] answers = {-1, -1, -1};
        String[] audio = {Manifest.permission.RECORD_AUDIO};
        // requestPermission asks the system for exactly the given permission.
        sdk.requestPermission(game, audio);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
        // For request code 1200 a denied result reports EG_CODE_FAIL to its callback and a granted
        // one EG_CODE_SUCCESS.
        sdk.onRequestPermissionsResult(game, 1200, audio, new int[]{PackageManager.PERMISSION_DENIED},
                new EGSDK.PermissionResultCallback() {
                    public void onPermissionResult(int code) {
                        answers[0] = code;
                    }
                });
        sdk.onRequestPermissionsResult(game, 1200, audio, new int[]{PackageManager.PERMISSION_GRANTED},
                new EGSDK.PermissionResultCallback() {
                    public void onPermissionResult(int code) {
                        answers[1] = code;
                    }
                });
        assertEquals(EGSDK.EG_CODE_FAIL, answers[0]);
        assertEquals(EGSDK.EG_CODE_SUCCESS, answers[1]);
        sdk.onPermissionResume(audio);

        // Connecting, unlocking and showing achievements are checked through the log lines they
        // write.
        sdk.connectGoogle();
        sdk.achievementUnlock("first_win");
        sdk.doShowAchievements();
        assertTrue(AppHost.logged("GooglePlay", "unlock first_win"));
        assertTrue(AppHost.logged("GooglePlay", "showAchievements"));

        sdk.setActivity(game);
        // openActivityPage starts an activity whose data is the map's url value.
        sdk.openActivityPage(Collections.<String, Object>singletonMap("url", "https://example.org/event"));
        assertEquals("https://example.org/event", shadowOf(game).getNextStartedActivity().getDataString());
        // openAdvertise answers its callback with EG_CODE_FAIL before returning.
        sdk.openAdvertise(game, new EGSDK.LoadWebCallback() {
            public void onLoadWebResult(int code) {
                answers[2] = code;
            }
        });
        assertEquals(EGSDK.EG_CODE_FAIL, answers[2]);

        int started = ShadowLog.getLogsForTag("AppsFlyer_4.8.13").size();
        // initAF with a key adds log lines under the tracking tag.
        sdk.initAF(game, "afKey", game.getApplication());
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer_4.8.13").size() > started);
        sdk.onResume();
        sdk.onPause();
        // onActivityResult is logged with its request code.
        sdk.onActivityResult(1, Activity.RESULT_OK, null);
        assertTrue(AppHost.logged("EGSDKImpl", "onActivityResult 1"));
    }
}
