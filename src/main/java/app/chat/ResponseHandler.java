/*
 * Applies a join-group reply to the local database and reports the outcome to every controller
 * listener. onResponseSuccess reads the group from the body, merges it into any stored copy and
 * saves it with its member nicks. Errors from JsonResponseCallback arrive at onRequestError
 * instead. Both paths end in notifyJoined, except when the body lacks a required field: the
 * JSONException is then only logged, and the listeners hear nothing.
 */
package app.chat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.channel.model.GroupInfo;
import app.database.ChatDatabase;
import app.media.Notification;

/**
 * Reply to joining a group by its invite link (NOTIFICATION_JOIN_GROUP): the group in the body is
 * stored and the listeners open its chat (onJoinedGroup with its id); a rejected token reaches
 * them as onJoinedGroup(null).
 */
public class ResponseHandler extends JsonResponseCallback {

    public final AppContext appContext;

    public ResponseHandler(AppContext appContext) {
        this.appContext = appContext;
    }

    @Override
    public void onResponseSuccess(Object response, Notification.NotificationType type) throws JSONException {
        JSONObject body = ((JSONObject) response).getJSONObject("body");
        // An existing row is reused, so an avatar already stored survives a reply that has no
        // avatar_id.
        GroupInfo group = ChatDatabase.instance.getGroup(body.getString("id"));
        if (group == null) {
            group = new GroupInfo();
        }
        group.id = body.getString("id");
        group.name = body.optString("name", group.id);
        if (body.has("avatar_id")) {
            group.avatarId = body.getString("avatar_id");
        }
        // Only the presence of the key counts, so "broadcast": false still sets broadcast mode.
        group.broadcastMode = body.has("broadcast");
        group.locked = false;
        List<String> members = new ArrayList<>();
        JSONArray array = body.optJSONArray("members");
        for (int i = 0; array != null && i < array.length(); i++) {
            // A member without "nick" throws, and the group is then not saved.
            members.add(array.getJSONObject(i).getString("nick"));
        }
        ChatDatabase.instance.saveGroupWithMembers(group, members);
        notifyJoined(group.id);
    }

    @Override
    public void onRequestError(RequestException error, Object response, Notification.NotificationType type) {
        // The base class logs the error before the listeners receive null.
        super.onRequestError(error, response, type);
        notifyJoined(null);
    }

    /** On the main thread, as the listeners show a dialog or start the chat. */
    public void notifyJoined(final String groupId) {
        appContext.mediaHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ControllerListener listener : appContext.controllerListeners) {
                    if (listener != null) {
                        listener.onJoinedGroup(groupId);
                    }
                }
            }
        });
    }
}
