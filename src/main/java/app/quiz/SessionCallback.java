/*
 * Handles the response to a session request from createSession. On success it stores the session
 * key, restores a previously chosen option and sets the state to INITIALIZED. It then resends any
 * pending answer for this poll and posts question and result refreshes to the main thread. A
 * session with matches_max above zero is also saved to the chat database. Errors for missing or
 * invalid profile fields add the requirement, then either ask the host for it or retry with pollId
 * reset. A too-late error moves to INITIALIZED, and status 0 or 5xx retries the same session.
 */
package app.quiz;

import android.util.Log;

import java.util.List;
import java.util.Map;

import app.chat.AppContext;
import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.database.ChatDatabase;
import app.media.AppLog;
import app.media.Notification.NotificationType;

import org.json.JSONException;
import org.json.JSONObject;

class SessionCallback extends JsonResponseCallback {

    final PollController controller;
    /**
     * The original session payload, kept so the retry runnables can call createSession with it.
     */
    final String sessionJson;

    SessionCallback(PollController controller, String sessionJson) {
        this.controller = controller;
        this.sessionJson = sessionJson;
    }

    @Override
    public void onRequestError(RequestException error, Object result, NotificationType notificationType) {

        Log.e("POLLLOG", "createSession error response");

        boolean missingKeys = false;

        if (result != null) {
            try {
                List<Map<String, String>> errorsList = controller.parseErrors(result);
                for (Map<String, String> error2 : errorsList) {

                    // Missing keys and null values become empty strings, so equalsIgnoreCase is
                    // never called on null.
                    String field = error2.containsKey("field") ? error2.get("field") : "";
                    if (field == null) field = "";

                    String cause = error2.containsKey("cause") ? error2.get("cause") : "";
                    if (cause == null) cause = "";

                    String value = error2.containsKey("value") ? error2.get("value") : "";

                    // Moving to INITIALIZED lets later QUESTION and RESULT commands be shown
                    // rather than only stored.
                    if (field.equalsIgnoreCase("poll_id") && cause.equalsIgnoreCase("too-late")) {
                        // too late to join this poll - refresh the shown question and result
                        controller.state = PollController.State.INITIALIZED;
                        try {
                            PollController.postQuestionUpdate(controller);
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        try {
                            PollController.postResultUpdate(controller);
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        continue;
                    }

                    // && binds tighter than ||, so each branch matches its field with either
                    // cause, invalid or required.
                    if (field.equalsIgnoreCase("location") && cause.equalsIgnoreCase("invalid") || field.equalsIgnoreCase("location") && cause.equalsIgnoreCase("required")) {
                        controller.requirements.add(PollController.Requirement.LOCATION);
                        missingKeys = true;
                    }
                    else if (field.equalsIgnoreCase("age") && cause.equalsIgnoreCase("invalid") || field.equalsIgnoreCase("age") && cause.equalsIgnoreCase("required")) {
                        controller.requirements.add(PollController.Requirement.AGE);
                        missingKeys = true;
                    }
                    else if (field.equalsIgnoreCase("gender") && cause.equalsIgnoreCase("invalid") || field.equalsIgnoreCase("gender") && cause.equalsIgnoreCase("required")) {
                        controller.requirements.add(PollController.Requirement.GENDER);
                        missingKeys = true;
                    }
                }
                // checkRequirements re-reads the controller's stored age, gender and location
                // rather than fresh host values. If all are present, pollId is reset and the
                // session request is sent again.
                if (missingKeys) {
                    controller.checkRequirements();
                    if (!controller.missingRequirements.isEmpty()) {
                        Log.e("POLLLOG", "createSession: missing requirements after HTTP: " + controller.missingRequirements.toString());
                        this.controller.host.showMissingRequirements(this.controller.requirements, this.controller.missingRequirements);
                    }
                    else {
                        // retry this session registration
                        Log.e("POLLLOG", "createSession AGAIN: fixed missing requirements after HTTP: ");
                        Thread t = new Thread(new CreateSessionResetRetry(this));
                        t.run();
                    }
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        try {
            Log.e("POLLLOG", "createSession error response: " + (result != null ? result.toString() : ""));
        } catch (Exception e) {
            AppLog.logException(e);
        }

        if (error != null) {
            try {
                // As in AnswerCallback, status 0 or 500 and above retries with the same payload.
                if (error.code == 0 || error.code >= 500) {
                    Log.e("POLLLOG", "createSession again error code: " + error.code);
                    Thread t = new Thread(new CreateSessionRetryAgain(this));
                    t.run();
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    @Override
    public void onResponseSuccess(Object result, NotificationType notificationType) throws JSONException {

        // The payload is read from "body", or from its nested "data" object when that is present.
        JSONObject data = ((JSONObject) result).optJSONObject("body");
        if (data.has("data")) data = data.getJSONObject("data");

        // Only sessions with matches_max above zero are saved, wrapped as {"data": ...} with the
        // server time in ts and, when required, the location.
        if (data.optInt("matches_max", 0) > 0) {
            // Store session
            data.put("ts", AppContext.instance.getServerTime());
            if (controller.requirements.contains(PollController.Requirement.LOCATION)) {
                data.put("location", controller.location);
            }
            JSONObject s = new JSONObject();
            s.put("data", data);
            ChatDatabase.instance.setChannelPoll(controller.ownerTag, controller.pollId, s.toString());
        }

        // Store skey
        controller.skey = data.optString("skey", "");

        int ansQ = data.optInt("question_id", -1);
        int ansAq = data.optInt("answer_question", -1);
        int ansA = data.optInt("answer_option", -1);

        // The saved choice is restored only when the session's current question is the answered
        // one and the option is non-negative. For example, question_id 5, answer_question 5 and
        // answer_option 2 set option 2 on question 5.
        if (ansQ > 0 && ansAq > 0 && ansQ == ansAq && ansA >= 0) {
            if (controller.getQuestion(ansQ) != null) {
                controller.getQuestion(ansQ).selectedIndex = ansA;
            }
        }

        // From here on the handlers show questions and results instead of only storing them.
        controller.state = PollController.State.INITIALIZED;

        try {
            Log.d("POLLLOG", "createSession response: " + data.toString());
        } catch (Exception e) {
            AppLog.logException(e);
        }

        // If there's a pending answer for this poll, send it now that the skey is known
        try {
            // The pending answer is resent only for the poll it was given in, and AnswerCallback
            // clears it on success.
            if (!controller.skey.isEmpty() && controller.pendingAnswer != null && controller.pendingAnswer.pollId == controller.pollId) {
                controller.sendAnswer(controller.pendingAnswer.questionId, controller.pendingAnswer.optionId, controller.pendingAnswer.callback);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        try {
            // The refreshes are posted to the main looper after state and skey are set.
            PollController.postQuestionUpdate(this.controller);
        } catch (Exception e) {
            AppLog.logException(e);
        }

        try {
            PollController.postResultUpdate(this.controller);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
