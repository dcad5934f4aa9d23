/*
 * A mutable frame whose fields setSamples fills together and release clears; it does no processing
 * of its own.
 */
package app.media;

/**
 * One block of captured audio on its way from the microphone thread to the engine: 16-bit PCM
 * samples with their format (channels, sample rate, bytes per sample) and capture time.
 */
public class AudioFrame {
    public short[] samples;
    /** Number of samples held (all channels). */
    public int size;
    public int channels;
    public int sampleRate;
    public int bytesPerSample;
    public long timestamp;
    public int duration;

    /**
     * @param wrap true keeps the array as given; false copies its first size samples, so the
     *             caller may reuse its buffer.
     */
    public void setSamples(short[] samples, int size, int channels, int sampleRate, int bytesPerSample,
                           long timestamp, int duration, boolean wrap) {
        // A null array is stored as null even when copying was asked for, since there is nothing
        // to copy.
        if (wrap || samples == null) {
            this.samples = samples;
        } else {
            // The copy has size elements, but only min(size, length) samples are copied: with size
            // 1024 and a 512-sample array, the last 512 stay zero.
            this.samples = new short[size];
            System.arraycopy(samples, 0, this.samples, 0, Math.min(size, samples.length));
        }
        this.size = size;
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.bytesPerSample = bytesPerSample;
        this.timestamp = timestamp;
        this.duration = duration;
    }

    public void release() {
        // Only the samples and the count are cleared; the format and time fields keep their last
        // values until the next setSamples.
        samples = null;
        size = 0;
    }
}
