/*
 * Tap handler for the selection overlay that toggles an item: if the callback reports the message
 * as selected, it unchecks the position; otherwise it checks it.
 */
package app.chat.attachment;

import android.view.View;

public class SelectionClickListener implements View.OnClickListener {

    public final ChatAttachment attachment;
    public final int position;

    public SelectionClickListener(ChatAttachment attachment, int position) {
        this.attachment = attachment;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        if (attachment.chatListener.onItemSelected(attachment.message)) {
            attachment.chatListener.onItemChecked(position, false);
        } else {
            attachment.chatListener.onItemChecked(position, true);
        }
    }

}
