/*
 * Builds the request path for a category and page, sends it through servicesController, and folds
 * each parsed reply into state, copying non-search lists into ChannelBackup. loadPage and
 * handleResponseHttp are the two halves of one exchange. The ChannelRequest built in loadPage
 * returns with the reply, and its category and page decide whether the reply is kept, replaces the
 * list or is appended to it. A failure in either half ends in notifyLoaded(false).
 */
package app.client.core.controller;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.channel.model.ChannelEntry;
import app.chat.AppContext;
import app.chat.ChannelListCallback;
import app.chat.ControllerListener;
import app.media.AppLog;
import app.media.Notification;
import app.ui.channel.ChannelRequest;

/**
 * Fetches the channel list of a category from the server (GET /device/{id}/channel with the
 * category, the page and, for "search", the query) and keeps it in a ChannelListState. Replies
 * arrive through ChannelListCallback on the main thread; the screens are told through their
 * listeners' onOnlineChanged, which the main screen hands to the channels tab.
 */
public class ChannelListController {

    public final AppContext app;
    public final ChannelListState state = new ChannelListState();

    public ChannelListController(AppContext app) {
        this.app = app;
    }

    public ChannelListState getState() {
        return state;
    }

    /** Asks for the first page of the category's channels. */
    public void loadCategory(String category) {
        loadPage(category, 0);
    }

    /** Asks for one page (0 first) of the category's channels; later pages are added to the list. */
    public void loadPage(String category, int page) {
        // Only the search category sends a query, and it is read from app.searchText at the moment
        // of the request.
        final String query = "search".equalsIgnoreCase(category) ? app.searchText : null;
        ChannelRequest request = new ChannelRequest(category, query, page, new ChannelRequest.Listener() {
            @Override
            public void onFailed() {
                notifyLoaded(false);
            }
        });
        String deviceId = app.servicesController.deviceId;
        // For example, device d1, page 2 and category "top news" give
        // /device/d1/channel?page=2&category=top%20news; a null category sends no category
        // parameter.
        StringBuilder path = new StringBuilder("/device/").append(deviceId).append("/channel?page=").append(request.page);
        if (category != null) {
            path.append("&category=").append(Uri.encode(category));
        }
        if (query != null) {
            path.append("&q=").append(Uri.encode(query));
        }
        String sent = app.servicesController.sendRequestWithSequence(path.toString(),
                Notification.NotificationType.NOTIFICATION_CHANNEL_LIST, new ChannelListCallback(app, request));
        if (sent == null || sent.isEmpty()) {
            // Without credentials nothing was sent: the list is redrawn from what is kept.
            notifyLoaded(false);
        }
    }

    /** A page of the reply body {channels: [...]}: page 0 replaces the list, later pages add to it. */
    public void handleResponseHttp(ChannelRequest request, String json) {
        // The reply is parsed into a local list first, so a malformed reply changes neither state
        // nor ChannelBackup.
        List<ChannelEntry> received = new ArrayList<>();
        try {
            JSONObject body = new JSONObject(json);
            // Categories are applied before the channel array is read, so they update even when a
            // later parse step fails.
            app.setCategories(body.optJSONArray("categories"));
            JSONArray channels = body.getJSONArray("channels");
            for (int i = 0; i < channels.length(); i++) {
                JSONObject item = channels.getJSONObject(i);
                // order defaults to the item's index in the reply, and category falls back to
                // title and then to name.
                ChannelEntry entry = new ChannelEntry(item.getString("name"), item.optString("topic", ""),
                        item.optInt("order", i), item.optInt("type", 0), item.optInt("id", 0),
                        item.optString("category", item.optString("title", item.getString("name"))));
                entry.description = item.optString("description", "");
                entry.tags = item.optString("tags", "");
                entry.featuredId = item.optString("featured_id", "");
                entry.lastTimestamp = item.optLong("last_ts", 0L);
                received.add(entry);
            }
        } catch (JSONException e) {
            AppLog.logException(e);
            request.listener.onFailed();
            return;
        }
        // A late reply for a category the user has left since is dropped: the list shows the one picked.
        String current = app.currentCategory == null || app.currentCategory.isEmpty() ? app.defaultCategory : app.currentCategory;
        // A request without a category is always kept.
        if (request.category != null && !request.category.equalsIgnoreCase(current)) {
            return;
        }
        if (request.page == 0) {
            state.channels.clear();
            // A first page also resets the saved scroll position along with the list.
            state.scrollPosition = 0;
        }
        state.channels.addAll(received);
        if (!"search".equalsIgnoreCase(request.category)) {
            if (request.page == 0) {
                // Search results never reach the backup, so it keeps the last browsed category.
                ChannelBackup.entries.clear();
            }
            ChannelBackup.entries.addAll(received);
        }
        notifyLoaded(request.page == 0);
    }

    /**
     * scrollTop is true only for an accepted first page; failures always pass false.
     */
    public void notifyLoaded(boolean scrollTop) {
        for (ControllerListener listener : app.controllerListeners) {
            listener.onOnlineChanged(scrollTop);
        }
    }
}
