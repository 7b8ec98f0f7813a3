/*
 * Persists SDK bookkeeping on the device. Integer counters live in one SharedPreferences file, and
 * string sets of event ids live in a re-upload file and two AF files. A gene id is kept apart
 * through EGFileUtils. Set files are written with putStringSet under a key and read back either
 * one key at a time or as a whole map. clearCount and clearEvents each wipe a single file.
 */
package com.rensara.event;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.rensara.utils.EGFileUtils;
import com.rensara.utils.EGPreference;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SDKCount {
	/**
	 * Each category has its own preference file, so clearing the count file or the re-upload file
	 * leaves the other categories untouched.
	 */
	private static final String EG_SDK_COUNT_FILE = "eg_sdk_event_count";
	private static final String EG_SDK_REUP_FILE = "eg_event_reup";
	/**
	 * These names are package-visible, so other classes in com.rensara.event can pass them to the
	 * set helpers directly.
	 */
	static final String EG_AF_EVENT_FILE = "eg_af_reup";
	static final String EG_AF_PUR_EVENT_FILE = "eg_af_pur_reup";
	private static final String EVENT_GENE_ID = "android_gene_id";
	private static final boolean isSaveSdk = false;

	/**
	 * Counters are stored as decimal strings, so 7 is saved as "7" in the count file.
	 */
	private static void saveIntByPref(Activity context, String key, int value) {
		EGPreference.saveByPref(context, key, String.valueOf(value),
				EG_SDK_COUNT_FILE);
	}

	public static void saveSdkCount(Activity activity, String key) {
	}

	/**
	 * A key that was never saved reads as 0.
	 */
	private static int getSdkCount(Activity activity, String key) {
		return EGPreference.getIntByPref(activity, key, 0,
				EG_SDK_COUNT_FILE);
	}

	/**
	 * Returns every entry of the count file at once, keyed as it was saved.
	 */
	public static Map<String, Integer> getAllSdkCount(Context context) {
		return EGPreference.getMapByPref(context, EG_SDK_COUNT_FILE);
	}

	public static void clearCount(Context context) {
		EGPreference.clearFileByPref(context, EG_SDK_COUNT_FILE);
	}

	static void clearEvents(Context context) {
		EGPreference.clearFileByPref(context, EG_SDK_REUP_FILE);
	}

	/**
	 * MODE_PRIVATE keeps the file to this app. commit() writes synchronously and its success result
	 * is ignored.
	 */
	@SuppressWarnings("Deprecated")
	public static void saveEventSetByPref(Context context, String eventKey,
			Set<String> eventIds, String preferencesName) {
		SharedPreferences preferences = context.getSharedPreferences(
				preferencesName, Context.MODE_PRIVATE);
		preferences.edit().putStringSet(eventKey, eventIds).commit();
	}

	@NonNull
	@SuppressWarnings("Deprecated")
	private static Set<String> getSetByPref(Context context, String key,
			String fileName) {
		SharedPreferences pref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		// A missing key yields a new empty HashSet, never null, which is what the @NonNull
		// contract promises callers.
		return pref.getStringSet(key, new HashSet<String>());
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Set<String>> getSetEvent(Context context,
			String fileName) {
		// The cast is unchecked: it holds only while the named file contains nothing but string
		// sets, which is what saveEventSetByPref writes.
		Map<String, Set<String>> events = (Map<String, Set<String>>) EGPreference.getMapByPref(context,
				fileName);
		return events;
	}

	/**
	 * The re-upload save, single get and all-get methods share one file, so a set saved under a
	 * key is exactly what getReupEvent returns for that key.
	 */
	static void saveReupEvent(Context context, String eventKey,
			Set<String> eventIds) {
		saveEventSetByPref(context, eventKey, eventIds, EG_SDK_REUP_FILE);
	}

	static Set<String> getReupEvent(Context context, String key) {
		return getSetByPref(context, key, EG_SDK_REUP_FILE);
	}

	static Map<String, Set<String>> getAllReupEvent(Context context) {
		return getSetEvent(context, EG_SDK_REUP_FILE);
	}

	/**
	 * The gene id goes through EGFileUtils rather than preferences, so clearCount and clearEvents
	 * do not erase it.
	 */
	static void saveGeneId(Context context, String geneId) {
		EGFileUtils.saveString(context, EVENT_GENE_ID, geneId);
	}

	public static String getGeneId(Context context) {
		return EGFileUtils.readString(context, EVENT_GENE_ID);
	}

	/**
	 * The AF methods mirror the re-upload ones but use the AF file, keeping the two sets of
	 * pending events apart.
	 */
	static void saveAfEvent(Context context, String eventKey,
			Set<String> eventIds) {
		saveEventSetByPref(context, eventKey, eventIds, EG_AF_EVENT_FILE);
	}

	static Set<String> getAfReupEvent(Context context, String key) {
		return getSetByPref(context, key, EG_AF_EVENT_FILE);
	}

	static Map<String, Set<String>> getAllAfReupEvent(Context context) {
		return getSetEvent(context, EG_AF_EVENT_FILE);
	}
}
