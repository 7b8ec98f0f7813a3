/*
 * Replacement for TarsosDSP (not served by a registry): a PCM byte stream with its format.
 */
package be.tarsos.dsp.io;

import java.io.IOException;
import java.io.InputStream;

public class UniversalAudioInputStream {
    private final InputStream mIn;
    private final TarsosDSPAudioFormat mFormat;

    public UniversalAudioInputStream(InputStream in, TarsosDSPAudioFormat format) {
        mIn = in;
        mFormat = format;
    }

    public TarsosDSPAudioFormat getFormat() {
        return mFormat;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return mIn.read(b, off, len);
    }

    public void close() throws IOException {
        mIn.close();
    }
}
