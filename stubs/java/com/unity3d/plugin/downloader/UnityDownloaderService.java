/*
 * Stand-in for Unity's expansion-file download service. The download rests on the Play licence
 * server, which is not rebuilt: nothing here downloads. It only holds the key the app sets.
 */
package com.unity3d.plugin.downloader;

public class UnityDownloaderService {
    public static String BASE64_PUBLIC_KEY = "";
}
