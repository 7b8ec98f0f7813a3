package com.belsavio.utils.permission;

/**
 * Shows why the permissions of a request are needed, then resumes or cancels the request.
 */
public interface RationaleListener {

    void showRequestPermissionRationale(int requestCode, Rationale rationale);
}
