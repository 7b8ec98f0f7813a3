/*
 * Callbacks for a permission request, passing its requestCode and the permissions that were either
 * granted or denied.
 */
package com.belsavio.utils.permission;

import android.support.annotation.NonNull;

import java.util.List;

public interface PermissionListener {

    /**
     * Successful authorization.
     */
    void onSucceed(int requestCode, @NonNull List<String> grantedPermissions);

    /**
     * fail authorization.
     */
    void onFailed(int requestCode, @NonNull List<String> deniedPermissions);

}
