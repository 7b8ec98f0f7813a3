/*
 * Bridges a Unity game on Android to platform services and the TalkingData analytics SDK through
 * one eagerly created instance. Init must run first: it stores the activity and handler that many
 * instance methods use, sets up TalkingData and logs a launch event. The host activity's onResume
 * and onPause must then be forwarded so the battery receiver and analytics sessions follow the
 * foreground state. Game code pushes role and JSON data in through setters and reads device,
 * memory, network and battery data back. Events go back to Unity through callUnityEvent, which
 * packs an id and its arguments into one semicolon-separated message. Static helpers find and open
 * an expansion (OBB) archive, and loadAssetFile reads either from it or from the APK's assets
 * depending on s_isOBBFunction.
 */
package com.belsavio.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

public class Common {
    /**
     * Command codes for SDK requests fall into two groups, 1–4 and 1000–1009. The second group is
     * not declared in numeric order, so check the whole block before adding a new code to avoid a
     * duplicate.
     */
    public static final int SDKCOMMAND_UserCenter = 1;

    public static final int SDKCOMMAND_SetUserID = 2;

    public static final int SDKCOMMAND_ShowToolBar = 3;

    public static final int SDKCOMMAND_HideToolBar = 4;

    public static final int SDKCOMMAND_OnCreateRole = 1004;

    public static final int SDKCOMMAND_UploadPhotoByTake = 1005;

    public static final int SDKCOMMAND_UploadPhotoByPick = 1006;

    public static final int SDKCOMMAND_SetUserBind = 1007;

    public static final int SDKCOMMAND_LOGEVENT = 1008;

    public static final int SDKCOMMAND_RemoveUserBind = 1009;

    public static final int SDKCOMMAND_OnCustomCmd = 1000;
    public static final int SDKCOMMAND_OnEnterServer = 1001;
    public static final int SDKCOMMAND_OnExitServer = 1002;
    public static final int SDKCOMMAND_OnLevelUp = 1003;

    //================ Event Index =================
    public static final int SDKEVENT_LoginSuccess = 1;
    /**
     * Together with SDKEVENT_LoginSuccess above, these ids run from 1 to 17 without gaps.
     * callUnityEvent accepts any int as its first field, so a new event should take the next free
     * number.
     */
    public static final int SDKEVENT_LoginFailed = 2;
    public static final int SDKEVENT_LoginCancel = 3;
    public static final int SDKEVENT_LoginOut = 4;
    public static final int SDKEVENT_PaySuccess = 5;
    public static final int SDKEVENT_PayFailed = 6;
    public static final int SDKEVENT_PayCancel = 7;
    public static final int SDKEVENT_PayOrderError = 8;
    public static final int SDKEVENT_PhotoCropped = 9;
    public static final int SDKEVENT_PhotoUplaoded = 10;
    public static final int SDKEVENT_BindSuccess = 11;
    public static final int SDKEVENT_TokenInvalid = 12;
    public static final int SDKEVENT_JSONFacebookMyInfo = 13;
    public static final int SDKEVENT_JSONFacebookMyFriends = 14;
    public static final int SDKEVENT_BackKeyDown = 15;
    public static final int SDKEVENT_RefreshSdkData = 16;
    public static final int SDKEVENT_MuteSound = 17;

    //============= Event Index ================

    public static final int SDKEVENT_Voice_OnJoinRoom = 2001;           //加入房间
    public static final int SDKEVENT_Voice_OnStatusUpdate = 2002;       //房间实时信息回调
    public static final int SDKEVENT_Voice_OnQuitRoom = 2003;           //成员退出回调
    public static final int SDKEVENT_Voice_OnMemberVoice = 2004;        //成员说话回调
    public static final int SDKEVENT_Voice_OnUploadFile = 2005;         //上传文件回调
    public static final int SDKEVENT_Voice_OnDownloadFile = 2006;       //语音下载回调
    public static final int SDKEVENT_Voice_OnPlayRecordedFile = 2007;
    public static final int SDKEVENT_Voice_OnApplyMessageKey = 2008;    //申请语音通话key回调
    /**
     * Its value is 0, outside the 2001–2012 range used by the voice ids around it.
     */
    public static final int SDKEVENT_Voice_Success = 0;                 //成功
    public static final int SDKEVENT_Voice_OpenMic = 2009;              //打开麦克回调
    public static final int SDKEVENT_Voice_OpenSpeaker = 2010;          //打开扬声器回调
    public static final int SDKEVENT_Voice_CloseMic = 2011;             //关闭麦克回调
    public static final int SDKEVENT_Voice_CloseSpeaker = 2012;         //关闭扬声器回调


    //================ Deviceinfo ==================
    public static final int DEVICEINFO_MAC = 1;
    /**
     * getDeviceInfo handles MAC, SN, IMEI and NETSTATE. DEVICEINFO_IDFA (4) matches none of its
     * branches and so yields an empty string.
     */
    public static final int DEVICEINFO_SN = 2;
    public static final int DEVICEINFO_IMEI = 3;
    public static final int DEVICEINFO_IDFA = 4;
    public static final int DEVICEINFO_NETSTATE = 5;

    /**
     * setGameRoleInfo fills these by position from one pipe-separated string. A field keeps its
     * previous value, null before the first call, when the string is too short to reach it.
     */
    public String ServerID;
    public String ServerName;
    public String RoleID;
    public String RoleName;
    public String ProfessionID;
    public String ProfessionName;
    public String RoleLevel;
    public String LastLoginTime;
    public String RoleGender;
    public String RolePower;
    public String RoleBalance;
    public String VipLevel;
    public String RoleCreateTime;
    public String PartyID;
    public String PartyName;
    public String FriendList;
    /**
     * Replaced only when setGameInfoJson parses its text, and null until then.
     */
    public JSONObject GameInfoJson;

    /**
     * Created when the class loads and the constructor is private, so getInstance always returns
     * this one object.
     */
    private static Common instance = new Common();

    public static String TAG = "GameAdventure";

    /**
     * Both are set by Init, and methods that dereference them before Init throw a
     * NullPointerException. The exception is onTalkingDataEvent, which creates a main-looper
     * Handler on demand.
     */
    public Activity mActivity;
    public Handler mHandler;
    /**
     * Obtained in Init; phoneVibrate skips vibrating while it is null.
     */
    private Vibrator vibrator = null;
    /**
     * Holds the latest pattern passed to phoneVibrate, read later on the handler's thread.
     */
    private String mVibratorPattern = "";

    /**
     * When true, loadAssetFile reads from s_expansionFile instead of the APK assets. checkObbFile
     * fills s_expansionFile but leaves this flag unchanged.
     */
    public static boolean s_isOBBFunction = false;
    public static ZipResourceFile s_expansionFile = null;

    /**
     * Set by the first exitApp call and cleared by a timer two seconds later. A second call while
     * it is set shows the exit dialog.
     */
    private boolean m_bWaitComfirmExit = false;

    /**
     * Cache for getgoogleid, guarded by that method's class-level lock. INSTALLATION names the
     * file under the app's files directory that stores the id.
     */
    private static String sID = null;
    private static final String INSTALLATION = "INSTALLATION";

    private Common() {
    }

    public static Common getInstance() {
        return instance;
    }

    /**
     * Each meta-data lookup sits in its own try block, so a failure keeps that value's default.
     * When a key is missing, Bundle.getString returns null and that null is passed on to
     * TalkingDataGA.init.
     */
    public void Init(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        String channelid = "default";

        try {
            ApplicationInfo applicationInfo = activity.getApplicationInfo();
            // FLAG_DEBUGGABLE reflects the manifest's debuggable attribute. s_isDebug later
            // decides whether loadAssetFile prints stack traces for missing files.
            s_isDebug = ((applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        } catch (Exception e) {
            Log.e(TAG, "init tdga " + e.toString());
        }

        try {
            String packageName = activity.getPackageName();
            ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // If the application declares no meta-data at all, metaData is null, this line throws,
            // and channelid stays "default".
            channelid = applicationInfo.metaData.getString("TDGA_CHANNEL_ID");
        } catch (Exception e) {
            Log.e(TAG, "init tdga " + e.toString());
        }
        Log.e(TAG, "channelid=" + channelid);

        String talkingid = "YOUR_TALKINGDATA_APP_ID";

        try {
            String packageName = activity.getPackageName();
            ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            talkingid = applicationInfo.metaData.getString("TDGA_APP_ID");
        } catch (Exception e) {
            Log.e(TAG, "init tdai " + e.toString());
        }

        try {
            // The device id from TalkingData becomes an anonymous account, so events are grouped
            // per device. A null id skips account setup.
            TalkingDataGA.init(mActivity, talkingid, channelid);
            String deviceID = TalkingDataGA.getDeviceId(mActivity);
            if (deviceID != null) {
                TDGAAccount account = TDGAAccount.setAccount(deviceID);
                if (account != null) {
                    account.setAccountType(TDGAAccount.AccountType.ANONYMOUS);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "init takingdata " + e.toString());
        }
        // Goes through the handler, so the launch event is sent when the handler's looper next
        // runs, not inside Init.
        onTalkingDataEvent("AD_1onCreate");
    }

    /**
     * Uses get() and toString() so integer or boolean meta-data also come back as text; for
     * example, an integer 5 returns "5". A missing key or any failure returns an empty string.
     */
    public String getMetaDataString(String keyname) {
        String propName = "";
        try {
            String packageName = mActivity.getPackageName();
            ApplicationInfo applicationInfo = mActivity.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Object value = applicationInfo.metaData.get(keyname);
            if (value != null) {
                propName = value.toString();
            }
        } catch (Exception e) {
            Log.e(TAG, "getMetaDataString " + e.toString());
        }
        return propName;
    }

    /**
     * Scans the running processes for this app's pid and formats its memory figures, which
     * Debug.MemoryInfo reports in kilobytes, as six name:value lines. Returns an empty string when
     * the pid is not listed.
     */
    public String getMemInfo() {
        String res = "";
        ActivityManager am = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> procInfo = am.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : procInfo) {

            if (runningAppProcessInfo.pid != android.os.Process.myPid()) {
                continue;
            }

            int[] pids = new int[1];
            pids[0] = runningAppProcessInfo.pid;
            // getProcessMemoryInfo returns one entry per pid in the array passed in, so index 0 is
            // this process.
            Debug.MemoryInfo[] self_mi = am.getProcessMemoryInfo(pids);

            StringBuffer strbuf = new StringBuffer();
            strbuf.append(" dalvikPrivateDirty:").append(self_mi[0].dalvikPrivateDirty).append("\n");
            strbuf.append(" dalvikPss:").append(self_mi[0].dalvikPss).append("\n");
            strbuf.append(" dalvikSharedDirty:").append(self_mi[0].dalvikSharedDirty).append("\n");

            strbuf.append(" TotalPrivateDirty:").append(self_mi[0].getTotalPrivateDirty()).append("\n");
            strbuf.append(" TotalPss:").append(self_mi[0].getTotalPss()).append("\n");
            strbuf.append(" TotalSharedDirty:").append(self_mi[0].getTotalSharedDirty());

            res = strbuf.toString();
            break;
        }
        return res;
    }

    /**
     * Returns the shared DCIM directory path on external storage; the directory is neither created
     * nor checked here.
     */
    public String getAlbumPath() {
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        return directory.getPath();
    }

    /**
     * The pattern is semicolon-separated milliseconds, parsed on the handler's thread.
     * "0;200;100;200" becomes {0, 200, 100, 200}: wait 0, vibrate 200, pause 100, vibrate 200, and
     * repeat index -1 plays it once. Because the pattern passes through a field, two calls made
     * before the first post runs both use the second pattern.
     */
    public void phoneVibrate(String strPattern) {
        Log.d(TAG, "phoneVibrate " + strPattern);
        mVibratorPattern = strPattern;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String[] longStr = mVibratorPattern.split(";");
                long[] longs = new long[longStr.length];
                for (int i = 0; i < longStr.length; i++) {
                    // A part that is not a whole number makes parseLong throw here, on the
                    // handler's thread rather than the caller's.
                    longs[i] = Long.parseLong(longStr[i]);
                }
                if (vibrator != null) {
                    vibrator.vibrate(longs, -1);
                }
            }
        });
    }

    /**
     * Does not copy the file. The broadcast asks the media scanner to index it in place so it
     * shows up in gallery apps.
     */
    public void saveFileToAlbum(String imgpath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(imgpath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        mActivity.sendBroadcast(mediaScanIntent);
    }

    /**
     * A null or empty imgPath shares plain text only. With a path, the image is attached only if
     * it names an existing regular file; otherwise the intent goes out with no MIME type and no
     * stream.
     */
    public void shareMsg(String activityTitle, String msgTitle, String msgText, String imgPath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (imgPath == null || imgPath.equals("")) {
            intent.setType("text/plain");
        } else {
            File f = new File(imgPath);
            if (f != null && f.exists() && f.isFile()) {
                intent.setType("image/jpg");
                Uri imageUri = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String authority = mActivity.getPackageName() + ".myfileprovider";
                    imageUri = FileProvider.getUriForFile(mActivity, authority, f);
                    // Grants the receiving app temporary read access to the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    imageUri = Uri.fromFile(f);
                }

                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            }
        }

        intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
        intent.putExtra(Intent.EXTRA_TEXT, msgText);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(Intent.createChooser(intent, activityTitle));
    }

    /**
     * Any failure to start a viewer, including having no app for the URL, is logged and otherwise
     * ignored.
     */
    public void openUrl(String url) {
        try {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "openUrl ActivityNotFoundException");
        } catch (Exception ex) {
            Log.e(TAG, "openUrl" + ex.getMessage());
        }
    }

    public void openFacebook(String url) {
        Uri uri = Uri.parse(url);
        try {
            ApplicationInfo applicationInfo = mActivity.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            if (applicationInfo.enabled) {
                uri = Uri.parse("fb://facewebmodal/f?href=" + url);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "openFacebook not found");
        }

        try {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "openFacebook ActivityNotFoundException");
        } catch (Exception ex) {
            Log.e(TAG, "openFacebook" + ex.getMessage());
        }
    }

    /**
     * Returns -1 for no active network and 1 for Wi-Fi. Mobile networks give 3 when the extra info
     * equals "cmnet" ignoring case and 2 otherwise; any other network type gives 4.
     * getDeviceInfo(DEVICEINFO_NETSTATE) returns the same code as text.
     */
    public int getAPNType() {
        int netType = -1;

        ConnectivityManager connMgr = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = connMgr.getActiveNetworkInfo();
        if (networkinfo != null) {
            int nType = networkinfo.getType();
            if (nType == ConnectivityManager.TYPE_MOBILE) {
                if ("cmnet".equalsIgnoreCase(networkinfo.getExtraInfo())) {
                    netType = 3;
                } else {
                    netType = 2;
                }
            } else if (nType == ConnectivityManager.TYPE_WIFI) {
                netType = 1;
            } else {
                netType = 4;
            }
        }
        return netType;
    }

    /**
     * Sends one text message through the default SMS manager with no sent or delivery intents, so
     * the caller learns nothing of the outcome.
     */
    public void SMSSend(String number, String content) {
        SmsManager sms = SmsManager.getDefault();
        sms.sendTextMessage(number, null, content, null, null);
    }

    /**
     * A fraction from 0 to 1 that stays at 1.0 until the first battery broadcast arrives; for
     * example, level 45 on scale 100 gives 0.45.
     */
    private float mBatteryPercent = 1.0f;
    /**
     * Tracks registration so onResume and onPause never register or unregister the receiver twice.
     */
    private boolean mReceiverReg = false;

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering in onResume delivers the
     * current level at once. The cast to float before dividing keeps the result from being
     * truncated to 0.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 0);
                mBatteryPercent = (float)level/scale;
            }
        }
    };

    /**
     * Returns the value last received while the receiver was registered; between onPause and
     * onResume it is not updated.
     */
    public float getBatteryPercent() {
        return mBatteryPercent;
    }

    public static boolean s_isDebug = false;

    private boolean activityVisible = false;
    private boolean mResumed = false;

    /**
     * Forwarded from the host activity's onResume. It pairs with onPause both for the battery
     * receiver and for the TalkingData session.
     */
    public void onResume() {
        activityVisible = true;
        mResumed = true;

        if (!mReceiverReg) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            mActivity.registerReceiver(mBroadcastReceiver, filter);
            mReceiverReg = true;
        }

        TalkingDataGA.onResume(mActivity);
    }

    /**
     * The receiver is unregistered only if onResume registered it, and the TalkingData pause call
     * closes the session opened in onResume.
     */
    public void onPause() {
        Log.d(TAG, "Common onPause");
        activityVisible = false;
        if (mReceiverReg) {
            mActivity.unregisterReceiver(mBroadcastReceiver);
            mReceiverReg = false;
        }

        TalkingDataGA.onPause(mActivity);
    }

    /**
     * Only clears the visibility flag; receiver registration is handled in onResume and onPause.
     */
    public void onStop() {
        Log.d(TAG, "Common onStop");
        activityVisible = false;
    }

    public void onDestroy() {
        Log.d(TAG, "Common onDestroy");
        activityVisible = false;
    }

    /**
     * True from onResume until the next onPause, onStop or onDestroy.
     */
    public boolean isActivityVisible() {
        return activityVisible;
    }

    /**
     * Carries an event name onto the handler's thread so TalkingDataGA.onEvent runs there rather
     * than on the caller's thread.
     */
    class MyEventRunnable implements Runnable {
        public String mEventName = "";

        public MyEventRunnable(String eventName) {
            mEventName = eventName;
        }

        @Override
        public void run() {
            TalkingDataGA.onEvent(mEventName);
        }
    }

    /**
     * Works before Init by creating a main-looper handler when none exists. Init later overwrites
     * it with its own argument.
     */
    public void onTalkingDataEvent(String eventName) {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        mHandler.post(new MyEventRunnable(eventName));
    }

    /**
     * Records a pending charge with TalkingData under the fixed payment type "SDKPay".
     * onChargeSuccess later completes it using the same orderId.
     */
    public void onChargeRequest(String orderId, String iapId, double currencyAmount,
                                String currencyType, double virtualCurrencyAmount) {
        TDGAVirtualCurrency.onChargeRequest(orderId, iapId, currencyAmount, currencyType, virtualCurrencyAmount, "SDKPay");
    }

    public void onChargeSuccess(String orderId) {
        TDGAVirtualCurrency.onChargeSuccess(orderId);
    }

    /**
     * Expects 16 pipe-separated fields in the order assigned below. The pipe is escaped because
     * split takes a regex, and split drops trailing empty strings. With 10 fields, ServerID to
     * RolePower (indices 0–9) are set, strs[10] throws, and RoleBalance onward keep their old
     * values because the catch only logs.
     */
    public void setGameRoleInfo(String info) {
        Log.d(TAG, "SetGameRoleInfo " + info);

        String[] strs = info.split("\\|");
        try {
            ServerID = strs[0];
            ServerName = strs[1];
            RoleID = strs[2];
            RoleName = strs[3];
            ProfessionID = strs[4];
            ProfessionName = strs[5];
            RoleLevel = strs[6];
            LastLoginTime = strs[7];
            RoleGender = strs[8];
            RolePower = strs[9];
            RoleBalance = strs[10];
            VipLevel = strs[11];
            RoleCreateTime = strs[12];
            PartyID = strs[13];
            PartyName = strs[14];
            FriendList = strs[15];
        } catch (ArrayIndexOutOfBoundsException ex) {
            Log.d(TAG, "SetGameRoleInfo exception: " + ex.toString());
        }
    }

    /**
     * Invalid JSON is logged and leaves the previous GameInfoJson in place.
     */
    public void setGameInfoJson(String strJson) {
        try {
            GameInfoJson = new JSONObject(strJson);
        } catch (Exception ex) {
            Log.d(TAG, "SetGameInfoJson exception: " + ex.toString());
        }
    }

    /**
     * Double-press exit: the first call only arms a two-second window, and a second call inside it
     * shows a confirm dialog. The dialog's texts are string resources looked up by name at run
     * time (ga_sure_exit_app, ga_text_ok, ga_text_cancel), so those names must exist in the app's
     * resources.
     */
    public void exitApp() {
        if (!m_bWaitComfirmExit) {
            Log.d(TAG, "exitApp first");
            m_bWaitComfirmExit = true;
            final Timer tExit = new Timer();
            // The timer runs on its own thread and writes the flag there. It cancels itself after
            // one run so its thread ends.
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    m_bWaitComfirmExit = false;
                    tExit.cancel();
                }
            }, 2000);

        } else {
            Log.d(TAG, "exitApp second");
            new AlertDialog.Builder(mActivity)
                    .setMessage(mActivity.getText(mActivity.getResources().getIdentifier("ga_sure_exit_app", "string", mActivity.getPackageName())).toString())
                    .setPositiveButton(mActivity.getResources().getIdentifier("ga_text_ok", "string", mActivity.getPackageName()), new DialogInterface.OnClickListener() {
                        // Sends the user to the home screen, finishes the activity, then ends the
                        // process with System.exit(0).
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mActivity.startActivity(intent);
                            mActivity.finish();
                            System.exit(0);
                        }
                    })
                    .setNegativeButton(mActivity.getResources().getIdentifier("ga_text_cancel", "string", mActivity.getPackageName()), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .create()
                    .show();
        }

    }

    /**
     * First runs cat in a shell to read the Wi-Fi interface address and keeps the first line,
     * trimmed. If that yields nothing, it reads the eth0 address file, upper-cases it and keeps
     * the first 17 characters, the length of a colon-separated MAC such as AA:BB:CC:DD:EE:FF.
     * Errors from either attempt are printed, and the result can be an empty string.
     */
    public String getMac() {
        String s = "";
        String macSerial = "";

        try {
            Process pp = Runtime.getRuntime().exec(
                    "cat /sys/class/net/wlan0/address ");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            for (; null != s;) {
                s = input.readLine();
                if (s != null) {
                    macSerial = s.trim();
                    break;
                }
            }
            input.close();
            pp.destroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (macSerial == null || "".equals(macSerial)) {
            try {
                macSerial = loadFileAsString("/sys/class/net/eth0/address")
                        .toUpperCase().substring(0, 17);
            } catch (Exception e) {
                e.printStackTrace();

            }

        }

        return macSerial;
    }

    /**
     * Reads the whole file with the platform's default charset through loadReaderAsString.
     */
    public static String loadFileAsString(String fileName) throws Exception {
        FileReader reader = new FileReader(fileName);
        String text = loadReaderAsString(reader);
        reader.close();
        return text;
    }

    /**
     * Appends chunks of up to 4096 characters until read returns -1. It does not close the reader;
     * closing it stays with the caller.
     */
    public static String loadReaderAsString(Reader reader) throws Exception {
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[4096];
        int readLength = reader.read(buffer);
        while (readLength >= 0) {
            builder.append(buffer, 0, readLength);
            readLength = reader.read(buffer);
        }
        return builder.toString();
    }

    public byte[] loadAssetFile(String file) {
        if (file == null || file.isEmpty()) {
            return new byte[0];
        }
        String jarName = "jar:file://";
        String apkName = "!/assets/";
        if (file.contains(jarName)) {
            int filenameBegin = file.indexOf(apkName);
            if (filenameBegin != -1) {
                if (s_isOBBFunction) {
                    // keep the "assets/" prefix for lookups inside the expansion file
                    file = file.substring(filenameBegin + 2);
                } else {
                    file = file.substring(filenameBegin + apkName.length());
                }
            }
        }

        try {
            InputStream is = null;
            if (s_isOBBFunction) {
                is = s_expansionFile.getInputStream(file);
            } else {
                is = mActivity.getAssets().open(file);
            }
            // A null stream is treated like a missing file.
            if (is == null) {
                return new byte[0];
            }


            // available() is only a first guess at the entry's length; the loop reads until the
            // stream ends.
            ByteArrayOutputStream data = new ByteArrayOutputStream(is.available());
            byte[] buffer = new byte[4096];
            for (int n; (n = is.read(buffer)) != -1; ) {
                data.write(buffer, 0, n);
            }
            is.close();
            return data.toByteArray();
        } catch (FileNotFoundException ex) {
            // Missing-file traces print only when s_isDebug is set, while other I/O errors always
            // print.
            if (s_isDebug) {
                ex.printStackTrace();
            }
            return new byte[0];
        } catch (IOException ex) {
            ex.printStackTrace();
            return new byte[0];
        }
    }

    /**
     * Switches read by getDeviceInfo: when one is false, the matching identifiers are never
     * requested from the system and stay empty.
     */
    public static boolean mCollectIMEI = true;
    public static boolean mCollectAndroidID = true;

    /**
     * Returns the identifier selected by infotype as text, or an empty string for an unhandled
     * type or when the lookup fails.
     */
    public String getDeviceInfo(int infotype) {
        String deviceId = "";
        if (infotype == DEVICEINFO_MAC) {
            deviceId = getMac();
        } else if (infotype == DEVICEINFO_SN) {
            String simSerial = "";
            String imei = "";
            String androidId = "";
            if (mCollectIMEI) try {
                TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
                // Prefixing "" turns a null result into the text "null", so an absent SIM serial
                // or device id still gives a non-empty string that feeds the hash below.
                simSerial = "" + tm.getSimSerialNumber(); //sim卡序列
                imei = "" + tm.getDeviceId(); //imei
            } catch (Exception ex) {
                Log.e(TAG, "get SNTM " + ex.toString());
            }
            if (mCollectAndroidID) try {
                androidId = "" + Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception ex) {
                Log.e(TAG, "get SNID " + ex.toString());
            }
            if (simSerial == "" && imei == "" && androidId == "") {
                // Falls back to the per-install UUID kept by getgoogleid.
                deviceId = getgoogleid(mActivity);
            } else {
                // The high 64 bits come from the Android ID hash. The low 64 bits put the
                // device-id hash in the upper half and the SIM serial hash in the lower half.
                UUID deviceUuid = new UUID(androidId.hashCode(), ((long) imei.hashCode() << 32) | (simSerial.hashCode() & 0xffffffffL));
                deviceId = deviceUuid.toString();
            }

        } else if (infotype == DEVICEINFO_IMEI) {
            // When collection is off or the lookup throws, control falls through and the empty
            // deviceId is returned.
            if (mCollectIMEI) try {
                TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
                return "" + tm.getDeviceId();
            } catch (Exception ex) {
                Log.e(TAG, "get IMEI " + ex.toString());
            }
        } else if (infotype == DEVICEINFO_NETSTATE) {
			  return String.valueOf(getAPNType());
        }

        return deviceId;
    }

    /**
     * Returns a random UUID written once to the INSTALLATION file in the app's files directory, so
     * it stays the same across launches until app data is cleared. The first call creates or reads
     * the file, and later calls in the same process return the cached value. synchronized stops
     * two threads from both creating the file, and any I/O failure is rethrown unchecked.
     */
    public synchronized static String getgoogleid(Context context) {
        if (sID == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists())
                    writeInstallationFile(installation);
                sID = readInstallationFile(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return sID;
    }

    /**
     * Reads the whole file as one string in the default charset; the file holds only the UUID text
     * from writeInstallationFile, with no newline.
     */
    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    /**
     * Writes a fresh random UUID; getgoogleid calls it only when the file does not exist yet.
     */
    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }

    /**
     * Looks for <external storage>/Android/obb/<package>/main.<versionCode>.<package>.obb; for
     * versionCode 12 the name is main.12.<package>.obb. When the file is found it is opened as
     * s_expansionFile and the method returns true. Unmounted storage, a missing file or any
     * exception returns false.
     */
    public static boolean checkObbFile(Context context) {
        try {
            String packagename = context.getPackageName();
            PackageInfo pi = context.getPackageManager().getPackageInfo(packagename, 0);
            int versionCode = pi.versionCode;

            boolean sdCard = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
            if (sdCard) {
                String path = String.format("%s/Android/obb/%s/main.%d.%s.obb",
                        Environment.getExternalStorageDirectory().getPath(),
                        packagename, versionCode, packagename);
                Log.e(TAG, "Check Obb " + path);
                File file = new File(path);
                if (file.exists()) {
                    s_expansionFile = new ZipResourceFile(path);
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "checkObbFile failed" + e.toString());
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Uses reflection to set the static BASE64_PUBLIC_KEY field of the Unity downloader service;
     * for a static field, Field.set ignores the object argument. It then starts the downloader
     * activity with the caller's class name in the launcheractivity extra. If either class or the
     * field is absent, the failure is only logged.
     */
    public static void fetchObb(Context context, String googlepublickey) {
        try {
            Class<?> unityDownloaderService = Class.forName("com.unity3d.plugin.downloader.UnityDownloaderService");
            Field publickey = unityDownloaderService.getDeclaredField("BASE64_PUBLIC_KEY");
            publickey.setAccessible(true);
            publickey.set(unityDownloaderService, googlepublickey);

            Class<?> unityDownloaderActivity = Class.forName("com.unity3d.plugin.downloader.UnityDownloaderActivity");
            Intent intent = new Intent(context, unityDownloaderActivity);
            intent.putExtra("launcheractivity", context.getClass().getName());
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            Log.e(TAG, "fetchObb " + context.getClass().getName());
            context.startActivity(intent);

        } catch (Exception e) {
            Log.e(TAG, "fetchObb failed" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth-first, children before their parent, so a directory is removed only once it is
     * empty. With deleteThisPath false the top path stays but its contents are removed, and an
     * empty path string does nothing.
     */
    public static void deleteFolderFile(String filePath, boolean deleteThisPath) {
        if (!filePath.isEmpty()) {
            try {
                File file = new File(filePath);
                if (file.isDirectory()) {
                    File files[] = file.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        File f = files[i];
                        deleteFolderFile(f.getAbsolutePath(), true);
                    }
                }
                if (deleteThisPath) {
                    if (!file.isDirectory()) {
                        file.delete();
                    } else {
                        if (file.listFiles().length == 0) {
                            file.delete();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Returns the Base64 SHA-1 hash of the app's first signing certificate.
    public static String getKeyHash(Context context) {
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return null;
        }
        String packageName = context.getPackageName();
        PackageInfo pInfo = null;
        try {
            pInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        if (pInfo.signatures == null || pInfo.signatures.length == 0) {
            return null;
        }

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        md.update(pInfo.signatures[0].toByteArray());
        // URL_SAFE uses - and _ instead of + and /, NO_PADDING drops trailing =, and NO_WRAP keeps
        // the result on one line. Only the first signature is hashed, and each failed step above
        // returns null.
        return Base64.encodeToString(md.digest(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Posts to mHandler so the clipboard is set on the handler's thread. Errors are printed and
     * not reported to the caller.
     */
    public void copyTextToClipboard(final String text){
        mHandler.post(new Runnable(){
            @Override
            public void run() {
                try {
                    ClipboardManager clipboardManager = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("data", text);
                    clipboardManager.setPrimaryClip(clipData);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Packs the event id and arguments into one semicolon-separated string for the OnEventFromSdk
     * method of the GameApp object. callUnityEvent(5, "ok", 3) sends "5;ok;3", and no arguments
     * send just "5". Each argument is appended by its string form, so a null becomes "null" and an
     * argument containing a semicolon shifts the fields the receiver sees.
     */
    public void callUnityEvent(int eventid, Object... params){
        StringBuffer sb = new StringBuffer();
        sb.append(eventid);
        if(params != null) {
                for(Object v: params) {
                sb.append(";");
                sb.append(v);
            }
        }
        UnityPlayer.UnitySendMessage("GameApp", "OnEventFromSdk", sb.toString());
    }

    /**
     * These three methods forward to GANotificationManager. addNotification and delNotification
     * also pass mActivity, so Init must have run before they are called.
     */
    public void addNotification(int pushID,String title, String content, int delaySecs, int repeatType ){
        GANotificationManager.addNotification( mActivity, pushID, title, content, delaySecs, repeatType );
    }

    public void delNotification(int pushID){
        GANotificationManager.delNotification( mActivity, pushID );
    }

    public void clearAllNotifications(){
        GANotificationManager.clearAllNotifications();
    }
}
