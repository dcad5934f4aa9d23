/*
 * Receives the reply to the use-life request sent from EliminatedFragment. An error shows a toast
 * and logs the message; a success spends one life in the controller, marks the user as playing
 * again and calls listener.showError("quiz_view").
 */
package app.quiz;

import android.util.Log;
import android.widget.Toast;

import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.media.Notification;

import org.json.JSONException;
import org.json.JSONObject;

public class UseLifeCallback extends JsonResponseCallback {

    public final EliminatedFragment quizFragment;

    public UseLifeCallback(EliminatedFragment fragment) {
        super();
        this.quizFragment = fragment;
    }

    @Override
    public void onRequestError(RequestException error, Object data, Notification.NotificationType type) {

        try {
            // The toast is posted to the UI thread through the activity; a detached fragment has
            // no activity, so none is shown.
            if (quizFragment.getActivity() != null)
                quizFragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Toast.makeText(quizFragment.getContext(), "Ocorreu um erro! Tente novamente!", Toast.LENGTH_LONG).show();
                        } catch (Exception e) {

                        }
                    }
                });

            Log.e("QUIZLOG", "useLive error: " + error.message);
            // A null data makes toString throw, which the outer catch swallows after the first log
            // line.
            Log.e("QUIZLOG", "useLive response: " + data.toString());
        } catch (Exception e) {

        }

    }

    @Override
    public void onResponseSuccess(Object data, Notification.NotificationType type) throws JSONException {
        JSONObject response = (JSONObject) data;
        JSONObject body = response.optJSONObject("body");

        QuizController controller = quizFragment.controller;
        if (controller != null) {
            // Marks the life as spent: usedLifes stops EliminatedFragment from sending again and,
            // on a rebuilt screen, can select the already-used message.
            controller.lifes = controller.lifes - 1;
            controller.playing = true;
            controller.usedLifes = true;
        }
        try {
            // optJSONObject returns null when there is no "body" object, and the resulting
            // exception is ignored.
            Log.d("QUIZLOG", "useLive response: " + body.toString());
        } catch (Exception e) {

        }


        QuizController.QuizView listener = quizFragment.listener;
        if (listener != null) listener.showError("quiz_view");
    }
}
