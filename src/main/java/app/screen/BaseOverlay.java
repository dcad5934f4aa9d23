/*
 * Keeps one view and a shown flag so each call maps to a single WindowManager action. show() adds
 * the view with the subclass's params, updateLayout() reapplies them, and hide() or fadeOut()
 * removes the view. Each method checks shown first, so a repeated call does nothing.
 */
package app.screen;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * A window shown above other apps. Subclasses give its layout (getLayoutParams()); show() shows
 * it, updateLayout() applies a changed layout, hide() removes it.
 */
public abstract class BaseOverlay {
    public final Context context;
    /** Looked up when first shown: a service builds its overlays before it has a base context. */
    public WindowManager windowManager;
    /** MIUI asks for its own overlay permission. */
    public final boolean miui = "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    public View view;
    public boolean shown;

    public BaseOverlay(Context context) {
        this.context = context;
    }

    public abstract WindowManager.LayoutParams getLayoutParams();

    public void show() {
        // WindowManager refuses to add a view that is already attached, so a second show() has to
        // stop here.
        if (shown) {
            return;
        }
        if (view == null) {
            // A subclass may set view before the first show(); otherwise an empty FrameLayout is
            // added.
            view = new FrameLayout(context);
        }
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        windowManager.addView(view, getLayoutParams());
        shown = true;
    }

    public void updateLayout() {
        if (shown) {
            windowManager.updateViewLayout(view, getLayoutParams());
        }
    }

    public void hide() {
        if (!shown) {
            return;
        }
        windowManager.removeViewImmediate(view);
        shown = false;
    }

    /** Removes the window with the fade-out animation. */
    public void fadeOut() {
        if (!shown) {
            return;
        }
        // The animation takes effect only if getLayoutParams() returns the same object each time.
        // removeView(), unlike removeViewImmediate() in hide(), lets the exit animation play.
        getLayoutParams().windowAnimations = android.R.style.Animation_Toast;
        updateLayout();
        windowManager.removeView(view);
        shown = false;
    }
}
