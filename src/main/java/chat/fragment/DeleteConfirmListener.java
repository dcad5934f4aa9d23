/*
 * Carries out a confirmed conversation deletion: it clears the conversation's media, drops local
 * group data, unmarks the chat, stops presence tracking, and asks the server to confirm or delete
 * the messages, then recounts unread messages and reloads the list.
 */
package chat.fragment;

import android.content.DialogInterface;

import java.util.ArrayList;

import app.chat.AppContext;
import app.chat.ServicesController;
import app.database.ChatDatabase;
import app.media.Notification;
import shared.chat.util.media.ChatMediaUtils;

public class DeleteConfirmListener implements DialogInterface.OnClickListener {

	public final ConversationMenuItemListener menuListener;

	public DeleteConfirmListener(ConversationMenuItemListener menuItemListener) {
		this.menuListener = menuItemListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		ChatMediaUtils.clearMedia(menuListener.fragment.getActivity(), menuListener.conversation.targetId);

		if (menuListener.conversation.isGroup) {
			ChatDatabase db = ChatDatabase.instance;
			String groupId = menuListener.conversation.targetId;
			// Locks the ChatDatabase instance, the same lock the search filter holds, so the
			// member and group deletes do not interleave with other code holding it.
			synchronized (db) {
				db.deleteGroupMembers(groupId);
				db.getWritableDatabase().delete("my_groups", "id=?", new String[]{groupId});
			}
		}

		ChatDatabase.instance.setChatting(menuListener.conversation.targetId, false);

		// stop following the user's presence; without a target every tracked user is dropped
		AppContext app = menuListener.fragment.app;
		String targetId = menuListener.conversation.targetId;
		if (targetId != null) {
			String nick = targetId.toLowerCase();
			// Nicks are compared in lowercase; a nick that is not in imUsers sends no request.
			if (app.imUsers.contains(nick)) {
				app.imUsers.remove(nick);
				app.heartEngine.engine.requestDelImUser(nick);
			}
		} else {
			ArrayList<String> removed = new ArrayList<>();
			for (String user : app.imUsers) {
				String nick = user.toLowerCase();
				removed.add(nick);
				app.heartEngine.engine.requestDelImUser(nick);
			}
			app.imUsers.removeAll(removed);
		}

		if (menuListener.conversation.isGroup) {
			menuListener.fragment.app.servicesController.confirmGroupMessages(menuListener.conversation.targetId,
					null);
		} else {
			ServicesController services = menuListener.fragment.app.servicesController;
			String with = menuListener.conversation.targetId;
			String deviceId = services.deviceId;
			// Without a device id or password, no request is sent and the controller's callback is
			// cancelled. With a target, the path gets a with query holding the lowercased target;
			// otherwise the bare message path is used.
			if (deviceId != null && services.password != null) {
				String path = String.format("/device/%s/message/", deviceId);
				services.deleteRequest(with != null && !with.isEmpty() ? String.format("%s?with=%s", path, with.toLowerCase()) : path,
						Notification.NotificationType.NOTIFICATION_CONFIRM_MESSAGES, null);
			} else {
				services.callback.onCancelled();
			}
		}
		menuListener.fragment.app.refreshUnread();
		menuListener.fragment.loadConversations();

		dialog.dismiss();
	}
}
