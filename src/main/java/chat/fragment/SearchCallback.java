/*
 * Handles the server reply to one search request for a given filter and page. On success it takes
 * the reply's "body" array and posts a SearchSuccessTask to the main thread; on failure it posts a
 * SearchErrorTask. Both tasks work on the fragment this callback holds.
 */
package chat.fragment;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.media.AppLog;
import app.media.Notification;

public class SearchCallback extends JsonResponseCallback {

    public final ClassesListFragment fragment;
    /**
     * The query this request ran, kept for logging.
     */
    public final String filter;
    public final int page;

    public SearchCallback(ClassesListFragment fragment, String filter, int page) {
        this.fragment = fragment;
        this.filter = filter;
        this.page = page;
    }

    @Override
    public void onRequestError(RequestException request, Object errorMessage, Notification.NotificationType type) {
        AppLog.logError("ClassesListFragment", "getClassesList: onError: " + errorMessage);
        new Handler(Looper.getMainLooper()).post(new SearchErrorTask(SearchCallback.this));
    }

    @Override
    public void onResponseSuccess(Object o, Notification.NotificationType type) throws JSONException {
        // Search results arrive as a JSON array, unlike the room-list reply, whose body is an
        // object.
        JSONArray array = ((JSONObject) o).getJSONArray("body");
        AppLog.logDebug("ClassesListFragment", "searchClassesFromServices: onSuccess: filter: " + filter);
        AppLog.logDebug("ClassesListFragment", "searchClassesFromServices: " + array.toString());
        new Handler(Looper.getMainLooper()).post(new SearchSuccessTask(SearchCallback.this, array));
    }
}
