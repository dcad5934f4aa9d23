/*
 * Holds the client-side state of one live quiz and drives its network session. createSession
 * parses a pushed session message, stores its question and POSTs a session request.
 * CreateSessionCallback then fills in the session key and moves the state from UNINITIALIZED to
 * INITIALIZED. sendAnswer records every answer as pending but POSTs it only once a session key
 * exists, so an early answer is resent later by the session callback. When slowInternetRunnable
 * runs, it abandons the session and shows any deferred screen, and showNotification posts a system
 * notification while the view is not active.
 */
package app.quiz;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.collection.ArrayMap;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import app.chat.AppContext;
import app.chat.JsonResponseCallback;
import app.media.AppLog;
import app.media.Notification;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.school.box.R;

public class QuizController {
    /**
     * Id of the quiz this session belongs to, with 0 meaning none. createSession ignores any
     * message that carries the same id.
     */
    public int quizId;
    /**
     * Session key from the server. It stays empty until the session reply arrives, and sendAnswer
     * posts nothing while it is empty.
     */
    public String skey;
    public int currentQuestionId;
    public int sequence;
    public boolean answerSent;
    /**
     * Starts at -1 until a session reply sets it; that reply falls back to 0 when the field is
     * missing.
     */
    public int lifes;
    /**
     * Milliseconds; createSession never sets it below 5000.
     */
    public int lifesTimeout;
    public int players;
    /**
     * Starts true. It is set false on a too-late error or by slow internet, and otherwise taken
     * from the session reply.
     */
    public boolean playing;
    public boolean usedLifes;
    /**
     * Questions keyed by questionId, cleared whenever a new quiz id arrives.
     */
    public Map<Integer, QuizQuestion> questions;
    public QuizController.QuizView listener;
    public QuizServicesController api;
    public boolean loading;
    /**
     * CreateSessionCallback applies a reply only while this is UNINITIALIZED, so this field
     * decides whether a late reply still counts.
     */
    public QuizController.QuizState state;
    public final String tag;
    public Handler handler;
    public Runnable slowInternetRunnable;
    /**
     * The last answer passed to sendAnswer, which CreateSessionCallback resends once a session key
     * exists.
     */
    public QuizController.PendingAnswer pendingAnswer;
    /**
     * A question or result screen waiting to be shown, with 0 meaning none. slowInternetRunnable
     * shows it and then resets these fields.
     */
    public int pendingQuestionId;
    public long pendingQuestionTime;
    public int pendingResultQuestionId;

    /**
     * Callbacks the controller uses to drive the screen: showFragment swaps in question fragments,
     * and onQuizError and onSlowInternet report why a session ended.
     */
    public interface QuizView {
        void showFragment(Fragment fragment,
                          String tag,
                          boolean showAnimationLeft);
        QuizController getController();
        boolean isActive();
        void onQuizError();
        void onSlowInternet();
        void onQuizFinished();
        void showError(String message);
    }

    /**
     * Records the quizId current when the answer was given, so a resend can be skipped if the quiz
     * has changed since.
     */
    public class PendingAnswer {
        public int quizId;
        public int questionId;
        public int answerId;
        public JsonResponseCallback callback;
        public PendingAnswer(final int quizId,
                             final int questionId,
                             final int answerId,
                             final JsonResponseCallback callback) {
            this.quizId = quizId;
            this.questionId = questionId;
            this.answerId = answerId;
            this.callback = callback;
        }
    }

    public enum QuizState {
        UNINITIALIZED,
        INITIALIZED,
        IN_QUESTION,
        QUESTION_ANSWERED,
        IN_QUESTION_RESULT,
        IN_ELIMINATED_SCREEN,
        IN_QUIZ_RESULT,
        FINISHED
    }

    public QuizController(final QuizController.QuizView controllerListener,
                          final String tag) {
        Log.d("QUIZLOG", "QuizController constructor");
        this.skey = "";
        this.quizId = 0;
        this.currentQuestionId = 0;
        this.sequence = 0;
        this.answerSent = false;
        this.lifes = -1;
        this.lifesTimeout = 5000;
        this.players = 0;
        this.playing = true;
        this.usedLifes = false;
        this.loading = false;
        this.pendingAnswer = null;
        this.pendingQuestionId = 0;
        this.pendingQuestionTime = 0;
        this.pendingResultQuestionId = 0;
        this.listener = controllerListener;
        this.questions = new ArrayMap<>();
        // Every controller shares one QuizServicesController held in AppContext. The first
        // controller creates it; later ones reuse it and clear its cancelled flag so requests go
        // out again.
        try {
            if (AppContext.instance.quizServices == null) {
                AppContext.instance.quizServices = new QuizServicesController(
                        AppContext.instance.servicesController.deviceId,
                        AppContext.instance.servicesController.password,
                        AppContext.instance.settings.quizUrl);
            } else {
                AppContext.instance.quizServices.cancelled = false;
            }
            this.api = AppContext.instance.quizServices;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        this.state = QuizController.QuizState.UNINITIALIZED;
        this.tag = tag;
        this.handler = new Handler();
        // Abandons the session by setting playing to false and the state to INITIALIZED, which
        // also makes any late session reply be ignored. It then shows a question or result screen
        // that was deferred.
        this.slowInternetRunnable = new Runnable() {
            @Override
            public void run() {
                AppLog.logDebug("QUIZLOG", "slowInternetRunnable: run");
                // Removes any other queued copy of itself, so a single timeout fires only once.
                handler.removeCallbacks(slowInternetRunnable);
                playing = false;
                state = QuizController.QuizState.INITIALIZED;
                try {
                    listener.onSlowInternet();
                } catch (Exception e) {
                    AppLog.logException(e);
                }
                // The pending ids are zeroed before the screen is shown, so a second run does
                // nothing for the same question.
                if (pendingQuestionId > 0) {
                    QuizQuestion question = getQuestion(pendingQuestionId);
                    pendingQuestionId = 0;
                    pendingQuestionTime = 0;
                    if (question != null) {
                        AppLog.logDebug("QUIZLOG", "slowInternetRunnable: " +
                                "SHOW QUESTION SCREEN");
                        state = QuizController.QuizState.IN_QUESTION;
                        listener.showFragment(
                                QuestionFragment.newInstance(
                                        question.questionId
                                ), "quiz_view", true
                        );
                        question.questionShown = true;
                    }
                }
                // If both screens were pending, the result screen is shown second, and its state
                // replaces IN_QUESTION.
                if (pendingResultQuestionId > 0) {
                    QuizQuestion question = getQuestion(pendingResultQuestionId);
                    pendingResultQuestionId = 0;
                    if (question != null) {
                        AppLog.logDebug("QUIZLOG", "slowInternetRunnable: " +
                                "SHOW RESULT SCREEN");
                        state = QuizController.QuizState.IN_QUESTION_RESULT;
                        listener.showFragment(
                                QuestionFragment.newInstance(
                                        question.questionId
                                ), "quiz_view", true
                        );
                        question.isClosed = true;
                    }
                }
            }
        };
    }

    /**
     * Posts to the main looper, so the screen work runs on the UI thread no matter which thread
     * calls this, and only after the caller returns.
     */
    public static void showResultIfNeeded(final QuizController controller) {
        new Handler(AppContext.instance.context.getMainLooper())
                .post(new ShowQuizResultRunnable(controller));
    }

    public static void showQuestionIfNeeded(final QuizController controller) {
        new Handler(AppContext.instance.context.getMainLooper())
                .post(new ShowQuizQuestionRunnable(controller));
    }

    /**
     * Accepts a pushed session message. A message that cannot be parsed is logged and dropped, and
     * one carrying the current quizId is treated as a duplicate.
     */
    public final void createSession(final String jsonSession) {
        Log.d("QUIZLOG", "createSession: " + jsonSession);
        JSONObject json;
        try {
            json = new JSONObject(jsonSession);
        } catch (JSONException e) {
            AppLog.logException(e);
            return;
        }
        // optInt returns 0 when quiz_id is missing, so while quizId is still 0 a message without
        // an id is ignored as a duplicate.
        int newQuizId = json.optInt("quiz_id");
        if (this.quizId == newQuizId) {
            Log.d("QUIZLOG", "createSession: SESSION ALREADY " +
                    "RECEIVED");
            return;
        }
        // A new quiz resets the state before the request goes out, because CreateSessionCallback
        // applies the reply only while the state is UNINITIALIZED.
        this.state = QuizController.QuizState.UNINITIALIZED;
        this.questions.clear();
        this.answerSent = false;
        this.quizId = newQuizId;
        if (json.has("players")) {
            try {
                this.players = json.getInt("players");
            } catch (JSONException e) {
                AppLog.logException(e);
            }
        }
        // Sets a floor of 5000 ms: a lifes_timeout of 3000, or none at all, gives 5000, while 8000
        // stays 8000.
        this.lifesTimeout = Math.max(json.optInt("lifes_timeout", 0), 5000);
        int questionId = json.optInt("question_id", 0);
        this.sequence = json.optInt("seq", 0);
        int answerQuestion = json.optInt("answer_question", -1);
        if (questionId != 0) {
            QuizQuestion question = new QuizQuestion();
            question.resultShown = false;
            // Sets a time limit of at least 9000: a duration of 5000 gives 9000, while 12000 stays
            // 12000.
            int duration = Math.max(json.optInt("duration", 0), 9000);
            if (duration > 0) {
                question.timeLimit = duration;
            }
            question.questionId = questionId;
            question.questionNumber = this.sequence;
            question.questionText = json.optString("text");
            question.lifeAvailable = !json.optBoolean("lifes_disallowed", false);
            // answer_question defaults to -1, so a saved option is applied only when the message
            // names this same question.
            if (answerQuestion != 0 && questionId == answerQuestion) {
                question.answeredIndex = json.optInt("answer_option", -1);
            }
            question.answers.clear();
            JSONArray jsonOptions = json.optJSONArray("options");
            if (jsonOptions != null) {
                // Each option's id is its position in the options array, starting at 0, and this
                // is the value sendAnswer posts as the option.
                for (int j = 0; j < jsonOptions.length(); j++) {
                    QuizQuestion.QuizAnswer answer = new QuizQuestion.QuizAnswer();
                    answer.answerText = jsonOptions.optString(j);
                    answer.answerId = j;
                    question.answers.add(answer);
                }
            }
            this.questions.put(question.questionId, question);
        }
        QuizServicesController services = this.api;
        // The callback keeps the raw message so that CreateSessionRetry can replay it unchanged.
        CreateSessionCallback sessionCallback = new CreateSessionCallback(this, jsonSession);
        // Registers the session on the quiz server unless the services were cancelled
        if (!services.cancelled) {
            // The request carries the services cache key in the query, and its body carries a
            // req_id taken from the current time in milliseconds.
            String path = "/quiz/session?mas_token=" + services.cacheKey;
            JSONObject body = new JSONObject();
            try {
                body.put("quiz_id", newQuizId);
                body.put("req_id", System.currentTimeMillis());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RequestBody requestBody = RequestBody.create(
                    QuizServicesController.jsonMediaType(), body.toString());
            Request.Builder builder = new Request.Builder();
            builder.url(services.url + path);
            builder.headers(services.headers);
            builder.method("POST", requestBody);
            builder.tag(Object.class, Notification.NotificationType.NOTIFICATION_QUIZ);
            Request request = builder.build();
            if (AppContext.debugEnabled) {
                Log.d("QUIZLOG", request.toString() + " - body: " + body.toString());
            }
            // enqueue returns at once, and the reply reaches CreateSessionCallback later.
            services.client.newCall(request).enqueue(sessionCallback);
        }
    }

    /**
     * Parses the response's string form and reads its errors array. Each object entry becomes a
     * map of field, cause and value, with missing keys as empty strings; entries that are not
     * objects are skipped, and input that cannot be parsed gives an empty list.
     */
    public List<Map<String,String>> parseErrors(Object response) {
        List<Map<String,String>> out = new ArrayList<>();
        JSONObject object = null;
        try {
            object = new JSONObject(response.toString());
        } catch (Exception e) {
            AppLog.logException(e);
        }
        if (object != null) {
            JSONArray errorsArr = object.optJSONArray("errors");
            if (errorsArr != null) {
                for (int i = 0; i < errorsArr.length(); i++) {
                    JSONObject error = errorsArr.optJSONObject(i);
                    if (error != null) {
                        Map<String,String> item = new ArrayMap<>();
                        item.put("field", error.optString("field",""));
                        item.put("cause", error.optString("cause",""));
                        item.put("value", error.optString("value",""));
                        out.add(item);
                    }
                }
            }
        }
        return out;
    }

    /**
     * Returns null for an unknown id or when no map exists, so callers must check the result.
     */
    public QuizQuestion getQuestion(int questionId) {
        if (this.questions != null) {
            if (this.questions.containsKey(questionId)) {
                return this.questions.get(questionId);
            }
        }
        return null;
    }

    /**
     * Records the answer as pending before anything else, so an answer given before the session
     * key exists is kept. With a null or empty key it returns without posting, and
     * CreateSessionCallback resends the answer later. It returns true on every path.
     */
    public boolean sendAnswer(final int questionId,
                              final int answerId,
                              final JsonResponseCallback callback) {
        Log.d("QUIZLOG", "sendAnswer: questionId: " + questionId + " - " +
                "answerId: " + answerId);
        this.pendingAnswer = new QuizController.PendingAnswer(
                this.quizId,
                questionId,
                answerId,
                callback
        );
        if (this.skey == null || this.skey.isEmpty()) {
            return true;
        }
        QuizServicesController services = this.api;
        String sessionKey = this.skey;
        // The callback holds the same arguments, so SendAnswerRetry can resend them.
        SendAnswerCallback answerCallback = new SendAnswerCallback(
                this,
                questionId,
                answerId,
                callback
        );
        // When the shared services are cancelled nothing is posted, but the answer remains
        // pending.
        if (!services.cancelled) {
            String path = "/quiz/answer?skey=" + sessionKey;
            JSONObject body = new JSONObject();
            try {
                body.put("question_id", questionId);
                body.put("option", answerId);
                body.put("req_id", System.currentTimeMillis());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RequestBody requestBody = RequestBody.create(
                    QuizServicesController.jsonMediaType(), body.toString());
            Request.Builder builder = new Request.Builder();
            builder.url(services.url + path);
            builder.headers(services.headers);
            builder.method("POST", requestBody);
            builder.tag(Object.class, Notification.NotificationType.NOTIFICATION_QUIZ);
            Request request = builder.build();
            if (AppContext.debugEnabled) {
                Log.d("QUIZLOG", request.toString() + " - body: " + body.toString());
            }
            services.client.newCall(request).enqueue(answerCallback);
        }
        return true;
    }

    /**
     * Posts a notification only while the view is not active. Each call draws a random request
     * code for its PendingIntent, and FLAG_ONE_SHOT lets that intent fire once.
     */
    public void showNotification(final WeakReference<Context> context,
                                 final String title,
                                 final String body) {
        if (this.listener.isActive()) {
            return;
        }
        Intent notificationIntent = context.get()
                .getPackageManager()
                .getLaunchIntentForPackage(
                        "tv.ip.school.box"
                );
        Random rand = new Random();
        PendingIntent contentIntent =
                PendingIntent.getActivity(
                        context.get(),
                        rand.nextInt(),
                        notificationIntent,
                        PendingIntent.FLAG_ONE_SHOT
                );
        final String notificationId = "quiz_notification_channel";
        NotificationManager notificationManager = (NotificationManager)
                context.get().getSystemService(
                        Context.NOTIFICATION_SERVICE
                );
        // From Android O a channel is required; creating it again with the same id does not make a
        // duplicate.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    notificationId,
                    context.get().getString(
                            R.string.quiz_notification_channel
                    ),
                    NotificationManager.IMPORTANCE_HIGH
            );
            if(notificationManager != null) {
                notificationManager.createNotificationChannel(
                        channel
                );
            }
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                context.get(), notificationId
        );
        mBuilder.setSmallIcon(R.drawable.ic_logo_white_36dp);
        mBuilder.setColor(
                AppContext.resolveColor(
                        context.get(), R.color.mainColor
                )
        );
        mBuilder.setAutoCancel(true);
        mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
        mBuilder.setVisibility(
                NotificationCompat.VISIBILITY_PUBLIC
        );
        mBuilder.setContentTitle(title);
        mBuilder.setCategory("event");
        mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
        mBuilder.setPriority(
                NotificationCompat.PRIORITY_HIGH
        );
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setContentText(body);
        if(notificationManager == null) {
            return;
        }
        try {
            // The notification id comes from the controller's tag, so a newer notification from
            // the same controller replaces the older one.
            notificationManager.notify(this.tag.hashCode(), mBuilder.build());
        } catch (Exception e) {
        }
    }


}
