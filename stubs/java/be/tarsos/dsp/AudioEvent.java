/*
 * Replacement for TarsosDSP (not served by a registry): one buffer of samples between -1 and 1.
 * Its first getOverlap() samples are the tail of the previous buffer.
 */
package be.tarsos.dsp;

public class AudioEvent {
    private float[] mFloatBuffer;
    private int mOverlap;

    AudioEvent(float[] floatBuffer, int overlap) {
        mFloatBuffer = floatBuffer;
        mOverlap = overlap;
    }

    public float[] getFloatBuffer() {
        return mFloatBuffer;
    }

    public void setFloatBuffer(float[] floatBuffer) {
        mFloatBuffer = floatBuffer;
    }

    public int getOverlap() {
        return mOverlap;
    }

    public int getBufferSize() {
        return mFloatBuffer.length;
    }
}
