/*
 * A reusable holder; each setData call overwrites all four fields.
 */
package app.core.engine;

/**
 * One block of file transfer data from the engine. ts is the value of the block's first four
 * bytes (little-endian); data holds the whole block, those four bytes included.
 */
public class DataFrame {
    public byte[] data;
    public int size;
    public long timestamp;
    public int ts;

    /**
     * @param wrap true keeps the array as given; false copies its first size bytes.
     */
    public void setData(byte[] data, int size, long timestamp, int ts, boolean wrap) {
        if (wrap || data == null) {
            // A null array is stored as null even when wrap is false.
            this.data = data;
        } else {
            // The copy is always size bytes long. A 5-byte array with size 8 leaves the last three
            // bytes zero, and a negative size throws.
            this.data = new byte[size];
            System.arraycopy(data, 0, this.data, 0, Math.min(size, data.length));
        }
        this.size = size;
        this.timestamp = timestamp;
        this.ts = ts;
    }
}
