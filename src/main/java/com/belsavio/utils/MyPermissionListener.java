package com.belsavio.utils;

/**
 * Hears whether every required permission is now held.
 */
public interface MyPermissionListener {
	void onResult(boolean ret);
}
