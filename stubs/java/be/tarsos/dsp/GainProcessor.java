/*
 * Replacement for TarsosDSP (not served by a registry): multiplies every sample by the gain and
 * clips it to [-1, 1].
 */
package be.tarsos.dsp;

public class GainProcessor implements AudioProcessor {
    private final double mGain;

    public GainProcessor(double gain) {
        mGain = gain;
    }

    @Override
    public boolean process(AudioEvent audioEvent) {
        float[] samples = audioEvent.getFloatBuffer();
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (float) Math.max(-1.0, Math.min(1.0, samples[i] * mGain));
        }
        return true;
    }

    @Override
    public void processingFinished() {
    }
}
