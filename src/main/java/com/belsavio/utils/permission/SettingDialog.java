/*
 * Builds one dialog in the constructor, which cannot be cancelled by tapping outside or pressing
 * back. show and close only display and dismiss that same dialog, so it can be shown again after
 * closing.
 */
package com.belsavio.utils.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.belsavio.utils.R;

/**
 * Tells that a permission is denied for good and offers the app's settings screen, which returns
 * to the activity with the request code.
 */
public class SettingDialog {

    private final AlertDialog mDialog;

    SettingDialog(final Activity activity, final int requestCode) {
        // The negative button has no listener, so it only dismisses the dialog and nothing is
        // reported back.
        mDialog = new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(R.string.permission_title_permission_failed)
                .setMessage(R.string.permission_message_permission_failed)
                .setPositiveButton(R.string.permission_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package URI opens the details screen for this app. Because it is
                        // started for a result, the activity's onActivityResult later receives
                        // this requestCode.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivityForResult(intent, requestCode);
                    }
                })
                .setNegativeButton(R.string.permission_cancel, null)
                .create();
    }

    public void show() {
        mDialog.show();
    }

    public void close() {
        mDialog.dismiss();
    }
}
