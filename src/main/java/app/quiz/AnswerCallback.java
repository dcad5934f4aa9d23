/*
 * Handles the HTTP outcome of sending one poll answer. On success it clears the controller's
 * pending answer, records the chosen option on the stored question and sets the state to
 * QUESTION_ANSWERED. On error it parses the server's error list and, for status 0 or 500 and
 * above, resends through AnswerSendRetry while the question is still current. In both paths the
 * wrapped callback is notified afterwards, and any exception it throws is swallowed. An instance
 * built from a fragment has no controller and only logs.
 */
package app.quiz;

import android.util.Log;

import java.util.List;
import java.util.Map;

import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.media.AppLog;
import app.media.Notification.NotificationType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the caller's callback for one answer; it updates the controller first, then passes the
 * result on to the caller. Made for a fragment alone, it only logs the outcome of sending an answer;
 * the fragment argument is not kept.
 */
public class AnswerCallback extends JsonResponseCallback {

    /**
     * The caller's callback is notified after the controller is updated, and AnswerSendRetry
     * passes it on so that a resend reports to the same caller.
     */
    final JsonResponseCallback callback;
    final PollController controller;
    final int questionId;
    final int optionId;


    /**
     * questionId and optionId are the values the request sent, and they are reused both for the
     * retry and to mark the selection.
     */
    AnswerCallback(PollController controller, int questionId, int optionId, JsonResponseCallback requestor) {
        this.controller = controller;
        this.questionId = questionId;
        this.optionId = optionId;
        this.callback = requestor;
    }

    public AnswerCallback(QuestionFragment fragment) {
        this(null, 0, 0, null);
    }

    @Override
    public void onRequestError(RequestException error, Object result, NotificationType notificationType) {

        // The fragment constructor leaves controller null, so this log-and-return is the whole
        // error behaviour of that form, and the success handler does the same.
        if (controller == null) {
            Log.d("QUIZLOG", "QuizQuestionFragment sendAnswer onError");
            return;
        }

        try {
            Log.e("POLLLOG", "sendAnswer error: " + error.message);
            Log.e("POLLLOG", "sendAnswer response: " + result.toString());
        } catch (Exception e) {
            // do nothing
        }

        if (result != null) {
            try {
                List<Map<String, String>> errorsList = controller.parseErrors(result);

                for (Map<String, String> error2 : errorsList) {

                    if (error2.get("field").equalsIgnoreCase("poll_id") && error2.get("cause").equalsIgnoreCase("too-late")) {
                        break;
                    } else if (error2.get("field").equalsIgnoreCase("skey") && error2.get("cause").equalsIgnoreCase("not-playing")) {
                        break;
                    }
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        // notify the requester of the error
        try {
            callback.onRequestError(error, result, notificationType);
        } catch (Exception e) {
            // do nothing
        }

        if (error != null) {
            try {
                // Code 0 is retried along with 5xx responses; other codes, such as 4xx, are only
                // passed to the caller.
                if (error.code == 0 || error.code >= 500) {

                    // Retry only if it is still the current question
                    if (questionId == controller.questionId) {
                        Log.e("POLLLOG", "sendAnswer again error code: " + error.code);

                        Thread t = new Thread(new AnswerSendRetry(this));
                        t.run();
                    }
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    @Override
    public void onResponseSuccess(Object result, NotificationType notificationType) throws JSONException {

        if (controller == null) {
            Log.d("QUIZLOG", "QuizQuestionFragment sendAnswer onSuccess");
            return;
        }

        // Cleared first so SessionCallback does not resend an answer the server has already
        // accepted.
        controller.pendingAnswer = null;


        JSONObject data = ((JSONObject) result).optJSONObject("body");

        // Save selected option in memory
        try {
            PollQuestion q = controller.getQuestion(questionId);
            // getQuestion returns null for an unknown id; the exception that follows is logged and
            // the state is then left unchanged.
            q.selectedIndex = optionId;
            controller.state = PollController.State.QUESTION_ANSWERED;
        } catch (Exception e) {
            AppLog.logException(e);
        }

        try {
            Log.d("POLLLOG", "sendAnswer response: " + data.toString());
        } catch (Exception e) {
            // ignore
        }

        // notify the requester of the success
        try {
            callback.onResponseSuccess(result, notificationType);
        } catch (Exception e) {
            // do nothing
        }
    }
}
