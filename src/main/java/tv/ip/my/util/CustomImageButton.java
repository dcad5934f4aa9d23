/*
 * Overrides setEnabled so the button's opacity follows its state: full when enabled, 40% when
 * disabled.
 */
package tv.ip.my.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Image button of the web screen's navigation bar; a disabled button is drawn faded.
 */
public class CustomImageButton extends ImageButton {

    public CustomImageButton(Context context) {
        super(context);
    }

    public CustomImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Alpha changes the whole view, so the icon and background fade together.
        setAlpha(enabled ? 1.0f : 0.4f);
    }
}
