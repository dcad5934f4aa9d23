/*
 * Shows one media stream in a TextureView. Raw BGRA frames are copied into a Bitmap and drawn on a
 * Canvas locked from the view's SurfaceTexture, while VP9, H.264 and H.265 frames are queued to a
 * DecoderThread whose MediaCodec renders into a Surface over the same texture. Until frames
 * arrive, and again after hideDelayMs without any unless persistent is set, an avatar image is
 * drawn instead, taken from app resources or downloaded on a background thread. Frames come
 * through onStateUpdate once onSurfaceTextureAvailable has registered the view, and init must run
 * before the first frame because it creates the handler that onStateUpdate reschedules.
 * setAspectRatio stores the content size that configureTransform turns, on the UI thread, into a
 * centring and scaling matrix.
 */
package app.video.texture;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

import app.video.VideoFrame;
import app.video.VideoFrame.FrameCodec;
import chat.fragment.VideoFragment;
import app.media.DecoderThread;
import app.chat.AppContext;
import app.chat.AppSettings;
import app.ui.listeners.PlayerController;
import tv.ip.school.box.R;

import static app.video.VideoFrame.FrameCodec.BGRA;
import static app.video.VideoFrame.FrameCodec.H264;
import static app.video.VideoFrame.FrameCodec.H265;
import static app.video.VideoFrame.FrameCodec.UNKNOWN;
import static app.video.VideoFrame.FrameCodec.VP9;

/**
 * Receives frames as a PlayerStateListener, the surface lifecycle as a SurfaceTextureListener, and
 * is set as decoder.listener in decodeFrame, with callbacks delivered through a main-looper
 * Handler.
 */
public class AvatarVideoView extends TextureView
    implements VideoFragment.PlayerStateListener, TextureView.SurfaceTextureListener, DecoderThread.Callback
{
    private static final String TAG = "TextureView";
    private static final String DECODER_TAG = "MediaCodecDecoder";

    public AvatarVideoView(PlayerController callback, Context context, Long mediaId, String mediaLabel, boolean persist, boolean low_latency)
    {
        super(context);
        // Process.setThreadPriority changes the thread that runs this constructor, not any thread
        // that later draws frames.
        android.os.Process.setThreadPriority(-8); // Urgent display priority
        this.context = context;
        this.callback = callback;
        // mediaId must not be null, because the comparison with -1 below unboxes it.
        this.mediaId = mediaId;

        setSurfaceTextureListener(this);
        this.mediaLabel = AppContext.instance.normalizeNick(mediaLabel);
        // When true, configureTransform fills the view with video, cropping the overflow, instead
        // of fitting it inside the view.
        this.scaleFill = AppContext.instance.isInCall();

        Log.d(TAG, "Contructor: " + this.mediaLabel + " - mediaId: " + mediaId);

        // A mediaId of -1 starts without the avatar state, so the surface callbacks skip
        // showAvatar and the transform is not halved.
        if (this.mediaId == -1)
            this.showingAvatar = false;

        this.persistent = persist;
        this.lowLatency = low_latency;
    }

    @Override
    public void onStateUpdate(final VideoFrame frame)
    {
        long start = System.currentTimeMillis();

        // Codec changed: restart the stream
        if (currentFormat != UNKNOWN && frame.codec != currentFormat){
            surfaceReady = false;
            decoderStarted = false;
            destroy();
            callback.replaceMediaView(mediaId, mediaLabel, persistent, lowLatency);
        }
        // Recorded after the check so the next frame is compared with this one.
        currentFormat = frame.codec;

        if (frame.codec == BGRA){
            try {
                // If rotation, bitmap size or timestamp changes...
                if (frameBitmap == null || frameRotation != frame.rotation || frameWidth != frame.width || frameHeight != frame.height || streamId != frame.timestamp)
                {
                    // The bitmap is rebuilt whenever any of the four values differs and reused
                    // otherwise. setAspectRatio must run before configureTransform because the
                    // posted transform reads videoWidth and videoHeight.
                    frameBitmap = null;
                    frameRotation = frame.rotation;
                    streamId = frame.timestamp;

                    setAspectRatio(frameWidth = frame.width, frameHeight = frame.height);
                    configureTransform(viewWidth, viewHeight);
                    // ARGB_8888 uses 4 bytes per pixel, so copyPixelsFromBuffer needs at least
                    // width*height*4 bytes of frame data: 921,600 for 640x360. A shorter buffer
                    // throws, and the inner catch skips the frame.
                    frameBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
                }

                try {
                    // Matching the buffer size to the frame lets the bitmap drawn at 0,0 cover it
                    // pixel for pixel. The view transform then scales it to the view.
                    if (surfaceTexture != null)
                        surfaceTexture.setDefaultBufferSize(frameWidth, frameHeight);
                    else
                        throw new Exception("ST null on entry");

                    // A new Surface wraps the texture for each frame and is released after posting
                    // or when no canvas could be locked.
                    Surface surface = new Surface(surfaceTexture);

                    Canvas canvas = null;
                    try {
                        canvas = surface.lockCanvas(null);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Releasing before the throw keeps the failed Surface from staying open. The
                    // exception only reaches the catch below, so just this frame is skipped.
                    if (canvas == null) {
                        surface.release();
                        throw new Exception("canvas == null");
                    }

                    frameBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(frame.data));
                    canvas.drawBitmap(frameBitmap, 0, 0, null);

                    // Posting queues the buffer to the SurfaceTexture, and the TextureView then
                    // shows it.
                    surface.unlockCanvasAndPost(canvas);
                    surface.release();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }catch (Exception e){ // catch all
                e.printStackTrace();
            } finally { // Stats
                // Reports at most once per second. lastStatsTime starts at 0, so the first frame
                // reports at once. The BGRA path sends an empty info string, and because
                // frameCount is incremented after the reset, each new window starts at 1.
                long now = System.currentTimeMillis();
                if (now >= lastStatsTime + 1000) { // second
                    AppContext.instance.stats.putDecoderInfo(mediaId, "", mediaLabel);
                    frameCount = 0;
                    lastStatsTime = now;
                }
                frameCount++;
            }

            // Frames arrived: stop showing the avatar
            if(showingAvatar) {
                showingAvatar = false;
                setAspectRatio(frameWidth, frameHeight);
                configureTransform(viewWidth, viewHeight);
            }
        }else if (frame.codec == VP9 || frame.codec == H264 || frame.codec == H265)
        {
            // Decode
            try
            {
                decodeFrame(frame);
            }catch (Exception e){
                e.printStackTrace();
                decoder.requestStop();
                decoderStarted = false;
            }

            // black avatar
            if(showingAvatar)
            {
                // The flag is cleared before locking, so the black fill is tried once per avatar
                // period even if no canvas is obtained. It covers the avatar image with a black
                // frame.
                showingAvatar = false;
                Surface surface = new Surface(surfaceTexture);
                Canvas canvas = null;

                try
                {
                    canvas = surface.lockCanvas(null);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (canvas == null) {
                    surface.release();
                    return;
                }

                // Hide The Avatar
                canvas.drawColor(Color.BLACK);

                surface.unlockCanvasAndPost(canvas);
                surface.release();
            }
        }

        // Each handled frame cancels the pending task and posts it again, so showAvatar runs only
        // after hideDelayMs (7000 ms) with no frames. Persistent views never re-show the avatar
        // through this timer.
        handler.removeCallbacks(hideAvatarTask);
        if(!persistent)
            handler.postDelayed(hideAvatarTask, hideDelayMs);

        // decodeFrame queues a separate VideoFrame built from this one's fields, so this frame is
        // released here once handling ends.
        frame.release();
    }

    /**
     * Create a circular copy of the avatar
     */
    public final void cropAvatar()
    {
        // A null avatarBitmap clears croppedAvatar, which makes showAvatar return without drawing.
        Log.d(TAG, "ajustAvatar " + mediaLabel + " - mediaId: " + streamId);
        Log.d(TAG, "getCroppedBitmap " + mediaLabel + " - mediaId: " + streamId);

        if (avatarBitmap == null) {
            croppedAvatar = null;
            return;
        }

        Bitmap sourceBitmap = avatarBitmap;
        Bitmap output = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff000000;
        final Paint paint = new Paint();
        final
        Rect rect = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // The circle's diameter equals the bitmap width and it is centred. A 200x300 bitmap gets
        // radius 100 at (100,150), so its top and bottom 50 rows fall outside the circle. Integer
        // division rounds odd sizes down.
        canvas.drawCircle(sourceBitmap.getWidth() / 2,
                sourceBitmap.getHeight() / 2, sourceBitmap.getWidth() / 2,
                paint);

        // SRC_IN keeps source pixels only where the circle left alpha, so the corners stay
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(sourceBitmap, rect, rect, paint);

        Log.d(TAG, "getCroppedBitmap after " + mediaLabel + " - mediaId: " + streamId);
        croppedAvatar = output;
    }

    /*
    * Re-apply the view transform with the current view size.
    */
    public void reconfigure(){
        configureTransform(viewWidth, viewHeight);
    }
    // Runs on the UI thread
    public final void configureTransform(final int givenWidth, final int givenHeight)
    {
        Log.d(TAG, "configureTransform " + mediaLabel + " - mediaId: " + streamId);

        try {
            viewWidth = givenWidth;
            viewHeight = givenHeight;
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (videoWidth <= 0 || videoHeight <= 0)
                        return; // null aspect

                    Log.d(TAG, "configureTransform - w: " + viewWidth + " - h: " + viewHeight + " " + mediaLabel + " - mediaId: " + streamId);

                    // setRectToRect with FILL maps the view rect onto the video rect centred at
                    // the same point. This undoes TextureView's default stretch and shows the
                    // buffer at its own pixel size; postScale then applies one uniform factor.
                    Matrix m = new Matrix();

                    RectF vs = new RectF(0, 0, viewWidth, viewHeight);
                    RectF vd = new RectF(0, 0, videoWidth, videoHeight);

                    float centerX = vs.centerX();
                    float centerY = vs.centerY();

                    // centre transform
                    vd.offset(centerX - vd.centerX(), centerY - vd.centerY());
                    m.setRectToRect(vs, vd, Matrix.ScaleToFit.FILL);

                    float scale;
                    // Example: view 1000x500, video 640x360. The mapping gives x 0.64 and y 0.72.
                    // min(500/360, 1000/640) = 1.389 yields an 889x500 image with bars on both
                    // sides. max = 1.5625 yields 1000x562.5, with the top and bottom cropped.
                    if(scaleFill && !showingAvatar)
                        scale = Math.max((float) viewHeight / (float) videoHeight, (float) viewWidth / (float) videoWidth);
                    else
                        scale = Math.min((float) viewHeight / (float) videoHeight, (float) viewWidth / (float) videoWidth);

                    // With the fitted scale of 1.389 from the example above, the avatar is drawn
                    // at 0.694, half the fitted size, and stays centred.
                    if(showingAvatar && !inPipMode) // !inPipMode -> the logo will look disproportinate if has half w and Half h
                        scale = scale/2;

                    Log.d(TAG, "configureTransform - scale: " + scale + " - centerX: " + centerX + " - centerY: " + centerX + " - displayingAvatar: " + showingAvatar + " " + mediaLabel + " - mediaId: " + streamId);

                    // Scaling about the view centre keeps the centred image centred.
                    m.postScale(scale, scale, centerX, centerY);

                    try{
                        Log.d(TAG, "setTransform before " + mediaLabel + " - mediaId: " + streamId);
                        setTransform(m);
                        Log.d(TAG, "setTransform after " + mediaLabel + " - mediaId: " + streamId);

                        Log.d(TAG, "requestLayout before " + mediaLabel + " - mediaId: " + streamId);
                        requestLayout();
                        Log.d(TAG, "requestLayout after " + mediaLabel + " - mediaId: " + streamId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Stops the decoder thread if one exists and drops this media's stats entry. decoderStarted is
     * not cleared here, so a caller that keeps using the view must clear it, as onStateUpdate
     * does.
     */
    public void destroy(){
        Log.d(TAG, "destroy " + mediaLabel + " - mediaId: " + streamId);
        if(decoder != null)
            decoder.requestStop();

        // remove stats
        if(AppContext.instance.stats.entries.containsKey(mediaId)) {
            AppContext.instance.stats.entries.remove(mediaId);
        }
    }

    /**
     * Only clears the flag. Nothing is redrawn, and the fit or fill choice changes at the next
     * configureTransform.
     */
    public void hideAvatar(){
        Log.d(TAG, "hideAvatar " + mediaLabel + " - mediaId: " + streamId);
        showingAvatar = false;
    }

    /**
     * Must run on a thread with a Looper, because the no-argument Handler binds to the current
     * thread's Looper. It sets up the hide timer and touch handling and picks the avatar: a
     * bundled call image in audio calls, a bundled class image in room mode, and otherwise a
     * download with a bundled fallback.
     */
    public void init()
    {
        Log.d(TAG, "init " + mediaLabel + " - mediaId: " + streamId);
        handler = new Handler();

        hideAvatarTask = new Runnable() {
            @Override
            public void run() {
                showAvatar();
            }
        };

        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                // Raw screen coordinates stay stable while the view itself is moved by the drag.
                final int touchX = (int) event.getRawX();
                final int touchY = (int) event.getRawY();

                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // In PiP mode the finger's offset from the view's margins is kept. A touch
                        // at x=300 with leftMargin 250 gives an offset of 50, so a move to 400
                        // sets leftMargin to 350. Returning true is what delivers the later MOVE
                        // and UP events. The parent must use FrameLayout.LayoutParams.
                        touchDownX = touchX;
                        touchDownY = touchY;
                        if (inPipMode) {
                            FrameLayout.LayoutParams lparams = (FrameLayout.LayoutParams) v.getLayoutParams();
                            touchOffsetX = touchX - lparams.leftMargin;
                            touchOffsetY = touchY - lparams.topMargin;
                        }
                        return true;

                    case MotionEvent.ACTION_UP:
                        // After a drag, the final position is reported first. It also counts as a
                        // tap only if it moved under 10 dp on both axes: at density 3.0, 24 px is
                        // 8 dp and counts as a tap.
                        if (dragging) {
                            callback.onTextureViewMove(mediaId, touchX - touchOffsetX, touchY - touchOffsetY);

                            float deltaX = (touchX - touchDownX) / getResources().getDisplayMetrics().density;
                            float deltaY = (touchY - touchDownY) / getResources().getDisplayMetrics().density;
                            final int clickThreshold = 10;

                            if (Math.abs(deltaX) < clickThreshold && Math.abs(deltaY) < clickThreshold) {
                                callback.onTextureViewTouch(mediaId, event);
                            }
                        } else {
                            callback.onTextureViewTouch(mediaId, event);
                        }
                        dragging = false;
                        return false;

                    case MotionEvent.ACTION_CANCEL:
                        // Cancel only ends the drag; no position or tap is reported.
                        dragging = false;
                        return false;

                    case MotionEvent.ACTION_MOVE: {
                        // dragging is set only here and only in PiP mode, so outside PiP every UP
                        // is passed on as a tap.
                        if (inPipMode) {
                            FrameLayout.LayoutParams lparams = (FrameLayout.LayoutParams) v.getLayoutParams();
                            lparams.leftMargin = touchX - touchOffsetX;
                            lparams.topMargin = touchY - touchOffsetY;
                            v.setLayoutParams(lparams);
                            dragging = true;
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        if(AppContext.instance.isInCall() && AppContext.instance.isAudioCall)
        {
            // Bundled images decode synchronously. If the avatar state is active, the size is set
            // now, and the image is drawn later by onSurfaceTextureAvailable or the hide timer.
            avatarBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_screen_avatar_call_big);
            Log.d(TAG, "Call Avatar " + mediaLabel + " - mediaId: " + streamId);
            if (showingAvatar) {
                setAspectRatio(avatarBitmap.getWidth(), avatarBitmap.getHeight());
            }
            cropAvatar();
        }else  if(AppContext.instance.isRoomMode()){
                avatarBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.classes_avatar);
                if (showingAvatar) {
                    setAspectRatio(avatarBitmap.getWidth(), avatarBitmap.getHeight());
                }
                cropAvatar();
        }else{

            // Runs on its own thread. Only an exception falls back to the bundled default. If
            // decodeStream returns null without throwing, cropAvatar clears croppedAvatar and
            // showAvatar draws nothing.
            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        URL url = new URL(AppContext.instance.settings.getAvatarUrl(mediaLabel));
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        InputStream input = connection.getInputStream();
                        avatarBitmap = BitmapFactory.decodeStream(input);
                        Log.d(TAG, "User Avatar " + mediaLabel + " - mediaId: " + streamId);
                        if (showingAvatar && avatarBitmap != null) {
                            setAspectRatio(avatarBitmap.getWidth(), avatarBitmap.getHeight());
                        }
                        cropAvatar();
                    } catch (Exception e) {
                        e.printStackTrace();
                        avatarBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_avatar_big);
                        Log.d(TAG, "Default Avatar " + mediaLabel + " - mediaId: " + streamId);
                        if (showingAvatar && avatarBitmap != null) {
                            setAspectRatio(avatarBitmap.getWidth(), avatarBitmap.getHeight());
                        }
                        cropAvatar();
                    } finally
                    { // Draw the loaded avatar if it is still shown
                        // showAvatar runs on this download thread, and its transform work is still
                        // posted to the UI thread by configureTransform.
                        if (showingAvatar) {
                            showAvatar();
                        }
                    }
                }
            };
            new Thread(runnable, "TextureView: Download User Avatar").start();
        }
    }

    /**
     * Both getters return the size last passed to setAspectRatio, which is either the video size
     * or the avatar size.
     */
    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    /**
     * Ignores frames until the surface is ready. It applies any pending size, creates and
     * configures a DecoderThread on the first frame or after a stop, queues a copy of the frame,
     * and reports stats once a second.
     */
    @TargetApi(16)
    public final void decodeFrame(VideoFrame frame) throws IllegalStateException, IOException
    {
        if (!surfaceReady)
            return;

        // streamId takes the frame's timestamp field, and setAspectRatio passes it to
        // onSizeChanged.
        streamId = frame.timestamp;
        // Apply a pending frame size
        if(pendingWidth != 0 && pendingHeight != 0)
        {
            // Both pending values must be nonzero, and a pending size equal to the current frame
            // size changes nothing.
            if(pendingWidth != frameWidth || pendingHeight != frameHeight) {
                frameWidth = pendingWidth;
                frameHeight = pendingHeight;

                setAspectRatio(pendingWidth, pendingHeight);
                // Reconfigure the Surface and player
                configureTransform(viewWidth, viewHeight);
            }
        }

        if(!decoderStarted)
        {
            // Codecs other than these three leave the MIME type empty. No decoder is created and
            // decoderStarted stays false, so every such frame is skipped.
            String mimeType = "";

            if(frame.codec == H264)
            {
                mimeType = "video/avc";
                codecName = "h264";
            }
            else if (frame.codec == H265)
            {
                mimeType = "video/hevc";
                codecName = "h265";
            }
            else if (frame.codec == VP9)
            {
                mimeType = "video/x-vnd.on2.vp9";
                codecName = "vp9";
            }

            if (!mimeType.isEmpty())
            {
                // Start the decoder
                decoder = new DecoderThread(mimeType, lowLatency);
                Log.d(DECODER_TAG, "Start");
                if (!decoder.running) {
                    decoder.running = true;
                    decoder.start();
                }

                // Hand the output surface to the decoder
                Surface surface = new Surface(getSurfaceTexture());
                Log.d(DECODER_TAG, "SetSurface");
                if (decoder.surface == null)
                    decoder.surface = surface;

                // Decoder callbacks reach this view on the main thread through this Handler.
                Handler callbackHandler = new Handler(((Activity)context).getMainLooper());
                decoder.listener = this;
                decoder.handler = callbackHandler;

                // These locals shadow the fields and only size the MediaFormat. The frame size
                // used by stats and the transform is unchanged. Two specific
                // Build.MANUFACTURER/MODEL pairs get 1920x1080 (when decoder.enabled is set) or
                // 1280x720, and all other devices get 640x360.
                int frameWidth = 1280, frameHeight = 720;
                if("Amlogic".equalsIgnoreCase(Build.MANUFACTURER) && "STV-2000".equalsIgnoreCase(Build.MODEL))
                {    // FullHD
                    if(decoder.enabled) {
                        frameWidth = 1920;
                        frameHeight = 1080;
                    }else{
                        frameWidth = 1280;
                        frameHeight = 720;
                    }
                }
                else if("AZW".equalsIgnoreCase(Build.MANUFACTURER) && "GTKing".equalsIgnoreCase(Build.MODEL))
                {
                    frameWidth = 1280;
                    frameHeight = 720;
                }
                else{ // Default
                    frameWidth = 640;
                    frameHeight = 360;
                }

                // Configure the decoder
                Surface outputSurface = decoder.surface;
                Log.d(DECODER_TAG, "Configure");
                // Configuration happens once per DecoderThread. If no surface is set,
                // decoderStarted still becomes true below, so no new decoder is tried and queued
                // frames hit the not-configured log.
                if (decoder.ready) {
                    Log.e(DECODER_TAG, "Decoder is already configured");
                } else if (decoder.surface == null) {
                    Log.d(DECODER_TAG, "Surface is not available/set yet.");
                } else {
                    Log.d(DECODER_TAG, "Configure: mv: " + decoder.enabled + " " + decoder.mimeType + " " + frameWidth + " x " + frameHeight);
                    MediaFormat format = MediaFormat.createVideoFormat(decoder.mimeType, frameWidth, frameHeight);
                    decoder.codec = MediaCodec.createDecoderByType(decoder.mimeType);
                    long startTimeUs = System.nanoTime() / 1000L;
                    // The codec renders to outputSurface, with no crypto and flags 0 for decoding.
                    // ready is set only after start() returns; if either call throws,
                    // onStateUpdate's catch stops the thread.
                    decoder.codec.configure(format, outputSurface, null, 0);
                    Log.d(DECODER_TAG, "Decoder configured.");
                    decoder.codec.start();
                    Log.d(DECODER_TAG, "Decoder initialized.");
                    decoder.ready = true;
                }
                decoderStarted = true;
            }
        }
        if (decoderStarted) {
            // Queue a copy of the frame for the decoder thread
            if (!decoder.running) {
                Log.e(DECODER_TAG, "Thread NOT RUNNING 0 data ignored");
            } else {
                Surface decoderSurface = decoder.surface;
                if (decoderSurface != null && decoderSurface.isValid()) {
                    if (!decoder.ready) {
                        Log.e(DECODER_TAG, "Decoder not configured");
                    } else if (frame.flags == 0 && !decoder.firstFrameQueued) {
                        // Drop frames without flags until the first one is queued
                        frame.release();
                    } else {
                        if (!decoder.ready) {
                            Log.e(DECODER_TAG, "Decoder is not configured yet.");
                        } else {
                            VideoFrame copy = new VideoFrame();
                            copy.set(frame.data, frame.rotation, frame.width, frame.height, frame.stride, frame.size, frame.timestamp, true);
                            // When the queue is full, the whole backlog is cleared and only the
                            // newest frame is kept. With capacity n and n frames waiting, the
                            // queue ends up holding just this one.
                            if (decoder.bufferQueue.remainingCapacity() <= 0)
                                decoder.bufferQueue.clear();
                            if (decoder.bufferQueue.remainingCapacity() > 0)
                                decoder.bufferQueue.add(copy);
                            else
                                Log.e(DECODER_TAG, "decodeData: bufferQueue size exceeded Frame dropped: " + decoder.bufferQueue.size() + " - flags: " + copy.flags);
                        }
                        decoder.firstFrameQueued = true;
                    }
                } else {
                    Log.e(DECODER_TAG, "mSurface == null || !mSurface.isValid()");
                }
            }
        }

        // Stats
        long now = System.currentTimeMillis();
        // Example report: "(h264 1280x720@30 fps)". It uses the frame size fields, and frameCount
        // counts every call that got past the surfaceReady check since the last report.
        if (now >= lastStatsTime + 1000) { // second
            String info = "(" + codecName + " " + frameWidth + "x" + frameHeight + "@" + frameCount + " fps)";
            AppContext.instance.stats.putDecoderInfo(mediaId, info, mediaLabel);
            frameCount = 0;
            lastStatsTime = now;
        }
        frameCount ++;
    }

    /**
     * A zero size is allowed and only makes configureTransform skip. streamId, the media id the
     * frames carry, is passed on as the key.
     */
    public void setAspectRatio(int width, int height)
    {
        // Stores the size that configureTransform reads, so it has to run before
        // configureTransform. Negative sizes throw before any field changes.
        Log.d(TAG, "setAspectRatio - w: " + width + " - h: " + height + " " + mediaLabel + " - mediaId: " + streamId);
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        videoWidth = width;
        videoHeight = height;
        callback.onSizeChanged(streamId, width, height);
    }

    /**
     * Only records the size. It reaches setAspectRatio at the next surface-available or
     * size-changed callback.
     */
    public void setFrameSize(int width, int height){
        frameWidth = width;
        frameHeight = height;
    }

    public void showAvatar()
    {
        // Draws the avatar into a buffer of the avatar's own size. It returns early, without the
        // final transform, when there is no texture or either bitmap is missing. An exception
        // still reaches the final transform.
        Log.d(TAG, "showAvatar " + mediaLabel + " - mediaId: " + streamId);

        try {
            if (surfaceTexture == null) {
                return;
            }
            else
            {
                if(avatarBitmap == null || croppedAvatar == null)
                    return;

                // Matching the buffer to the avatar bitmap makes the draw at 0,0 fill the buffer.
                // The transform then scales that buffer.
                frameWidth = avatarBitmap.getWidth();
                frameHeight = avatarBitmap.getHeight();

                setAspectRatio(frameWidth, frameHeight);
                configureTransform(viewWidth, viewHeight);

                surfaceTexture.setDefaultBufferSize(frameWidth, frameHeight);
                Surface surface = new Surface(surfaceTexture);
                Canvas canvas = null;
                try {
                    canvas = surface.lockCanvas(null);
                }catch (IllegalArgumentException e){
                    e.printStackTrace();
                }catch (Exception e){
                    e.printStackTrace();
                }
                if (canvas == null) {
                    surface.release();
                    return;
                }

                // Draw the avatar
                if(inPipMode)
                    canvas.drawBitmap(avatarBitmap, 0, 0, null);
                else
                    canvas.drawBitmap(croppedAvatar, 0, 0, null);

                surface.unlockCanvasAndPost(canvas);
                surface.release();

                // Set only after a successful post. The transform repeated below is then queued
                // while the flag is true, so it halves the scale outside PiP.
                showingAvatar = true;

                Log.d(TAG, "showAvatar - complete " + mediaLabel + " - mediaId: " + streamId);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        setAspectRatio(frameWidth, frameHeight);
        configureTransform(viewWidth, viewHeight);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d(TAG, "onAttachedToWindow: "+mediaId + " " + mediaLabel + " - mediaId: " + streamId);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d(TAG, "onDetachedFromWindow: "+mediaId + " " + mediaLabel + " - mediaId: " + streamId);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int givenWidth, int givenHeight)
    {
        Log.d(TAG, "onSurfaceTextureAvailable - w: " + givenWidth + " - h: " + givenHeight + " " + mediaLabel + " - mediaId: " + streamId);
        callback.registerStateListener(this, mediaId);

        viewWidth = givenWidth;
        viewHeight = givenHeight;

        this.surfaceTexture = surfaceTexture;

        if(avatarBitmap != null && showingAvatar) {
            showAvatar();
        }else{
            // Before any frame, frameWidth and frameHeight are 0, so configureTransform returns
            // without changing the matrix.
            setAspectRatio(frameWidth, frameHeight);
            configureTransform(viewWidth, viewHeight);
        }

        surfaceReady = true;
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        Log.d(TAG, "onSurfaceTextureDestroyed " + mediaLabel + " - mediaId: " + streamId);
        surfaceReady = false;
        if (decoder != null)
        {
            decoder.requestStop();
            decoderStarted = false;
        }

        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int givenWidth, int givenHeight)
    {
        Log.d(TAG, "onSurfaceTextureSizeChanged - w: " + givenWidth + " - h: " + givenHeight + " " + mediaLabel + " - mediaId: " + streamId);

        viewWidth = givenWidth;
        viewHeight = givenHeight;

        // Redraws the avatar only when both bitmaps exist and it is shown; otherwise the current
        // frame size is re-applied to the new view size.
        if(avatarBitmap != null && croppedAvatar != null && showingAvatar) { // Avatar already loaded
            showAvatar();
        }else { // Client reSizing
            setAspectRatio(frameWidth, frameHeight);
            configureTransform(viewWidth, viewHeight);
        }
    }

    /**
     * Only stores the flag. It takes effect at the next configureTransform or showAvatar, and on
     * the next touch.
     */
    public void setInPipMode(boolean inPipMode){
        this.inPipMode = inPipMode;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface){
    }
    public Context context;
    /**
     * Content size read by configureTransform; 0 in either dimension makes it skip.
     */
    public int videoWidth = 0, videoHeight = 0;
    public SurfaceTexture surfaceTexture;
    public PlayerController callback;
    /**
     * Both are created in init, and onStateUpdate uses them on every frame.
     */
    public Handler handler;
    public Runnable hideAvatarTask;
    /**
     * dragging becomes true only on a PiP MOVE and is reset on UP or CANCEL.
     */
    public boolean scaleFill = false, inPipMode = false, dragging = false;
    /**
     * Raw touch-down position in pixels, and the finger's offset from the view's margins.
     */
    public float touchDownX, touchDownY;
    public int touchOffsetX, touchOffsetY;

    public Long mediaId;
    public String mediaLabel = "";
    /**
     * Size of what is currently in the surface buffer, either a frame or the avatar.
     */
    public int frameWidth, frameHeight;
    /**
     * Cleared by the first frame or hideAvatar, and set again after showAvatar posts an image.
     */
    public boolean showingAvatar = true;
    public Bitmap avatarBitmap, croppedAvatar;
    public boolean persistent = false;
    public int hideDelayMs = 7 * 1000;
    public boolean lowLatency = false;
    /**
     * Reusable bitmap for BGRA frames, rebuilt when the size, rotation or timestamp changes.
     */
    public Bitmap frameBitmap;
    public int frameRotation = 0;
    /**
     * Latest view size from the surface callbacks.
     */
    public int viewWidth, viewHeight;
    /**
     * This holds the media id the last frame carried (its timestamp field), the stream key.
     */
    public Long streamId = 0L;
    public DecoderThread decoder;
    /**
     * Codec of the last frame; UNKNOWN until the first one.
     */
    public FrameCodec currentFormat = UNKNOWN;
    /**
     * True once decoder creation was tried for the current codec, even if configuration was
     * skipped.
     */
    public boolean decoderStarted = false;
    /**
     * frameCount counts frames since the last stats report.
     */
    public int pendingWidth, pendingHeight, frameCount = 0;
    /**
     * Starting at 0 makes the first frame report stats at once.
     */
    public long lastStatsTime = 0;
    public String codecName = "";
    /**
     * Set when the texture becomes available and cleared when it is destroyed. It gates
     * decodeFrame.
     */
    public boolean surfaceReady = false;
}
