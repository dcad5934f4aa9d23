/*
 * Refreshes the caller's details on the incoming-call screen from a server reply. On success, if
 * the reply body is a JSON object, it parses a user from it and copies the display name and avatar
 * id into the activity's peer. It then updates the name view and the avatar on the UI thread. A
 * failure goes to the shared app context's error handler together with the peer.
 */
package app.ui.listeners;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import app.channel.model.BaseChat;
import app.channel.model.User;
import app.chat.AppContext;
import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.media.Notification.NotificationType;
import tv.ip.my.activities.MyIncomingCallActivity;

public class IncomingCallCallback extends JsonResponseCallback {
    
    public final MyIncomingCallActivity activity;
    
    public IncomingCallCallback(MyIncomingCallActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onRequestError(RequestException ex, Object response, NotificationType type) {
        
        // Show some info about the failure
        AppContext.instance.handleRequestError(ex, type, activity.peer);
    }
    
    @Override
    public void onResponseSuccess(Object json, NotificationType type) throws JSONException {
        JSONObject response = (JSONObject)json;
        // The body's runtime class is checked because it may not be an object; an array or a
        // string leaves the peer unchanged. If the body key is missing, get throws JSONException.
        Class<?> bodyClass = response.get("body").getClass();
        if (bodyClass == JSONObject.class) {
            JSONObject body = response.getJSONObject("body");
            
            BaseChat newPeer = User.fromJson(body);
            // The peer fields are changed on the callback thread before the view update is posted.
            activity.peer.name = newPeer.getDisplayName();
            activity.peer.avatarId = newPeer.avatarId;
            
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Update data of the peer
                    activity.nameView.setText(activity.peer.getDisplayName());
                    
                    // We can load the image directly from the URI
                    activity.avatarView.setImageURI(
                            Uri.parse(AppContext.instance.settings.getUserThumbUrl(activity.peer.nick))
                    );
                }
            });
            
        }
    }
}
