/*
 * Parses a push payload's JSON into a top-level target and body, plus a nested action whose type
 * is read from a string.
 */
package app.channel.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage {

    public PushAction action;

    public String target;

    public String body;

    /**
     * Throws JSONException when the text is not a JSON object; a missing target or body becomes an
     * empty string.
     */
    public PushMessage(String messageJson) throws JSONException {

        JSONObject jsonMessage = new JSONObject(messageJson);

        action = new PushAction(jsonMessage.optJSONObject("action"));

        target = jsonMessage.optString("target", "");
        body = jsonMessage.optString("body", "");
    }

    public static class PushAction {

        public ActionType type;

        public String target;

        public String body;

        public PushAction(JSONObject jsonAction) {

            // With no action object every field stays null, type included, so callers cannot rely
            // on type being Unknown.
            if (jsonAction != null) {

                body = jsonAction.optString("body", "");
                target = jsonAction.optString("target", "");

                String _type = jsonAction.optString("type", "");

                // Matching ignores case, so "LINK" maps to link; any other text, empty included,
                // maps to Unknown.
                if (_type.equalsIgnoreCase("link")) {

                    type = ActionType.link;
                } else if (_type.equalsIgnoreCase("message")) {

                    type = ActionType.message;
                } else {
                    type = ActionType.Unknown;
                }
            }
        }
    }

    public enum ActionType {

        Unknown,
        message,
        link
    }

    public enum TargetType {

        Channel,
        User
    }
}
