/*
 * Shows a sticker message as an image, loaded either from a local file or from an inline thumbnail
 * until the media is downloaded. getView reuses a tagged holder only when it has every view this
 * layout needs; otherwise createView inflates a fresh layout. It then picks one of three binders
 * from direction, download state and status. bindRemoteImage arms a download button whose click
 * requests storage permissions, and imagePermissionListener then starts the download and swaps the
 * button for the progress frame. All binders work on the inherited holder field, which getView
 * sets before calling them.
 */
package app.chat.attachment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.permission.PermissionListener;
import tv.ip.school.box.R;

import app.channel.model.ChatCallback;
import app.channel.model.ChatMessage;
import app.chat.AppContext;

public class StickerChatAttachment extends ChatAttachment {

	/**
	 * The download starts before the view changes, so an ignored failure in those view updates
	 * does not stop it.
	 */
	public PermissionListener imagePermissionListener = new PermissionListener() {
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
	public PermissionListener filePermissionListener = new PermissionListener() {
		@Override
		public void onPermissionGranted() {
			Objects.requireNonNull(StickerChatAttachment.this);
		}

		@Override
		public void onPermissionDenied(ArrayList<String> deniedPermissions) {
		}
	};


	public StickerChatAttachment(Context context, ChatCallback chatListener, ChatMessage message) {

		super(context, chatListener, message);

	}


	@Override
	public String getKey() {

		// Builds the same "sticker=" string that toJson sends as text, so the key matches the
		// message text.
		return String.format("sticker=%s", message.mediaOnlineUrl);

	}


	@Override
	public JSONObject toJson() throws JSONException {

		final JSONObject json = new JSONObject();
		json.put("type", "text");
		json.put("sent", AppContext.instance.getServerTime());
		json.put("text", String.format("sticker=%s", message.mediaOnlineUrl));
		json.put("file_id", message.fileId);
		if (message.isGroup) {
			json.put("target_group", message.targetUser);
			Objects.requireNonNull(AppContext.instance.settings);
			json.put("no_confirm", true);

		} else {
			json.put("target", message.targetUser);
		}
		json.put("read_once", true);

		return json;

	}


	@Override
	public String getAvatarId() {

		return "\uD83D\uDCF7 " + context.getString(R.string.notification_sticker);

	}


	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {

		View view = convertView;

		// A view with no tag has no cached lookups to reuse, so a fresh layout and holder are
		// built.
		if (view == null || view.getTag() == null) {
			view = createView();
			if (AppContext.debugEnabled) {
				Log.d("CHATREFACTORLOG", "ImageChatAttachment: createView()");
			}
		} else {
			holder = (ChatMessage.MessageViewHolder) view.getTag();
			if (AppContext.debugEnabled) {
				Log.d("CHATREFACTORLOG", "ImageChatAttachment: getTag()");
			}

			// Recreate the view when the recycled holder lacks any view this layout needs
			if (holder == null) {
				view = createView();
			} else if (( message.isOutgoing()
					&& (holder.detailText == null || holder.avatarView == null || holder.thumbView == null
					|| holder.iconView == null || holder.playIcon == null
					|| holder.stickerView == null) )
					|| ( !message.isOutgoing()
					&& (holder.dateText == null || holder.bubbleFrame == null || holder.menuButton == null) )
					|| ( !message.isOutgoing() && holder.rootView == null || holder.bubble == null
					|| holder.statusText == null || holder.timeText == null )
					|| holder.contentFrame == null || holder.mediaImage == null
					|| holder.senderText == null || holder.overlayView == null || holder.separatorView == null) {
				view = createView();
			}
		}

		// Long press reports the position as selected and returns true so no click follows it.
		holder.mediaImage.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(final View v) {

				chatListener.onItemChecked(position, true);

				return true;

			}

		});

		// Clears any image left from a recycled row before one of the binders sets the new one.
		holder.mediaImage.setImageURI(Uri.EMPTY);
		// Outgoing from a notification: downloaded with status 2 shows progress, downloaded
		// otherwise shows the local file, and not downloaded shows the remote thumbnail. Other
		// outgoing messages check only status 2 versus anything else, without checking
		// mediaDownloaded. Received messages show the local file once downloaded and the remote
		// thumbnail before that; for example, a received sticker with mediaDownloaded false gets
		// the thumbnail and a download button.
		if (message.isOutgoing()) {
			if(message.fromNotification) {
				if (message.mediaDownloaded) {
					if (message.status == 2) {
						bindProgressImage();
					} else {
						bindLocalImage();
					}
				} else {
					bindRemoteImage();
				}
			} else {
				if (message.status == 2) {
					bindProgressImage();
				} else {
					bindLocalImage();
				}
			}
		} else {
			if (message.mediaDownloaded) {
				bindLocalImage();
			} else {
				bindRemoteImage();
			}
		}

		if (!message.isOutgoing() && holder.bubble != null && holder.rootView != null) {
			if (message.notice) {
				holder.bubble.getBackground().setColorFilter(AppContext.instance.settings.accentColorFilter);
			} else {
				holder.bubble.getBackground().setColorFilter(AppContext.instance.settings.whiteColorFilter);
			}
		}

		// A focusable child inside a list row takes clicks away from the row, so the button is
		// kept unfocusable.
		if (holder.menuButton != null) {
			holder.menuButton.setFocusable(false);
		}

		bindStatus(position, view, parent);

		return view;

	}

	/**
	 * Outgoing layouts get the status icon views and incoming ones get the sender name view. Both
	 * get the shared views, and the new holder is stored in the holder field and as the view's
	 * tag.
	 */
	public final View createView() {
		View view;

		holder = new ChatMessage.MessageViewHolder();
		if (message.isOutgoing()) {

			view = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_sent_sticker, null);
			holder.detailText = view.findViewById(R.id.txt_status);
			holder.avatarView = view.findViewById(R.id.icon_status_sending);
			holder.thumbView = view.findViewById(R.id.icon_status_srv_rcv);
			holder.iconView = view.findViewById(R.id.icon_status_cli_rcv);
			holder.playIcon = view.findViewById(R.id.icon_status_read);
			holder.stickerView = view.findViewById(R.id.icon_failed);

		} else {

			view = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_sticker_received, null);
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
		holder.senderText = view.findViewById(R.id.txt_message);
		holder.overlayView = view.findViewById(R.id.selection_view);
		holder.separatorView = view.findViewById(R.id.llab);

		view.setTag(holder);
		return view;
	}

	/**
	 * Shows message.thumbUri as base64 PNG data inside a data URI and removes any click on the
	 * image. It then either shows progress for a running download or arms the download button.
	 */
	public final void bindRemoteImage() {

		if (holder.bubbleFrame != null) {
			holder.bubbleFrame.setVisibility(View.VISIBLE);
		}

		if (holder.menuButton != null) {
			holder.menuButton.setVisibility(View.VISIBLE);
		}

		holder.contentFrame.setVisibility(View.GONE);
		holder.mediaImage.setImageData("data:image/png;base64," + message.thumbUri);
		holder.mediaImage.setOnClickListener(null);
		// While this message's sequence is already downloading, the button is hidden and no
		// listener is attached, so the redrawn row shows progress instead of a second download
		// button.
		if (AppContext.instance.isDownloading(message.sequence)) {
			holder.menuButton.setVisibility(View.GONE);
			holder.contentFrame.setVisibility(View.VISIBLE);
		} else {

			holder.menuButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// Once granted, imagePermissionListener runs, which starts the download and
					// shows the progress frame.
					requestPermissions(imagePermissionListener, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

				}

			});

		}

	}


	/**
	 * Used for outgoing messages with status 2: the local file is shown with the progress frame
	 * visible on top.
	 */
	public final void bindProgressImage() {

		holder.mediaImage.setImageURI(Uri.parse("file://" + message.mediaUri));
		holder.contentFrame.setVisibility(View.VISIBLE);

	}


	public final void bindLocalImage() {

		if (holder.bubbleFrame != null) {
			holder.bubbleFrame.setVisibility(View.GONE);
		}

		holder.mediaImage.setImageURI(Uri.parse("file://" + message.mediaUri));
		holder.contentFrame.setVisibility(View.GONE);
		// A tap asks only for read permission, routed to filePermissionListener.
		holder.mediaImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestPermissions(filePermissionListener, Manifest.permission.READ_EXTERNAL_STORAGE);
			}
		});
	}


	@Override
	public boolean isEnabled() {

		return true;

	}

}
