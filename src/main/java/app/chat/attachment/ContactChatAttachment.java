/*
 * Builds the send payload and the list row for a chat message that shares a contact. toJson copies
 * the text, the contact reference and the addressing from the wrapped message into a JSON object.
 * getView inflates a sent or received layout and caches its widgets in a holder stored as the
 * row's tag. It then fills the image and text views from the message's URI fields, hooks tap and
 * long press to the chat callback, tints incoming bubbles and ends with the inherited bindStatus.
 */
package app.chat.attachment;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.model.chatAttachments.ChatBubbleView;
import tv.ip.school.box.R;

import app.channel.model.ChatCallback;
import app.channel.model.ChatMessage;
import app.chat.AppContext;

public class ContactChatAttachment extends ChatAttachment {


    public ContactChatAttachment(Context context, ChatCallback chatListener, ChatMessage message) {
        super(context, chatListener, message);
    }


    @Override
    public String getKey() {
        // The raw message text is the key, so two contact attachments with the same text produce
        // equal keys.
        return message.message;
    }


    @Override
    public JSONObject toJson() throws JSONException {

        JSONObject json = new JSONObject();
        // The payload type stays "text"; the contact itself travels in the separate "contact"
        // field, filled from thumbUri.
        json.put("type", "text");
        // The value comes from getServerTime when toJson runs, so serializing the same attachment
        // twice can yield different sent values.
        json.put("sent", AppContext.instance.getServerTime());
        json.put("text", this.message.message);
        json.put("contact", this.message.thumbUri);

        // Both branches address targetUser: groups use target_group plus no_confirm, and direct
        // chats use target.
        if (this.message.isGroup) {
            json.put("target_group", this.message.targetUser);
            json.put("no_confirm", true);
        } else {
            json.put("target", this.message.targetUser);
        }

        json.put("read_once", true);
        return json;
    }


    @Override
    public String getAvatarId() {
        // Ignores the message content and returns a fixed prefix plus a localized string, so every
        // contact attachment gives the same text in a given locale.
        return "\ud83d\udc64 " + context.getString(R.string.notification_contact);
    }


    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public View getView(final int position, View createView, ViewGroup parent) {

        // if it's not recycled, initialize some attributes

        if (createView == null || createView.getTag() == null) {
            // Create a new row view
            this.holder = new ChatMessage.MessageViewHolder();

            // Only the sent layout fills the status icon fields and only the received layout fills
            // dateText; the other set stays null in the holder.
            if (message.isOutgoing()) {
                createView = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_contact_sent, null);
                this.holder.detailText = createView.findViewById(R.id.txt_status);
                this.holder.avatarView = createView.findViewById(R.id.icon_status_sending);
                this.holder.thumbView = createView.findViewById(R.id.icon_status_srv_rcv);
                this.holder.iconView = createView.findViewById(R.id.icon_status_cli_rcv);
                this.holder.playIcon = createView.findViewById(R.id.icon_status_read);
                this.holder.stickerView = createView.findViewById(R.id.icon_failed);
            } else {
                createView = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_contact_received, null);
                this.holder.dateText = createView.findViewById(R.id.txt_name);
            }

            this.holder.statusText = createView.findViewById(R.id.txt_date);

            this.holder.timeText = createView.findViewById(R.id.date_header);

            this.holder.mediaImage = createView.findViewById(R.id.avatar);
            this.holder.sizeText = createView.findViewById(R.id.txt_nick);

            this.holder.rootView = createView.findViewById(R.id.parent_chat_balloon);

            // One ChatBubbleView serves as both rightDivider and bubble, so the listeners set
            // through rightDivider and the color filter set through bubble land on the same view.
            this.holder.rightDivider = this.holder.bubble = (ChatBubbleView) createView.findViewById(R.id.chat_balloon);

            this.holder.senderText = createView.findViewById(R.id.txt_message);

            this.holder.overlayView = createView.findViewById(R.id.selection_view);

            this.holder.separatorView = createView.findViewById(R.id.llab);
            // Storing the holder as the tag lets a recycled row skip inflation and lookups; a view
            // without a tag is treated as new.
            createView.setTag(this.holder);
            if(AppContext.debugEnabled) Log.d("CHATREFACTORLOG", "ContactChatAttachment: createView()");

        } else {
            this.holder = (ChatMessage.MessageViewHolder) createView.getTag();
            if(AppContext.debugEnabled) Log.d("CHATREFACTORLOG", "ContactChatAttachment: getTag()");
        }

        //da valores aos componentes da view

        try {
            if (this.message.thumbUri != null) {
                // thumbUri goes through resolveUrl before it is parsed for the image, while the
                // unresolved string is shown as text.
                this.holder.mediaImage.setImageURI(Uri.parse(AppContext.instance.resolveUrl(this.message.thumbUri)));
                this.holder.sizeText.setText(this.message.thumbUri);
            }

            if (this.message.mediaUri != null) {
                this.holder.senderText.setText(this.message.mediaUri);
            }

            this.holder.rightDivider.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A tap reports the contact's thumbUri, not the message text, to
                    // onNickClicked.
                    chatListener.onNickClicked(message.thumbUri);

                }
            });

            // position is captured from this getView call, and each rebind installs a fresh
            // listener with the current position.
            this.holder.rightDivider.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press after the selection state changes.
                    chatListener.onItemChecked(position, true);
                    return true;
                }
            });

        } catch (Exception ignored) {
        }

        //define cores

        if (!message.isOutgoing()) {
            // Only incoming bubbles are tinted: notices get the accent filter and everything else
            // the white one, while outgoing bubbles keep their layout background.
            if (holder.bubble != null && this.holder.rootView != null) {
                //baloes
                if (message.notice) {
                    holder.bubble.getBackground().setColorFilter(AppContext.instance.settings.accentColorFilter);

                } else {
                    holder.bubble.getBackground().setColorFilter(AppContext.instance.settings.whiteColorFilter);

                }
            }
        }

        // bindStatus runs last, after the holder is complete, and receives the possibly newly
        // inflated view.
        this.bindStatus(position, createView, parent);
        return createView;
    }
}
