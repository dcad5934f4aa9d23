/*
 * Mirrors the screen through a MediaProjection virtual display into an ImageReader, converts each
 * RGBA frame to 4:2:0 YUV bytes and passes them to an EncoderThread. Callers set width, height,
 * mimeType, bitrate, frameRate and frameIntervalMs, then call startEncoder, which creates the
 * ImageReader, and then createDisplay, which needs that reader's surface. stopRecording releases
 * everything. lastFrameTime paces the output: captured images that arrive early are dropped, and
 * frameTicker resends the last frame when nothing was sent within an interval. State changes and
 * the first error go to stateListener.
 */
package app.screen;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import app.chat.AppContext;
import app.media.EncoderThread;
import app.video.VideoFrame;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

@TargetApi(21)
public class ScreenRecorder implements ImageReader.OnImageAvailableListener {
    public final StateListener stateListener;
    public MediaProjection mediaProjection;
    public int width;
    public int height;
    public String mimeType;
    public int bitrate;
    public int frameRate;
    public Context context;

    public ScreenRecorder(MediaProjection mp, Context context, StateListener listener) {
        this.mediaProjection = mp;
        this.context = context.getApplicationContext();
        this.stateListener = listener;
        // Both handlers bind to the looper of the constructing thread, so the image callbacks and
        // the ticker run on that thread, which must have a looper.
        backgroundHandler = new Handler();

    }

    public EncoderThread videoEncoder;
    public VirtualDisplay virtualDisplay;
    ArrayBlockingQueue<VideoFrame> videoFrameQueue = new ArrayBlockingQueue<>(15);
    public Bitmap frameBitmap;
    public byte[] yuvFrame;
    public int frameWidth;
    public int frameHeight;

    /**
     * Before the first capture yuvFrame is null. Any failure, including a null buffer or encoder,
     * is caught and printed, and then nothing is sent.
     */
    public void sendFrame() {
        try {
            VideoFrame frame = new VideoFrame();
            frame.setData(yuvFrame, yuvFrame.length, frameWidth, frameHeight, true);
            frame.format = 17;
            // Moves the expected time forward by one interval. If the interval is 33.3 and
            // lastFrameTime is 1000, it becomes 1033.3, and an image arriving at 1020 is then
            // dropped.
            lastFrameTime += frameIntervalMs;
            videoEncoder.onRecvData(frame, 0, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Handler backgroundHandler;
    public volatile boolean released;
    public volatile boolean destroyed;
    public RecordingStatus errorState;
    public VirtualDisplay.Callback displayCallback = new VirtualDisplay.Callback() {
        @Override
        public void onPaused() {
            super.onPaused();
            Log.v("scr_ProjectionThread", "Display paused");
        }

        @Override
        public void onStopped() {
            super.onStopped();
            // stopRecording sets stopped before it releases the display, so the stop caused by
            // that release is not reported as an error.
            if (!stopped) {
                reportError(RecordingState.UNKNOWN_RECORDING_ERROR, 514);
            }
        }
    };
    public final void reportError(RecordingState state, int errorCode) {
        // Only the first error is kept and reported. Nothing happens while errorState is null.
        if (errorState != null && errorState.errorCode == -1) {
            errorState.errorCode = errorCode;
            setState(state);
        }
    }
    public final void setState(RecordingState state) {
        Log.d("VIDEOCAPTURELOG", "setState: " + state.name());
        // Once released is set, state changes are no longer sent to the listener.
        if (!released) stateListener.onState(state, errorState);
    }
    public volatile boolean stopped;
    public final void startEncoder() {
        MediaFormat videoFormat = MediaFormat.createVideoFormat(mimeType, width, height);
        // Semi-planar chroma matches the interleaved layout that onImageAvailable produces.
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // Requests a key frame every 2 seconds.
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            videoFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        }
        try {
            videoEncoder = new EncoderThread(mimeType, "");
            videoEncoder.startEncoding();
            videoEncoder.configure(videoFormat);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the encoder is cleared, so later sendFrame calls throw inside their own
            // catch.
            videoEncoder.stopEncoding();
            videoEncoder = null;
        }

        // At most 2 images are held, so each acquired image must be closed promptly to let new
        // frames in.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(this, backgroundHandler);
        // The ticker first runs after 1 second and then reposts itself each interval.
        handler.postDelayed(frameTicker, 1000);
    }
    public ImageReader imageReader;

    public final void createDisplay() {
        // Requires startEncoder to have run first, since imageReader must not be null. Auto-mirror
        // copies the default display at density 160.
        virtualDisplay = mediaProjection.createVirtualDisplay("Screen Recorder",
                width, height, 160, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader.getSurface(), displayCallback, backgroundHandler);
    }
    public void stopRecording() {
        setState(RecordingState.STOPPING);
        // Set before teardown so that onStopped reports no error and frameTicker stops
        // rescheduling. Each release sits in its own try block, so one failure does not skip the
        // rest.
        stopped = true;
        Log.d("VIDEOCAPTURELOG", "stopRecording");
        if (virtualDisplay != null) {
            try {
                virtualDisplay.release();
            } catch (Exception e) {
                Log.w("VIDEOCAPTURELOG", "Error stopping display", e);
            }
            virtualDisplay = null;
        }
        if (imageReader != null) {
            try {
                imageReader.close();
            } catch (Exception e) {
                Log.w("VIDEOCAPTURELOG", "Error stopping surface", e);
            }
            imageReader = null;
        }
        if (videoEncoder != null) {
            try {
                videoEncoder.stopEncoding();
            } catch (Exception e) {
                Log.w("VIDEOCAPTURELOG", "Error stopping video encoder", e);
            }
            videoEncoder = null;
        }
        setState(RecordingState.FINISHED);
    }

    public double frameIntervalMs;
    public double lastFrameTime = 0;
    public boolean firstFrameReceived = false;
    public int frameCount = 0;
    public long fpsWindowStart = 0;

    @Override
    public void onImageAvailable(ImageReader imageReader) {
        Image image = imageReader.acquireLatestImage();
        if (null == image) {
            return;
        }

        long tick = System.currentTimeMillis();

        // Counts images per one-second window; the count logged is that of the window that just
        // ended.
        if (tick >= fpsWindowStart + 1000) {
            if (AppContext.debugEnabled)
                Log.e("FPSLOG", "onImageAvailable: fps: " + frameCount);
            frameCount = 0;
            fpsWindowStart = tick;
        }

        frameCount++;

        // The first image sets the pacing baseline. After that, images arriving before
        // lastFrameTime are closed without being sent.
        if (!firstFrameReceived) {
            lastFrameTime = tick;
            firstFrameReceived = true;

        } else if (tick < lastFrameTime) {
            image.close();
            return;
        }
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer buffer = planes[0].getBuffer();
        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        // Rows may be padded. With width 720, pixelStride 4 and rowStride 2944, the padding is 64
        // bytes, or 16 pixels, so the bitmap is 736 wide and matches the buffer layout.
        int rowPadding = rowStride - pixelStride * image.getWidth();

        // create bitmap
        frameBitmap = Bitmap.createBitmap(image.getWidth() + rowPadding / pixelStride, image.getHeight(), Bitmap.Config.ARGB_8888);
        frameBitmap.copyPixelsFromBuffer(buffer);

        frameWidth = image.getWidth();
        frameHeight = image.getHeight();

        // convert to YUV 4:2:0: full Y plane followed by interleaved V/U samples
        int picsize = frameWidth * frameHeight;
        int[] argbArray = new int[picsize];
        // Reads only frameWidth columns, which drops the padding.
        frameBitmap.getPixels(argbArray, 0, frameWidth, 0, 0, frameWidth, frameHeight);
        // The Y plane takes picsize bytes, followed by half as many chroma bytes. For 720x1280
        // that is 921600 Y bytes plus 460800 chroma bytes.
        byte[] yuvArray = new byte[picsize * 3 / 2];
        int y, u, v;
        int yIndex = 0;
        int uvIndex = picsize;
        int r, g, b;
        int index = 0;
        for (int j = 0; j < frameHeight; j++) {
            for (int i = 0; i < frameWidth; i++) {
                r = (argbArray[index] & 0xff0000) >> 16;
                g = (argbArray[index] & 0xff00) >> 8;
                b = (argbArray[index] & 0xff) >> 0;
                // yuv
                y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                yuvArray[yIndex++] = (byte) (y < 0 ? 0 : (y > 255 ? 255 : y));
                // index equals j*frameWidth+i, so with an even width one V/U pair is taken per 2x2
                // block, at even rows and even columns.
                if (j % 2 == 0 && index % 2 == 0) {
                    yuvArray[uvIndex++] = (byte) (v < 0 ? 0 : (v > 255 ? 255 : v));
                    yuvArray[uvIndex++] = (byte) (u < 0 ? 0 : (u > 255 ? 255 : u));
                }
                index++;
            }
        }
        // The bitmap is made fresh for each frame, so its pixel memory is freed right away.
        frameBitmap.recycle();


        // Kept so that frameTicker can resend this frame if no newer one arrives.
        yuvFrame = yuvArray;
        sendFrame();
        // Closing returns the buffer to the reader, which holds only 2.
        image.close();
    }
    public Handler handler = new Handler();

    public Runnable frameTicker = new Runnable() {
        @Override
        public void run() {

            if (stopped) {
                return;
            }
            double t = System.currentTimeMillis();

            // Resends the last frame when output is overdue. With an interval of 33, lastFrameTime
            // at 1000 and t at 1040, 1040 > 1033, so the frame is sent again.
            if (t > lastFrameTime + frameIntervalMs) {

                sendFrame();
            }

            // The cast truncates, so an interval of 33.3 reposts after 33 ms; an interval of 0
            // reposts with no delay.
            handler.postDelayed(frameTicker, (long) frameIntervalMs);
        }

    };
}
