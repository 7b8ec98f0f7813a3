/*
 * Replacement for TarsosDSP (not served by a registry): the format of a PCM stream.
 */
package be.tarsos.dsp.io;

public class TarsosDSPAudioFormat {
    private final float mSampleRate;
    private final int mSampleSizeInBits;
    private final int mChannels;
    private final boolean mSigned;
    private final boolean mBigEndian;

    public TarsosDSPAudioFormat(float sampleRate, int sampleSizeInBits, int channels, boolean signed, boolean bigEndian) {
        mSampleRate = sampleRate;
        mSampleSizeInBits = sampleSizeInBits;
        mChannels = channels;
        mSigned = signed;
        mBigEndian = bigEndian;
    }

    public float getSampleRate() {
        return mSampleRate;
    }

    public int getSampleSizeInBits() {
        return mSampleSizeInBits;
    }

    public int getChannels() {
        return mChannels;
    }

    public boolean isSigned() {
        return mSigned;
    }

    public boolean isBigEndian() {
        return mBigEndian;
    }

    public int getFrameSize() {
        return mSampleSizeInBits / 8 * mChannels;
    }
}
