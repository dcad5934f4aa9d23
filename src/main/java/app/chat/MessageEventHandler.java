/*
 * Handles the server's reply to one sent chat message. On success it reads body.seq and
 * body.req_id and clears the request through controller.markRequestDone. It then calls
 * onAckReceived on each non-null listener. On a request error it calls onMessageSent on each
 * listener with the stored message's ids. Both paths lock controller.controllerListeners while
 * iterating.
 */
package app.chat;

import app.channel.model.ChatMessage;
import app.media.Notification;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageEventHandler extends JsonResponseCallback {

	public final AppContext controller;
	public final ChatMessage info;

	public MessageEventHandler(AppContext controller, ChatMessage info) {
		this.controller = controller;
		this.info = info;
	}

	@Override
	public void onRequestError(RequestException ex, Object content, Notification.NotificationType notificationType) {
		synchronized (controller.controllerListeners) {
			if (!controller.controllerListeners.isEmpty()) {
				for (ControllerListener listener : controller.controllerListeners) {
					if (listener != null) {
						listener.onMessageSent(info.sequence, info.sourceId);
					}
				}
			}
		}
	}

	@Override
	public void onResponseSuccess(Object content, Notification.NotificationType notificationType) throws JSONException {
		JSONObject jo = (JSONObject)content;
		// A reply without a body object, or without seq or req_id, throws JSONException before any
		// listener is told.
		JSONObject body = jo.getJSONObject("body");
		final long seq = body.getInt("seq");
		final long reqId = body.getLong("req_id");
		controller.markRequestDone(reqId);
		synchronized (controller.controllerListeners) {
			final List<ControllerListener> listeners = controller.controllerListeners;
			if (listeners != null && !listeners.isEmpty()) {
				for (ControllerListener listener : listeners) {
					if (listener != null) {
						listener.onAckReceived(seq, reqId);
					}
				}
			}
		}
	}
}
