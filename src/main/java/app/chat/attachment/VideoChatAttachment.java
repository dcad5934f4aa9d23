/*
 * Shows a chat message that carries a video as a list row, turns it into a JSON "text" message for
 * sending, and opens it in a viewer. getView either reuses a recycled row, when its tagged holder
 * has every view the message's direction needs, or inflates a new one through createViews. It then
 * picks one of three display states: a local player (showVideoPlayer), a base64 thumbnail with a
 * download button (showThumbnailWithDownload), or, for incoming stream messages, a preview whose
 * play button opens the remote URI. Download and playback first go through requestPermissions with
 * writePermission or readPermission, whose grant callbacks start the download or open
 * MyImageViewActivity. The holder field is shared state set by createViews or getView, so the
 * display helpers and listeners work only after getView has assigned it.
 */
package app.chat.attachment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.channel.model.ChatCallback;
import app.channel.model.ChatMessage;
import app.chat.AppContext;
import tv.ip.my.activities.MyImageViewActivity;
import tv.ip.permission.PermissionListener;
import tv.ip.school.box.R;

public class VideoChatAttachment extends ChatAttachment {
    public VideoChatAttachment(Context context, ChatCallback chatListener, ChatMessage message) {
        super(context, chatListener, message);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String getKey() {
        // Joins the online URL and the duration, so a 75-second clip at URL u yields "video= u
        // 75"; toJson sends this string as the message body.
        return String.format("video= %s %d", message.mediaOnlineUrl, message.mediaDuration);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // The video travels as a "text" payload whose body is getKey(), plus the file id and the
        // server time.
        JSONObject jo = new JSONObject();
        jo.put("type", "text");
        jo.put("sent", AppContext.instance.getServerTime());
        jo.put("text", getKey());
        jo.put("file_id", message.fileId);
        // Group messages address target_group and set no_confirm; direct messages use target
        // instead, and both are marked read_once.
        if (message.isGroup) {
            jo.put("target_group", message.targetUser);
            jo.put("no_confirm", true);
        } else {
            jo.put("target", message.targetUser);
        }
        jo.put("read_once", true);
        return jo;
    }

    @Override
    public String getAvatarId() {
        // Notification preview text: an emoji written as a surrogate pair, then the localized
        // video label.
        return "\uD83C\uDFA5 " + context.getString(R.string.notification_video);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A view with no tag was not built by createViews and has no holder to reuse.
        if (convertView == null || convertView.getTag() == null) {
            convertView = createViews();
            if (AppContext.debugEnabled) {
                Log.d("CHATREFACTORLOG", "VideoChatAttachment: createView()");
            }
        } else {
            holder = (ChatMessage.MessageViewHolder) convertView.getTag();
            if (AppContext.debugEnabled) {
                Log.d("CHATREFACTORLOG", "VideoChatAttachment: getTag()");
            }
            // A recycled row from another layout can lack some of these views, and the code below
            // reads them without null checks, so any missing one forces a fresh inflate. Outgoing
            // rows need the status icons, incoming rows need dateText, bubbleFrame, menuButton and
            // rootView, and both need the shared views in the last check.
            if (holder == null) {
                convertView = createViews();
            } else if (message.isOutgoing() && (holder.detailText == null
                    || holder.avatarView == null
                    || holder.thumbView == null
                    || holder.iconView == null
                    || holder.playIcon == null
                    || holder.stickerView == null)) {
                convertView = createViews();
            } else if (!message.isOutgoing() && (holder.dateText == null
                    || holder.bubbleFrame == null
                    || holder.menuButton == null)) {
                convertView = createViews();
            } else if (!message.isOutgoing() && holder.rootView == null) {
                convertView = createViews();
            } else if (holder.bubble == null
                    || holder.statusText == null
                    || holder.timeText == null
                    || holder.contentFrame == null
                    || holder.mediaImage == null
                    || holder.headerView == null
                    || holder.durationText == null
                    || holder.footerView == null
                    || holder.retryButton == null
                    || holder.senderText == null
                    || holder.overlayView == null
                    || holder.separatorView == null
            ) {
                convertView = createViews();
            }
        }
        holder.headerView.setVisibility(View.VISIBLE);
        // Prints minutes and the remaining seconds, so 135 s gives "02:15"; minutes are not
        // capped, so 6000 s gives "100:00". Locale.ENGLISH keeps the digits ASCII.
        holder.durationText.setText(String.format(Locale.ENGLISH, "%02d:%02d",
                TimeUnit.SECONDS.toMinutes(message.mediaDuration),
                TimeUnit.SECONDS.toSeconds(message.mediaDuration) - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(message.mediaDuration))
        ));
        // Long-pressing the media marks this row as checked; returning false leaves the long click
        // unconsumed.
        holder.mediaImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                chatListener.onItemChecked(position, true);
                return false;
            }
        });
        // Outgoing, from notification: a downloaded file shows the player, or the progress frame
        // when status is 2; a file not yet downloaded shows the thumbnail and download button.
        // Outgoing from this device: the local file is loaded directly and the same status-2 rule
        // applies.
        if (message.isOutgoing()) {
            if (message.fromNotification) {
                if (message.mediaDownloaded) {
                    if (message.status == 2) {
                        holder.footerView.setVisibility(View.GONE);
                        holder.contentFrame.setVisibility(View.VISIBLE);
                    } else {
                        showVideoPlayer();
                    }
                } else {
                    showThumbnailWithDownload();
                }
            } else {
                holder.mediaImage.setVideo(Uri.parse("file://" + message.mediaUri));
                if (message.status == 2) {
                    holder.footerView.setVisibility(View.GONE);
                    holder.contentFrame.setVisibility(View.VISIBLE);
                } else {
                    showVideoPlayer();
                }
            }
        } else {
            if (message.mediaDownloaded) {
                showVideoPlayer();
            } else {
                // Incoming stream message, matched on optionalText1 without regard to case: no
                // download is offered. The preview path swaps every ".mp4" in mediaUri for
                // ".jpeg", so "x/clip.mp4" becomes "x/clip.jpeg", and play opens mediaUri itself
                // through openVideo.
                if (message.optionalText1 != null && message.optionalText1.equalsIgnoreCase("stream") && message.mediaUri != null) {
                    holder.bubbleFrame.setVisibility(View.GONE);
                    holder.footerView.setVisibility(View.VISIBLE);
                    String thumbPath = message.mediaUri.replace(".mp4", ".jpeg");
                    holder.mediaImage.setVideo(Uri.parse(thumbPath));
                    holder.retryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openVideo();
                        }
                    });
                } else {
                    showThumbnailWithDownload();
                }
            }
        }
        // Incoming bubbles are tinted with the accent filter for notices and with the white filter
        // otherwise.
        if (!message.isOutgoing() && holder.bubble != null && holder.rootView != null) {
            if (message.notice) {
                holder.bubble.getBackground().setColorFilter(AppContext.instance.settings.accentColorFilter);
            } else {
                holder.bubble.getBackground().setColorFilter(AppContext.instance.settings.whiteColorFilter);
            }
        }
        // Focusable child buttons in a list row take focus away from the row's own item click, so
        // both are made non-focusable.
        if (holder.menuButton != null) {
            holder.menuButton.setFocusable(false);
        }
        if (holder.retryButton != null) {
            holder.retryButton.setFocusable(false);
        }
        bindStatus(position, convertView, parent);
        return convertView;
    }

    /**
     * Picks one of four layouts by direction and by whether the message came from a notification,
     * and maps view ids into holder fields as written. The context must be an Activity, or the
     * cast throws. The layout is inflated with no parent, and the holder is stored as the tag so
     * getView can reuse the row.
     */
    public final View createViews() {
        View view;
        holder = new ChatMessage.MessageViewHolder();
        if (message.isOutgoing()) {
            if (message.fromNotification) {
                view = ((Activity) context).getLayoutInflater().inflate(R.layout.channel_chat_item_sent_image, null);
            } else {
                view = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_sent_image, null);
            }
            holder.detailText = view.findViewById(R.id.txt_status);
            holder.avatarView = view.findViewById(R.id.icon_status_sending);
            holder.thumbView = view.findViewById(R.id.icon_status_srv_rcv);
            holder.iconView = view.findViewById(R.id.icon_status_cli_rcv);
            holder.playIcon = view.findViewById(R.id.icon_status_read);
            holder.stickerView = view.findViewById(R.id.icon_failed);
        } else {
            if (message.fromNotification) {
                view = ((Activity) context).getLayoutInflater().inflate(R.layout.channel_chat_item_image_received, null);
            } else {
                view = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_image_received, null);
            }
            holder.dateText = view.findViewById(R.id.txt_name);
        }
        holder.bubbleFrame = view.findViewById(R.id.download_view);
        holder.menuButton = view.findViewById(R.id.btn_download);
        holder.rootView = view.findViewById(R.id.parent_chat_balloon);
        holder.bubble = view.findViewById(R.id.chat_balloon);
        holder.statusText = view.findViewById(R.id.txt_date);
        holder.timeText = view.findViewById(R.id.date_header);
        holder.mediaImage = view.findViewById(R.id.img_thumb);
        holder.contentFrame = view.findViewById(R.id.download_progress);
        holder.headerView = view.findViewById(R.id.video_info);
        holder.durationText = view.findViewById(R.id.txt_duration);
        holder.footerView = view.findViewById(R.id.play_video_view);
        holder.retryButton = view.findViewById(R.id.btn_play);
        holder.senderText = view.findViewById(R.id.txt_message);
        holder.overlayView = view.findViewById(R.id.selection_view);
        holder.separatorView = view.findViewById(R.id.llab);
        view.setTag(holder);
        return view;
    }

    /**
     * Once write access is granted, this starts the media download and swaps the download button
     * for the progress frame. Failures while updating views are swallowed, and a denial does
     * nothing.
     */
    public PermissionListener writePermission = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            AppContext.instance.downloadMedia(message);
            try {
                holder.menuButton.setVisibility(View.GONE);
                holder.contentFrame.setVisibility(View.VISIBLE);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
        }
    };

    /**
     * Once read access is granted, the local file opens in the in-app viewer; a denial does
     * nothing.
     */
    public PermissionListener readPermission = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            openImageViewer();
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
        }
    };

    public final void openImageViewer() {
        Intent intent = new Intent(context, MyImageViewActivity.class);
        // The viewer gets the local media path and a video MIME type.
        intent.putExtra("IMAGE_FILE_URI", message.mediaUri);
        intent.putExtra("mime", "video/*");
        context.startActivity(intent);
    }

    public final void openVideo() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message.mediaUri));
        intent.setDataAndType(Uri.parse(message.mediaUri), "video/*");
        context.startActivity(intent);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    public void showThumbnailWithDownload() {
        holder.bubbleFrame.setVisibility(View.VISIBLE);
        holder.footerView.setVisibility(View.GONE);
        holder.menuButton.setVisibility(View.VISIBLE);
        holder.contentFrame.setVisibility(View.GONE);
        // thumbUri is embedded as base64 JPEG data in a data URI.
        holder.mediaImage.setImageData("data:image/jpeg;base64," + message.thumbUri);
        // A download already running for this message's sequence keeps the progress frame.
        // Otherwise the media click is cleared, and the download button asks for write permission
        // before downloading.
        if (AppContext.instance.isDownloading(message.sequence)) {
            holder.menuButton.setVisibility(View.GONE);
            holder.contentFrame.setVisibility(View.VISIBLE);
        } else {
            holder.mediaImage.setOnClickListener(null);
            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestPermissions(writePermission, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            });
        }
    }

    public void showVideoPlayer() {
        // bubbleFrame is the only view checked for null here; the rest must already exist in the
        // holder.
        if (holder.bubbleFrame != null) {
            holder.bubbleFrame.setVisibility(View.GONE);
        }
        holder.footerView.setVisibility(View.VISIBLE);
        holder.contentFrame.setVisibility(View.GONE);
        holder.mediaImage.setVideo(Uri.parse("file://" + message.mediaUri));
        holder.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Playback asks for read permission first, and the grant opens openImageViewer.
                requestPermissions(readPermission, Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        });
    }
}
