/*
 * Replacement for TarsosDSP (not served by a registry): one step of the processing chain.
 */
package be.tarsos.dsp;

public interface AudioProcessor {
    /**
     * false stops the chain for this buffer.
     */
    boolean process(AudioEvent audioEvent);

    void processingFinished();
}
