/*
 * Handles the reply to a group update request made from the conversation list. On success the
 * branch depends on notificationType: a member-property change clears the group's chat for the
 * user's own nickname, while group removal resets the conversation entry and stores a local
 * message under the user's nickname. That message is then posted as a notification and passed to
 * updateConversation. Any other type only logs. On error, the body is read as a JSON array of
 * field and cause entries; an id that is reported not found locks the group in the local database
 * and reloads the conversation list on the UI thread.
 */
package chat.fragment;

import android.util.Log;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.chat.AppContext;
import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.database.ChatDatabase;
import app.media.Notification.NotificationType;
import app.channel.model.ChatMessage;
import app.channel.model.GroupInfo;

import tv.ip.school.box.R;

public class GroupUpdateCallback extends JsonResponseCallback {
    public final ConversationListFragment fragment;
    public final GroupInfo group;
    public GroupUpdateCallback(ConversationListFragment fragment, GroupInfo group) {
        this.fragment = fragment;
        this.group = group;
    }
    @Override
    public void onResponseSuccess(Object body, NotificationType notificationType) throws JSONException {
        if (AppContext.debugEnabled)
            Log.d("ConversationListFrag", "updateGroup: onSuccess: " + body.toString());
        // Only these two notification types change anything; every other type falls through after
        // the debug log.
        if(notificationType == NotificationType.NOTIFICATION_CHANGE_GROUP_MEMBER_PROPERTY) {
            fragment.clearChat(group.id, fragment.app.getNickname());
        } else  if(notificationType == NotificationType.NOTIFICATION_REMOVE_GROUP) {
            // updateConversation runs with null first, and at the end again with the new message's
            // notification.
            fragment.app.updateConversation(group.id, null);
            // Three localized strings are joined with spaces under the default locale, in the same
            // way as the leave message.
            String name = String.format(Locale.getDefault(),"%s %s %s", fragment.getString(R.string.you), fragment.getString(R.string.removed), fragment.getString(R.string.the_group));
            ChatMessage newMsg = new ChatMessage();
            newMsg.timestamp = AppContext.instance.getServerTime();
            newMsg.direction = 1;
            newMsg.message = name;
            newMsg.mediaType = 9;
            newMsg.isGroup = true;
            newMsg.targetUser = group.id;
            newMsg.sender = fragment.app.getNickname();
            newMsg.timestamp = AppContext.instance.getServerTime();
            // The message is saved before both the notification and the conversation update are
            // built from it.
            newMsg.saveToDatabase();

            fragment.app.postNotification(newMsg.toNotification());
            fragment.app.updateConversation(group.id, newMsg.toNotification());
        }
    }
    @Override
    public void onRequestError(RequestException exception, Object body, NotificationType notificationType) {
        // The body must be a String holding a JSON array. A non-String body throws
        // ClassCastException and malformed JSON throws JSONException; both are caught below, so
        // nothing changes. For example, [{"field":"id","cause":"not found"}] locks the group.
        if (body!=null) {
            try {
                JSONArray array = new JSONArray((String) body);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    // Both keys must be present and match exactly; an entry missing either key or
                    // with another cause is skipped.
                    if (object.has("field") && object.has("cause") &&
                            (object.getString("cause").equals("not found")) &&
                            (object.getString("field").equals("id")))
                    {
                        // the group no longer exists on the server
                        ChatDatabase.instance.setGroupLocked(group.id, true);
                        try {
                            // Posts the reload to the UI thread. If the fragment has no activity,
                            // the call fails with a NullPointerException that is caught and
                            // logged. Each matching entry in the array triggers its own lock and
                            // reload.
                            fragment.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fragment.loadConversations();
                                }
                            });
                        } catch (Exception e) {e.printStackTrace();}
                    }
                }
            } catch (Exception e) {e.printStackTrace();}
        }
    }
}
