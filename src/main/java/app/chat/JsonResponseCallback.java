/*
 * Turns every OkHttp outcome into one call to onResponseSuccess or onRequestError, or into a log
 * line when a subclass fails. onResponse reads the whole body and closes the response before
 * parsing, so subclasses only ever see parsed data. The HTTP status then chooses the path, and
 * typeOf recovers the request's tag on both paths.
 */
package app.chat;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.media.AppLog;
import app.media.Notification.NotificationType;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * OkHttp callback for the JSON backend. The request's tag is its NotificationType. A 2xx reply is
 * parsed (JSONObject or JSONArray) and handed to onResponseSuccess; a failed call, a non-2xx reply
 * or a body that does not parse goes to onRequestError with a RequestException and what the reply
 * held. Both run on OkHttp's thread.
 */
public abstract class JsonResponseCallback implements Callback {

    public abstract void onResponseSuccess(Object response, NotificationType type) throws JSONException;

    /**
     * The default only logs; a subclass that overrides it can call super to keep that log line.
     */
    public void onRequestError(RequestException error, Object response, NotificationType type) {
        AppLog.logError("JsonResponseCallback", type + ": " + error.code + " " + error.message);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // No response arrived, so the code is 0 and there is neither a payload nor a body.
        onRequestError(new RequestException(0, e.toString(), null), null, typeOf(call));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        NotificationType type = typeOf(call);
        int code = response.code();
        String text;
        ResponseBody responseBody = response.body();
        try {
            text = responseBody == null ? "" : responseBody.string();
        } finally {
            // This runs in finally, so the connection is released even when reading the body
            // throws.
            response.close();
        }

        Object json;
        try {
            // nextValue can also return a string, number or boolean for a bare JSON value, and
            // that value reaches the branches below unchanged.
            json = new JSONTokener(text).nextValue();
        } catch (JSONException e) {
            // An empty or non-JSON body: the message is the parser's ("...End of input at character 0 of ").
            onRequestError(new RequestException(code, e.toString(), null), text, type);
            return;
        }

        if (response.isSuccessful()) {
            try {
                onResponseSuccess(json, type);
            } catch (JSONException e) {
                // A JSONException thrown by a subclass is only logged, and onRequestError is not
                // called.
                AppLog.logException(e);
            }
            return;
        }

        // The error body lists {field, cause, value} objects, under "errors" or as the body itself.
        Object payload = null;
        if (json instanceof JSONObject) {
            JSONArray errors = ((JSONObject) json).optJSONArray("errors");
            // For example, {"errors":[{"field":"name"}]} gives the payload [{"field":"name"}]; an
            // object without errors, or a bare value, leaves the payload null.
            if (errors != null) payload = errors.toString();
        } else if (json instanceof JSONArray) {
            payload = json.toString();
        }
        onRequestError(new RequestException(code, response.message(), payload), json, type);
    }

    private static NotificationType typeOf(Call call) {
        Object tag = call.request().tag();
        // This is null when the request was built without a NotificationType tag.
        return tag instanceof NotificationType ? (NotificationType) tag : null;
    }
}
