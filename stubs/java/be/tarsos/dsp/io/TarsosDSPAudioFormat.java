/*
 * Replacement for TarsosDSP (not served by a registry): the format of a PCM stream. The
 * dispatcher reads 16-bit samples in the given byte order.
 */
package be.tarsos.dsp.io;

public class TarsosDSPAudioFormat {
    private final boolean mBigEndian;

    public TarsosDSPAudioFormat(float sampleRate, int sampleSizeInBits, int channels, boolean signed, boolean bigEndian) {
        mBigEndian = bigEndian;
    }

    public boolean isBigEndian() {
        return mBigEndian;
    }
}
