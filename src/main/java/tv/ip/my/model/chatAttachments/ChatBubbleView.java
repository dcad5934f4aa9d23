/*
 * A frame layout that adds a custom "glue" drawable state while its glue flag is set, so
 * state-aware backgrounds can pick a different drawable. Changing the flag posts a drawable-state
 * refresh through the view's handler.
 */
package tv.ip.my.model.chatAttachments;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import tv.ip.school.box.R;

public class ChatBubbleView extends FrameLayout {
    public static final int[] glueStateSet = { R.attr.state_glue };
    public boolean glue = true;
    public Handler handler = new Handler();

    public ChatBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so that mergeDrawableStates has room for the single glue
        // attribute.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (glue) {
            mergeDrawableStates(drawableState, glueStateSet);
        }
        return drawableState;
    }

    public void setIsGlue(final boolean glue) {
        this.glue = glue;
        // The refresh runs later, on the looper of the thread that built the view, instead of
        // inside this call.
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshDrawableState();
            }
        });
    }

}
