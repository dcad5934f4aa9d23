/*
 * Runs the capture pipeline on its own HandlerThread. onResume starts that thread and then opens
 * the camera, and the camera callbacks, the session setup and every frame arrive on it; onPause
 * closes everything before ending the thread. openCamera fixes the camera, frame size, turn and
 * encoder, onOpened builds the session, and onImageAvailable converts each image and hands it to
 * the encoder. Preview changes from the media view go through restartSession, which rebuilds the
 * session on that same thread.
 */
package chat.fragment;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.chat.AppContext;
import app.client.media.ProfileManager.CaptureSizeProvider;
import app.media.EncoderThread;
import app.video.VideoFrame;
import app.video.texture.AvatarVideoView;

/**
 * The camera stream of the channel through the camera2 API (VideoFragment picks it when camera2
 * is on): frames of the chosen transmit profile's size are read as YUV, handed to the encoder
 * (EncoderThread, which sends the coded video to the engine) and, while the preview is on, shown
 * in the camera's media view. It has no view of its own.
 */
public class Camera2VideoFragment extends ProgressDialogFragment implements ImageReader.OnImageAvailableListener {

    private static final String TAG = "Camera2VideoFragment";

    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    public ImageReader imageReader;
    public HandlerThread backgroundThread;
    /**
     * Set and cleared together with backgroundThread; the camera, reader and session callbacks all
     * run on it, and restartSession does nothing while it is null.
     */
    public Handler backgroundHandler;
    /**
     * Null when createEncoder failed or the camera is closed; readers copy it to a local first, as
     * closeCamera can clear it while frames arrive on the background thread.
     */
    public EncoderThread encoder;

    public String cameraId;
    public boolean frontCamera;
    public int sensorOrientation;
    /**
     * Chosen from the camera's YUV_420_888 sizes; the reader, the preview buffer and the encoder
     * size all follow it.
     */
    public Size captureSize;
    /** Turn of the captured frames to stand upright, in degrees. */
    public int rotation;
    /**
     * Taken from the transmit profile; it also fixes the auto-exposure frame-rate range of each
     * capture request.
     */
    public int frameRate;

    /** The camera's media view, where the preview is drawn while it is on. */
    public AvatarVideoView previewView;
    public boolean previewEnabled = true;
    /**
     * Made anew in each createSession while the preview is on, and null when it is off.
     */
    public Surface previewSurface;

    /** A frame was captured since the camera opened. */
    public volatile boolean ready;

    public Camera2VideoFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The thread must exist before openCamera, which binds the image reader listener and the
        // camera callbacks to its handler.
        startBackgroundThread();
        openCamera();
    }

    @Override
    public void onPause() {
        // The reverse of onResume's order: camera, reader and encoder are released while the
        // background thread still exists.
        closeCamera();
        stopBackgroundThread();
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
        // A capture session's outputs are fixed when it is created, so changing the preview needs
        // a new session.
        restartSession();
    }

    /** The media view shows the avatar: the camera only feeds the encoder. */
    @Override
    public void hideProgress() {
        previewEnabled = false;
        restartSession();
    }

    /** The media view's surface is (again) available. */
    @Override
    public void refresh() {
        restartSession();
    }

    /** Someone new receives the stream: the encoder sends a key frame at once. */
    @Override
    public void onRefresh() {
        // Local copy, so a concurrent closeCamera clearing the field cannot null it between the
        // check and the call.
        EncoderThread e = encoder;
        if (e != null && e.codec != null) {
            try {
                Bundle params = new Bundle();
                params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                e.codec.setParameters(params);
            } catch (IllegalStateException ex) {
                // setParameters throws IllegalStateException when the codec cannot take parameters
                // in its current state; the request is then only logged.
                Log.w(TAG, "sync frame request failed", ex);
            }
        }
    }

    public void startBackgroundThread() {
        backgroundThread = new HandlerThread("Camera2Background");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    public void stopBackgroundThread() {
        if (backgroundThread == null) {
            return;
        }
        // quitSafely lets messages that are already due run, then join blocks until the thread
        // ends; an interrupt during the wait is restored on the caller's thread.
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        backgroundThread = null;
        backgroundHandler = null;
    }

    /** Picks the front camera (else the first one) and the capture size of the transmit profile. */
    public void openCamera() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] ids = manager.getCameraIdList();
            if (ids.length == 0) {
                Log.w(TAG, "no camera");
                return;
            }
            cameraId = ids[0];
            for (String id : ids) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    cameraId = id;
                    break;
                }
            }
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            frontCamera = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = orientation != null ? orientation : 0;

            CaptureSizeProvider profile = AppContext.instance.currentTxProfile();
            Point wanted = profile.getResolution(profile.resolutionId);
            frameRate = profile.fps;
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Only YUV_420_888 sizes are offered, which is the format the image reader uses and
            // toNv21 converts.
            captureSize = chooseSize(map.getOutputSizes(ImageFormat.YUV_420_888), wanted.x, wanted.y);
            rotation = LegacyStreamFragment.frameRotation(context, sensorOrientation, frontCamera);

            // Two images let acquireLatestImage take the newest one and drop any older one still
            // queued.
            imageReader = ImageReader.newInstance(captureSize.getWidth(), captureSize.getHeight(), ImageFormat.YUV_420_888, 2);
            imageReader.setOnImageAvailableListener(this, backgroundHandler);
            // The encoder starts before the camera opens, so the first frames already find one; it
            // depends on the rotation set just above.
            startEncoder(profile);

            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    cameraDevice = camera;
                    createSession();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    camera.close();
                    cameraDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Log.w(TAG, "camera error " + error);
                    camera.close();
                    cameraDevice = null;
                }
            }, backgroundHandler);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            // A missing camera permission or a bad id ends here; the reader and encoder made
            // before manager.openCamera stay until closeCamera releases them.
            Log.w(TAG, "openCamera failed", e);
        }
    }

    /**
     * The largest size that fits in width x height (either way round); the smallest one when none
     * fits.
     */
    public Size chooseSize(Size[] choices, int width, int height) {
        // Copied into a list so the caller's array is not reordered.
        List<Size> sizes = new ArrayList<>(Arrays.asList(choices));
        // The order comes from SizeComparator: the first fitting size in that order wins, and the
        // last entry is the fallback.
        sizes.sort(new SizeComparator(this));
        // Example: a 360x640 wish gives longSide 640 and shortSide 360, so 640x360 and 480x270
        // fit, and 640x480 does not because 480 > 360.
        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);
        for (Size size : sizes) {
            if (Math.max(size.getWidth(), size.getHeight()) <= longSide
                    && Math.min(size.getWidth(), size.getHeight()) <= shortSide) {
                return size;
            }
        }
        return sizes.get(sizes.size() - 1);
    }

    /** The encoder gets the turned size, the profile's bitrate and frame rate. */
    public void startEncoder(CaptureSizeProvider profile) {
        // Example: a 640x480 capture with rotation 90 gives an encoder of 480x640.
        boolean turned = rotation == 90 || rotation == 270;
        encoder = LegacyStreamFragment.createEncoder(turned ? captureSize.getHeight() : captureSize.getWidth(),
                turned ? captureSize.getWidth() : captureSize.getHeight(), profile);
    }

    /** A capture session to the image reader, and to the media view while the preview is on. */
    public void createSession() {
        CameraDevice camera = cameraDevice;
        // Can run before the device opens or after it closes; it then does nothing, and onOpened
        // or a later restart builds the session.
        if (camera == null || imageReader == null) {
            return;
        }
        final List<Surface> targets = new ArrayList<>();
        targets.add(imageReader.getSurface());
        previewSurface = null;
        if (previewEnabled && previewView != null && previewView.surfaceTexture != null) {
            SurfaceTexture texture = previewView.surfaceTexture;
            // The texture's buffers take the capture size, so the preview matches the frames sent
            // to the encoder.
            texture.setDefaultBufferSize(captureSize.getWidth(), captureSize.getHeight());
            previewSurface = new Surface(texture);
            targets.add(previewSurface);
        }
        try {
            camera.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The device may have closed or failed while the session was being configured.
                    if (cameraDevice == null) {
                        return;
                    }
                    captureSession = session;
                    try {
                        CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                        // Every session output becomes a request target, so frames reach the
                        // reader and, when present, the preview.
                        for (Surface target : targets) {
                            builder.addTarget(target);
                        }
                        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                        // A fixed range, e.g. [15, 15] for a 15 fps profile, asks auto-exposure
                        // for exactly the profile's rate.
                        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(frameRate, frameRate));
                        session.setRepeatingRequest(builder.build(), null, backgroundHandler);
                    } catch (CameraAccessException | IllegalStateException e) {
                        Log.w(TAG, "capture request failed", e);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.w(TAG, "capture session failed");
                }
            }, backgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.w(TAG, "createCaptureSession failed", e);
        }
    }

    /** A new session with the current preview choice. */
    public void restartSession() {
        Handler handler = backgroundHandler;
        if (handler == null) {
            return;
        }
        // Runs on the background thread, where onOpened and the session callbacks also run, so the
        // close and rebuild do not interleave with them.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (captureSession != null) {
                    captureSession.close();
                    captureSession = null;
                }
                createSession();
            }
        });
    }

    public void closeCamera() {
        // Closing follows the reverse of the build order: the session, then the device, then the
        // reader whose surface the session fed.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        // The encoder stops after the reader is closed, once no more images can reach it.
        if (encoder != null) {
            encoder.stopEncoding();
            encoder = null;
        }
        // isReady reports false until a frame is captured after the next open.
        ready = false;
    }

    /** Each captured frame goes to the encoder as NV21. */
    @Override
    public void onImageAvailable(ImageReader reader) {
        // Newest image only; older queued images are dropped, so a slow encoder skips frames
        // instead of falling behind.
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        try {
            EncoderThread e = encoder;
            if (e == null) {
                return;
            }
            byte[] nv21 = toNv21(image);
            VideoFrame frame = new VideoFrame();
            // wrap is true because toNv21 returns a new array for each frame.
            frame.setData(nv21, nv21.length, image.getWidth(), image.getHeight(), true);
            frame.format = ImageFormat.NV21;
            e.onRecvData(frame, rotation, frontCamera);
            ready = true;
        } catch (Exception ex) {
            Log.w(TAG, "frame dropped", ex);
        } finally {
            // Closing the image returns its slot to the reader; with only two slots, an image left
            // open would soon stop new frames.
            image.close();
        }
    }

    /** A YUV_420_888 image as NV21: the Y plane, then interleaved V/U pairs. */
    public static byte[] toNv21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Luma plus half as much chroma: 640x480 gives 307200 Y bytes and 153600 V/U bytes, 460800
        // in all.
        byte[] out = new byte[width * height * 3 / 2];
        Image.Plane[] planes = image.getPlanes();

        ByteBuffer y = planes[0].getBuffer();
        int yRowStride = planes[0].getRowStride();
        int yPixelStride = planes[0].getPixelStride();
        int pos = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Row and pixel strides are honoured, so padding at the row ends of the source
                // plane is skipped.
                out[pos++] = y.get(row * yRowStride + col * yPixelStride);
            }
        }

        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        int uvRowStride = planes[1].getRowStride();
        int uvPixelStride = planes[1].getPixelStride();
        // Chroma is subsampled 2x2, so 640x480 gives 240 rows of 320 V/U pairs.
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                int index = row * uvRowStride + col * uvPixelStride;
                // V first, then U, which is the NV21 order.
                out[pos++] = v.get(index);
                out[pos++] = u.get(index);
            }
        }
        return out;
    }
}
