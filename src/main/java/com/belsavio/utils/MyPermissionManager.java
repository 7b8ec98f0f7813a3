/*
 * Runs runtime permission requests through the AndPermission helper for the activity set by init.
 * reqRequirePermission first shows an explanation dialog when the permissions are not all held,
 * then requests them with code 101. The shared permissionListener reports to the caller's
 * MyPermissionListener and, after a "never ask again" denial, opens a settings dialog. The
 * activity must forward onActivityResult here so that returning from settings with code 301
 * retries the required request. reqPermission requests a single permission with code 100 and never
 * reports to the listener.
 */
package com.belsavio.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.belsavio.utils.permission.AndPermission;
import com.belsavio.utils.permission.PermissionListener;
import com.belsavio.utils.permission.Rationale;
import com.belsavio.utils.permission.RationaleListener;
import com.belsavio.utils.permission.SettingDialog;

import java.util.ArrayList;
import java.util.List;

public class MyPermissionManager {

	private static MyPermissionManager instance = new MyPermissionManager();

	private Activity m_activity = null;
	private MyPermissionListener m_listener = null;
	
	/**
	 * Codes 100 and 101 tag optional and required permission requests, and 300 and 301 tag the
	 * matching settings screens, so each result is routed by its code.
	 */
	private static final int REQUEST_CODE_PERMISSION_OPTION = 100;
	private static final int REQUEST_CODE_PERMISSION_REQUIRE = 101;
	private static final int REQUEST_CODE_SETTING_OPTION = 300;
	private static final int REQUEST_CODE_SETTING_REQUIRE = 301;
	
	/**
	 * Permissions of the latest required request, reused by retries and by the final check in
	 * onSucceed.
	 */
	String[] mRequestPermissions;
	private SettingDialog mSettingDialog;
	
	// 用户权限处理,
	private PermissionListener permissionListener = new PermissionListener() {
		@Override
		public void onSucceed(int requestCode, List<String> grantPermissions) {
			Log.d(Common.TAG, "PermissionListener on success");
			switch(requestCode){
			case REQUEST_CODE_PERMISSION_REQUIRE:
				// A success callback can arrive after only a partial grant, so the whole array is
				// checked again; the listener hears true only when every permission is held, and
				// otherwise nothing is reported.
				boolean hasAll = AndPermission.hasPermission(m_activity,mRequestPermissions);
				if(hasAll){
					if(m_listener != null){
						m_listener.onResult(true);
					}	
				}
				break;
			default:
				break;
			}		
			
		}

		@Override
		public void onFailed(int requestCode, List<String> deniedPermissions) {
			Log.d(Common.TAG, "PermissionListener on failed");	
			switch(requestCode){
			case REQUEST_CODE_PERMISSION_OPTION:
				// Optional denials never reach the listener; a settings dialog appears only when a
				// permission has been denied for good.
				if (AndPermission.hasAlwaysDeniedPermission(m_activity, deniedPermissions)) {
                    // Popup dialog to guide the user to set up permission.
                    mSettingDialog = AndPermission.defaultSettingDialog(m_activity, REQUEST_CODE_SETTING_OPTION);
                    mSettingDialog.show();
                }
				break;
			// For required permissions a plain denial asks again at once, while a permanent one
			// sends the user to settings with code 301. In both cases the listener receives false,
			// so it may see false several times before a later true.
			case REQUEST_CODE_PERMISSION_REQUIRE:
				// Check if there is any permission that has been rejected by the user and has been checked (never ask again).
                
				if (AndPermission.hasAlwaysDeniedPermission(m_activity, deniedPermissions)) {
                    // Popup dialog to guide the user to set up permission.
                    mSettingDialog = AndPermission.defaultSettingDialog(m_activity, REQUEST_CODE_SETTING_REQUIRE);
                    mSettingDialog.show();
                }else{
                	_reqRequirePermission(m_listener, mRequestPermissions);
                }
				if(m_listener != null){
					m_listener.onResult(false);
				}
				
				break;
			default:
				break;
			}
			
		}
	};

	private MyPermissionManager() {
	}

	public static MyPermissionManager getInstance() {
		return instance;
	}

	public void init(Activity activity)
	{
		Log.d(Common.TAG, "MyPermissionManager.init ");

		m_activity = activity;
	}
	
	public void reqRequirePermission(final MyPermissionListener listener, final String[] permissions)
	{
		m_listener = listener;
		mRequestPermissions = permissions;
		
		// lacksAny is true when hasPermission does not report the set as held. An explanation dialog
		// is then shown before the system request.
		boolean lacksAny = !AndPermission.hasPermission(m_activity, permissions);
		if( lacksAny == true )
		{
			// Key events are swallowed so the dialog cannot be dismissed with the back key; the
			// positive button is the only way on.
			AlertDialog normalDialog = new AlertDialog(m_activity)
			{
	            public boolean onKeyUp(int keyCode, KeyEvent event) {
	                return true;
	            }
	            public boolean onKeyDown(int keyCode, KeyEvent event) {
	                return true;
	            }
			};

			// Icon and texts are looked up by resource name in the app's package, so the app must
			// define permission_notice_icon, permission_notice_title, permission_notice_content
			// and permission_notice_ok.
			normalDialog.setIcon(m_activity.getResources().getIdentifier("permission_notice_icon", "drawable", m_activity.getPackageName()));
			normalDialog.setTitle(m_activity.getText(m_activity.getResources().getIdentifier("permission_notice_title", "string", m_activity.getPackageName()))); 
			normalDialog.setMessage(m_activity.getText(m_activity.getResources().getIdentifier("permission_notice_content", "string", m_activity.getPackageName())));
			normalDialog.setButton(AlertDialog.BUTTON_POSITIVE, m_activity.getText(m_activity.getResources().getIdentifier("permission_notice_ok", "string", m_activity.getPackageName())), 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Uses m_listener rather than the parameter, so if another request
							// replaced the listener before the button is pressed, the newer
							// listener gets the result.
							_reqRequirePermission(m_listener, permissions);
						}
					});
			normalDialog.show();
		}
		else {
			_reqRequirePermission(listener, permissions);
		}
	}
	
	/**
	 * Stores the listener again because retries from onFailed and onActivityResult pass the saved
	 * listener back in.
	 */
	private void _reqRequirePermission(final MyPermissionListener listener, final String[] permissions){
		Log.d(Common.TAG, "reqInitPermission");
		
        m_listener = listener;
        AndPermission.with(m_activity)
                .requestCode(REQUEST_CODE_PERMISSION_REQUIRE)
                .permission(permissions)
                .callback(permissionListener)
                .rationale(new RationaleListener() {
                    // Shows AndPermission's own rationale dialog whenever the library asks for an
                    // explanation during this required request.
                    @Override
                    public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                        // Show AndPermission's default rationale dialog.
                        AndPermission.rationaleDialog(m_activity, rationale).show();
                    }
                })
                .start();	
        
        Log.d(Common.TAG, "reqInitPermission end");
	}
	
	public void reqPermission(String permission){
		List<String> p = new ArrayList<String>();
		p.add(permission);
		reqOptionPermission(p);
	}
	
	private void reqOptionPermission(List<String> permissions){		
		// toArray with an empty array returns a new String[] sized to the list.
		String[] p = permissions.toArray(new String[0]);
		AndPermission.with(m_activity)
		                .requestCode(REQUEST_CODE_PERMISSION_OPTION)
		                .permission(p)
		                .callback(permissionListener)
		                .start();
	}
	
		
	/**
	 * Checks against m_activity, so init must have run first.
	 */
	public boolean hasPermission(String permission){
		return AndPermission.hasPermission(m_activity, permission);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(Common.TAG, "MyPermissionManager.onActivityResult " + requestCode);
		switch (requestCode){
		case REQUEST_CODE_SETTING_OPTION:
			if (mSettingDialog != null) {
                mSettingDialog.close();
            }
			break;
		case REQUEST_CODE_SETTING_REQUIRE:
			// Closing the settings dialog and retrying the saved request gives the listener a
			// fresh result after the user returns from settings.
			if (mSettingDialog != null) {
                mSettingDialog.close();
            }
			_reqRequirePermission(m_listener, mRequestPermissions);
			break;
		default:
			break;	
		}	
	}

}
