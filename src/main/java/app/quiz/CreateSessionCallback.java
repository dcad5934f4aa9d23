/*
 * Handles the server's reply to the session request that QuizController.createSession sends. Both
 * handlers act only while the controller is still UNINITIALIZED, so a reply that arrives after the
 * session was settled elsewhere changes nothing. On success it cancels the slow-internet timer and
 * copies the session fields into the controller. It then marks the controller INITIALIZED, resends
 * any answer queued before a session key existed, and posts the question and result screens. On
 * error it either closes the session for a quiz the server reports as too late, or replays the
 * request through CreateSessionRetry when the failure looks transient.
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

public class CreateSessionCallback extends JsonResponseCallback {

    /**
     * Shared controller that both handlers read and write; CreateSessionRetry also reaches it
     * through this field.
     */
    public final QuizController controller;
    /**
     * The raw session message first passed to createSession, kept so that a retry can resend
     * exactly the same payload.
     */
    public final String sessionJson;

    public CreateSessionCallback(final QuizController controller,
                                 final String sessionJson) {
        this.controller = controller;
        this.sessionJson = sessionJson;
    }

    @Override
    public void onRequestError(final RequestException e,
                               final Object responseObject,
                               final Notification.NotificationType type) {
        Log.e("QUIZLOG", "createSession error response");
        // Only an UNINITIALIZED controller is still waiting on this reply; in any other state the
        // session was already resolved, for example by the slow-internet runnable, and nothing
        // here may change it.
        if (this.controller.state != QuizController.QuizState.UNINITIALIZED) {
            Log.e("QUIZLOG", "createSession quizState != " +
                    "QuizState.UNINITIALIZED");
            return;
        }
        try {
            if (responseObject != null) {
                List<Map<String, String>> errs =
                        this.controller.parseErrors(responseObject);
                for (Map<String, String> err : errs) {
                    // A quiz_id error with cause too-late (compared case-insensitively) means the
                    // quiz can no longer be joined, so the session is closed locally instead of
                    // retried. Setting state to INITIALIZED here also keeps the retry block below
                    // from firing.
                    if (err.get("field").equalsIgnoreCase("quiz_id") &&
                            err.get("cause")
                                    .equalsIgnoreCase("too-late") == true) {
                        AppLog.logDebug("QUIZLOG", "createSession:" +
                                "onError:removeCallbacks:slowInternetRunnable");
                        this.controller.handler.removeCallbacks(
                                this.controller.slowInternetRunnable
                        );
                        this.controller.state = QuizController.QuizState.INITIALIZED;
                        this.controller.playing = false;
                        // Each follow-up step has its own try, so a listener that throws does not
                        // stop the screens from being posted.
                        try {
                            if (controller.listener != null) {
                                this.controller.listener.onQuizError();
                            }
                        } catch (Exception ex) {
                            AppLog.logException(ex);
                        }
                        try {
                            QuizController.showQuestionIfNeeded(this.controller);
                        } catch (Exception ex) {
                            AppLog.logException(ex);
                        }
                        try {
                            QuizController.showResultIfNeeded(this.controller);
                        } catch (Exception ex) {
                            AppLog.logException(ex);
                        }
                    }
                }
            }
        } catch (Exception e2) {
            AppLog.logException(e2);
        }
        try {
            Log.e("QUIZLOG", "createSession error response: " +
                    (responseObject != null ? responseObject.toString() : "")
            );
        } catch (Exception ee) {
            AppLog.logException(ee);
        }
        try {
            // Retries only if nothing above moved the state. Code 0 or any code of 500 and up
            // counts as transient: a 503 is retried, while a 404 is not.
            if (this.controller.state ==
                    QuizController.QuizState.UNINITIALIZED && e != null) {
                if (e.code == 0 || e.code >= 500) {
                    Log.e("QUIZLOG", "createSession again error code: "
                            + e.code);
                    Thread thread = new Thread(
                            new CreateSessionRetry(this)
                    );
                    // Runs the retry on the calling thread
                    thread.run();
                }
            }
        } catch (Exception e3) {
            AppLog.logException(e3);
        }
    }

    @Override
    public void onResponseSuccess(final Object object,
                                  final Notification.NotificationType type)
            throws JSONException {
        Log.e("QUIZLOG", "createSession onSuccess response");
        if (this.controller.state != QuizController.QuizState.UNINITIALIZED) {
            Log.e("QUIZLOG", "createSession quizState != " +
                    "QuizState.UNINITIALIZED");
            return;
        }
        AppLog.logDebug("QUIZLOG", "createSession:onSuccess:removeCallbacks:" +
                "slowInternetRunnable");
        // Cancelling the slow-internet timer here keeps it from later setting playing to false and
        // resetting the state on a session that did load.
        this.controller.handler.removeCallbacks(
                this.controller.slowInternetRunnable
        );
        JSONObject response = (JSONObject) object;
        JSONObject body = response.optJSONObject("body");
        // The session fields may sit directly in body or be nested under body.data, and both
        // shapes are accepted.
        boolean hasData = body.has("data");
        if (hasData) {
            body = body.getJSONObject("data");
        }
        this.controller.skey = body.optString("skey", "");
        this.controller.lifes = body.optInt("lifes", 0);
        this.controller.playing = body.optBoolean("playing", false);
        this.controller.usedLifes = body.optBoolean("used_lifes", false);
        int questionId = body.optInt("question_id", -1);
        int answerQuestion = body.optInt("answer_question", -1);
        int answerIndex = body.optInt("answer_option", -1);
        // The server's recorded answer is restored only when it belongs to the question the server
        // reports and that question is already stored. With question_id 7, answer_question 7 and
        // answer_option 2, question 7 gets answeredIndex 2; with answer_question 6 nothing
        // changes.
        if (questionId > 0 && answerQuestion > 0 &&
                questionId == answerQuestion && answerIndex >= 0) {
            if (this.controller.getQuestion(questionId) != null) {
                this.controller.getQuestion(questionId).answeredIndex = answerIndex;
            }
        }
        // Once INITIALIZED, any later duplicate reply stops at the state check above.
        this.controller.state = QuizController.QuizState.INITIALIZED;
        try {
            Log.d("QUIZLOG", "createSession response: " +
                    body.toString()
            );
        } catch (Exception ee) {
            AppLog.logException(ee);
        }
        try {
            QuizController controller0 = this.controller;
            // An answer that sendAnswer queued while skey was empty is sent now, but only if it
            // was given for this same quiz; an answer from an earlier quiz id is not sent.
            if (!controller0.skey.isEmpty() && controller0.pendingAnswer != null) {
                if (controller0.pendingAnswer.quizId == controller0.quizId) {
                    controller0.sendAnswer(
                            controller0.pendingAnswer.questionId,
                            controller0.pendingAnswer.answerId,
                            controller0.pendingAnswer.callback
                    );
                }
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
        try {
            // Both screens are posted to the main looper, so they run after this handler returns.
            QuizController.showQuestionIfNeeded(this.controller);
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
        try {
            QuizController.showResultIfNeeded(this.controller);
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }
}
