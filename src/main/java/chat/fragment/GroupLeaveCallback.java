/*
 * Handles the reply to a group request issued from the conversation list. On success it resets the
 * group's conversation entry, stores a local chat message under the user's own nickname, and posts
 * that message as a notification. On error it only resets the conversation entry.
 */
package chat.fragment;

import android.util.Log;

import java.util.Locale;

import org.json.JSONException;

import app.chat.AppContext;
import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.media.Notification.NotificationType;
import app.channel.model.ChatMessage;

import tv.ip.school.box.R;

public class GroupLeaveCallback extends JsonResponseCallback {
    public final ConversationListFragment fragment;
    public final String groupId;
    public GroupLeaveCallback(ConversationListFragment fragment, String groupId) {
        this.fragment = fragment;
        this.groupId = groupId;
    }
    @Override
    public void onResponseSuccess(Object body, NotificationType notificationType) throws JSONException {
        if (AppContext.debugEnabled)
            Log.d("ConversationListFrag", "updateGroup: onSuccess: " + body.toString());
        fragment.app.updateConversation(groupId, null);
        // Joins three localized strings with single spaces under the default locale; strings A, B
        // and C give "A B C".
        String name = String.format(Locale.getDefault(),"%s %s %s", fragment.getString(R.string.you), fragment.getString(R.string.leave), fragment.getString(R.string.of_group));
        ChatMessage newMsg = new ChatMessage();
        // The message is stamped with server time and addressed to the group id as a group
        // message.
        newMsg.timestamp = AppContext.instance.getServerTime();
        newMsg.direction = 1;
        newMsg.message = name;
        newMsg.mediaType = 9;
        newMsg.isGroup = true;
        newMsg.targetUser = groupId;
        newMsg.sender = fragment.app.getNickname();
        newMsg.timestamp = AppContext.instance.getServerTime();
        // The message is saved before it is posted, so the notification refers to a message
        // already in the database.
        newMsg.saveToDatabase();

        fragment.app.postNotification(newMsg.toNotification());
    }
    @Override
    public void onRequestError(RequestException exception, Object body, NotificationType notificationType) {
        fragment.app.updateConversation(groupId, null);
    }
}
