/*
 * Long-press handler for message text that checks the item at its position through the callback
 * and returns false, leaving the long click unconsumed.
 */
package app.chat.attachment;

import android.view.View;

public class TextLongClickListener implements View.OnLongClickListener {

    public final ChatAttachment attachment;
    public final int position;

    public TextLongClickListener(ChatAttachment attachment, int position) {
        this.attachment = attachment;
        this.position = position;
    }

    @Override
    public boolean onLongClick(View view) {
        attachment.chatListener.onItemChecked(position, true);
        return false;
    }

}
