package chat.fragment;

/**
 * The camera stream fragment for devices without the camera2 path (VideoFragment picks it when
 * camera2 is off). Its rotations turn a captured YUV 4:2:0 semi-planar frame (a full Y plane, then
 * interleaved chroma pairs, as NV12/NV21) before encoding; width and height are those of the
 * turned frame, so a 90 or 270 degree turn takes the source's height and width.
 */
public class LegacyStreamFragment extends ProgressDialogFragment {

    public LegacyStreamFragment() {
    }

    /** Turns the frame 90 degrees clockwise. */
    public static byte[] rotate90(byte[] data, int width, int height) {
        return rotate(data, width, height, 90);
    }

    public static byte[] rotate180(byte[] data, int width, int height) {
        return rotate(data, width, height, 180);
    }

    /** Turns the frame 90 degrees counter-clockwise. */
    public static byte[] rotate270(byte[] data, int width, int height) {
        return rotate(data, width, height, 270);
    }

    private static byte[] rotate(byte[] data, int width, int height, int degrees) {
        // source size: the turned size swapped back for quarter turns
        int srcWidth = degrees == 180 ? width : height;
        int srcHeight = degrees == 180 ? height : width;
        int lumaSize = width * height;
        byte[] out = new byte[lumaSize * 3 / 2];
        if (data == null) {
            return out;
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int src = sourceIndex(x, y, srcWidth, srcHeight, degrees);
                if (src < data.length) {
                    out[y * width + x] = data[src];
                }
            }
        }
        // chroma: one interleaved pair per 2x2 block
        int chromaWidth = width / 2;
        int chromaHeight = height / 2;
        int srcChromaWidth = srcWidth / 2;
        int srcChromaHeight = srcHeight / 2;
        int srcLumaSize = srcWidth * srcHeight;
        for (int y = 0; y < chromaHeight; y++) {
            for (int x = 0; x < chromaWidth; x++) {
                int src = srcLumaSize + 2 * sourceIndex(x, y, srcChromaWidth, srcChromaHeight, degrees);
                int dst = lumaSize + 2 * (y * chromaWidth + x);
                if (src + 1 < data.length) {
                    out[dst] = data[src];
                    out[dst + 1] = data[src + 1];
                }
            }
        }
        return out;
    }

    /** Index in the source plane of the sample that lands on x, y of the turned plane. */
    private static int sourceIndex(int x, int y, int srcWidth, int srcHeight, int degrees) {
        switch (degrees) {
            case 90:
                return (srcHeight - 1 - x) * srcWidth + y;
            case 180:
                return (srcHeight - 1 - y) * srcWidth + (srcWidth - 1 - x);
            default: // 270
                return x * srcWidth + (srcWidth - 1 - y);
        }
    }
}
