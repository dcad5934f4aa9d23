/*
 * Renders and serializes a chat message that carries a proposal: a name, link, price and image,
 * all read from the message. buildProposalJson packs those four fields into one object, and both
 * getKey and toJson embed it after a "proposal=" prefix, so the key and the sent text use the same
 * format. getView inflates a sent or received layout and fills it from the message. It wires the
 * action button to open the proposal link through the chat callback, then hands off to the
 * inherited bindStatus.
 */
package app.chat.attachment;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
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

public class ProposalChatAttachment extends ChatAttachment {


	public ProposalChatAttachment(Context context, ChatCallback chatListener, ChatMessage message) {

		super(context, chatListener, message);

	}


	@Override
	public String getKey() throws JSONException {

		// Example: with name "Lamp" and price "10" the key reads proposal={"name":"Lamp",...};
		// JSONObject.put drops a key whose value is null, so only fields that are set appear.
		return String.format("proposal=%s", buildProposalJson().toString());

	}


	@Override
	public JSONObject toJson() throws JSONException {

		final JSONObject json = new JSONObject();
		json.put("type", "text");
		json.put("sent", AppContext.instance.getServerTime());
		// The proposal goes out twice: as a nested object here, and flattened into the text string
		// on the next line with the same prefix that getKey uses.
		json.put("proposal", buildProposalJson());
		json.put("text", "proposal=" + buildProposalJson());
		// Group messages address the group and set no_confirm; direct messages use target instead,
		// so exactly one of the two target keys is present.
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

		return "\uD83D\uDCB2 " + context.getString(R.string.notification_proposal);

	}


	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {

		View view = convertView;

		// A recycled view without a tagged holder is treated as new, because the view lookups
		// below run only once and are then cached in the tag.
		if (view == null || view.getTag() == null) {
			holder = new ChatMessage.MessageViewHolder();
			if (message.isOutgoing()) {

				view = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_proposal_sent, null);

			} else {

				view = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_proposal_received, null);
				holder.dateText = view.findViewById(R.id.txt_name);

			}
			holder.rootView = view.findViewById(R.id.parent_chat_balloon);
			holder.bubble = view.findViewById(R.id.chat_balloon);
			holder.detailText = view.findViewById(R.id.txt_status);
			holder.stickerView = view.findViewById(R.id.icon_failed);
			holder.timeText = view.findViewById(R.id.date_header);

			// Proposal View
			holder.mediaImage = view.findViewById(R.id.avatar);
			holder.sizeText = view.findViewById(R.id.txt_type);
			holder.actionButton = view.findViewById(R.id.btn_action);

			holder.senderText = view.findViewById(R.id.txt_message);
			holder.overlayView = view.findViewById(R.id.selection_view);
			holder.separatorView = view.findViewById(R.id.llab);

			view.setTag(holder);

			if (AppContext.debugEnabled) {
				Log.d("CHATREFACTORLOG", "ProposalChatAttachment: createView()");
			}

		} else {
			holder = (ChatMessage.MessageViewHolder) view.getTag();
			if (AppContext.debugEnabled) {
				Log.d("CHATREFACTORLOG", "ProposalChatAttachment: getTag()");
			}
		}

		// Any exception here is swallowed, such as one from a view missing in the layout. The
		// remaining fields stay unbound, but the bubble tint and bindStatus still run.
		try {
			holder.mediaImage.setImageURI(message.thumbUri != null ? Uri.parse(message.thumbUri) : null);
			holder.sizeText.setText(message.proposalPrice);
			holder.senderText.setText(message.message);
			holder.actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chatListener.onWebViewUrl(message.proposalHref);
				}
			});
		} catch (Exception ignore) {
		}

		// Only received bubbles are tinted, with the accent filter for notices and the white
		// filter otherwise.
		if (!message.isOutgoing() && holder.bubble != null && holder.rootView != null) {
			if (message.notice) {
				holder.bubble.getBackground().setColorFilter(AppContext.instance.settings.accentColorFilter);
			} else {
				holder.bubble.getBackground().setColorFilter(AppContext.instance.settings.whiteColorFilter);
			}
		}

		bindStatus(position, view, parent);

		return view;

	}

	public JSONObject buildProposalJson() throws JSONException {
		final JSONObject json = new JSONObject();
		json.put("name", message.message);
		json.put("href", message.proposalHref);
		json.put("price", message.proposalPrice);
		json.put("image", message.thumbUri);
		return json;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

}
