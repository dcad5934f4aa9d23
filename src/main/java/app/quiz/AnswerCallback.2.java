package app.quiz;

import android.util.Log;

import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.media.Notification;

import org.json.JSONException;

/**
 * Only logs the outcome of sending an answer; the fragment argument is not kept.
 */
public class AnswerCallback extends JsonResponseCallback {

    public AnswerCallback(QuestionFragment fragment) {

    }

    @Override
    public void onRequestError(RequestException error, Object data, Notification.NotificationType type) {
        Log.d("QUIZLOG", "QuizQuestionFragment sendAnswer onError");
    }

    @Override
    public void onResponseSuccess(Object data, Notification.NotificationType type) throws JSONException {
        Log.d("QUIZLOG", "QuizQuestionFragment sendAnswer onSuccess");
    }
}
