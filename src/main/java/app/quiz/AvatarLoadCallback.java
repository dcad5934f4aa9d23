/*
 * Handles the reply to a basic profile request made for one row of the quiz winner list. It copies
 * the returned display name into the same User object that the result list holds, then asks the
 * list adapter to redraw on the UI thread.
 */
package app.quiz;

import android.util.Log;

import app.chat.JsonResponseCallback;
import app.channel.model.User;
import app.media.Notification.NotificationType;

import org.json.JSONException;
import org.json.JSONObject;

public class AvatarLoadCallback extends JsonResponseCallback {

    public final QuizResultFragment fragment;
    public final User user;

    public AvatarLoadCallback(QuizResultFragment QuizResultFragment, User user) {
        this.fragment = QuizResultFragment;
        this.user = user;
    }


    @Override
    public void onResponseSuccess(Object obj, NotificationType type) throws JSONException {
        Log.d("QUIZLOG", "loadUserAvatar: onSuccess" + this.user.nick);
        JSONObject response = (JSONObject) obj;
        // Only an object body is parsed; any other body type leaves the user unchanged and
        // triggers no redraw.
        if (response.get("body").getClass() == JSONObject.class) {
            User fromJson = User.fromJson(response.getJSONObject("body"));
            this.user.name = fromJson.getDisplayName();
            Log.d("QUIZLOG", "loadUserAvatar: Name from Services: " + this.user.getDisplayName());
            try {
                // The reply can arrive after the screen is gone, so the redraw is skipped when
                // there is no activity or the activity is finishing.
                if (this.fragment.getActivity() != null && !this.fragment.getActivity().isFinishing()) {
                    this.fragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AvatarLoadCallback.this.fragment.adapter.notifyDataSetChanged();
                            } catch (Exception ignored) {

                            }
                        }
                    });
                }
            } catch (Exception ignored) {

            }
        }
    }

}
