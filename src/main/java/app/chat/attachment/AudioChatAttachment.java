/*
 * Renders an audio message row in the chat list and sends audio messages as text. getView reuses
 * or inflates a sent or received layout through createView, fills the shared holder, and switches
 * between play, upload-progress and download states. It then ends with the base class's
 * bindStatus. Play and download taps first ask for storage permission. The granted callbacks then
 * either download the file or call dispatchPlayback, which passes the row's holder to the player
 * callbacks and advances message.playbackState. The holder field is reassigned on every getView,
 * so it points at the row bound most recently.
 */
package app.chat.attachment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.chat.AppContext;
import app.channel.model.ChatCallback;
import app.channel.model.ChatMessage;
import app.channel.model.ChatMessage.MessageViewHolder;
import app.media.AudioPlayer;
import app.media.FileUtils;
import tv.ip.permission.PermissionListener;
import tv.ip.school.box.R;

public class AudioChatAttachment extends ChatAttachment {

    /**
     * Holder saved when the play button is tapped; readPermissionListener reads it once permission
     * is granted, because the shared holder field may by then point at another bound row.
     */
    public MessageViewHolder pendingHolder;

    /**
     * Cast to Activity in createView to get a layout inflater, so it must be an Activity context.
     */
    public Context activityContext;
    /**
     * Player callbacks taken from chatListener; this stays null when no listener is given.
     */
    public AudioPlayer.PlaybackCallback mediaController;

    public AudioChatAttachment(
            Context context,
            ChatCallback chatListener,
            ChatMessage message) {
        super(context, chatListener, message);

        activityContext = context;
        if (chatListener != null) {
            this.mediaController = chatListener.getPlayerView();
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String getKey() {
        // Encodes the audio as text: URL, duration, and a trailing " 1" for recorded audio; for
        // example URL u, duration 125 and recorded gives "audio= u 125 1". toJson sends this
        // string as the message text.
        return String.format("audio= %s %d%s",
                message.mediaOnlineUrl,
                message.mediaDuration,
                message.mediaRecorded ? " 1" : "");
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Builds the outgoing payload as a text message whose text is getKey, stamped with server
        // time; read_once is always set.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "text");
        jsonObject.put("sent", AppContext.instance.getServerTime());
        jsonObject.put("file_id", message.fileId);
        jsonObject.put("text", getKey());
        // Group messages address target_group and add no_confirm; one-to-one messages use target.
        // Both take the id from targetUser.
        if (message.isGroup) {
            jsonObject.put("target_group", message.targetUser);
            jsonObject.put("no_confirm", true);
        } else {
            jsonObject.put("target", message.targetUser);
        }
        jsonObject.put("read_once", true);
        return jsonObject;
    }

    @Override
    public String getAvatarId() {
        // Summary used for notifications: a note symbol followed by the localized audio label.
        return "🎵 " + activityContext.getString(R.string.notification_audio);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Takes the holder from the tag of a recycled view; a view without a tag is inflated
        // afresh. Assigning holder here makes the later steps and bindStatus act on this row.
        if (view != null && view.getTag() != null) {
            holder = (MessageViewHolder) view.getTag();
            if (AppContext.debugEnabled) {
                Log.d("CHATREFACTORLOG", "AudioChatAttachment: getTag()");
            }
            // A recycled view is reused only if every view this layout needs is present
            if (holder == null) {
                view = createView();
            } else if (message.isOutgoing() && (holder.detailText == null || holder.avatarView == null || holder.thumbView == null || holder.iconView == null || holder.playIcon == null || holder.stickerView == null || holder.contentFrame == null)) {
                view = createView();
            } else if (!message.isOutgoing() && (holder.dateText == null || holder.bubbleFrame == null || holder.menuButton == null || holder.contentFrame == null)) {
                view = createView();
            } else if (!message.isOutgoing() && holder.rootView == null) {
                view = createView();
            } else if (holder.bubble == null || holder.statusText == null || holder.timeText == null || holder.retryButton == null || holder.seekBar == null || holder.mediaImage == null || holder.durationText == null || holder.leftDivider == null || holder.rightDivider == null || holder.sizeText == null || holder.senderText == null || holder.overlayView == null || holder.separatorView == null) {
                view = createView();
            }
        } else {
            view = createView();
            if (AppContext.debugEnabled) {
                Log.d("CHATREFACTORLOG", "AudioChatAttachment: createView()");
            }
        }
        // Recorded audio and streams show the sender's thumbnail and the left divider; other audio
        // shows the file size and the right divider instead.
        if (message.mediaRecorded || (message.optionalText1 != null && message.optionalText1.equalsIgnoreCase("stream"))) {
            holder.mediaImage.setVisibility(View.VISIBLE);
            holder.mediaImage.setImageURI(Uri.parse(AppContext.instance.settings.getUserThumbUrl(message.sender)));
            holder.leftDivider.setVisibility(View.VISIBLE);
            holder.rightDivider.setVisibility(View.GONE);
        } else {
            holder.mediaImage.setVisibility(View.GONE);
            holder.leftDivider.setVisibility(View.GONE);
            holder.rightDivider.setVisibility(View.VISIBLE);
            holder.sizeText.setText(FileUtils.formatSize(message.mediaSize));
        }
        final MessageViewHolder currentHolder = holder;
        // Formats seconds as mm:ss. For 125 seconds the minutes are 2 and the seconds are 125
        // minus 120, so the text is "02:05". Minutes are not capped, so 3725 gives "62:05".
        holder.durationText.setText(String.format("%02d:%02d",
                TimeUnit.SECONDS.toMinutes(message.mediaDuration),
                TimeUnit.SECONDS.toSeconds(message.mediaDuration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(message.mediaDuration))));
        // Playable case: sent audio, downloaded audio, or a stream with a URI. Because && binds
        // tighter than ||, the mediaUri test applies only to the stream clause.
        if (message.isOutgoing() || message.mediaDownloaded || (message.optionalText1 != null && message.optionalText1.equalsIgnoreCase("stream")) && message.mediaUri != null) {
            // A sent message with status 2 is still going out: show the upload progress, and keep
            // the play button hidden and the seek bar inactive.
            if ((message.isOutgoing()) && (message.status == 2)) {
                // bubbleFrame and menuButton exist only in the received layout, so they are
                // null-checked in this branch.
                View bubbleView = holder.bubbleFrame;
                if (bubbleView != null) {
                    bubbleView.setVisibility(View.GONE);
                }
                View contentView = holder.contentFrame;
                if (contentView != null) {
                    contentView.setVisibility(View.VISIBLE);
                }
                holder.retryButton.setVisibility(View.GONE);
                holder.seekBar.setEnabled(false);
                holder.seekBar.setActivated(false);
            } else {
                View bubbleView = holder.bubbleFrame;
                if (bubbleView != null) {
                    bubbleView.setVisibility(View.GONE);
                }
                View contentView = holder.contentFrame;
                if (contentView != null) {
                    contentView.setVisibility(View.GONE);
                }
                ImageButton menuButton = holder.menuButton;
                if (menuButton != null) {
                    menuButton.setVisibility(View.GONE);
                }
                // Shows the play button. A tap saves this row's holder and asks for read
                // permission before dispatchPlayback runs.
                holder.retryButton.setVisibility(View.VISIBLE);
                holder.seekBar.setEnabled(true);
                holder.seekBar.setActivated(true);
                holder.retryButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        pendingHolder = currentHolder;
                        requestPermissions(readPermissionListener, Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                });
                // When a player exists, it brings the seek bar, button and duration in line with
                // this message; otherwise the stored progress and a play icon are shown.
                if (mediaController.getPlayer() != null) {
                    mediaController.getPlayer().onScroll(message, holder.seekBar, holder.retryButton, holder.durationText);
                } else {
                    holder.seekBar.setProgress(message.playbackProgress);
                    holder.retryButton.setImageDrawable(ContextCompat.getDrawable(activityContext, R.drawable.ic_play_36dp));
                }
            }
        } else {
            // Received audio that is not available yet: offer the download button
            if (mediaController.getPlayer() != null) {
                mediaController.getPlayer().onScroll(message, holder.seekBar, holder.retryButton, holder.durationText);
            }
            // Only received rows reach this branch, since sent rows always take the one above, so
            // received-layout views are used without null checks. The play listener is cleared
            // because a recycled view may still carry one.
            holder.retryButton.setOnClickListener(null);
            holder.bubbleFrame.setVisibility(View.VISIBLE);
            holder.retryButton.setVisibility(View.GONE);
            holder.contentFrame.setVisibility(View.GONE);
            holder.menuButton.setVisibility(View.VISIBLE);
            holder.seekBar.setEnabled(false);
            holder.seekBar.setActivated(false);
            // While a download for this sequence is in progress, the progress view replaces the
            // download button and no click listener is set.
            if (AppContext.instance.isDownloading(message.sequence)) {
                holder.menuButton.setVisibility(View.GONE);
                holder.contentFrame.setVisibility(View.VISIBLE);
            } else {
                holder.menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Downloading writes to storage, so write permission is requested;
                        // storagePermissionListener then starts the download.
                        requestPermissions(storagePermissionListener, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                });
            }
        }
        // Tints the received bubble: the accent color for notices, white otherwise.
        if (!message.isOutgoing() && holder.bubble != null && holder.rootView != null) {
            if (message.notice) {
                holder.bubble.getBackground().setColorFilter(AppContext.instance.settings.accentColorFilter);
            } else {
                holder.bubble.getBackground().setColorFilter(AppContext.instance.settings.whiteColorFilter);
            }
        }
        if (holder.seekBar != null) {
            // Keeps the inner controls from taking focus away from the list row.
            holder.seekBar.setFocusable(false);
        }
        if (holder.retryButton != null) {
            holder.retryButton.setFocusable(false);
        }
        if (holder.menuButton != null) {
            holder.menuButton.setFocusable(false);
        }
        if (holder.dateText != null) {
            holder.dateText.setFocusable(false);
        }
        // The base class adds the date header, the time, the send status and the selection
        // overlay.
        view = super.bindStatus(position, view, parent);
        return view;
    }

    public final View createView() {
        // Each inflated view gets a fresh holder, stored as the view's tag so getView can reuse
        // it.
        holder = new MessageViewHolder();
        View view;
        if (message.isOutgoing()) {
            // Inflated without a parent. The two layouts supply different ids, so each fills its
            // own subset of holder fields and leaves the rest null.
            view = ((Activity) activityContext).getLayoutInflater().inflate(R.layout.chat_item_audio_sent, null);
            holder.detailText = view.findViewById(R.id.txt_status);
            holder.avatarView = view.findViewById(R.id.icon_status_sending);
            holder.thumbView = view.findViewById(R.id.icon_status_srv_rcv);
            holder.iconView = view.findViewById(R.id.icon_status_cli_rcv);
            holder.playIcon = view.findViewById(R.id.icon_status_read);
            holder.stickerView = view.findViewById(R.id.icon_failed);
            holder.contentFrame = view.findViewById(R.id.upload_progress);
        } else {
            view = ((Activity) activityContext).getLayoutInflater().inflate(R.layout.chat_item_audio_received, null);
            holder.dateText = view.findViewById(R.id.txt_name);
            holder.bubbleFrame = view.findViewById(R.id.download_view);
            holder.menuButton = view.findViewById(R.id.btn_download);
            holder.contentFrame = view.findViewById(R.id.download_progress);
        }
        // Fields that are found in both layouts.
        holder.rootView = view.findViewById(R.id.parent_chat_balloon);
        holder.bubble = view.findViewById(R.id.chat_balloon);
        holder.statusText = view.findViewById(R.id.txt_date);
        holder.timeText = view.findViewById(R.id.date_header);
        holder.retryButton = view.findViewById(R.id.btn_play);
        holder.seekBar = view.findViewById(R.id.player_progress);
        holder.mediaImage = view.findViewById(R.id.avatar);
        holder.durationText = view.findViewById(R.id.txt_duration);
        holder.leftDivider = view.findViewById(R.id.avatar_view);
        holder.rightDivider = view.findViewById(R.id.icon_view);
        holder.sizeText = view.findViewById(R.id.txt_file_size);
        holder.senderText = view.findViewById(R.id.txt_message);
        holder.overlayView = view.findViewById(R.id.selection_view);
        holder.separatorView = view.findViewById(R.id.llab);
        view.setTag(holder);
        return view;
    }

    public PermissionListener storagePermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            // Starts the download, then swaps the download button for the progress view. Any
            // exception from these view updates is ignored, and by then the download has already
            // started.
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

    public PermissionListener readPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            // Plays the row saved when the play button was tapped; nothing happens if no row was
            // saved.
            if (pendingHolder != null) {
                dispatchPlayback(pendingHolder);
            }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {

        }
    };

    /**
     * playbackState drives playback: 0 stops, 1 starts playing and moves to 2, 2 pauses
     * and moves back to 1; any other value does nothing.
     */
    public final void dispatchPlayback(MessageViewHolder holder) {
        switch (message.playbackState) {
            case 0:
                Log.d("LOGAUDIOPLAYER2", "MEDIA_STOP");
                mediaController.onItemStopped(message, holder);
                break;
            case 1:
                Log.d("LOGAUDIOPLAYER2", "MEDIA_PLAY");
                message.playbackState = 2;
                mediaController.onItemPrepared(message, holder);
                break;
            case 2:
                Log.d("LOGAUDIOPLAYER2", "MEDIA_PAUSE");
                message.playbackState = 1;
                mediaController.onItemUpdated(message, holder);
                break;
        }
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

}
