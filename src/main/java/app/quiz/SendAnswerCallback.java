package app.quiz;

import android.util.Log;

import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.media.Notification;

import org.json.JSONException;

/**
 * Only logs the answer result; the fragment passed in is not kept.
 */
public class SendAnswerCallback extends JsonResponseCallback {

    public SendAnswerCallback(QuizQuestionFragment fragment) {}

    @Override
    public void onResponseSuccess(Object data, Notification.NotificationType type) throws JSONException {
        String vTag = "QUIZLOG";
        Log.d(vTag, "QuizQuestionFragment sendAnswer onSuccess");
    }

    @Override
    public void onRequestError(RequestException exception, Object data, Notification.NotificationType type) {
        String vTag = "QUIZLOG";
        Log.d(vTag, "QuizQuestionFragment sendAnswer onError");
    }
}
