/*
 * Holds one request to a remote service: the service and command, a request id and timestamp, the
 * handler to call back and optional named parameters. describe turns it into a single log line.
 * RefreshPendingTask logs that line and uses timestamp and handler to time the request out.
 */
package cloud.dortavo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Command {

	public ServiceType target;
	public CommandType type;
	public String label = "";
	/** The service nick the command is sent to. */
	public String origin;
	public String activeState = "active";
	public String failState = "";
	public long requestId;
	public long timestamp;
	public CommandHandler handler;
	public Map<String,Object> params;

	/**
	 * Creates the map on first use; a repeated name overwrites the earlier value.
	 */
	public void putParam(String name, Object value) {
		if (params == null) {
			params = new HashMap<>();
		}
		params.put(name, value);
	}
	
	/**
	 * target and type must be set, or toString and the switch throw NullPointerException. Example:
	 * PLAYER, PLAY, requestId 7 and an empty label give "PLAYER PLAY 7  active ". RECORDER and
	 * unlisted types add no state.
	 */
	public String describe() throws NullPointerException {
		String result = "";
		result = result.concat(target.toString()).concat(" ");
		result = result.concat(type.toString()).concat(" ");
		result = result.concat(String.valueOf(requestId)).concat(" ");
		result = result.concat(label).concat(" ");
		switch (target) {
			case PLAYER:
				switch (type) {
					case PLAY:
						result = result.concat(activeState).concat(" ");
						break;
				}
				break;
			case FILES:
				switch (type) {
					case DELETE:
					case SET:
						result = result.concat(failState).concat(" ");
						break;
				}
				break;
			case PLAYLISTS:
				switch (type) {
					case ADDFILE:
					case ADDFILES:
					case DELETE:
					case GET:
					case LISTFILES:
					case SETFILE:
					case RMFILE:
					case RMFILES:
						result = result.concat(activeState).concat(" ");
						break;
				}
				break;
		}
		if (params != null) {
			result = result.concat(":");
			result = result.concat(getParamsString());
		}
		return result;
	}

	/**
	 * Each entry becomes key=value plus a space, with String values quoted. Order follows HashMap
	 * iteration, and a null value throws.
	 */
	private String getParamsString() {
		String result = "";
		final Map<String, Object> data = this.params;
		if (data != null) {
			final Iterator<String> i = data.keySet().iterator();
			while (i.hasNext()) {
				final String key = i.next();
				result = result.concat(key).concat("=");
				final Object value = data.get(key);
				if (value instanceof String) {
					result = result.concat("\"").concat((String)value).concat("\"");
				} else {
					result = result.concat(value.toString());
				}
				result = result.concat(" ");
			}
		}
		return result;
	}

}
