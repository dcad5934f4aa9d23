/*
 * Renders an image chat message as a list row, builds the JSON sent for it, and supplies its
 * notification label. getView reuses the holder tagged on convertView when it has every view the
 * message direction needs. Otherwise it calls createView, which inflates a layout and fills a
 * fresh holder. It then picks one of showInlineThumbnail, showLocalThumbnail or showLocalImage,
 * tints received balloons and hands off to bindStatus. The holder field set by getView or
 * createView is shared with the show methods and both permission listeners, so they only work
 * after getView has run for this attachment.
 */
package app.chat.attachment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.channel.model.ChatCallback;
import app.channel.model.ChatMessage;
import app.chat.AppContext;
import tv.ip.my.activities.MyImageViewActivity;
import tv.ip.my.util.AppImageView;
import tv.ip.permission.PermissionListener;
import tv.ip.school.box.R;

public class ImageChatAttachment extends ChatAttachment {


    public ImageChatAttachment(Context context, ChatCallback chatCallback, ChatMessage chatMessage){
        super(context,chatCallback,chatMessage);
    }

    @Override
    public String getKey() {
        // Same string as the "text" field in toJson, for example "image= " followed by the online
        // URL.
        return String.format("image= %s", message.mediaOnlineUrl);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // The image goes out as a "text" message whose body is the URL, with file_id naming the
        // upload.
        JSONObject jsonObject=new JSONObject();
        jsonObject.put("type", "text");
        jsonObject.put("sent", AppContext.instance.getServerTime());
        jsonObject.put("text", String.format("image= %s", message.mediaOnlineUrl));
        jsonObject.put("file_id", message.fileId);

        // Group messages address target_group and set no_confirm, while direct ones use target.
        // requireNonNull throws NullPointerException when settings is null, so a group message
        // then fails to serialize.
        if(message.isGroup){
            jsonObject.put("target_group", message.targetUser);
            Objects.requireNonNull(AppContext.instance.settings);
            jsonObject.put("no_confirm", true);
        }else {
            jsonObject.put("target", message.targetUser);
        }
        // Every message built here is marked read_once.
        jsonObject.put("read_once",true);
        return jsonObject;
    }

    @Override
    public String getAvatarId() {
        return "\uD83D\uDCF7 " + context.getString(R.string.notification_image);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v;
        // A reused row is accepted only if its holder has the views this message's direction
        // needs. A holder from a layout of the other direction has nulls there, so the row is
        // rebuilt instead.
        if(convertView != null && convertView.getTag()!=null)
        {
            holder = (ChatMessage.MessageViewHolder)convertView.getTag();
            v=convertView;
            if(AppContext.debugEnabled){
                Log.d("CHATREFACTORLOG","ImageChatAttachment: getTag()");
            }
            if(holder == null
               || (
                       message.isOutgoing()
                       && (holder.txtStatus == null
                       || holder.iconStatusSending == null
                       || holder.iconStatusSrvRcv == null
                       || holder.iconStatusCliRcv == null
                       || holder.iconStatusRead == null
                       || holder.iconFailed == null)
                    )
               || (
                        !message.isOutgoing()
                        && (holder.txtName == null
                            || holder.actionView == null
                            || holder.menuButton == null)
                    )
               || (
                        !message.isOutgoing()
                        && holder.parentChatBalloon == null
                        || holder.chatBalloon == null
                        || holder.txtDate == null
                        || holder.dateHeader == null
                        || holder.contentFrame == null
                        || holder.mediaImage == null
                        || holder.txtMessage == null
                        || holder.selectionView == null
                        || holder.llabView == null)
                    ) {
                    // createView replaces the holder, so later code binds to the new view and not
                    // to convertView.
                    v = createView();
            }
        } else {
            v = createView();
            if(AppContext.debugEnabled){
                Log.d("CHATREFACTORLOG","ImageChatAttachment: createView()");
            }
        }

        // Set on every bind because the view may be recycled from another position, so the
        // captured position must be refreshed.
        holder.mediaImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long press after the selection state changes.
                chatListener.onItemChecked(position,true);
                return true;
            }
        });
        // Clears any picture a recycled row still shows before one of the branches below loads
        // this message's source.
        holder.mediaImage.setImageURI(Uri.EMPTY);

        // choose between the local file, its thumbnail and the inline preview
        if (message.isOutgoing()) {
            // Outgoing channel rows show the file only once it is downloaded. Outgoing direct rows
            // always read the local file. Incoming rows read it when downloaded, and otherwise
            // show the inline preview with a download button. For example, an incoming message
            // with mediaDownloaded false goes to showInlineThumbnail.
            if (message.isChannel) {
                if (message.mediaDownloaded) {
                    // mediaType 2 goes to showLocalThumbnail, which keeps the progress frame
                    // visible and sets no tap handler.
                    if (message.mediaType == 2) {
                        showLocalThumbnail();
                    } else {
                        showLocalImage();
                    }
                }else {
                    showInlineThumbnail();
                }
            }else {
                if (message.mediaType == 2) {
                    showLocalThumbnail();
                }else {
                    showLocalImage();
                }
            }
        }
        else{
            if(message.mediaDownloaded){
                showLocalImage();
            }else{
                showInlineThumbnail();
            }
        }

        if (!message.isOutgoing()) {
            // The filter is applied to the balloon's background drawable on every bind, so a
            // recycled row always gets this message's colour: accent for notices and white
            // otherwise.
            if(holder.chatBalloon!=null&&holder.parentChatBalloon!=null) {
                if(message.notice){
                    holder.chatBalloon.getBackground().setColorFilter(AppContext.instance.settings.accentColorFilter);
                }else{
                    holder.chatBalloon.getBackground().setColorFilter(AppContext.instance.settings.whiteColorFilter);
                }
            }
        }

        if (holder.menuButton != null) {
            holder.menuButton.setFocusable(false);
        }
        // Runs last, with the final view v, which may be a newly created view rather than
        // convertView.
        bindStatus(position, v,parent);

        return v;
    }

    /**
     * Creates a new holder on every call and replaces the shared field. It inflates the layout
     * with a null parent, choosing it by direction and by channel. Each view is stored under two
     * field names, such as detailText and txtStatus, so code using either name reaches the same
     * widget. Outgoing layouts add the delivery status icons and incoming ones the sender name.
     * The holder is set as the view's tag so getView can find it when the row is reused.
     */
    public final View createView(){
        View v;
        holder = new ChatMessage.MessageViewHolder();
        if (message.isOutgoing()) {

            if (message.isChannel){
                v = ((Activity)context).getLayoutInflater().inflate(R.layout.channel_chat_item_sent_image, null);
            }else{
                v = ((Activity)context).getLayoutInflater().inflate(R.layout.chat_item_sent_image, null);
            }

            holder.detailText = holder.txtStatus = (TextView) v.findViewById(R.id.txt_status);
            holder.avatarView = holder.iconStatusSending = (ImageView) v.findViewById(R.id.icon_status_sending);
            holder.thumbView = holder.iconStatusSrvRcv = (ImageView) v.findViewById(R.id.icon_status_srv_rcv);
            holder.iconView = holder.iconStatusCliRcv = (ImageView) v.findViewById(R.id.icon_status_cli_rcv);
            holder.playIcon = holder.iconStatusRead = (ImageView) v.findViewById(R.id.icon_status_read);
            holder.stickerView = holder.iconFailed = (ImageView) v.findViewById(R.id.icon_failed);
        }else{
            if (message.isChannel){
                v = ((Activity)context).getLayoutInflater().inflate(R.layout.channel_chat_item_image_received, null);
            }else{
                v = ((Activity)context).getLayoutInflater().inflate(R.layout.chat_item_image_received, null);
            }

            holder.dateText = holder.txtName = (TextView) v.findViewById(R.id.txt_name);
        }

        holder.actionView = v.findViewById(R.id.download_view);
        holder.menuButton = (ImageButton) v.findViewById(R.id.btn_download);

        holder.parentChatBalloon = v.findViewById(R.id.parent_chat_balloon);
        holder.chatBalloon = v.findViewById(R.id.chat_balloon);
        holder.statusText = holder.txtDate = (TextView) v.findViewById(R.id.txt_date);
        holder.timeText = holder.dateHeader = (TextView) v.findViewById(R.id.date_header);
        holder.mediaImage = (AppImageView) v.findViewById(R.id.img_thumb);
        holder.contentFrame = v.findViewById(R.id.download_progress);
        holder.senderText = holder.txtMessage = (TextView) v.findViewById(R.id.txt_message);

        holder.overlayView = holder.selectionView = v.findViewById(R.id.selection_view);
        holder.separatorView = holder.llabView = v.findViewById(R.id.llab);

        v.setTag(holder);
        return v;
    }


    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * Runs after storage permission is granted from the download button. It starts the download,
     * then swaps the button for the progress frame.
     */
    public PermissionListener downloadPermission=new PermissionListener() {
        @Override
        public void onPermissionGranted(){
            AppContext.instance.downloadMedia( message);

            // An exception while switching the views is ignored. The download has already been
            // requested by then.
            try {
                holder.menuButton.setVisibility(View.GONE);
                holder.contentFrame.setVisibility(View.VISIBLE);
            }catch (Exception ignored){
            }
        }

        // A denial does nothing: the button stays and the download is not started.
        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {

        }
    };

    /**
     * Passes mediaUri, the plain local path with no scheme, as the IMAGE_FILE_URI extra.
     */
    public final void openImageViewer(){
        Intent i = new Intent(context, MyImageViewActivity.class);
        i.putExtra("IMAGE_FILE_URI", message.mediaUri);
        context.startActivity(i);
    }

    public PermissionListener viewPermission=new PermissionListener() {
        @Override
        public void onPermissionGranted(){
            openImageViewer();
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {

        }
    };


    /**
     * Decodes thumbUri as an inline base64 JPEG preview. It shows the download area and button,
     * hides the progress frame and removes the image tap handler. If AppContext already reports a
     * download for this message's sequence, the progress frame replaces the button. Otherwise the
     * button asks for read and write storage permission before downloadPermission starts the
     * download.
     */
    public final void showInlineThumbnail(){

        if (holder.actionView != null) {
            holder.actionView.setVisibility(View.VISIBLE);
        }
        if (holder.menuButton != null) {
            holder.menuButton.setVisibility(View.VISIBLE);
        }
        holder.contentFrame.setVisibility(View.GONE);
        holder.mediaImage.setImageData("data:image/jpeg;base64,"+message.thumbUri);

        holder.mediaImage.setOnClickListener(null);

        if (AppContext.instance.isDownloading(message.sequence)) {
            holder.menuButton.setVisibility(View.GONE);
            holder.contentFrame.setVisibility(View.VISIBLE);
        }else{
            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestPermissions(downloadPermission, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            });
        }
    }
    
    public final void showLocalThumbnail(){
        holder.mediaImage.setImageURI(Uri.parse("file://"+message.mediaUri));
        holder.contentFrame.setVisibility(View.VISIBLE);
        holder.mediaImage.setOnClickListener(null);
    }

    /**
     * Hides the download area and the progress frame and loads the local file. A tap then asks for
     * read storage permission before opening the full-screen viewer.
     */
    public final void showLocalImage(){
        if (holder.actionView != null) {
            holder.actionView.setVisibility(View.GONE);
        }
        holder.mediaImage.setImageURI(Uri.parse("file://"+message.mediaUri));
        holder.contentFrame.setVisibility(View.GONE);

        holder.mediaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPermissions(viewPermission, Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        });
    }

}
