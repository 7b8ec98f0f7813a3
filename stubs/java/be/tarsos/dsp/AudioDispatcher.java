/*
 * Replacement for TarsosDSP (not served by a registry). Reads signed 16-bit PCM from the stream in
 * buffers of bufferSize samples, each starting with the last overlap samples of the previous one
 * (the first buffer has none), and hands each buffer to the processors in order. A last, partial
 * buffer is shorter. When the stream ends every processor hears processingFinished().
 */
package be.tarsos.dsp;

import be.tarsos.dsp.io.TarsosDSPAudioFormat;
import be.tarsos.dsp.io.UniversalAudioInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioDispatcher implements Runnable {
    private final UniversalAudioInputStream mStream;
    private final int mBufferSize;
    private final int mOverlap;
    private final List<AudioProcessor> mProcessors = new ArrayList<AudioProcessor>();

    public AudioDispatcher(UniversalAudioInputStream stream, int audioBufferSize, int bufferOverlap) {
        mStream = stream;
        mBufferSize = audioBufferSize;
        mOverlap = bufferOverlap;
    }

    public void addAudioProcessor(AudioProcessor processor) {
        mProcessors.add(processor);
    }

    public TarsosDSPAudioFormat getFormat() {
        return mStream.getFormat();
    }

    @Override
    public void run() {
        boolean bigEndian = getFormat().isBigEndian();
        float[] previous = null;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                int overlap = previous == null ? 0 : mOverlap;
                byte[] bytes = new byte[(mBufferSize - overlap) * 2];
                int read = readFully(bytes);
                if (read < 2) {
                    break;
                }
                float[] samples = new float[overlap + read / 2];
                if (overlap > 0) {
                    System.arraycopy(previous, previous.length - overlap, samples, 0, overlap);
                }
                for (int i = 0; i < read / 2; i++) {
                    int low = bytes[i * 2 + (bigEndian ? 1 : 0)] & 0xFF;
                    int high = bytes[i * 2 + (bigEndian ? 0 : 1)];
                    samples[overlap + i] = (short) ((high << 8) | low) / 32768f;
                }
                // the untouched samples carry into the next buffer's overlap
                previous = samples.clone();
                AudioEvent event = new AudioEvent(samples, overlap);
                for (AudioProcessor processor : mProcessors) {
                    if (!processor.process(event)) {
                        break;
                    }
                }
                if (read < bytes.length) {
                    break;
                }
            }
            mStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (AudioProcessor processor : mProcessors) {
            processor.processingFinished();
        }
    }

    private int readFully(byte[] bytes) throws IOException {
        int total = 0;
        while (total < bytes.length) {
            int n = mStream.read(bytes, total, bytes.length - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }
}
