/*
 * Writes a string to a private app file, reads it back as UTF-8, and loads a private properties
 * file into a caller's map. IO failures are logged and not thrown: saveString gives up, readString
 * returns null, and getProperties2Map returns the map with whatever was loaded.
 */
package com.rensara.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Values kept in private files of their own, apart from the preference files.
 */
public class EGFileUtils {

    public static void saveString(Context context, String name, String value) {
        try {
            // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
            OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            out.write(value.getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            EGUtil.log("EGFileUtils", "saveString " + name + " " + e);
        }
    }

    /**
     * The saved text, or null where nothing was saved.
     */
    public static String readString(Context context, String name) {
        File file = context.getFileStreamPath(name);
        if (!file.exists()) {
            return null;
        }
        try {
            // The buffer is sized from the file length. The loop stops early at end of stream, and
            // only the bytes actually read are decoded.
            byte[] data = new byte[(int) file.length()];
            InputStream in = new FileInputStream(file);
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            in.close();
            return new String(data, 0, read, "UTF-8");
        } catch (IOException e) {
            EGUtil.log("EGFileUtils", "readString " + name + " " + e);
            return null;
        }
    }

    /**
     * Loads the private properties file called name into map and returns map.
     */
    public static Map<String, String> getProperties2Map(Context context, String name, Map<String, String> map) {
        File file = context.getFileStreamPath(name);
        // A missing file leaves the map unchanged and returns it as it was.
        if (file.exists()) {
            Properties properties = new Properties();
            try {
                InputStream in = new FileInputStream(file);
                properties.load(in);
                in.close();
            } catch (IOException e) {
                EGUtil.log("EGFileUtils", "getProperties2Map " + name + " " + e);
            }
            // This loop runs after a failed load too, copying any entries read before the error.
            // File values overwrite existing keys in the map.
            for (String key : properties.stringPropertyNames()) {
                map.put(key, properties.getProperty(key));
            }
        }
        return map;
    }
}
