/*
 * Builds permission requests through a chained Request, checks grants, and supplies the rationale
 * and settings dialogs. A PermissionRequest collects permissions, and start finds the ones that
 * are not held. If none are missing, success is reported at once. Otherwise an optional rationale
 * listener can pause the request, and resume launches PermissionActivity with the denied list,
 * registering itself in a static field to receive the answer. onResult then reports success, or
 * the permissions that are still denied, to the callback.
 */
package com.belsavio.utils.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.belsavio.utils.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runtime permissions: checks, requests and the dialogs around them.
 */
public class AndPermission {

    public static Request with(Activity activity) {
        return new PermissionRequest(activity);
    }

    /**
     * Returns true only if every named permission is granted, and returns true when no names are
     * given.
     */
    public static boolean hasPermission(Context context, String... permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True where a denied permission may no longer show its rationale: the system asks no more.
     */
    public static boolean hasAlwaysDeniedPermission(Activity activity, List<String> deniedPermissions) {
        // Returns on the first such permission, and an empty list gives false.
        for (String permission : deniedPermissions) {
            if (!activity.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    public static SettingDialog defaultSettingDialog(Activity activity, int requestCode) {
        return new SettingDialog(activity, requestCode);
    }

    /**
     * The dialog cannot be cancelled, so the request stays held until a button calls resume or
     * cancel on it.
     */
    public static AlertDialog rationaleDialog(Activity activity, final Rationale rationale) {
        return new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(R.string.permission_title_permission_rationale)
                .setMessage(R.string.permission_message_permission_rationale)
                .setPositiveButton(R.string.permission_resume, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rationale.resume();
                    }
                })
                .setNegativeButton(R.string.permission_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rationale.cancel();
                    }
                })
                .create();
    }

    private static class PermissionRequest implements Request, Rationale, PermissionActivity.ResultListener {
        private final Activity mActivity;
        /**
         * Kept in the order added, and duplicates are not removed.
         */
        private final List<String> mPermissions = new ArrayList<String>();
        private int mRequestCode;
        private PermissionListener mCallback;
        private RationaleListener mRationaleListener;
        /**
         * The permissions that were not held when start ran. resume asks only for these, and
         * cancel reports them.
         */
        private String[] mDenied;

        PermissionRequest(Activity activity) {
            mActivity = activity;
        }

        @Override
        public Request callback(Object callback) {
            // The callback must be a PermissionListener, because any other object fails this cast.
            mCallback = (PermissionListener) callback;
            return this;
        }

        @Override
        public Request permission(String... permission) {
            mPermissions.addAll(Arrays.asList(permission));
            return this;
        }

        @Override
        public Request permission(String[]... permissions) {
            // Each group is added to the same flat list.
            for (String[] group : permissions) {
                permission(group);
            }
            return this;
        }

        @Override
        public Request requestCode(int requestCode) {
            mRequestCode = requestCode;
            return this;
        }

        @Override
        public Request rationale(RationaleListener listener) {
            mRationaleListener = listener;
            return this;
        }

        @Override
        public void start() {
            List<String> denied = new ArrayList<String>();
            boolean showRationale = false;
            for (String permission : mPermissions) {
                if (!hasPermission(mActivity, permission)) {
                    denied.add(permission);
                    // One denied permission that wants a rationale is enough to show it. For
                    // example, with three denied permissions where only one wants a rationale, the
                    // rationale is still shown once for all three.
                    showRationale |= mActivity.shouldShowRequestPermissionRationale(permission);
                }
            }
            if (denied.isEmpty()) {
                // Nothing is asked and no activity starts. Success reports every requested
                // permission.
                mCallback.onSucceed(mRequestCode, mPermissions);
                return;
            }
            mDenied = denied.toArray(new String[0]);
            // Without a rationale listener, the request goes straight to the system.
            if (showRationale && mRationaleListener != null) {
                mRationaleListener.showRequestPermissionRationale(mRequestCode, this);
            } else {
                resume();
            }
        }

        @Override
        public void send() {
            start();
        }

        @Override
        public void resume() {
            // Only one request can wait for an answer at a time, because PermissionActivity reads
            // this single static field once and then clears it.
            PermissionActivity.sListener = this;
            Intent intent = new Intent(mActivity, PermissionActivity.class);
            intent.putExtra(PermissionActivity.KEY_PERMISSIONS, mDenied);
            mActivity.startActivity(intent);
        }

        @Override
        public void cancel() {
            // mDenied is set by start, so this relies on start having found denied permissions.
            mCallback.onFailed(mRequestCode, Arrays.asList(mDenied));
        }

        @Override
        public void onResult(String[] permissions, int[] grantResults) {
            // An interrupted request answers with no results: everything asked for stays denied.
            if (permissions.length == 0) {
                cancel();
                return;
            }
            List<String> denied = new ArrayList<String>();
            // Permissions and results are parallel arrays. For example, [A, B] with [GRANTED,
            // DENIED] reports failure with [B] only.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permissions[i]);
                }
            }
            if (denied.isEmpty()) {
                // Success names the full requested list, including permissions that were already
                // held before the system was asked.
                mCallback.onSucceed(mRequestCode, mPermissions);
            } else {
                mCallback.onFailed(mRequestCode, denied);
            }
        }
    }
}
