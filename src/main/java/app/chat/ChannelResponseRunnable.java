/*
 * Runs on the main thread and passes a channel-list body to the AppContext's
 * channelListController, together with the request it answers. The body has already been checked
 * by ChannelListCallback and is known to be a JSON object.
 */
package app.chat;

import app.client.core.controller.ChannelListController;
import app.ui.channel.ChannelRequest;
import org.json.JSONObject;

public class ChannelResponseRunnable implements Runnable
{
    public final ChannelListCallback callback;
    public final JSONObject body;

    public ChannelResponseRunnable(ChannelListCallback callback, JSONObject body)
    {
        this.callback = callback;
        this.body = body;
    }

    public void run()
    {
        ChannelListController controller = callback.appContext.channelListController;
        ChannelRequest request = callback.request;

        // The controller takes text, so the parsed object is serialised back with toString.
        controller.handleResponseHttp(request , body.toString());
    }
}
