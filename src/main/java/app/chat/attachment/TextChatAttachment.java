/*
 * Renders and serializes a plain text message. toJson sends the text with either a group or a
 * direct target, and getKey and getAvatarId both return the raw text. getView picks one of four
 * layouts from direction, notification origin and the notice flag, and caches the looked-up views
 * in the tag holder. It tints received bubbles and binds status, then sets the text with trailing
 * padding and turns URLs and mentions into links.
 */
package app.chat.attachment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.school.box.R;

import app.channel.model.ChatCallback;
import app.channel.model.ChatMessage;
import app.chat.AppContext;
import app.chat.AppSettings;

public class TextChatAttachment extends ChatAttachment {


	public TextChatAttachment(Context context, ChatCallback chatListener, ChatMessage message) {

		super(context, chatListener, message);

	}


	@Override
	public String getKey() {

		return message.message;

	}


	@Override
	public JSONObject toJson() throws JSONException {

		final JSONObject json = new JSONObject();
		json.put("type", "text");
		json.put("sent", AppContext.instance.getServerTime());
		json.put("text", message.message);

		// Group messages address the group and set no_confirm; direct ones use target, so only one
		// target key is sent.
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

		return message.message;

	}


	@SuppressLint("DefaultLocale")
	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {

		View view = convertView;

		if (view == null || view.getTag() == null) {
			holder = new ChatMessage.MessageViewHolder();
			if (message.isOutgoing()) {
				// Outgoing messages use the channel sent layout when they came from a notification
				// and the regular sent layout otherwise. Received ones use the channel received
				// layout for notifications or notices and the regular received layout otherwise.
				if (message.fromNotification) {
					view = ((Activity) context).getLayoutInflater().inflate(R.layout.channel_chat_item_sent, null);
				} else {
					view = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_sent, null);
				}

				holder.detailText = view.findViewById(R.id.txt_status);
				holder.avatarView = view.findViewById(R.id.icon_status_sending);
				holder.thumbView = view.findViewById(R.id.icon_status_srv_rcv);
				holder.iconView = view.findViewById(R.id.icon_status_cli_rcv);
				holder.playIcon = view.findViewById(R.id.icon_status_read);
				holder.stickerView = view.findViewById(R.id.icon_failed);

			} else {
				if (message.fromNotification || message.notice) {
					view = ((Activity) context).getLayoutInflater().inflate(R.layout.channel_chat_item_received, null);
				} else {
					view = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_received, null);
				}
				holder.dateText = view.findViewById(R.id.txt_name);

			}

			holder.rootView = view.findViewById(R.id.parent_chat_balloon);
			holder.bubble = view.findViewById(R.id.chat_balloon);
			holder.statusText = view.findViewById(R.id.txt_date);
			holder.timeText = view.findViewById(R.id.date_header);
			holder.senderText = view.findViewById(R.id.txt_message);
			holder.overlayView = view.findViewById(R.id.selection_view);
			holder.separatorView = view.findViewById(R.id.llab);
			view.setTag(holder);

			if (AppContext.debugEnabled) {
				Log.d("CHATREFACTORLOG", "TextChatAttachment: createView()");
			}

		} else {
			holder = (ChatMessage.MessageViewHolder) view.getTag();
		}

		int defaultPort = AppSettings.defaultPort;
		if (!message.isOutgoing() && holder.bubble != null && holder.rootView != null) {
			if (message.notice) {
				holder.bubble.getBackground().setColorFilter(AppContext.instance.settings.accentColorFilter);
			} else {
				holder.bubble.getBackground().setColorFilter(AppContext.instance.settings.whiteColorFilter);
			}
		}

		// The padding check below reads statusText as it stands after this call.
		bindStatus(position, view, parent);
		// Null or empty text skips the padded setText entirely.
		if (message.message != null && !message.message.isEmpty()) {
			String lastLine;

			// Trailing padding leaves room for the date/status overlay inside the bubble
			if (holder.statusText != null && holder.statusText.getText() != null && holder.statusText.getText().length() > 5) {
				// For example, a date of "10:42" (5 chars) takes the short tail, while "10:42 AM"
				// (8 chars) takes this longer one.
				lastLine = " \t   \t        \r";
			} else {
				lastLine = " \t        \r";
			}
			// Outgoing messages prepend one more space and tab run, widening the tail further.
			if (message.isOutgoing()) {
				lastLine = " \t  " + lastLine;
			}

			holder.senderText.setText(String.format("%s%s", message.message, lastLine));
		}

		// Linkifying is skipped only for received messages that came from a notification; all
		// others get URLs and then mentions turned into links.
		if (!(message.fromNotification && !message.isOutgoing())) {
			ChatAttachment.linkifyUrls(holder.senderText, chatListener);
			Objects.requireNonNull(AppContext.instance.settings);
			ChatAttachment.linkifyMentions(holder.senderText, chatListener);
		}

		// Unfocusable text views leave focus and clicks to the list row.
		if (holder.senderText != null) {
			holder.senderText.setFocusable(false);
		}
		if (holder.dateText != null) {
			holder.dateText.setFocusable(false);
		}

		return view;

	}

	@Override
	public boolean isEnabled() {
		return false;
	}

}
