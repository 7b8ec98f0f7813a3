package com.rensara.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Named private preference files.
 */
public class EGPreference {

    public static void saveByPref(Context context, String key, String value, String fileName) {
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /**
     * Reads a value saved as text by saveByPref; def where it is absent or not a number.
     */
    public static int getIntByPref(Context context, String key, int def, String fileName) {
        Object value = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getAll().get(key);
        return value == null ? def : EGUtil.str2Int(value.toString(), def);
    }

    /**
     * A copy of the whole file, so callers may change it without writing it back.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Map getMapByPref(Context context, String fileName) {
        return new HashMap(context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getAll());
    }

    public static void clearFileByPref(Context context, String fileName) {
        SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        preferences.edit().clear().commit();
    }
}
