package tv.ip.my.ytPlayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView whose touch, key and generic motion input can be blocked.
 */
public class YtWebView extends WebView {
    /**
     * Wall-clock milliseconds of the last key press or touch-down; stays 0 until input is first
     * allowed through.
     */
    public long lastTouchTs = 0;

    public long getLastTouchTs() {
        return lastTouchTs;
    }

    /**
     * Starts blocked, so the view ignores all input until setBlockTouch(false) is called.
     */
    public boolean blockTouch = true;

    public YtWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (blockTouch == true) {
            return true;// Swallows trackpad and stylus input while blocked.
        }
        return super.onGenericMotionEvent(event);
    }


    /**
     * Records the time of the key press unless input is blocked.
     *
     * @param keyCode Code of pressed button
     * @param event Key event.
     * @return True if handled
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A blocked key press is consumed, so it neither reaches the page nor updates lastTouchTs.
        if (blockTouch == true) {
            return true;
        }

        lastTouchTs = System.currentTimeMillis();

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (blockTouch == true) {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (blockTouch == true) {
            // Unlike the key handlers, a blocked touch returns false, so the event is left for
            // views underneath rather than consumed.
            return false;
        }
        // Only the press counts as a touch; moves and releases leave the timestamp alone.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchTs = System.currentTimeMillis();
        }
        return super.onTouchEvent(event);
    }

    public void setBlockTouch(boolean block) {
        blockTouch = block;
    }

}
