/*
 * Holds only state and one helper. The two prefixes are fixed strings, fragments is a mutable map
 * of maps filled per packet sequence, and toJson turns text into a JSONObject without throwing.
 */
package app.core.engine;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * What MyHeartEngine needs to read the engine's data packets: the two packet prefixes (a packet
 * whose JSON carries its data under "data", and one whose whole JSON object is the data), the
 * fragments of split packets collected per sequence number (seq -> subseq -> part), and the JSON
 * reading.
 */
public class PacketDecoder {
    public final String prefix = "MYHEART:";
    public final String jsonPrefix = "MYHEART_JSON:";

    public final Map<String, Map<String, String>> fragments = new HashMap<>();

    /**
     * @return the JSON object in the text, or null when the text is null or not a JSON object.
     */
    public JSONObject toJson(String text) {
        if (text == null) {
            return null;
        }
        try {
            // Text holding a JSON array rather than an object also fails here and yields null.
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }
}
