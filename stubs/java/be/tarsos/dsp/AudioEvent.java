/*
 * Replacement for TarsosDSP (not served by a registry): one buffer of samples between -1 and 1.
 * Its first getOverlap() samples are the tail of the previous buffer.
 */
package be.tarsos.dsp;

public class AudioEvent {
    private final float[] mFloatBuffer;
    private final int mOverlap;

    AudioEvent(float[] floatBuffer, int overlap) {
        mFloatBuffer = floatBuffer;
        mOverlap = overlap;
    }

    public float[] getFloatBuffer() {
        return mFloatBuffer;
    }

    public int getOverlap() {
        return mOverlap;
    }
}
