/*
 * Builds the window parameters for a small overlay that sits horizontally centred and shifted up
 * from the screen centre, and shows it with or without a translucent animation. getLayoutParams
 * creates the parameters once and reuses them, and creates overlayView at the same time, so
 * overlayView stays null until the first call. Both show methods set the window animation first
 * and then defer to BaseOverlay.show().
 */
package app.screen;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;

import app.client.core.screen.OverlayView;

import tv.ip.school.box.R;

public class RecorderOverlay extends BaseOverlay {
    public OverlayView overlayView;
    public RecorderOverlay(Context context , OverlayCallback overlayCallback){
        super(context);
        this.callback = overlayCallback;

    }
    public OverlayCallback callback;
    public WindowManager.LayoutParams layoutParams;
    @Override
    public WindowManager.LayoutParams getLayoutParams() {
        if(layoutParams == null) {
            // TYPE_APPLICATION_OVERLAY exists only from Android O onward, so older releases fall
            // back to TYPE_SYSTEM_ALERT.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            // Not focusable, so key input stays with the windows behind it; not touch-modal, so
            // touches outside the overlay pass through to those windows.
            layoutParams = new WindowManager.LayoutParams(type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_FULLSCREEN);

            layoutParams.format = PixelFormat.TRANSLUCENT;
            layoutParams.setTitle(context.getString(R.string.app_name));

            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // The offset is in dp and is converted to pixels for this display. At density 2.0,
            // -140 dp becomes -280 px, which moves the centred window up.
            int offset = -140; // up offset
            layoutParams.y = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    offset,
                    context.getResources().getDisplayMetrics()
            ));
            layoutParams.gravity = Gravity.CENTER;
            // The view gets the same params object, so later edits such as windowAnimations are
            // seen through it.
            overlayView = new OverlayView(context,"RECORDER_OVERLAY",layoutParams);
        }
        return layoutParams;
    }

    @Override
    public void show() {
        // Zero means no window animation.
        setWindowAnimation(0);
        super.show();
    }
    /**
     * Same as show(), but with the translucent window animation.
     */
    public void showTranslucent() {
        setWindowAnimation(android.R.style.Animation_Translucent);
        super.show();
    }
    public final void setWindowAnimation(int animation) {
        // Only an overlay already on screen is updated, and only when the animation changes. This
        // avoids needless updateLayout() calls.
        if (shown && getLayoutParams().windowAnimations != animation) {
            getLayoutParams().windowAnimations = animation;
            updateLayout();
        }
    }
}
