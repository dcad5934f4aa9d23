/*
 * Displays one bitmap scaled to fit the view and lets the user pinch-zoom, pan and double-tap to
 * reset it. A ScaleGestureDetector and a GestureDetector both receive every touch. They share the
 * zoom and offset fields, and each change is passed through clampOffsets before invalidate. onDraw
 * then turns the fit scale, zoom and offsets into a single matrix. Zoom is a multiplier on top of
 * the fit scale, so 1 always means fitted.
 */
package tv.ip.my.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows one bitmap fitted to the view; pinch zooms it (1x to 5x), dragging moves it, a double tap
 * goes back to the fitted size. offsetX/offsetY are the drag offset in pixels from the centre.
 */
public class ZoomableImageView extends View {

    /** The screen that shows the image. */
    public interface ZoomListener {
        boolean isToolbarVisible();
    }

    /**
     * Offsets are kept within plus or minus half the amount by which the scaled bitmap overflows
     * the view on that axis, so panning can never show a gap past an edge that overflows.
     */
    public float offsetX;
    public float offsetY;

    private Bitmap bitmap;
    private ZoomListener listener;
    /**
     * Multiplier applied on top of fitScale, held between 1 and 5 by onScale.
     */
    private float zoom = 1f;
    private final Matrix matrix = new Matrix();
    /**
     * FILTER_BITMAP_FLAG smooths the bitmap when the matrix scales it.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public ZoomableImageView(Context context) {
        this(context, null);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The zoom is multiplied by the pinch factor and then capped: at zoom 4 a factor
                // of 1.5 gives 6, which is cut to 5.
                zoom = Math.max(1f, Math.min(5f, zoom * detector.getScaleFactor()));
                // Zooming out shrinks the allowed pan range, so the offsets are clamped again
                // here.
                clampOffsets();
                invalidate();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The distance is the previous position minus the current one, so subtracting it
                // makes the image follow the finger.
                offsetX -= distanceX;
                offsetY -= distanceY;
                clampOffsets();
                invalidate();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Zero offsets always fall inside the clamp range, so no clamp is needed here.
                zoom = 1f;
                offsetX = 0;
                offsetY = 0;
                invalidate();
                return true;
            }
        });
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // A new bitmap resets the zoom but keeps the offsets, clamped to the new size.
        zoom = 1f;
        clampOffsets();
        invalidate();
    }

    public void setListener(ZoomListener listener) {
        this.listener = listener;
    }

    private float fitScale() {
        // Until layout, or without a bitmap, this returns 1 so callers never divide by zero.
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0 || getWidth() == 0 || getHeight() == 0) {
            return 1f;
        }
        // Takes the smaller ratio so the whole bitmap fits. A 1080x1920 view with a 2000x1000
        // bitmap gives min(0.54, 1.92) = 0.54.
        return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
    }

    private void clampOffsets() {
        if (bitmap == null) {
            offsetX = 0;
            offsetY = 0;
            return;
        }
        float scale = fitScale() * zoom;
        // In that example at zoom 2, the scaled width is 2160; the overflow is 2160 - 1080 = 1080,
        // so offsetX may range over ±540. At zoom 1 the overflow is 0 and no panning is allowed.
        float maxX = Math.max(0f, (bitmap.getWidth() * scale - getWidth()) / 2f);
        float maxY = Math.max(0f, (bitmap.getHeight() * scale - getHeight()) / 2f);
        offsetX = Math.max(-maxX, Math.min(maxX, offsetX));
        offsetY = Math.max(-maxY, Math.min(maxY, offsetY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return super.onTouchEvent(event);
        }
        boolean handled = scaleDetector.onTouchEvent(event);
        // The gesture detector is called first in this expression so that it always sees the
        // event, even when the scale detector has already handled it.
        handled = gestureDetector.onTouchEvent(event) || handled;
        return handled || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        float scale = fitScale() * zoom;
        matrix.reset();
        // The matrix moves the bitmap centre to the origin, scales about that point, and then
        // moves it to the view centre plus the pan offset.
        matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        matrix.postScale(scale, scale);
        matrix.postTranslate(getWidth() / 2f + offsetX, getHeight() / 2f + offsetY);
        canvas.drawBitmap(bitmap, matrix, paint);
    }
}
