/*
 * Single-method contract for items that render themselves as a JSONObject, the element type of
 * ChatRequest.pendingFiles.
 */
package app.chat.request;

import org.json.JSONObject;

public interface JsonSource {
    JSONObject toJson();
}
