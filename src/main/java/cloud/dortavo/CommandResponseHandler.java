/*
 * Turns a reply holding a JSON array of file objects into MediaUploadItem entries. It hands them,
 * followed by the items already in controller.items, to the wrapped ResponseListener. Errors and
 * timeouts go to the same listener's onError, a timeout as a TimeoutResult.
 */
package cloud.dortavo;

import app.channel.model.MediaUploadItem;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommandResponseHandler extends CommandHandler {

	public final ApiClient controller;
	public final ResponseListener callback;

	public CommandResponseHandler(ApiClient controller, ResponseListener callback) {
		this.controller = controller;
		this.callback = callback;
	}

	@Override
	public void onResponse(Command request, String message) {
		final long curTs = System.currentTimeMillis();
		final long reqTs = request.timestamp;

		try {
			JSONArray jsonArray = new JSONArray(message);
			final List<MediaUploadItem> newFiles = new ArrayList<>();
			for (int i = 0; i < jsonArray.length(); i++) {
				final JSONObject jo = jsonArray.getJSONObject(i);
				final MediaUploadItem item = new MediaUploadItem();
				// The opt getters never throw on a missing key; they give "", 0 or false, so a
				// sparse object still yields an item.
				item.path = jo.optString("id");
				item.name = jo.optString("name");
				item.duration = jo.optInt("duration");
				item.order = jo.optInt("order");
				item.kind = MediaUploadItem.MediaKind.UNKNOW;
				item.state = MediaUploadItem.UploadState.CLS_SAVED;
				item.createdAt = controller.timeSource.now();
				item.selected = jo.optBoolean("added");
				newFiles.add(item);
			}
			// Parsed entries come first: 2 parsed plus 3 existing give a list of 5, with the
			// parsed ones at indexes 0 and 1.
			newFiles.addAll(controller.items);
			callback.onSuccess(newFiles);
		} catch (Exception e) {
			// Malformed JSON or a non-object element ends parsing, and the listener gets an empty
			// failure response instead of a partial list.
			e.printStackTrace();
			callback.onError(new CommandResponse());
		}
	}

	@Override
	public void onError(Command request, CommandResponse result) {
		final long curTs = System.currentTimeMillis();
		final long reqTs = request.timestamp;

		callback.onError(result);
	}
	
	@Override
	public void onTimeout() {
		callback.onError(new TimeoutResult());
	}

}
