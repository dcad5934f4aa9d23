/*
 * Handles the HTTP reply to a channel-list request and sorts it into one of three outcomes: error,
 * empty first page, or a body to process. Each outcome is wrapped in a Runnable and posted to a
 * Handler on the main looper, so listener and controller code runs on the main thread rather than
 * on the network callback's thread. The runnables read the request and AppContext back from this
 * callback's public fields.
 */
package app.chat;

import android.os.Handler;

import app.media.Notification;
import app.ui.channel.ChannelRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the context and the request so that the posted runnables can reach the listener and the
 * controller.
 */
public class ChannelListCallback extends JsonResponseCallback
{
    public final AppContext appContext;
    public final ChannelRequest request;

    public ChannelListCallback(AppContext appContext , ChannelRequest request)
    {
        this.appContext = appContext;
        this.request = request;
    }

    @Override
    public void onRequestError(RequestException requestException , Object body , Notification.NotificationType type)
    {
        // Any request error, whatever its body or notification type, ends as ChannelErrorRunnable.
        new Handler(appContext.context.getMainLooper()).post(new ChannelErrorRunnable(this));
    }

    @Override
    public void onResponseSuccess(Object retVal , Notification.NotificationType notificationType) throws JSONException
    {
        JSONObject result = (JSONObject) retVal;

        // A body that is not a JSON object is reported to the listener as an error.
        if(result.get("body").getClass() == JSONObject.class)
        {
            JSONObject body = result.getJSONObject("body");

            // Only page 0 counts as empty. For example, page 0 with "channels": [] posts
            // ChannelEmptyRunnable, but page 2 with [] still goes to ChannelResponseRunnable. A
            // missing "channels" key throws JSONException out of this method.
            if(request.page == 0 && body.getJSONArray("channels").length() == 0)
            {
                new Handler(appContext.context.getMainLooper()).post(new ChannelEmptyRunnable(this));
                // Returning here stops the response runnable from also being posted for the empty
                // page.
                return;
            }

            new Handler(appContext.context.getMainLooper()).post(new ChannelResponseRunnable(this , body));
        }
        else
        {
            new Handler(appContext.context.getMainLooper()).post(new ChannelErrorRunnable(this));
        }
    }
}
