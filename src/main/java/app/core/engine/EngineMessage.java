/*
 * A plain field holder with no behaviour; it is filled in directly and handed on through
 * EngineCallback.onMessage.
 */
package app.core.engine;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One message from the engine, as MyHeartEngine.onEngineDataRcvParse builds it from a packet: the
 * command name and its data, parsed as a JSON object and/or a JSON array (whichever form the data
 * has; the other stays null).
 */
public class EngineMessage {
    public String cmd;
    public JSONObject data;
    public JSONArray array;
}
