/*
 * Wraps a FrameLayout together with the layout params and window manager it needs, so callers only
 * call show and dismiss. Both check the parent, so repeated calls do nothing and a dismissed view
 * can be shown again.
 */
package app.client.core.screen;

import android.content.Context;
import android.view.WindowManager;
import android.widget.FrameLayout;

/** A view that lives in its own window above other apps. */
public class OverlayView extends FrameLayout {
    public final WindowManager.LayoutParams params;
    public final WindowManager windowManager;

    public OverlayView(Context context, String name, WindowManager.LayoutParams params) {
        super(context);
        // The name is kept only as the view's tag.
        setTag(name);
        this.params = params;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void show() {
        if (getParent() == null) {
            windowManager.addView(this, params);
        }
    }

    /** Removes the window if it is shown. */
    public void dismiss() {
        if (getParent() != null) {
            // Removes the window synchronously, so getParent is null when this returns.
            windowManager.removeViewImmediate(this);
        }
    }
}
