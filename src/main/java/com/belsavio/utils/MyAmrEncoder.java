/*
 * Wraps a PCM stream in the platform's AMR encoder and copies the encoded output, after the AMR
 * file header, into a file. Errors are only logged, and the streams are closed in the finally
 * block.
 */
package com.belsavio.utils;

import android.media.AmrInputStream;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encodes 8 kHz 16-bit mono PCM to an AMR-NB file with the platform's encoder.
 */
public class MyAmrEncoder {

	public static void pcm2Amr(InputStream pcm, String amrPath) {
		AmrInputStream amr = null;
		OutputStream out = null;
		try {
			amr = new AmrInputStream(pcm);
			out = new FileOutputStream(amrPath);
			// The AMR header has to come before the encoded frames in the file.
			out.write("#!AMR\n".getBytes("US-ASCII"));
			byte[] buffer = new byte[1024];
			for (int n; (n = amr.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		} catch (Exception e) {
			Log.e(Common.TAG, "pcm2Amr " + amrPath + " " + e);
		} finally {
			try {
				// Closing the AMR stream also closes the PCM stream it wraps, so pcm is closed
				// directly only when the wrapper was never created.
				if (amr != null) {
					amr.close();
				} else {
					pcm.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				Log.e(Common.TAG, "pcm2Amr close " + e);
			}
		}
	}
}
