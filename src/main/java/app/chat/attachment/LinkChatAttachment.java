/*
 * Renders a link-preview message and builds the JSON sent for it. buildLinkJson maps the message
 * fields to a link object, which getKey and toJson both use. getView reuses the tagged holder or
 * inflates a layout by direction. It binds the title, optional image, optional description, link
 * name and text, and wires a tap that passes href to chatListener. Afterwards it tints received
 * balloons, calls bindStatus, pads the message text and linkifies it.
 */
package app.chat.attachment;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.channel.model.ChatCallback;
import app.channel.model.ChatMessage;
import app.chat.AppContext;
import tv.ip.my.util.AppImageView;
import tv.ip.school.box.R;

public class LinkChatAttachment extends ChatAttachment {
    public LinkChatAttachment(Context context, ChatCallback chatCallback, ChatMessage chatMessage) {
        super(context,chatCallback,chatMessage);
    }

    @Override
    public String getKey() throws JSONException {
        // Gives the same string as the "text" field in toJson.
        return  String.format("link=%s",  buildLinkJson().toString());
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject=new JSONObject();
        jsonObject.put("type", "text");
        jsonObject.put("sent",AppContext.instance.getServerTime());
        // The link object goes both as a nested "link" object and, serialized after "link=",
        // inside "text". buildLinkJson builds a new object on each call.
        jsonObject.put("link", buildLinkJson());
        jsonObject.put("text", "link=" + buildLinkJson());
        // Group messages use target_group with no_confirm, direct ones use target. requireNonNull
        // throws when settings is null.
        if(message.isGroup){
            jsonObject.put("target_group", message.targetUser);
            Objects.requireNonNull(AppContext.instance.settings);
            jsonObject.put("no_confirm", true);
        }else {
            jsonObject.put("target", message.targetUser);
        }
        jsonObject.put("read_once",true);
        return jsonObject;
    }

    @Override
    public String getAvatarId() {
        return message.message;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v;
        // Unlike the image row, the tagged holder is reused without checking which views it holds.
        if(convertView != null && convertView.getTag()!=null)
        {
            holder = (ChatMessage.MessageViewHolder)convertView.getTag();
            v=convertView;
            if(AppContext.debugEnabled){
                Log.d("CHATREFACTORLOG","LinkChatAttachment: getTag()");
            }
        } else {
            holder = new ChatMessage.MessageViewHolder();
            if (message.isOutgoing()) {
                v = ((Activity)context).getLayoutInflater().inflate(R.layout.chat_item_link_sent, null);

                holder.detailText = holder.txtStatus = (TextView) v.findViewById(R.id.txt_status);
                holder.avatarView = holder.iconStatusSending = (ImageView) v.findViewById(R.id.icon_status_sending);
                holder.thumbView = holder.iconStatusSrvRcv = (ImageView) v.findViewById(R.id.icon_status_srv_rcv);
                holder.iconView = holder.iconStatusCliRcv = (ImageView) v.findViewById(R.id.icon_status_cli_rcv);
                holder.playIcon = holder.iconStatusRead = (ImageView) v.findViewById(R.id.icon_status_read);
                holder.stickerView = holder.iconFailed = (ImageView) v.findViewById(R.id.icon_failed);

            }else{
                v = ((Activity)context).getLayoutInflater().inflate(R.layout.chat_item_link_received, null);

                holder.dateText = holder.txtName = (TextView) v.findViewById(R.id.txt_name);
            }

            holder.parentChatBalloon = v.findViewById(R.id.parent_chat_balloon);
            holder.chatBalloon = v.findViewById(R.id.chat_balloon);
            holder.statusText = holder.txtDate = (TextView) v.findViewById(R.id.txt_date);
            holder.timeText = holder.dateHeader=(TextView)v.findViewById(R.id.date_header);
            holder.actionView=v.findViewById(R.id.link_view);
            holder.txtTitle=(TextView)v.findViewById(R.id.txt_title);
            // This id comes from the tv.ip.permission R class, not the app's own R.
            holder.mediaImage=(AppImageView)v.findViewById(tv.ip.permission.R.id.image);
            holder.txtDescription=(TextView)v.findViewById(R.id.txt_description);
            holder.txtLink=(TextView)v.findViewById(R.id.txt_link);
            holder.senderText = holder.txtMessage = (TextView) v.findViewById(R.id.txt_message);

            holder.overlayView = holder.selectionView= v.findViewById(R.id.selection_view);
            holder.separatorView = holder.llabView=v.findViewById(R.id.llab);

            v.setTag(holder);
            if(AppContext.debugEnabled){
                Log.d("CHATREFACTORLOG","LinkChatAttachment: createView()");
            }
        }
        // Any exception in this block, such as a missing view, stops the remaining bindings,
        // including the click listeners, and is swallowed.
        try {
            holder.txtTitle.setText(message.optionalText1);


            // The image and the description are hidden when their source is null or empty, so a
            // recycled row does not keep the previous message's preview.
            if(message.thumbUri!=null && !message.thumbUri.isEmpty()){
                holder.mediaImage.setImageURI(Uri.parse(message.thumbUri));
                holder.mediaImage.setVisibility(View.VISIBLE);
            }else {
                holder.mediaImage.setVisibility(View.GONE);
            }
            if(message.optionalText2!=null && !message.optionalText2.isEmpty()){
                holder.txtDescription.setText(message.optionalText2);
                holder.txtDescription.setVisibility(View.VISIBLE);
            }else{
                holder.txtDescription.setVisibility(View.GONE);
            }
            holder.txtLink.setText(message.optionalText3);
            holder.txtMessage.setText(message.message);
            holder.actionView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tap does nothing when href (optionalText4) is null or empty.
                        if(message.optionalText4!=null&&!message.optionalText4.isEmpty()){
                            chatListener.onTitleChanged(message.optionalText4);
                        }
                    }
                }
            );
            holder.actionView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    chatListener.onItemChecked(position,true);
                    return true;
                }
            });
        }catch (Exception e){
        }

        if (!message.isOutgoing()) {
            if(holder.chatBalloon!=null&&holder.parentChatBalloon!=null) {
                if(message.notice){
                    holder.chatBalloon.getBackground().setColorFilter(AppContext.instance.settings.accentColorFilter);
                }else{
                    holder.chatBalloon.getBackground().setColorFilter(AppContext.instance.settings.whiteColorFilter);
                }
            }
        }


        if (holder.txtMessage != null) {
            holder.txtMessage.setFocusable(false);
        }
        bindStatus(position, v, parent);

        // Runs after bindStatus, so the date length checked here is whatever text txtDate holds by
        // then. For example, a five-character date such as "12:30" keeps the short padding, while
        // "12:30 PM" (8 characters) takes the longer one. Outgoing rows get an extra prefix on
        // top.
        if(holder.txtMessage.getText()!=null && !holder.txtMessage.getText().toString().isEmpty()){
            // trailing padding, longer when the date text is long
            String labels = " \t        \r";

            if (holder.txtDate != null && holder.txtDate.getText() != null && holder.txtDate.getText().length() > 5) {
                labels = " \t   \t        \r";
           }

            if(message.isOutgoing()){
                labels = " \t  " + labels;
            }

            // Rebuilt from message.message rather than the current text, so rebinding a row does
            // not stack padding.
            holder.txtMessage.setText(String.format("%s%s",message.message, labels));
        }
        linkifyUrls(holder.txtMessage,chatListener);

        return v;
    }

    /**
     * A null thumbUri or description becomes "". Title, name and href are put as they are, and
     * org.json's put with a null value drops that key.
     */
    public JSONObject buildLinkJson() throws JSONException {


        JSONObject jsonObject=new JSONObject();
        if (message.thumbUri!=null) {
            jsonObject.put("image", message.thumbUri);
        }else {
            jsonObject.put("image", "");
        }
        if (message.optionalText2!=null) {
            jsonObject.put("description", message.optionalText2);
        }else {
            jsonObject.put("description", "");
        }
        jsonObject.put("title", message.optionalText1);
        jsonObject.put("name", message.optionalText3);
        jsonObject.put("href", message.optionalText4);
        jsonObject.put("text", message.message);
        return jsonObject;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
