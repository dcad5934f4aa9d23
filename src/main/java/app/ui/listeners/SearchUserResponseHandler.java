/*
 * Parses a user search reply into User objects and adds them to the search activity's results. It
 * then, on the UI thread, hides the keyboard, refreshes the adapter and hides both progress views.
 * An empty page adds bottom padding, and an empty first page also shows the no-results background.
 */
package app.ui.listeners;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.chat.JsonResponseCallback;
import app.channel.model.User;
import app.media.Notification;
import tv.ip.my.activities.MySearchUserList;
import tv.ip.school.box.R;

public class SearchUserResponseHandler extends JsonResponseCallback {

    public final MySearchUserList activity;

    public SearchUserResponseHandler(MySearchUserList activity) {
        this.activity = activity;
    }

    @Override
    public void onResponseSuccess(final Object response, Notification.NotificationType type) throws JSONException {
        // A missing or non-array body throws JSONException out of this method.
        JSONArray body = ((JSONObject)response).getJSONArray("body");
        User user;
        if (body == null)
            return;
        for (int i = 0; i < body.length(); i++) {
            try {
                // Each entry is parsed on its own, so one without a nick is logged and skipped
                // while the rest continue.
                JSONObject groupInfoObj = body.getJSONObject(i);
                if (groupInfoObj != null) {
                    user = new User(groupInfoObj.getString("nick"));
                    if (groupInfoObj.has("name")) {
                        user.name = groupInfoObj.getString("name");
                    } else {
                        // The name falls back to the nick; for example, {"nick":"u1"} gives the
                        // name "u1".
                        user.name = user.nick;
                    }
                    if (groupInfoObj.has("avatar_id")) {
                        user.avatarId = groupInfoObj.getString("avatar_id");
                    }
                    // While searchIdle is set, parsed users are discarded, but the UI refresh
                    // below still runs.
                    if (!activity.searchIdle)
                        activity.searchResults.add(user);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d("EARCHLOG", "requestUserQuery: onSuccess: response != null");
        activity.runOnUiThread(new Runnable() {

            public void run() {
                if(body.length() == 0) {
                    Log.d("EARCHLOG", "requestUserQuery: onSuccess: length == 0");
                    // 16 dp in pixels; at density 2.0 this is 32.
                    activity.listView.setPadding(0, 0, 0, (int)(16 * activity.getResources().getDisplayMetrics().density));
                    // The no-results view appears only for page 0; empty later pages just get the
                    // padding.
                    if (activity.page == 0) {
                        Log.d("EARCHLOG", "requestUserQuery: onSuccess: length == 0 && page == 0");
                        activity.searchBg.setVisibility(View.VISIBLE);
                        activity.searchBgText.setText(activity.getResources().getString(R.string.search_view_no_result));
                        activity.searchBgImage.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.ic_error_outline_black_big));
                    }
                }
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(activity.searchInput.getWindowToken(), 0);
                activity.adapter.notifyDataSetChanged();
                activity.progress.setVisibility(View.GONE);
                activity.progressBottom.setVisibility(View.GONE);
            }
        });
    }
}
