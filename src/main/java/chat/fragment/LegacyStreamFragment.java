/*
 * Drives the old Camera API. openCamera picks the camera, the preview size and the turn, starts
 * the encoder, then registers two reusable callback buffers whose frames sendFrame copies into
 * VideoFrames for the encoder. restartPreview switches the preview target between the media view's
 * texture and an offscreen one, and closeCamera undoes all of it. createEncoder and frameRotation
 * are static and also used by Camera2VideoFragment; the rotate methods map every Y sample and
 * chroma pair of the turned frame back to its source position.
 */
package chat.fragment;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

import app.chat.AppContext;
import app.chat.AppSettings;
import app.client.media.ProfileManager.CaptureSizeProvider;
import app.media.EncoderThread;
import app.video.VideoFrame;
import app.video.texture.AvatarVideoView;

/**
 * The camera stream fragment for devices without the camera2 path (VideoFragment picks it when
 * camera2 is off). Its rotations turn a captured YUV 4:2:0 semi-planar frame (a full Y plane, then
 * interleaved chroma pairs, as NV12/NV21) before encoding; width and height are those of the
 * turned frame, so a 90 or 270 degree turn takes the source's height and width.
 */
public class LegacyStreamFragment extends ProgressDialogFragment {

    private static final String TAG = "LegacyStreamFragment";

    public Camera camera;
    /**
     * -1 until openCamera picks a camera.
     */
    public int cameraId = -1;
    public boolean frontCamera;
    /**
     * Degrees, one of 0, 90, 180 or 270, from frameRotation; 90 and 270 swap the encoder's width
     * and height.
     */
    public int rotation;
    /**
     * The size the camera delivers frames in, before any turn.
     */
    public int previewWidth;
    public int previewHeight;
    public EncoderThread encoder;

    /** The camera's media view, where the preview is drawn while it is on. */
    public AvatarVideoView previewView;
    public boolean previewEnabled = true;
    /** The preview target while the media view does not show it (the camera needs one). */
    public SurfaceTexture offscreenTexture;

    /** A frame was captured since the camera opened. */
    public volatile boolean ready;

    public LegacyStreamFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera, encoder and preview are rebuilt on every resume and torn down on every
        // pause.
        openCamera();
    }

    @Override
    public void onPause() {
        closeCamera();
        super.onPause();
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    /** The view the preview is drawn in. */
    @Override
    public void showError(final AvatarVideoView view) {
        this.previewView = view;
    }

    /** The preview shows again in the media view. */
    @Override
    public void showProgress() {
        previewEnabled = true;
        restartPreview();
    }

    /** The media view shows the avatar: the camera only feeds the encoder. */
    @Override
    public void hideProgress() {
        previewEnabled = false;
        restartPreview();
    }

    /** The media view's surface is (again) available. */
    @Override
    public void refresh() {
        restartPreview();
    }

    /** Someone new receives the stream: the encoder sends a key frame at once. */
    @Override
    public void onRefresh() {
        EncoderThread e = encoder;
        if (e != null && e.codec != null) {
            try {
                Bundle params = new Bundle();
                params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                e.codec.setParameters(params);
            } catch (IllegalStateException ex) {
                Log.w(TAG, "sync frame request failed", ex);
            }
        }
    }

    /** Opens the front camera (else the first one) at the preview size nearest the transmit profile. */
    public void openCamera() {
        Context context = getContext();
        if (context == null || Camera.getNumberOfCameras() == 0) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Index 0 is the fallback when no front camera exists.
        cameraId = 0;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        // Info is read again for the chosen index, since the loop may have ended on another
        // camera.
        Camera.getCameraInfo(cameraId, info);
        frontCamera = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        try {
            camera = Camera.open(cameraId);
            CaptureSizeProvider profile = AppContext.instance.currentTxProfile();
            Point wanted = profile.getResolution(profile.resolutionId);
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = chooseSize(parameters.getSupportedPreviewSizes(), wanted.x, wanted.y);
            previewWidth = size.width;
            previewHeight = size.height;
            parameters.setPreviewSize(previewWidth, previewHeight);
            // NV21 is the layout sendFrame reports and the buffer size below is based on.
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
            rotation = frameRotation(context, info.orientation, info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
            // Rotation must be set before the encoder starts, because it decides the encoder's
            // width and height.
            startEncoder(profile);

            // Two buffers: one is filled while the encoder copies the other.
            int bufferSize = previewWidth * previewHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            // Example: 640x480 at 12 bits per NV21 pixel gives 460800 bytes per buffer.
            camera.addCallbackBuffer(new byte[bufferSize]);
            camera.addCallbackBuffer(new byte[bufferSize]);
            camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera cam) {
                    sendFrame(data);
                    // The buffer goes back to the camera only after sendFrame has copied it;
                    // without this step the camera stops delivering once both buffers are held.
                    cam.addCallbackBuffer(data);
                }
            });
            startPreview();
        } catch (RuntimeException e) {
            Log.w(TAG, "openCamera failed", e);
            // Releases the camera and anything else already made, so a failed open leaves nothing
            // half open.
            closeCamera();
        }
    }

    /** The largest size that fits in width x height (either way round); the first one when none fits. */
    public static Camera.Size chooseSize(List<Camera.Size> sizes, int width, int height) {
        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            // Example: a 640x360 wish with sizes 1280x720, 640x480, 640x360 and 320x240 gives
            // 640x360, since 640x480's short side 480 exceeds 360 and 320x240 has less area.
            boolean fits = Math.max(size.width, size.height) <= longSide && Math.min(size.width, size.height) <= shortSide;
            // Among fitting sizes, the largest area wins; a tie keeps the earlier one.
            if (fits && (best == null || size.width * size.height > best.width * best.height)) {
                best = size;
            }
        }
        // When nothing fits, the camera's first listed size is used, whatever its size.
        return best != null ? best : sizes.get(0);
    }

    /**
     * The turn the encoder applies to stand the frame upright for the current display rotation; a
     * front camera's frame is mirrored, so its turn is counted the other way (Camera2VideoFragment too).
     */
    public static int frameRotation(Context context, int sensorOrientation, boolean front) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        // Display rotation in degrees; any other value leaves 0.
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        if (front) {
            // Example: a front sensor at 270 with the display at 0 gives (360 - 270) % 360 = 90;
            // with the display at 90 it gives (360 - 0) % 360 = 0.
            return (360 - (sensorOrientation + degrees) % 360) % 360;
        }
        // Example: a back sensor at 90 gives 90 with the display at 0, and 0 with the display at
        // 90.
        return (sensorOrientation - degrees + 360) % 360;
    }

    /** The encoder gets the turned size, the profile's bitrate and frame rate. */
    public void startEncoder(CaptureSizeProvider profile) {
        boolean turned = rotation == 90 || rotation == 270;
        // Example: a 640x480 preview with rotation 270 gives a 480x640 encoder.
        encoder = createEncoder(turned ? previewHeight : previewWidth, turned ? previewWidth : previewHeight, profile);
    }

    /** An encoder of that size at the profile's bitrate and frame rate (Camera2VideoFragment too); null if it fails. */
    public static EncoderThread createEncoder(int width, int height, CaptureSizeProvider profile) {
        // The codec follows the hardware-encoder setting: H.265 when it is set, H.264 otherwise.
        String mime = AppContext.instance.settings.hwEncoderType == AppSettings.VideoCodec.H265
                ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // The profile bitrate times 1000 gives bits per second, e.g. 800 becomes 800000; the
        // engine gets the value unscaled.
        format.setInteger(MediaFormat.KEY_BIT_RATE, profile.bitrate * 1000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, profile.fps);
        // Key frames every 2 seconds; onRefresh can ask for one sooner.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        // The engine gets the transmit size and rates before any frame arrives; without an engine
        // only the encoder is set up.
        if (AppContext.instance.heartEngine != null) {
            AppContext.instance.heartEngine.engine.configVideoTx(width, height, profile.bitrate, profile.fps);
        }
        EncoderThread encoder = null;
        try {
            encoder = new EncoderThread(mime, "");
            encoder.startEncoding();
            encoder.configure(format);
            return encoder;
        } catch (Exception e) {
            Log.w(TAG, "encoder failed", e);
            // On failure a half-started encoder is stopped and null is returned, so the callers'
            // null checks skip sending.
            if (encoder != null) {
                encoder.stopEncoding();
            }
            return null;
        }
    }

    /** A captured NV21 frame goes to the encoder (as a copy: the buffer is reused). */
    public void sendFrame(byte[] data) {
        EncoderThread e = encoder;
        if (e == null || data == null) {
            return;
        }
        try {
            VideoFrame frame = new VideoFrame();
            // Copied (wrap false) because the camera refills this buffer once it is handed back.
            frame.setData(data, data.length, previewWidth, previewHeight, false);
            frame.format = ImageFormat.NV21;
            e.onRecvData(frame, rotation, frontCamera);
            ready = true;
        } catch (Exception ex) {
            Log.w(TAG, "frame dropped", ex);
        }
    }

    /** The preview goes to the media view while it is on, else to a texture nobody shows. */
    public void startPreview() {
        if (camera == null) {
            return;
        }
        try {
            SurfaceTexture target;
            // Falls back to the offscreen texture when the preview is off or the media view has no
            // texture yet.
            if (previewEnabled && previewView != null && previewView.surfaceTexture != null) {
                target = previewView.surfaceTexture;
            } else {
                // Made once and reused across restarts; closeCamera releases it.
                if (offscreenTexture == null) {
                    offscreenTexture = new SurfaceTexture(10);
                }
                target = offscreenTexture;
            }
            camera.setPreviewTexture(target);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "startPreview failed", e);
        }
    }

    public void restartPreview() {
        if (camera == null) {
            return;
        }
        try {
            // The preview is stopped before startPreview sets a new target texture.
            camera.stopPreview();
        } catch (RuntimeException e) {
            Log.w(TAG, "stopPreview failed", e);
        }
        startPreview();
    }

    public void closeCamera() {
        if (camera != null) {
            // The callback is removed first, so no frame reaches sendFrame while the camera is
            // torn down.
            camera.setPreviewCallbackWithBuffer(null);
            try {
                camera.stopPreview();
            } catch (RuntimeException e) {
                Log.w(TAG, "stopPreview failed", e);
            }
            // After release the Camera object can no longer be used, so the field is cleared at
            // once.
            camera.release();
            camera = null;
        }
        if (offscreenTexture != null) {
            offscreenTexture.release();
            offscreenTexture = null;
        }
        if (encoder != null) {
            // The encoder stops after the camera, once no more frames can be sent to it.
            encoder.stopEncoding();
            encoder = null;
        }
        ready = false;
    }

    /** Turns the frame 90 degrees clockwise. */
    public static byte[] rotate90(byte[] data, int width, int height) {
        return rotate(data, width, height, 90);
    }

    /**
     * A half turn, so width and height stay the same.
     */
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
        // Null input yields a zero-filled frame of the turned size.
        if (data == null) {
            return out;
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int src = sourceIndex(x, y, srcWidth, srcHeight, degrees);
                // Samples past the end of a short input are left at zero.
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
                // Chroma pairs map like luma samples on the half-size grid; the factor 2 turns a
                // pair index into a byte offset past the source luma plane.
                int src = srcLumaSize + 2 * sourceIndex(x, y, srcChromaWidth, srcChromaHeight, degrees);
                int dst = lumaSize + 2 * (y * chromaWidth + x);
                // src + 1 must exist too, because both bytes of the pair are copied.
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
                // Example: output 0,0 reads (srcHeight - 1) * srcWidth, the bottom-left source
                // sample, as a clockwise turn needs.
                return (srcHeight - 1 - x) * srcWidth + y;
            case 180:
                // Both axes are reversed, so output 0,0 reads the last source sample.
                return (srcHeight - 1 - y) * srcWidth + (srcWidth - 1 - x);
            default: // 270
                // Output 0,0 reads srcWidth - 1, the top-right source sample, for a
                // counter-clockwise turn.
                return x * srcWidth + (srcWidth - 1 - y);
        }
    }
}
