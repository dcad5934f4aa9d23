/*
 * Shows a square, always-on-top bubble with the live preview of the front camera. show() schedules
 * pendingTask half a second later on the main looper. The task builds the OverlayView with its
 * TextureView once, then adds it to the window manager. The camera opens only when the
 * TextureView's surface becomes available. It is released when that surface is destroyed, on
 * hide(), or when the preview fails.
 */
package app.client.core.screen;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.TextureView;
import android.view.WindowManager;

/**
 * The camera bubble shown over the shared screen: a small window with the front camera's preview.
 */
public class CameraOverlay implements TextureView.SurfaceTextureListener {
    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public OverlayView overlayView;
    public Camera camera;
    /**
     * Checked only when pendingTask runs. Clearing it stops a scheduled bubble from appearing but
     * does not remove one already shown.
     */
    public boolean active = true;

    /** Shows the bubble once the recording has started, so the consent dialog is not in it. */
    public final Runnable pendingTask = new Runnable() {
        @Override
        public void run() {
            if (!active) {
                return;
            }
            if (overlayView == null) {
                // 120 dp in pixels, e.g. 240 px at a density of 2.0. The window takes that size in
                // both directions.
                int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120,
                        context.getResources().getDisplayMetrics()));
                // Android O and later take TYPE_APPLICATION_OVERLAY for windows over other apps;
                // earlier versions take TYPE_SYSTEM_ALERT.
                int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size, type,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                // Pinned to the top and end corner, which is top right in left-to-right layouts.
                params.gravity = Gravity.TOP | Gravity.END;
                overlayView = new OverlayView(context, "CAMERA_OVERLAY", params);
                TextureView preview = new TextureView(context);
                preview.setSurfaceTextureListener(CameraOverlay.this);
                overlayView.addView(preview);
            }
            // Runs on every show, but OverlayView.show adds the window only when it has no parent,
            // so a repeat does nothing.
            overlayView.show();
        }
    };

    public CameraOverlay(Context context) {
        this.context = context;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void show() {
        // Dropping any pending run first makes repeated calls restart the 500 ms wait instead of
        // queuing several shows.
        handler.removeCallbacks(pendingTask);
        handler.postDelayed(pendingTask, 500);
    }

    public void hide() {
        handler.removeCallbacks(pendingTask);
        // Cancelling first keeps a scheduled show from putting the bubble back after hide.
        removeOverlayView();
    }

    /** Takes the bubble off the screen and frees the camera. */
    public void removeOverlayView() {
        // The view is kept after dismiss, so the next show re-adds the same view and its
        // TextureView.
        if (overlayView != null) {
            overlayView.dismiss();
        }
        releaseCamera();
    }

    public void releaseCamera() {
        // Does nothing when no camera is open, so hide, surface destruction and the error path can
        // all call it.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            // Index 0 is used when no camera faces front; with several front cameras, the last one
            // found wins.
            int front = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    front = i;
                }
            }
            camera = Camera.open(front);
            camera.setPreviewTexture(surface);
            camera.startPreview();
        } catch (Exception e) {
            Log.w("CameraOverlay", "camera preview failed", e);
            // Frees a camera that opened but then failed to take the texture or start the preview.
            releaseCamera();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        releaseCamera();
        // Returning true lets the TextureView release the SurfaceTexture itself once the camera
        // has stopped using it.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
