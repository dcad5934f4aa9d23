/*
 * Long-press handler that checks the chat item at its position through the attachment's callback,
 * returning false so the long click is not reported as consumed.
 */
package app.chat.attachment;

import android.view.View;

public class MessageLongClickListener implements View.OnLongClickListener {

    public final ChatAttachment attachment;
    public final int position;

    public MessageLongClickListener(ChatAttachment attachment, int position) {
        this.attachment = attachment;
        this.position = position;
    }

    @Override
    public boolean onLongClick(View view) {
        attachment.chatListener.onItemChecked(position, true);
        return false;
    }

}
