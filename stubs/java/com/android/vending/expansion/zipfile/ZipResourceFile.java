/*
 * Replacement for the APK expansion zip library's ZipResourceFile, over java.util.zip. An entry's
 * stream holds the whole entry, so available() tells its full length as the original's does.
 */
package com.android.vending.expansion.zipfile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    private final ZipFile mZip;

    public ZipResourceFile(String zipFileName) throws IOException {
        mZip = new ZipFile(zipFileName);
    }

    /**
     * The entry's bytes, or null where the zip has no such entry.
     */
    public InputStream getInputStream(String assetPath) throws IOException {
        ZipEntry entry = mZip.getEntry(assetPath);
        if (entry == null) {
            return null;
        }
        InputStream in = mZip.getInputStream(entry);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new ByteArrayInputStream(out.toByteArray());
    }
}
