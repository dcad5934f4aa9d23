/*
 * Handles the server reply to one room-list page request and hands the result to the main thread,
 * as a LoadSuccessTask holding the reply's "body" object or as a LoadErrorTask on failure.
 */
package chat.fragment;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.media.AppLog;
import app.media.Notification;

public class LoadCallback extends JsonResponseCallback {

    public final ClassesListFragment fragment;
    /**
     * Page index of the request, which LoadSuccessTask uses to choose between refill and append.
     */
    public final int page;

    public LoadCallback(ClassesListFragment fragment, int page) {
        this.fragment = fragment;
        this.page = page;
    }

    @Override
    public void onRequestError(RequestException request, Object errorMessage, Notification.NotificationType type) {
        AppLog.logError("ClassesListFragment", "getClassesList: onError: " + errorMessage);
        new Handler(Looper.getMainLooper()).post(new LoadErrorTask(LoadCallback.this));
    }

    @Override
    public void onResponseSuccess(Object o, Notification.NotificationType type) throws JSONException {
        // If "body" is missing or is not an object, getJSONObject throws JSONException out of this
        // method before any task is posted.
        JSONObject json = ((JSONObject) o).getJSONObject("body");
        new Handler(Looper.getMainLooper()).post(new LoadSuccessTask(LoadCallback.this, json));
    }

}
