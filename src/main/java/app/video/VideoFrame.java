/*
 * Carries a frame's bytes plus size, geometry and timing as public fields that callers read
 * directly. The setters decide ownership: raw-pixel setters either keep the caller's array or copy
 * exactly size bytes, while the encoded setter always copies and then derives flags and keyFrame
 * from the copy's first bytes. release drops the array and keeps only the metadata.
 */
package app.video;

import android.media.MediaCodec;

/**
 * One video frame on its way between the engine, the decoders, the encoder and the views: raw
 * pixels (BGRA from the engine, YUV from a camera or the screen) or one encoded access unit
 * (H.264/H.265/VP9). flags carries MediaCodec buffer flags: encoded data from the engine is marked
 * as a key frame or codec config by looking at its first NAL unit / VP9 header.
 */
public class VideoFrame {

    public enum FrameCodec {
        UNKNOWN,
        BGRA,
        H264,
        H265,
        VP9
    }

    /**
     * Either the caller's array (wrap) or a private copy whose length equals size; null when the
     * source was null or after release.
     */
    public byte[] data;
    public int size;
    public int width;
    public int height;
    public int rotation;
    /**
     * Bytes per row; setRawData sets it to width * 4 for BGRA, and the full set takes it as given,
     * while the shorter setters leave it as it was.
     */
    public int stride;
    /** Raw pixel format (android.graphics.ImageFormat), e.g. NV21. */
    public int format;
    public FrameCodec codec = FrameCodec.UNKNOWN;
    /**
     * The media (stream) the frame belongs to, as the engine hands it with each frame: the views
     * key their streams by it (VideoFragment.onFrameUpdate, AvatarVideoView.streamId).
     */
    public long timestamp;
    /** MediaCodec presentation time in microseconds. */
    public long timestampUs;
    public long duration;
    public int flags;
    /**
     * Derived from flags in setEncodedData, so a codec config unit (SPS, PPS or VPS) also counts
     * as a key frame.
     */
    public boolean keyFrame;

    public VideoFrame() {
    }

    /** Holds the array as given (encoder output and codec config). */
    public void set(byte[] data, int size, int width, int height) {
        this.data = data;
        this.size = size;
        this.width = width;
        this.height = height;
    }

    /** Raw pixels; wrap keeps the array as given, otherwise the first size bytes are copied. */
    public void setData(byte[] data, int size, int width, int height, boolean wrap) {
        this.data = wrap ? data : copyOf(data, 0, size);
        this.size = size;
        this.width = width;
        this.height = height;
    }

    /** A frame with all its properties; wrap keeps the array as given, otherwise it is copied. */
    public void set(byte[] data, int rotation, int width, int height, int stride, int size, long timestamp, boolean wrap) {
        this.data = wrap ? data : copyOf(data, 0, size);
        this.rotation = rotation;
        this.width = width;
        this.height = height;
        this.stride = stride;
        this.size = size;
        this.timestamp = timestamp;
    }

    /** Raw pixels from an engine buffer; the bytes from offset are copied unless wrap and offset is 0. */
    public void setRawData(byte[] buffer, int offset, int size, int width, int height, long timestamp, long duration, boolean wrap) {
        // A nonzero offset always forces a copy, since the frame's data has to start at index 0.
        this.data = (wrap && offset == 0) ? buffer : copyOf(buffer, offset, size);
        this.size = size;
        this.width = width;
        this.height = height;
        // Four bytes per BGRA pixel: a 1280-wide frame gets stride 5120.
        this.stride = width * 4;
        this.timestamp = timestamp;
        this.duration = duration;
    }

    /** One encoded access unit from an engine buffer (copied). */
    public void setEncodedData(byte[] buffer, int offset, int size, long duration) {
        this.data = copyOf(buffer, offset, size);
        this.size = size;
        this.duration = duration;
        // Flags are read from the copy, which starts at the unit's first byte whatever the offset
        // was.
        this.flags = frameFlags(this.data, size);
        this.keyFrame = (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
    }

    public void release() {
        // Only data and size are cleared; geometry, codec, timestamps and flags stay.
        data = null;
        size = 0;
    }

    private static byte[] copyOf(byte[] source, int offset, int size) {
        if (source == null) return null;
        // Exactly size bytes are taken, so offset + size beyond the source array makes
        // System.arraycopy throw ArrayIndexOutOfBoundsException.
        byte[] copy = new byte[size];
        System.arraycopy(source, offset, copy, 0, size);
        return copy;
    }

    /**
     * MediaCodec flags of an encoded unit: an Annex-B unit starting with an H.264 IDR/SPS/PPS or an
     * H.265 IRAP/VPS/SPS/PPS NAL unit, or a VP9 key frame.
     */
    private static int frameFlags(byte[] data, int size) {
        if (data == null || size < 1) return 0;
        int start = -1;
        // The four-byte start code is tried first; size > 4 and size > 3 make sure a header byte
        // follows the start code.
        if (size > 4 && data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 1) start = 4;
        else if (size > 3 && data[0] == 0 && data[1] == 0 && data[2] == 1) start = 3;
        if (start >= 0) {
            int header = data[start] & 0xFF;
            int h264 = header & 0x1F;
            // Example: header 0x67 gives h264 7 (SPS) with the low bit set, so config and key;
            // 0x40 gives h265 32 (VPS) with the low bit clear, so config and key; 0x26 gives h265
            // 19, an IRAP type, so key only.
            int h265 = (header >> 1) & 0x3F;
            // An H.265 base-layer header has its low bit (nuh_layer_id MSB) clear; H.264 reference slices set it.
            boolean hevc = (header & 1) == 0;
            if (h264 == 7 || h264 == 8 || (hevc && h265 >= 32 && h265 <= 34)) {
                return MediaCodec.BUFFER_FLAG_CODEC_CONFIG | MediaCodec.BUFFER_FLAG_KEY_FRAME;
            }
            if (h264 == 5 || (hevc && h265 >= 16 && h265 <= 21)) return MediaCodec.BUFFER_FLAG_KEY_FRAME;
            return 0;
        }
        // VP9 uncompressed header: frame_marker (2 bits, 0b10), profile, show_existing_frame, frame_type (0 = key).
        int b = data[0] & 0xFF;
        // Without a start code, the first byte must carry the VP9 frame marker in its top two
        // bits, or the unit gets no flags.
        if ((b >> 6) != 2) return 0;
        int profile = ((b >> 5) & 1) | (((b >> 4) & 1) << 1);
        // Profile 3 has one extra reserved bit after the profile bits, which moves
        // show_existing_frame and frame_type one bit lower.
        int showExistingBit = profile == 3 ? 2 : 3;
        if (((b >> showExistingBit) & 1) != 0) return 0;
        // Example: 0x82 has marker 2, profile 0, show_existing_frame 0 and frame_type 0 at bit 2,
        // so it is a key frame; 0x86 sets bit 2 and gets no flags.
        int frameType = (b >> (showExistingBit - 1)) & 1;
        return frameType == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
    }
}
