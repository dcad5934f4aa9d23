/*
 * Reuses ListFilesHandler's parsing, version update and error paths; only the value passed to the
 * listener differs.
 */
package app.core.base.stream;

import org.json.JSONObject;

import cloud.dortavo.ApiClient;
import cloud.dortavo.ResponseListener;

/**
 * Answer to PLAYLISTS SETFILE: the moved file {"id", "name", "order", "duration"} and the new
 * playlist "version" (kept as ListFilesHandler keeps it).
 */
public class SetFileHandler extends ListFilesHandler {

    public SetFileHandler(ApiClient controller, ResponseListener callback) {
        super(controller, callback);
    }

    @Override
    public Object result(JSONObject json) {
        // Converts the whole answer object, not a "files" array.
        return ApiClient.item(json);
    }
}
