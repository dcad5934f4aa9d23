/*
 * Encodes camera frames to H.264 or H.265 with a MediaCodec and hands the compressed output to the
 * app's engine. Frames pass through two threads. onRecvData puts raw frames into rawQueue, and the
 * transform thread converts NV21 to NV12, rotates and timestamps them, then moves them to
 * encodeQueue. This thread feeds encodeQueue into the codec and drains the encoded buffers.
 * configure must supply a format before frames are accepted, startEncoding starts both threads,
 * and stopEncoding clears the running flag that both loops watch. Key frames are sent with the
 * latest codec config data in front.
 */
package app.media;

import android.graphics.ImageFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import app.chat.AppContext;
import app.chat.AppSettings;
import chat.fragment.LegacyStreamFragment;
import app.client.media.ProfileManager.CaptureSizeProvider;
import app.video.VideoFrame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * A Thread to handle video packets encoding.
 */
public class EncoderThread extends Thread {
    private static final String TAG = "MediaCodecEncoder";

    public String codecName = "";

    public byte[] startCode;

    /**
     * encodeQueue holds transformed frames (up to 15) and rawQueue holds incoming raw frames (up
     * to 3); when either is full, new frames are dropped instead of blocking the caller.
     */
    public ArrayBlockingQueue<VideoFrame> encodeQueue = new ArrayBlockingQueue<VideoFrame>(15);
    public ArrayBlockingQueue<VideoFrame> rawQueue = new ArrayBlockingQueue<VideoFrame>(3);

    public volatile boolean running;
    public volatile boolean configured;
    /**
     * Base for presentation timestamps, in microseconds from System.nanoTime, set when the codec
     * is created.
     */
    public long startTimeUs;

    public MediaCodec codec;

    public int frameWidth = 0;
    public int frameHeight = 0;

    public CaptureSizeProvider encoderConfig;

    public MediaFormat format;

    public AppSettings.VideoCodec codecType;

    public String mimeType;

    // fps counter
    public int recvFrames = 0;
    /**
     * recvFrames counts every onRecvData call in the one-second window that starts at
     * fpsWindowStart, for logging. measuredFps holds the last completed count of frames accepted
     * into rawQueue, and is -1 until the first window closes.
     */
    public long fpsWindowStart = 0;
    public int measuredFps = -1;

    public int encodeFrames = 0;
    public long encodeWindowStart = 0;

    /**
     * Number of consecutive one-second windows with low measured fps; any window that is not low
     * resets it, and so does a profile decrease.
     */
    public int lowFpsCount = 0;

    /**
     * Latest rotation in degrees and camera facing from onRecvData, read by the transform thread;
     * only 0, 90, 180 and 270 are handled.
     */
    public int rotation;
    public boolean frontCamera;

    /**
     * Most recent codec config output; it is put in front of every key frame and replaced whenever
     * the codec emits new config data.
     */
    public VideoFrame codecConfig;

    public Thread transformThread;
    public Runnable transformTask = new Runnable() {
        public void run() {
            Log.d(TAG, "transform thread run");
            // Runs at urgent display priority, the same as the encoder loop.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
            try {
                while (running) {
                    if (!rawQueue.isEmpty()) {
                        VideoFrame data = rawQueue.poll();
                        if (data != null) {
                            byte[] transform = data.data;
                            if (data.format == ImageFormat.NV21) {
                                // Only NV21 input is converted; frames in other formats are
                                // forwarded as they are.
                                transform = nv21Tonv12(data.data, data.width, data.height);
                            }

                            // For 90 and 270 the rotate helpers get height and width swapped, and
                            // the front camera uses the helper for the opposite direction from the
                            // back camera. Any other angle leaves the frame unrotated.
                            switch (rotation) {
                                case 0:
                                    break;
                                case 90:
                                    if (frontCamera) {
                                        transform = LegacyStreamFragment.rotate270(transform, data.height, data.width);
                                    } else {
                                        transform = LegacyStreamFragment.rotate90(transform, data.height, data.width);
                                    }
                                    break;
                                case 180:
                                    transform = LegacyStreamFragment.rotate180(transform, data.width, data.height);
                                    break;
                                case 270:
                                    if (frontCamera) {
                                        transform = LegacyStreamFragment.rotate90(transform, data.height, data.width);
                                    } else {
                                        transform = LegacyStreamFragment.rotate270(transform, data.height, data.width);
                                    }
                                    break;
                            }

                            data.data = transform;
                            // size follows the transformed array, whose length can differ from the
                            // raw frame after conversion.
                            data.size = transform.length;

                            // presentationTimeUs should be monotonic, @see MediaCodec
                            data.timestampUs = (System.nanoTime() / 1000) - startTimeUs;

                            // When encodeQueue is full this frame is dropped. The timestamp counts
                            // microseconds since the codec was created, so a frame 40 ms after
                            // startCoding gets 40000.
                            if (encodeQueue.remainingCapacity() > 0) {
                                encodeQueue.add(data);
                            }
                        }
                    }

                    // wait for data and encode
                    try {
                        // Sleeps 10 ms after every pass, even when a frame was handled, so this
                        // loop moves at most about 100 frames per second.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                }
            } finally {
                Log.d(TAG, "closing transform thread");

                // Drops raw frames still queued when running is cleared.
                rawQueue.clear();
            }
        }
    };

    public EncoderThread(String mimeType, String codecName) {
        Log.d(TAG, "MediaCodecEncoder");
        this.mimeType = mimeType;
        this.codecName = codecName;
        codecType = AppContext.instance.settings.hwEncoderType;

        Log.d(TAG, "MediaCodecEncoder: " + mimeType);

        // Created here but started only by startEncoding, together with this thread.
        transformThread = new Thread(transformTask, "transform codec thread");

        // Annex B start code
        startCode = new byte[]{0, 0, 0, 1};
    }

    /**
     * Keeps the Y plane and swaps each V/U byte pair into U/V order. For example, 4x2 gives
     * framesize 8 and a 12-byte output whose bytes 8 to 11 are input bytes 9, 8, 11 and 10. A null
     * input yields a zero-filled frame of the same size.
     */
    private byte[] nv21Tonv12(byte[] nv21, int width, int height) {
        int framesize = width * height;
        byte[] out = new byte[framesize * 3 / 2];

        if (nv21 != null) {
            // copy Y
            System.arraycopy(nv21, 0, out, 0, framesize);
            int ix = framesize;

            // swap the interleaved chroma bytes
            while (ix < nv21.length) {
                out[ix] = nv21[ix + 1];
                out[ix + 1] = nv21[ix];
                ix += 2;
            }
        }

        return out;
    }

    /**
     * Stores the format on every call, but only a non-null format while unconfigured creates and
     * starts the codec; a later format does not reconfigure a codec that already runs.
     */
    public void configure(MediaFormat mediaFormat) throws IllegalStateException, IOException {
        format = mediaFormat;

        if (!configured && format != null) {
            startCoding();
        }
    }

    /**
     * Called once per captured frame. It records rotation and facing and logs the incoming rate.
     * It queues the frame only once configured and while rawQueue has room; otherwise the frame is
     * dropped.
     */
    public void onRecvData(VideoFrame frame, int newRotation, boolean isFrontCamera) throws IllegalStateException, IOException {
        frontCamera = isFrontCamera;

        rotation = newRotation;

        long now = System.currentTimeMillis();
        if (now >= (fpsWindowStart + 1000)) {
            Log.i("FPSLOG", "OnRecvData: fps: " + recvFrames);
            recvFrames = 0;
            fpsWindowStart = now;
        }
        recvFrames++;

        if (!running) {
            Log.e(TAG, "Thread NOT RUNNING 0 data ignored");
        }

        if (!configured) {
            Log.e(TAG, "Encoder is not configured yet.");
        } else {
            if (rawQueue.remainingCapacity() > 0) {
                rawQueue.add(frame);

                //
                // measure FPS
                //
                long encNow = System.currentTimeMillis();
                // Once a second, the number of frames queued in the last window becomes
                // measuredFps and is checked against the profile's target.
                if (encNow >= (encodeWindowStart + 1000)) {
                    Log.i("FPSLOG", "encodeData: REAL FPS: " + encodeFrames);
                    measuredFps = encodeFrames;

                    encodeFrames = 0;
                    encodeWindowStart = encNow;

                    //
                    // compare the measured FPS with half of the desired FPS
                    //
                    int desireFps = encoderConfig.fps;
                    int max = AppSettings.defaultPort;
                    // desireFps ends as fps minus fps/2. So 30 fps gives 15, and a window counts
                    // as low below 15 / 1.5 = 10 measured frames; 25 fps gives 25 - 12 = 13, with
                    // a limit of about 8.7.
                    int min = desireFps / 2;
                    desireFps = desireFps - min;

                    Log.i("FPSLOG", "encodeData: desireFps: " + desireFps);

                    // A zero measured rate or a zero target skips the check and leaves lowFpsCount
                    // as it is.
                    if ((desireFps > 0) && (measuredFps > 0)) {
                        if (measuredFps < desireFps / 1.5) {
                            lowFpsCount++;
                            Log.e("FPSLOG", "LOWER FPS");

                            //
                            // over 3 times -> 3 seconds sustained low fps -> decrease stream profile
                            //
                            if (lowFpsCount > 3) {
                                Log.e("FPSLOG", "LOWER FPS -> Decreasing TX Profile");

                                // The fourth consecutive low window lowers the transmit profile,
                                // restarts the count and reloads encoderConfig for the new target
                                // fps; the running codec keeps its format.
                                AppContext.instance.decreaseTxProfile();
                                lowFpsCount = 0;
                                encoderConfig = AppContext.instance.media.profiles.getEncoderConfig(AppContext.instance.settings.txProfile);
                            }
                        } else {
                            lowFpsCount = 0;
                        }
                    }
                }

                // Counts only frames that were actually put into rawQueue.
                encodeFrames++;
            }
        }
    }

    /**
     * Creates the codec by its explicit name when one was given, or else an encoder chosen for the
     * MIME type. It configures it for encoding with no input surface, starts it, marks it
     * configured and loads encoderConfig for the current transmit profile.
     */
    private void startCoding() throws IOException {
        Log.d(TAG, "Configure");
        if (configured) {
            Log.e(TAG, "Encoder is already configured");
            return;
        }

        Log.d(TAG, "Configure: " + mimeType);

        if (!codecName.isEmpty()) {
            codec = MediaCodec.createByCodecName(codecName);
        }
        else{
            codec = MediaCodec.createEncoderByType(mimeType);
        }

        // Timestamps start from codec creation, so the first frames carry small positive values.
        startTimeUs = System.nanoTime() / 1000;
        codec.configure(format, null /* surface */, null /* crypto */, MediaCodec.CONFIGURE_FLAG_ENCODE);

        Bundle params = new Bundle();

        Log.d(TAG, "Encoder configured.");

        codec.start();

        Log.d(TAG, "Encoder initialized.");
        configured = true;

        // get the encoder info
        encoderConfig = AppContext.instance.media.profiles.getEncoderConfig(AppContext.instance.settings.txProfile);
    }

    /**
     * Starts this thread and the transform thread; later calls while running return early. A
     * Thread can only be started once, so calling this again after stopEncoding throws
     * IllegalThreadStateException.
     */
    public void startEncoding() {
        Log.d(TAG, "Start");

        if (running) {
            return;
        }

        running = true;
        start();
        transformThread.start();
    }

    /**
     * Only clears running; both loops exit at their next check, the transform thread clears
     * rawQueue, and this thread stops and releases the codec.
     */
    public void stopEncoding() {
        Log.d(TAG, "Stop");

        if (!running) {
            return;
        }

        running = false;
    }

    @Override
    public void run() {
        Log.d(TAG, "encoder thread run");
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);

        try {
            while (running) {
                if (configured && codec != null) {
                    if (!encodeQueue.isEmpty()) {
                        // Feeds at most one frame per pass and waits up to 10 ms for an input
                        // slot; if none is free, the frame stays queued.
                        int inputBufIndex = codec.dequeueInputBuffer(10000);
                        if (inputBufIndex >= 0) {
                            final ByteBuffer buffer;
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                buffer = codec.getInputBuffers()[inputBufIndex];
                            } else {
                                buffer = codec.getInputBuffer(inputBufIndex);
                            }
                            if (buffer != null) {
                                // Cleared on both API paths before writing, so the frame starts at
                                // offset 0 as queueInputBuffer is told.
                                buffer.clear();
                                VideoFrame frame = encodeQueue.poll();

                                // Errors from copying or queueing are logged, and the loop goes on
                                // with its next pass.
                                try {
                                    buffer.put(ByteBuffer.wrap(frame.data));
                                    codec.queueInputBuffer(inputBufIndex, 0, frame.size, frame.timestampUs, 0);
                                } catch (Exception ex) {
                                    Log.e(TAG, ex.toString());
                                }
                            }
                        }
                    }
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    // Drains at most one encoded buffer per pass; negative results such as a
                    // timeout or a format change are ignored here.
                    int outBufIndex = codec.dequeueOutputBuffer(info, 10000);
                    if (outBufIndex >= 0) {
                        final ByteBuffer buffer;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            buffer = codec.getOutputBuffers()[outBufIndex];
                            buffer.clear();
                        } else {
                            buffer = codec.getOutputBuffer(outBufIndex);
                        }

                        // Copies info.size encoded bytes out before the buffer goes back to the
                        // codec.
                        byte[] outData = new byte[info.size];
                        buffer.get(outData);

                        // Config output replaces the stored codecConfig and releases the previous
                        // one. The same bytes then also go through the send path below, as a
                        // non-key frame unless the key flag is also set.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                            // reset pending
                            if (codecConfig != null) {
                                codecConfig.release();
                                codecConfig = null;
                            }

                            ByteBuffer bb = ByteBuffer.wrap(outData);
                            codecConfig = new VideoFrame();
                            codecConfig.set(bb.array(), bb.capacity(), 0, 0);
                            codecConfig.keyFrame = true;
                        }

                        // Older devices use the pre-21 sync flag and newer ones the key-frame flag
                        // for the same check.
                        boolean syncFrame = false;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            syncFrame = (info.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) == MediaCodec.BUFFER_FLAG_SYNC_FRAME;
                        } else {
                            syncFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == MediaCodec.BUFFER_FLAG_KEY_FRAME;
                        }

                        VideoFrame nalu = new VideoFrame();

                        // The combined frame is the config bytes followed by the key frame; a
                        // 30-byte config and a 5000-byte key frame give 5030 bytes, sent as key.
                        if (syncFrame) {
                            // append SPS and PPS
                            ByteBuffer bb = ByteBuffer.allocate(outData.length + codecConfig.size);
                            bb.put(codecConfig.data);
                            bb.put(outData);

                            nalu.set(bb.array(), bb.array().length, 0, 0);

                            nalu.keyFrame = true;

                            // Output reaches the engine only when codecType, read from settings in
                            // the constructor, is H264 or H265; any other type encodes but sends
                            // nothing.
                            if (codecType == AppSettings.VideoCodec.H264) {
                                AppContext.instance.heartEngine.engine.onVideoTxCapturedH264(nalu.data, nalu.size, true);
                            } else if (codecType == AppSettings.VideoCodec.H265) {
                                AppContext.instance.heartEngine.engine.onVideoTxCapturedH265(nalu.data, nalu.size, true);
                            }
                        } else {
                            nalu.set(outData, outData.length, 0, 0);
                            nalu.keyFrame = false;

                            if (codecType == AppSettings.VideoCodec.H264) {
                                AppContext.instance.heartEngine.engine.onVideoTxCapturedH264(nalu.data, nalu.size, false);
                            } else if (codecType == AppSettings.VideoCodec.H265) {
                                AppContext.instance.heartEngine.engine.onVideoTxCapturedH265(nalu.data, nalu.size, false);
                            }
                        }

                        nalu.release();

                        // Passing false returns the buffer to the encoder without rendering, since
                        // the codec has no output surface.
                        codec.releaseOutputBuffer(outBufIndex, false /* render */);

                        // get sizes
                        MediaFormat newFormat = codec.getOutputFormat();
                        // The encoded dimensions are read from the output format after each buffer
                        // and kept in frameWidth and frameHeight.
                        int w = newFormat.getInteger(MediaFormat.KEY_WIDTH);
                        int h = newFormat.getInteger(MediaFormat.KEY_HEIGHT);
                        if ((w != frameWidth) || (h != frameHeight)) {
                            frameWidth = w;
                            frameHeight = h;
                        }

                    }
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                }
            }
        } finally {
            Log.d(TAG, "closing encoder thread");
            // make sure codec is stopped and released
            if (codec != null) {
                Log.d(TAG, "closing encoder");
                // Errors from stop are ignored so that release always runs.
                if (configured) {
                    Log.d(TAG, "stopping encoder");
                    try {
                        codec.stop();
                    } catch (Exception e) {
                    }
                }
                Log.d(TAG, "releasing encoder");
                codec.release();
                codec = null;
            }
            configured = false;
            encodeQueue.clear();
        }
    }

}
