/*
 * Parses the server's answer, updates the client's playlist version, then passes result(json) to
 * the listener; subclasses change only result. Error answers go to the listener's onError as
 * given, and a timeout goes there as a new TimeoutResult.
 */
package app.core.base.stream;

import org.json.JSONObject;

import cloud.dortavo.ApiClient;
import cloud.dortavo.Command;
import cloud.dortavo.CommandHandler;
import cloud.dortavo.CommandResponse;
import cloud.dortavo.ResponseListener;
import cloud.dortavo.TimeoutResult;

/**
 * Answer to PLAYLISTS LISTFILES: {"version": n, "files": [{"id", "name", "order", "duration"}]}.
 * The listener gets the files in playlist order; the client keeps the version.
 */
public class ListFilesHandler extends CommandHandler {
    public final ApiClient controller;
    public final ResponseListener callback;

    public ListFilesHandler(ApiClient controller, ResponseListener callback) {
        this.controller = controller;
        this.callback = callback;
    }

    @Override
    public void onResponse(Command request, String message) {
        try {
            JSONObject json = new JSONObject(message);
            // A missing or non-numeric version keeps the previous one. The version is stored
            // before the listener runs.
            controller.playlistVersion = json.optLong("version", controller.playlistVersion);
            callback.onSuccess(result(json));
        } catch (Exception e) {
            // Unparseable JSON or an exception thrown by the listener is only printed; the
            // listener then gets neither onSuccess nor onError.
            e.printStackTrace();
        }
    }

    /** What the listener gets from the answer: the playlist's files. */
    public Object result(JSONObject json) {
        // optJSONArray gives null when "files" is missing or not an array, and that null is passed
        // to ApiClient.items as it is.
        return ApiClient.items(json.optJSONArray("files"));
    }

    @Override
    public void onError(Command request, CommandResponse result) {
        callback.onError(result);
    }

    @Override
    public void onTimeout() {
        callback.onError(new TimeoutResult());
    }
}
