/*
 * Handles a chat control message. toJson builds a plain text payload addressed to a group or a
 * single user, and getAvatarId returns the message text unchanged. getView inflates one layout,
 * caches three views in a holder kept as the row tag, and shows the text with an optional subtitle
 * header.
 */
package app.chat.attachment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.school.box.R;

import app.channel.model.ChatCallback;
import app.channel.model.ChatMessage;
import app.chat.AppContext;

public class ControlMessagesChatAttachment extends ChatAttachment {


    public ControlMessagesChatAttachment(Context context, ChatCallback chatListener, ChatMessage message) {
        super(context, chatListener, message);
    }


    @Override
    public String getKey() {
        // The raw message text serves as the key, the same value getAvatarId returns.
        return message.message;
    }


    @Override
    public JSONObject toJson() throws JSONException {

        JSONObject json = new JSONObject();
        // Same shape as the contact payload minus the contact field: type text, send time, text,
        // addressing and read_once.
        json.put("type", "text");
        json.put("sent", AppContext.instance.getServerTime());
        json.put("text", this.message.message);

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
        return this.message.message;
    }


    @Override
    public boolean isEnabled() {
        return false;
    }


    @SuppressLint("DefaultLocale")
    @Override
    public View getView(final int position, View createView, ViewGroup parent) {

        // if it's not recycled, initialize some attributes

        if (createView == null || createView.getTag() == null) {
            // Create a new row view
            this.holder = new ChatMessage.MessageViewHolder();
            // A single layout serves both directions, so no status icons or bubble are looked up,
            // and bindStatus is never called here.
            createView = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_control_messages, null);
            this.holder.senderText = createView.findViewById(R.id.txt_message);
            this.holder.timeText = createView.findViewById(R.id.date_header);
            this.holder.separatorView = createView.findViewById(R.id.llab);
            createView.setTag(this.holder);
            if(AppContext.debugEnabled) Log.d("CHATREFACTORLOG", "ControlMessagesChatAttachment: createView()");

        } else {
            this.holder = (ChatMessage.MessageViewHolder) createView.getTag();
            if(AppContext.debugEnabled) Log.d("CHATREFACTORLOG", "ControlMessagesChatAttachment: getTag()");
        }

        //da valores aos componentes da view

        this.holder.senderText.setText(message.message);

        //the subtitle header is shown only for control messages that came from a notification
        this.holder.timeText.setVisibility(View.GONE);
        // Hiding first and showing only on fromNotification resets a recycled row that last showed
        // a subtitle; the view found by the date_header id carries the subtitle text.
        if (this.message.fromNotification) {
            this.holder.timeText.setVisibility(View.VISIBLE);
            this.holder.timeText.setText(this.message.subtitle);
        }

        return createView;
    }
}
