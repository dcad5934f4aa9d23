/*
 * Renders a location message and builds the JSON sent for it. message.message holds the
 * coordinates as "location=" followed by two numbers joined by ':'. parseCoordinates, toJson and
 * openInMaps all read them from there. The row shows thumbUri as text, or a loading string when it
 * is empty. Tapping the image opens a maps app, and a long press selects the row. After bindStatus
 * the text gets trailing padding that depends on direction and date length.
 */
package app.chat.attachment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.channel.model.ChatCallback;
import app.channel.model.ChatMessage;
import app.chat.AppContext;
import tv.ip.my.util.AppImageView;
import tv.ip.school.box.R;

public class LocationChatAttachment extends ChatAttachment {
    public LocationChatAttachment(Context context, ChatCallback chatCallback, ChatMessage chatMessage){
        super(context,chatCallback,chatMessage);
    }

    /**
     * Removes every "location=" and splits on ':'. It needs exactly two parts: the first goes to
     * index 0 (named longitude) and the second to index 1. Null input or any other part count
     * returns an empty array. Non-numeric parts throw NumberFormatException. For example,
     * "location=10.5:-3.25" gives [10.5, -3.25].
     */
    public static double[] parseCoordinates(String coords){
        if(coords!=null){
            String[] parts=coords.replace("location=","").split(":");
            if(parts.length==2) {
                double longitude = Double.parseDouble(parts[0]);
                double latitude = Double.parseDouble(parts[1]);
                return new double[]{longitude,latitude};
            }
        }
        return new double[]{};
    }

    @Override
    public String getKey() {
        // Uses the raw coordinate string, prefix included.
        return message.message;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        JSONArray gpsCoords = new JSONArray();

        double[] coords = parseCoordinates(message.message);
        // A missing or malformed coordinate string surfaces as a serialization error, so the
        // message is not built.
        if (coords.length != 2) {
            throw new JSONException("Missing coordinates");
        }
        // The array keeps the parse order: index 0, then index 1.
        gpsCoords.put(coords[0]);
        gpsCoords.put(coords[1]);
        jsonObject.put("type", "text");
        jsonObject.put("sent",AppContext.instance.getServerTime());
        jsonObject.put("text", message.message);
        jsonObject.put("location", gpsCoords);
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
        return "\uD83D\uDCCC " + context.getString(R.string.notification_location);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v;
        // The tagged holder is reused without checking which views it has.
        if(convertView != null && convertView.getTag()!=null)
        {
            holder = (ChatMessage.MessageViewHolder)convertView.getTag();
            v=convertView;
            if(AppContext.debugEnabled){
                Log.d("CHATREFACTORLOG","LocationChatAttachment: getTag()");
            }
        } else {
            holder = new ChatMessage.MessageViewHolder();
            if (message.isOutgoing()) {
                if (message.isChannel) {
                    v = ((Activity)context).getLayoutInflater().inflate(R.layout.channel_chat_item_sent_location, null);
                } else {
                    v = ((Activity)context).getLayoutInflater().inflate(R.layout.chat_item_sent_location, null);
                }

                holder.detailText = holder.txtStatus = (TextView) v.findViewById(R.id.txt_status);
                holder.avatarView = holder.iconStatusSending = (ImageView) v.findViewById(R.id.icon_status_sending);
                holder.thumbView = holder.iconStatusSrvRcv = (ImageView) v.findViewById(R.id.icon_status_srv_rcv);
                holder.iconView = holder.iconStatusCliRcv = (ImageView) v.findViewById(R.id.icon_status_cli_rcv);
                holder.playIcon = holder.iconStatusRead = (ImageView) v.findViewById(R.id.icon_status_read);
                holder.stickerView = holder.iconFailed = (ImageView) v.findViewById(R.id.icon_failed);
            } else {
                if (message.isChannel) {
                    v = ((Activity)context).getLayoutInflater().inflate(R.layout.channel_chat_item_location_received, null);
                } else {
                    v = ((Activity)context).getLayoutInflater().inflate(R.layout.chat_item_location_received, null);
                }

                holder.dateText = holder.txtName = (TextView) v.findViewById(R.id.txt_name);
            }

            holder.parentChatBalloon = v.findViewById(R.id.parent_chat_balloon);
            holder.chatBalloon = v.findViewById(R.id.chat_balloon);
            holder.statusText = holder.txtDate = (TextView) v.findViewById(R.id.txt_date);
            holder.timeText = holder.dateHeader=(TextView)v.findViewById(R.id.date_header);
            holder.mediaImage=(AppImageView)v.findViewById(R.id.img_thumb);
            holder.senderText = holder.txtMessage = (TextView) v.findViewById(R.id.txt_message);

            holder.overlayView = holder.selectionView= v.findViewById(R.id.selection_view);
            holder.separatorView = holder.llabView=v.findViewById(R.id.llab);

            v.setTag(holder);
            if(AppContext.debugEnabled){
                Log.d("CHATREFACTORLOG","LocationChatAttachment: createView()");
            }
        }

        // Rebound on each call so a recycled row selects its current position.
        holder.mediaImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                chatListener.onItemChecked(position,true);
                return true;
            }
        });

        // thumbUri is shown as text here, not loaded as an image. When it is null or empty, the
        // loading string is shown. The text gets the short padding right away.
        holder.txtMessage.setText(String.format("%s%s",message.thumbUri!=null && !message.thumbUri.isEmpty()?message.thumbUri:context.getString(R.string.loading_informations), " \t        \r"));

        holder.mediaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openInMaps();
            }
        });



        if (!message.isOutgoing()) {
            if(holder.chatBalloon!=null&&holder.parentChatBalloon!=null) {
                if(message.notice){
                    holder.chatBalloon.getBackground().setColorFilter(AppContext.instance.settings.accentColorFilter);
                }else{
                    holder.chatBalloon.getBackground().setColorFilter(AppContext.instance.settings.whiteColorFilter);
                }
            }
        }



        bindStatus(position, v, parent);

        // Reads back the text set above, padding included, so the final text carries this padding
        // after the earlier one.
        CharSequence cs = holder.txtMessage.getText();

        if(cs!=null&&cs.length()>0){

            // trailing padding, longer when the date text is long
            String labels = " \t        \r";

            // A date text longer than five characters takes the longer padding, and outgoing rows
            // get an extra prefix.
            if (holder.txtDate != null && holder.txtDate.getText() != null && holder.txtDate.getText().length() > 5) {
                labels = " \t   \t        \r";
            }

            if(message.isOutgoing()){
                labels = " \t  " + labels;
            }

            holder.txtMessage.setText(String.format("%s%s",cs, labels));

        }

        return v;
    }

    /**
     * Does nothing unless two coordinates parse. The query puts index 1 before index 0, so
     * "location=10.5:-3.25" gives "geo:0,0?q=-3.25,10.5".
     */
    public final void openInMaps(){
        double[] coords = parseCoordinates(message.message);
        if (coords.length == 2) {
            Uri openInMaps = Uri.parse("geo:0,0?q=" + coords[1] + "," + coords[0]);

            Intent mapIntent = new Intent(Intent.ACTION_VIEW, openInMaps);
            // The intent is limited to one maps package. If resolveActivity finds no handler, the
            // tap is silently ignored.
            mapIntent.setPackage("com.google.android.apps.maps");
            if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(mapIntent);
            }
        }

    }

    @Override
    public boolean isEnabled() {
        return false;
    }



}
