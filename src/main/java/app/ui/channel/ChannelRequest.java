/*
 * Holds one request for a page of the channel list. The constructor only stores its four arguments
 * in final fields, and the listener is the hook to call when the page cannot be had.
 */
package app.ui.channel;

/**
 * One page of the channel list asked of the server for a category (and, for the "search"
 * category, a query). The listener hears when the page could not be had.
 */
public class ChannelRequest {

    public interface Listener {
        void onFailed();
    }

    public final String category;
    /**
     * The query is stored as given, with no null check.
     */
    public final String query;
    /**
     * The page number is stored unchecked; no range is enforced here.
     */
    public final int page;
    public final Listener listener;

    public ChannelRequest(String category, String query, int page, Listener listener) {
        this.category = category;
        this.query = query;
        this.page = page;
        this.listener = listener;
    }
}
