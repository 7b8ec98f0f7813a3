package com.rensara.utils;

public class DateTimeUtils {

    /**
     * Seconds since the epoch.
     */
    public static long getCurrentUnixTimestamp() {
        return System.currentTimeMillis() / 1000;
    }
}
