/*
 * Both handlers begin by logging and returning when controller is null, which is the case for an
 * instance built from a fragment. Errors are handled in a fixed order: first a scan of the parsed
 * server errors for a finished quiz, then forwarding to the inner callback, then a possible retry.
 * A success writes pendingAnswer, the question's answeredIndex and state on the shared
 * QuizController before forwarding.
 */
package app.quiz;

import android.util.Log;

import java.util.List;
import java.util.Map;

import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.media.AppLog;
import app.media.Notification;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the caller's callback for one answer. It records the answer on success, reports finished
 * quizzes, and retries transient failures. Made for a fragment alone, it only logs the answer result;
 * the fragment passed in is not kept.
 */
public class SendAnswerCallback extends JsonResponseCallback {

    public final QuizController controller;
    public final int questionId;
    public final int answerId;
    public final JsonResponseCallback callback;

    public SendAnswerCallback(final QuizController controller,
                              final int questionId,
                              final int answerId,
                              final JsonResponseCallback callback) {
        this.controller = controller;
        this.questionId = questionId;
        this.answerId = answerId;
        this.callback = callback;
    }

    public SendAnswerCallback(QuizQuestionFragment fragment) {
        this(null, 0, 0, null);
    }

    @Override
    public void onRequestError(final RequestException e,
                               final Object responseObject,
                               final Notification.NotificationType type) {
        if (this.controller == null) {
            String vTag = "QUIZLOG";
            Log.d(vTag, "QuizQuestionFragment sendAnswer onError");
            return;
        }
        try {
            Log.e("QUIZLOG", "sendAnswer error: " + e.message);
            // responseObject may be null; the resulting exception is swallowed so logging cannot
            // stop handling.
            Log.e("QUIZLOG", "sendAnswer response: " + responseObject.toString());
        } catch (Exception ee) {
        }
        try {
            if (responseObject != null) {
                List<Map<String,String>> errs = this.controller.parseErrors(responseObject);
                // The break means only the first matching error calls onQuizFinished. A map
                // missing field or cause throws, which the outer catch logs, ending the scan.
                for (Map<String,String> err : errs) {
                    // The match ignores case, and both quiz_id/too-late and skey/not-playing end
                    // the quiz the same way.
                    if (err.get("field").equalsIgnoreCase("quiz_id") &&
                            err.get("cause").equalsIgnoreCase("too-late")) {
                        if (this.controller.listener != null) {
                            try {
                                this.controller.listener.onQuizFinished();
                            } catch (Exception ee) {
                            }
                        }
                        break;
                    } else if (err.get("field").equalsIgnoreCase("skey") &&
                            err.get("cause").equalsIgnoreCase("not-playing")) {
                        if (this.controller.listener != null) {
                            try {
                                this.controller.listener.onQuizFinished();
                            } catch (Exception ee) {
                            }
                        }
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
        try {
            // The inner callback hears the error after the finished-quiz check and before any
            // retry; exceptions it throws are dropped.
            this.callback.onRequestError(e, responseObject, type);
        } catch (Exception ee) {
        }
        try {
            if (e != null) {
                // Code 0 is treated like a 5xx: for example, 503 or 0 retries, but 404 does not.
                if (e.code == 0 || e.code >= 500) {
                    // Retries only while the controller is playing and this question is still
                    // current, so answers to past questions are not resent.
                    if (this.controller.playing &&
                            this.questionId == this.controller.currentQuestionId) {
                        Log.e("QUIZLOG", "sendAnswer again error code: " + e.code);
                        Thread thread = new Thread(new SendAnswerRetry(this));
                        // Runs the retry on the calling thread
                        thread.run();
                    }
                }
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    @Override
    public void onResponseSuccess(final Object object,
                                  final Notification.NotificationType type)
            throws JSONException {
        if (this.controller == null) {
            String vTag = "QUIZLOG";
            Log.d(vTag, "QuizQuestionFragment sendAnswer onSuccess");
            return;
        }
        // Cleared first, so the answer stops being pending even if the bookkeeping below fails.
        this.controller.pendingAnswer = null;
        // The cast is outside any try, so a result that is not a JSONObject throws from this
        // method.
        JSONObject response = (JSONObject) object;
        JSONObject body = response.optJSONObject("body");
        try {
            // If getQuestion returns null this throws. The exception is logged and state is left
            // as it was.
            this.controller.getQuestion(
                    this.questionId
            ).answeredIndex = this.answerId;
            this.controller.state = QuizController.QuizState.QUESTION_ANSWERED;
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
        try {
            Log.d("QUIZLOG", "sendAnswer response: " + body.toString());
        } catch (Exception ee) {
        }
        try {
            this.callback.onResponseSuccess(object, type);
        } catch (Exception ee) {
        }
    }
}
