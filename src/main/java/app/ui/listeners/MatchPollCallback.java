/*
 * Handles the response to a match poll for the current channel. An expiry time in the response
 * clears the channel's stored poll and, unless the activity is finishing, shows the
 * expired-matches dialog. Otherwise it collects match nicks, registering each with AppContext, and
 * drops nicks already liked or disliked. It then tells the activity on the UI thread whether any
 * match remains, clearing the stored poll when none does. Errors are only logged.
 */
package app.ui.listeners;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.chat.AppContext;
import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.database.ChatDatabase;
import app.media.AppLog;
import app.media.Notification;

public class MatchPollCallback extends JsonResponseCallback {
	
	public final BaseActivity activity;
	public final String nick;
	public final long requestTime;
	
	public MatchPollCallback(BaseActivity activity, String nick, long requestTime) {
		this.activity = activity;
		this.nick = nick;
		this.requestTime = requestTime;
	}
	
	@Override
	public void onRequestError(RequestException error, Object data, Notification.NotificationType notificationType) {
		try {
			AppLog.log("POLLLOG", data.toString());
		} catch (Exception ee) {
			// do nothing
		}
	}

	@Override
	public void onResponseSuccess(Object data, Notification.NotificationType notificationType) throws JSONException {
		try {
			AppLog.log("POLLLOG", data.toString());
		} catch (Exception ee) {
			// do nothing
		}
		// getJSONObject throws JSONException if body or data is missing, and that exception leaves
		// this method.
		JSONObject json = ((JSONObject)data).getJSONObject("body").getJSONObject("data");
		// An absent or zero expired_at means the poll has not expired.
		long expired_at = json.optLong("expired_at", 0);
		if (expired_at != 0) {
			ChatDatabase.instance.setChannelPoll(activity.appContext.channelId, 0, "");
			if (!activity.isFinishing()) {
				activity.runOnUiThread(new ExpiredMatchesDialog(activity));
			}
			return;
		}
		
		JSONArray matchesArray = json.optJSONArray("matches");
		JSONArray dislikes = json.optJSONArray("dislikes");
		JSONArray likes = json.optJSONArray("likes");
		ArrayList<String> matches = new ArrayList<>();
		if (matchesArray != null) {
			for (int i = 0; i < matchesArray.length(); ++i) {
				JSONObject matchesResult = matchesArray.getJSONObject(i);
				String matchesNick = matchesResult.getString("nick");
				AppContext.registerMatch(matchesNick);
				matches.add(matchesNick);
			}
		}
		// remove(Object) drops only the first equal entry, so a nick listed twice in matches keeps
		// one copy after one dislike.
		if (dislikes != null) {
			for (int i = 0; i < dislikes.length(); ++i) {
				String dislikeNick = dislikes.getString(i);
				matches.remove(dislikeNick);
			}
		}
		if (likes != null) {
			for (int i = 0; i < likes.length(); ++i) {
				String likeNick = likes.getString(i);
				matches.remove(likeNick);
			}
		}
		// Example: matches [a, b], dislikes [a] and likes [b] leave an empty list, so the poll is
		// cleared and onPollResult gets false.
		if (matches.size() > 0) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.onPollResult(nick, requestTime, true);
				}
			});
		} else {
			ChatDatabase.instance.setChannelPoll(activity.appContext.channelId, 0, "");
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.onPollResult(nick, requestTime, false);
				}
			});
		}
	}

}
