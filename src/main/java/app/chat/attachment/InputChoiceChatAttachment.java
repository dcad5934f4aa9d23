/*
 * Handles an input-choice message. getKey turns its stored fields into an "input=" string holding
 * JSON. toJson returns an empty object. Outgoing messages get a sent layout showing the text and
 * an optional date header. Incoming ones inflate an empty layout and get no binding. isEnabled
 * returns false.
 */
package app.chat.attachment;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.channel.model.ChatCallback;
import app.channel.model.ChatMessage;
import tv.ip.school.box.R;

public class InputChoiceChatAttachment extends ChatAttachment {

    public InputChoiceChatAttachment(Context context, ChatCallback chatCallback, ChatMessage chatMessage) {
        super(context,chatCallback,chatMessage);
    }

    @Override
    public String getKey() throws JSONException {
        JSONObject result = new JSONObject();

        if(message.optionalText1!=null){
            // format 10 carries the body as a JSON array
            if(message.mediaType==10){
                result.put("body", new JSONArray(message.optionalText1));
            }else{
                result.put("body", message.optionalText1);
            }
        }
        if(message.optionalText3!=null){
            JSONObject ctx = new JSONObject(message.optionalText3);
            result.put("context", ctx);
        }

        return  String.format("input=%s", result.toString());
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Returns an empty object, so none of this message's fields go into the payload.
        return new JSONObject();
    }

    @Override
    public String getAvatarId() {
        return context.getString(R.string.notification_input_choice);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v;

        // The tagged holder is reused with no check on its fields. An incoming row's holder has no
        // views filled in.
        if (convertView != null && convertView.getTag() != null) {
            holder = (ChatMessage.MessageViewHolder) convertView.getTag();
            v=convertView;
        } else {
            holder = new ChatMessage.MessageViewHolder();

            if (message.isOutgoing()) {
                v= ((Activity)context).getLayoutInflater().inflate(R.layout.chat_item_input_choice_sent, null);

                holder.senderText = holder.txtMessage = (TextView) v.findViewById(R.id.txt_message);
                holder.timeText = holder.dateHeader = (TextView) v.findViewById(R.id.date_header);

                holder.overlayView = holder.selectionView = v.findViewById(R.id.selection_view);
                holder.separatorView = holder.llabView = v.findViewById(R.id.llab);
            }else{
                v=((Activity)context).getLayoutInflater().inflate(R.layout.chat_empty_item, null);
            }

            v.setTag(holder);
        }
        if (message.isOutgoing()) {

            // Hidden first so a recycled row does not keep another message's header. It is shown
            // again only when showDateHeader is set.
            if (holder.dateHeader != null) {
                holder.dateHeader.setVisibility(View.GONE);
            }
            if (message.showDateHeader) {
                holder.dateHeader.setVisibility(View.VISIBLE);
                holder.dateHeader.setText(message.subtitle);

            }


            if (holder.txtMessage != null) {
                holder.txtMessage.setText(message.message);
            }

            // Only outgoing rows get selection binding; incoming rows are returned as inflated.
            bindSelection(position, v);

        }

        return v;

    }

    @Override
    public boolean isEnabled() {
        return false;
    }

}
