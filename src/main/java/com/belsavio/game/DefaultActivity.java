/*
 * Hosts the game's Unity player and connects it to a pluggable platform SDK and several helper
 * managers. onCreate sets up crash reporting, the shared Handler and the SDK object, then starts
 * Unity at once unless the OBB feature is on and the expansion file is absent; in that case it
 * fetches the file and leaves Unity startup to onResume. RealInitUnity builds the player, shows a
 * splash, picks the data directory and requests permissions. A granted request leads to a version
 * check that may wipe that directory on a background thread before mCopyFinished is set.
 */
package com.belsavio.game;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.belsavio.utils.Common;
import com.belsavio.utils.GANotificationManager;
import com.belsavio.utils.MyGcVoiceManager;
import com.belsavio.utils.MyIABManager;
import com.belsavio.utils.MyPermissionListener;
import com.belsavio.utils.MyPermissionManager;
import com.belsavio.utils.MyPictureManager;
import com.belsavio.utils.MyVoiceManager;
import com.belsavio.utils.billing.BillingManager;
import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class DefaultActivity extends Activity {

	/**
	 * Static reference to the last created instance, read by getDataPath, the deferred start in
	 * onResume and the version-saving thread, so onCreate must assign it before any of them run.
	 */
	private static Activity mContext = null;

	protected UnityPlayer mUnityPlayer;
	public SDKInterface mSDKManager = null;
	/**
	 * Created in onCreate on the main thread, so work posted to it, such as hideSplash and the
	 * deferred Unity start, runs on the UI thread.
	 */
	private static Handler mHandler = null;
	/**
	 * Set by initSDK so the SDK's initSDK runs at most once per instance; isSDKFinished reports
	 * it.
	 */
	boolean	sdkInited = false;

	/**
	 * Directory path ending in a slash, filled by getDataPath in RealInitUnity; the voice and
	 * picture managers receive it, and ProgressRun empties it.
	 */
	private String m_strDataPath = "";
	private static Thread mThreadCopy;
	private static final String VERSIONFILE = "VERSION.dat";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e(Common.TAG, "onCreate start");
		super.onCreate(savedInstanceState);
		CrashReport.initCrashReport(this.getApplicationContext());
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mContext = this;
		mHandler = new Handler();
		// Stored in Common before Common's Init runs, so shared code can see whether the OBB path
		// is active.
		Common.s_isOBBFunction = GetObbFunction();

		// Common and then the SDK are set up before either branch below, because RealInitUnity and
		// the lifecycle callbacks both call into them.
		Common.getInstance().Init(this, mHandler);
		mSDKManager = GetSDKManager();
		mSDKManager.init(this, mHandler);
		mSDKManager.onCreate(savedInstanceState);

		// On this branch Unity is not started and mUnityPlayer stays null; onResume checks again
		// and closes the activity if the file is still absent.
		if(GetObbFunction() && !Common.checkObbFile(this)) {
			Common.fetchObb(this, GetGooglePublicKey());
		} else {
			RealInitUnity();
		}
	}

	/**
	 * Subclasses override these hooks to supply a platform SDK and switch features on; here every
	 * flag is false and the key is empty, so OBB fetching and billing stay off and the system
	 * recorder is used.
	 */
	public SDKInterface GetSDKManager() {
		return new SDKDefaultManager();
	}

	public boolean GetObbFunction() {
		return false;
	}

	public boolean GetGooglePayFunction() {
		return false;
	}

	public String GetGooglePublicKey() {
		return "";
	}

	public boolean GetXunfeiFunction() { return false; }

	public boolean GetGcVoiceFunction() {
		return false;
	}

	public void RealInitUnity() {
		onTalkingDataEvent("AD_2initUnity");

		// The player must exist before showSplash, which adds the splash view on top of it.
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();

        showSplash();

		// Set before the managers that take the path and before the permission request, whose
		// granted result leads to ProgressRun deleting files under this path.
		m_strDataPath = getDataPath();

        // Set before init so the voice manager can read it there; with the Xunfei hook false, the
        // system recorder is chosen.
        MyVoiceManager.mSystemRecorder = !GetXunfeiFunction();

		MyVoiceManager.getInstance().init(this, m_strDataPath);

		MyPictureManager.getInstance().init(m_strDataPath, this);

		// getIdentifier returns 0 when no drawable named ic_notification exists.
		GANotificationManager.LaunchIcon = getResources().getIdentifier("ic_notification", "drawable", getPackageName());

		MyPermissionManager.getInstance().init(this);
		String[] permissions = new String[]{
				Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		};
		// The listener calls processUpdate only on a granted result, so if permissions are refused
		// mCopyFinished stays false and checkUpdate keeps returning false.
		MyPermissionManager.getInstance().reqRequirePermission(m_permissionListener, permissions);

		MyGcVoiceManager.gcVoiceOpen = GetGcVoiceFunction();
		MyGcVoiceManager.getInstance().init(this, this.getApplicationContext());

		if(GetGooglePayFunction()) {
			// The key goes into the static field before MyIABManager's init runs.
			BillingManager.BASE_64_ENCODED_PUBLIC_KEY = GetGooglePublicKey();
			MyIABManager.getInstance().init(this);
		}
	}

	public void initSDK() {
		if (!sdkInited) {
			Log.e(Common.TAG, "oninitSDK");
			mSDKManager.initSDK(); // 初始化sdk
			sdkInited = true; // 设置SDK 完成初始化标记
		}
	}
	
	public boolean isSDKFinished(){
		return sdkInited;
	}

	/**
	 * Polled to learn whether the version check and any data wipe are done; mCopyFinished is
	 * volatile because the ProgressRun thread sets it.
	 */
	public boolean checkUpdate() {
		return mCopyFinished;
	}
	
    public void showSplash(){
        // Builds the splash only once; if the asset cannot be opened or decoded, image stays null
        // and no view is added, so hideSplash has nothing to remove.
        if(m_imageView == null){
        	Bitmap image = null;

			AssetManager am = this.getResources().getAssets();
			try {
				InputStream is = am.open("safesplash.png");

				image = BitmapFactory.decodeStream(is);

				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

            if(image != null){
                m_imageView = new ImageView(this);
                m_imageView.setImageBitmap(image);
				m_imageView.setBackgroundColor(Color.WHITE);
				// CENTER draws the bitmap at its own size in the middle without scaling, with
				// white filling the rest of the view.
				m_imageView.setScaleType(ScaleType.CENTER);
                mUnityPlayer.addView(m_imageView);
            }
        }
    }
    
    public void hideSplash(){
        if(m_imageView != null){
            mUnityPlayer.removeView(m_imageView);
            m_imageView = null;
        }
    }
    
    /**
     * Posts the removal to the main-thread Handler so the view change runs on the UI thread
     * whichever thread calls this.
     */
    public void enterUnity(){
    	mHandler.post(new Runnable() {
    		public void run() {
    			hideSplash();
    		}
		});
	}
	
    /**
     * These account, payment and command methods pass straight to the SDK object created in
     * onCreate; with SDKDefaultManager they only log or return empty, zero or false values.
     */
    public boolean isLogin() {
		return mSDKManager.isLogin();
	}
	
	public void login(int nLoginType) {
		mSDKManager.login(nLoginType);
	}
	
	public void logout() {
		mSDKManager.logout();
	}
	
	public void changeAccount() {
		mSDKManager.changeAccount();
	}
	
	public String getToken() {
		return mSDKManager.getToken();
	}
	
	public String getUserId_2() {
		return mSDKManager.getUserId();
	}
	
	public int getSubPlatformId() {
		return mSDKManager.getSubPlatformId();
	}
	
	public int getPlatformId() {
		return mSDKManager.getPlatformId();
	}
	
	public void pay(String orderNo, String price, String desc, String extendInfo) {
		mSDKManager.pay(orderNo, price, desc, extendInfo);
	}
	
	/**
	 * Each event key goes to Common's tracker first and then to the SDK.
	 */
	public void onTalkingDataEvent(String strKey) {
		Common.getInstance().onTalkingDataEvent(strKey);
		mSDKManager.onTalkingDataEvent(strKey);
	}
	
	/**
	 * Lets the game record that it handled the back key; onKeyDown checks this flag before calling
	 * the SDK's onKeyBack.
	 */
	public void didBackKeyDown(boolean bdid) {
		m_DidBackKeyDown = bdid;
	}
	
	public void sdkCommand(int commandID, String param) {
		mSDKManager.sdkCommand(commandID, param);
	}

	public String getSDKData(String key, String param) {
		return mSDKManager.getSDKData(key, param);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if(mUnityPlayer != null) {
			UnityPlayer.UnitySendMessage("GameApp", "OnMessage", "onLowMemory");
		}
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		if(mUnityPlayer != null) {
			// Only levels at or above TRIM_MEMORY_MODERATE reach the game, so TRIM_MEMORY_COMPLETE
			// is sent while TRIM_MEMORY_UI_HIDDEN is not.
			if( level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE ) {
				UnityPlayer.UnitySendMessage("GameApp", "OnMessage", "onTrimMemory");
			}
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(mUnityPlayer != null) {
			// Once Unity runs, every key-up goes to it and the Activity's default handling is
			// skipped.
			return mUnityPlayer.injectEvent(event);
		}
		return super.onKeyUp(keyCode, event);
	}
	
	private boolean m_DidBackKeyDown = false;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		Log.e(Common.TAG, "onKeyDown: " + keyCode + event);

		if(mUnityPlayer != null) {
			// Back is never injected into Unity; Common notifies the game, and unless
			// didBackKeyDown(true) was called the SDK's onKeyBack runs, which in SDKDefaultManager
			// exits the app. The method then returns false for this key.
			if(keyCode == KeyEvent.KEYCODE_BACK) {
				Common.getInstance().callUnityEvent(Common.SDKEVENT_BackKeyDown);
				if( !m_DidBackKeyDown ) {
					mSDKManager.onKeyBack();
					m_DidBackKeyDown = false;
				}
			} else {
				ret = mUnityPlayer.injectEvent(event);
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	/**
	 * Touch and generic motion events go straight to Unity once the player exists.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if(mUnityPlayer != null) {
			return mUnityPlayer.injectEvent(event);
		} else {
			return super.onTouchEvent(event);
		}
	}

	public boolean onGenericMotionEvent(MotionEvent event) {
		if(mUnityPlayer != null) {
			return mUnityPlayer.injectEvent(event);
		} else {
			return super.onGenericMotionEvent(event);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if(mSDKManager != null) {
			mSDKManager.onStart();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if(mSDKManager != null) {
			mSDKManager.onRestart();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		Common.getInstance().onResume();

		// Null here means onCreate took the OBB-fetch branch; the check is posted rather than run
		// inline, so it happens after onResume returns.
		if (mUnityPlayer == null) {
			mHandler.post(new Runnable() {
				public void run() {
					if(GetObbFunction() && !Common.checkObbFile(mContext)) {
						finish();
					} else {
						RealInitUnity();
					}
				}
			});
		} else if(mUnityPlayer != null) {
			mUnityPlayer.resume();
		}

		if(mSDKManager != null) {
			mSDKManager.onResume();
			// The GcVoice resume depends on the SDK being present, matching the pause in onPause.
			MyGcVoiceManager.getInstance().OnResume();
		}

		if(GetGooglePayFunction()) {
			MyIABManager.getInstance().onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		Common.getInstance().onPause();

		if(mUnityPlayer != null) {
			mUnityPlayer.pause();
		}

		if(mSDKManager != null) {
			mSDKManager.onPause();
			MyGcVoiceManager.getInstance().OnPause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		Common.getInstance().onStop();

		if(mSDKManager != null) {
			mSDKManager.onStop();
		}
	}

	@Override
	protected void onDestroy() {
		// Game, SDK, Unity and billing are torn down before super.onDestroy is called.
		Common.getInstance().onDestroy();
		if(mSDKManager != null) {
			mSDKManager.onDestroy();
		}

		if(mUnityPlayer != null) {
			mUnityPlayer.quit();
		}

		if(GetGooglePayFunction()) {
			MyIABManager.getInstance().onDestroy();
		}

		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);

		if(mSDKManager != null) {
			mSDKManager.onNewIntent(newIntent);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(mSDKManager != null) {
			mSDKManager.onActivityResult(requestCode, resultCode, data);
		}

		// After the SDK, every result also goes to the picture and permission managers, whatever
		// its request code.
		MyPictureManager.getInstance().onActivityResult(requestCode, resultCode, data);
		MyPermissionManager.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(mUnityPlayer != null) {
			mUnityPlayer.configurationChanged(newConfig);
		}
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(mUnityPlayer != null) {
			mUnityPlayer.windowFocusChanged(hasFocus);
		}
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only ACTION_MULTIPLE events are passed straight to Unity; other actions go
		// through the normal onKeyDown and onKeyUp dispatch.
		if ((mUnityPlayer != null) && (event.getAction() == KeyEvent.ACTION_MULTIPLE))
			return mUnityPlayer.injectEvent(event);
		return super.dispatchKeyEvent(event);
	}

	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);

		if(mSDKManager != null) {
			mSDKManager.onSaveInstanceState(outState);
		}
	}

	/**
	 * Uses the app-specific GameAdventure folder on external storage only when storage is mounted,
	 * not removable, and the folder exists or can be made; otherwise it returns filesDir plus
	 * /GameAdventure/, which this method does not create. Both results end in a slash, e.g. a
	 * filesDir of /data/user/0/pkg/files gives /data/user/0/pkg/files/GameAdventure/.
	 */
	public String getDataPath() {
		Log.e(Common.TAG, "getDataPath begin");
        String strPath = "";

        // GetExternalStorage

        boolean bSDCard = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && !Environment.isExternalStorageRemovable();
        Log.e(Common.TAG, "getDataPath after getExternalStorageState() " + bSDCard);
        if ( bSDCard ) {
            File dirLib = mContext.getExternalFilesDir("GameAdventure");
            if ( dirLib != null ) {
				if(!dirLib.exists()){
					dirLib.mkdirs();
				}
                if ( dirLib.exists() ) {
                    Log.e(Common.TAG, "getDataPath sdCardExist");
                    strPath = dirLib.toString() + "/";
					Log.e(Common.TAG, String.format("getDataPath: external dataPath is %s", strPath));
					return strPath;
                }
            }
        }

		// Fall back to internal storage
		Log.e(Common.TAG, "getDataPath NO sdCardExist");
        strPath = mContext.getFilesDir().toString() + "/GameAdventure/";
        Log.e(Common.TAG, String.format("getDataPath: internal dataPath is %s", strPath));

		return strPath;
	}

	private MyPermissionListener  m_permissionListener = new MyPermissionListener() {
		@Override
		public void onResult(boolean ret) {
			if(ret)
			{
				processUpdate();
			}
		}
	};

	private ImageView m_imageView = null;

	/**
	 * Starts false and is set true at the end of processUpdate or of the ProgressRun thread; that
	 * thread skips its delete and save when the flag is already true.
	 */
	public static volatile boolean mCopyFinished = false;



	/**
	 * A true versionCheck means the stored version is missing, unreadable or older, so the data
	 * directory is cleared on a thread; otherwise the flag is set here at once.
	 */
	private void processUpdate() {
		if (versionCheck()) {
			ProgressRun();
		} else {
			onTalkingDataEvent("AD_3VerCheckFinish");
			mCopyFinished = true;
		}
	}

	/** 版本检查 **/
	private boolean versionCheck() {
		// Returns true when VERSION.dat is absent or unreadable, or when versionCode exceeds the
		// stored value; stored 5 with versionCode 6 gives true, stored 6 with 6 gives false.
		Log.e(Common.TAG, "versionCheck");
		int nOldVersion = 0;
		int nNewVersion = 0;
		File fileVersion = new File(getFilesDir(), VERSIONFILE);
		if (fileVersion.exists()) {
			RandomAccessFile raf;
			try {
				raf = new RandomAccessFile(fileVersion, "r");
				try {
					// readInt reads the four big-endian bytes that ProgressRun writes with
					// writeInt.
					nOldVersion = raf.readInt();
				} finally {
					raf.close();
				}
				Log.d(Common.TAG, String.format("Old Version: %d", nOldVersion));

				PackageInfo packinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_CONFIGURATIONS);
				nNewVersion = packinfo.versionCode;
				Log.d(Common.TAG, String.format("new Version: %d", nNewVersion));
			} catch (Exception e1) {
				e1.printStackTrace();
				// A version file that cannot be read counts as none: the data is wiped and the
				// version saved again.
				return true;
			}

			if (nNewVersion <= nOldVersion) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/** 在后台线程删除旧数据并保存当前版本号 */
	private void ProgressRun() {
		// The delete and the file write run on a new thread, not the UI thread; the body reaches
		// the activity through the static mContext.
		mThreadCopy = new Thread() {
			public void run() {
				if (!mCopyFinished)
				{
					// 1.删除旧的版本
					{
						Log.d(Common.TAG, "delete old path");
						// Clears the directory from getDataPath; m_strDataPath was set in
						// RealInitUnity before the permission request that leads here.
						Common.deleteFolderFile(m_strDataPath, false);

					}

					// 保存版本号
					try {
						File fileVersion = new File(mContext.getFilesDir(), VERSIONFILE);
						if (fileVersion.exists()) {
							// The old file is deleted and then reopened with "rw", so it ends up
							// holding only the new four-byte value.
							fileVersion.delete();
						}

						PackageInfo packinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
						RandomAccessFile f = new RandomAccessFile(fileVersion, "rw");
						try {
							f.writeInt(packinfo.versionCode);
						} finally {
							f.close();
						}
						Log.d(Common.TAG, "save new versionCode " + packinfo.versionCode);

					} catch (Exception e) {
						// A failed save is only logged; the steps below still run, and if no
						// version file was written the next versionCheck returns true again.
						e.printStackTrace();
					}
				}

				// Runs after the block above even when saving threw, so callers polling
				// checkUpdate see true.
				onTalkingDataEvent("AD_3VerCheckFinish");
				mCopyFinished = true;
			}
		};

		mThreadCopy.start();
	}

}
