/*
 * Declares items that serialize to JSON and expose a key, an avatar id and an enabled flag.
 */
package app.channel.model;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonConvertible
{
    JSONObject toJson()  throws JSONException;
    String     getKey()  throws JSONException;
    String     getAvatarId();
    boolean    isEnabled();
}
