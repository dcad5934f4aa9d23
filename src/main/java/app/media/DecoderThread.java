/*
 * Decodes queued compressed video frames with a MediaCodec on its own thread and renders them to a
 * Surface. Callers fill codec, surface, handler and listener, and set running before start, or the
 * loop exits at once. The loop sleeps in 10 ms steps until ready, codec and surface are all set.
 * Each pass feeds at most one queued frame, then drains at most one output buffer. Any exception
 * turns off the hardware decoder setting for the current MIME type. On exit the codec is released
 * and the listener is asked to show the avatar on the handler's thread.
 */
package app.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import app.chat.AppContext;
import app.chat.AppSettings;
import app.video.texture.AvatarVideoView;
import app.video.VideoFrame;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * A Thread to handle video packets decoding.
 */
public class DecoderThread extends Thread {
    private static final String TAG = "MediaCodecDecoder";

    public boolean firstFrameQueued = false;

    public Surface surface;
    public volatile boolean running;
    public volatile boolean ready;
    public MediaCodec codec;
    public String mimeType;
    /**
     * Holds at most 15 frames that are waiting for an input buffer; the decoder only polls it and
     * never blocks on it.
     */
    public ArrayBlockingQueue<VideoFrame> bufferQueue = new ArrayBlockingQueue<VideoFrame>(15);
    /**
     * Must be an AvatarVideoView when set, because both posted callbacks cast it; handler must be
     * non-null whenever listener is set.
     */
    public Callback listener = null;
    public boolean enabled = false;
    public Handler handler;

    public interface Callback {
    }

    public DecoderThread(String mimeType, boolean enabled) {
        Log.d(TAG, "MediaCodecDecoder");
        this.mimeType = mimeType;
        this.enabled = enabled;
        Log.d(TAG, "MediaCodecDecoder: " + mimeType);
    }

    /**
     * Only clears running; the loop sees it at its next check, and the finally block in run then
     * stops and releases the codec.
     */
    public void requestStop() {
        Log.d(TAG, "Stop");
        if (running) {
            running = false;
        }
    }

    @Override
    public void run() {
        Log.d(TAG, "decoder thread run");
        try {
            while (running) {
                if (ready && codec != null && surface != null) {
                    if (!bufferQueue.isEmpty()) {
                        // Waits up to 10 ms (10000 microseconds) for a free input slot; with a
                        // negative index nothing is fed this pass and the frame stays queued.
                        int inputBufIndex = codec.dequeueInputBuffer(10000);
                        if (inputBufIndex >= 0) {
                            final ByteBuffer buffer;
                            // Before API 21 the buffer comes from the shared array and must be
                            // cleared by hand; getInputBuffer already returns a cleared buffer.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                buffer = codec.getInputBuffers()[inputBufIndex];
                                buffer.clear();
                            } else {
                                buffer = codec.getInputBuffer(inputBufIndex);
                            }
                            if (buffer != null) {
                                VideoFrame data = bufferQueue.poll();
                                if (data != null) {
                                    buffer.put(data.data);
                                    // Queues data.size bytes from offset 0 with the frame's own
                                    // timestamp and no flags.
                                    codec.queueInputBuffer(inputBufIndex, 0, data.size, data.timestampUs, 0);
                                }
                            }
                        }
                    }
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    int outBufIndex = codec.dequeueOutputBuffer(info, 10000);
                    if (outBufIndex >= 0) {
                        // Passing true renders the decoded frame to the configured surface as the
                        // buffer is released.
                        codec.releaseOutputBuffer(outBufIndex, true);
                    } else if (outBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat format = codec.getOutputFormat();
                        final int width = Integer.valueOf(format.getInteger(MediaFormat.KEY_WIDTH));
                        final int height = Integer.valueOf(format.getInteger(MediaFormat.KEY_HEIGHT));
                        Log.d(TAG, "INFO_OUTPUT_FORMAT_CHANGED: " + width + " x " + height);
                        // The size is posted through handler, so setFrameSize runs on that
                        // handler's thread and not on the decoder thread.
                        if (listener != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ((AvatarVideoView) listener).setFrameSize(width, height);
                                }
                            });
                        }
                    }
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            // A failure marks the hardware decoder for this MIME type as unusable in settings and
            // disables that codec in the app context; other MIME types leave the settings
            // unchanged.
            if (mimeType.equalsIgnoreCase("video/avc")) {
                AppContext.instance.settings.setHwDecoder(AppSettings.VideoCodec.H264, false);
                AppContext.instance.setH264Enabled(false);
            } else if (mimeType.equalsIgnoreCase("video/hevc")) {
                AppContext.instance.settings.setHwDecoder(AppSettings.VideoCodec.H265, false);
                AppContext.instance.setH265Enabled(false);
            }
        } finally {
            Log.d(TAG, "closing decoder thread");
            // make sure codec is stopped and released
            if (codec != null) {
                Log.d(TAG, "closing decoder");
                // stop is only tried when ready is set, and its failure is swallowed so that
                // release still runs.
                if (ready) {
                    Log.d(TAG, "stopping decoder");
                    try {
                        codec.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.d(TAG, "releasing decoder");
                codec.release();
                codec = null;
            }
            // Drops any frames not yet decoded.
            ready = false;
            bufferQueue.clear();

            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((AvatarVideoView) listener).showAvatar();
                    }
                });
            }
        }
    }

}
