/*
 * Keeps the state of one poll for one owner and turns text commands into screen updates.
 * onReceiveCommand sends each "POLL <ACTION> <json>" to the session, question, result, hide or
 * finish handler. Those handlers parse the JSON, keep PollQuestion entries by id and ask the
 * PollHost to show or hide the "poll_view" fragment. createSession checks age, gender and location
 * against what the poll requires and registers through the poll API; SessionCallback then stores
 * the session key and sets state to INITIALIZED. Questions and results that arrive while state is
 * UNINITIALIZED are stored but not shown.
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import okhttp3.Request;
import okhttp3.RequestBody;

import app.chat.AppContext;
import app.chat.JsonResponseCallback;
import app.media.AppLog;
import app.media.Notification.NotificationType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.school.box.R;

/**
 * Controls a poll session. Handles incoming poll commands and shows the quiz fragments through the host.
 */
@SuppressWarnings("unused")
public class PollController {
	
	public int age = 0;
	public String gender = "";
	public String location = "";
	public String skey = "";
	/**
	 * createSession returns early when an incoming poll_id equals this value, so 0 means no
	 * session has been registered yet.
	 */
	public int pollId = 0;
	public int questionId = 0;
	/**
	 * The highest sequence number accepted so far; question and result messages with a lower seq
	 * are ignored as old.
	 */
	public int seq = 0;

	/**
	 * Set by onFinishReceived so that a repeated FINISH only hides the fragment; createSession
	 * clears it for a new poll.
	 */
	public boolean finished = false;
	public boolean isBusy = false;

	/**
	 * Its hashCode is also used as the notification id, and it is the database key under which
	 * SessionCallback saves the session.
	 */
	public final String ownerTag;
	
	public PollHost host;
	public PollServicesController api;
	public Map<Integer, PollQuestion> questions;
	
	public enum Requirement {AGE, GENDER, LOCATION};
	
	/**
	 * TreeSet keeps both sets in enum declaration order (AGE, GENDER, LOCATION);
	 * missingRequirements is the subset that checkRequirements finds unset.
	 */
	public Set<Requirement> requirements = new TreeSet<>();
	public Set<Requirement> missingRequirements = new TreeSet<>();
	
	public interface PollHost {
		int getAge();
		String getGender();
		String getLocation();
		PollController getController();
		void hideFragment(String tag);
		void finishPoll(String skey);
		void showFragment(Fragment fragment, String fragmentTag, boolean addToBackstack);
		boolean isInForeground();
		void showMissingRequirements(Set<Requirement> data, Set<Requirement> missing);
	}

	/**
	 * State stays UNINITIALIZED until the session request succeeds, and while it does the handlers
	 * store incoming questions and results without showing them.
	 */
	public enum State {UNINITIALIZED, INITIALIZED, IN_QUESTION, QUESTION_ANSWERED, IN_QUESTION_RESULT, FINISHED}
	public State state;
	
	/**
	 * These three fields record a question (with its arrival time) or a result that arrives before
	 * initialization. Every question, result, hide and finish message resets them.
	 */
	public int shownQuestionId = 0;
	public long shownQuestionTime = 0;
	public int resultQuestionId = 0;

	/**
	 * The API is read from the global AppContext; a failure there is logged and leaves api null.
	 */
	public PollController(PollHost h, String owner) {
		
		Log.d("POLLLOG", "PollController constructor");
		
		this.host = h;
		questions = new ArrayMap<>();
		
		try {
			this.api = AppContext.instance.pollServices;
		} catch (Exception e) {
			AppLog.logException(e);
		}

		this.state = State.UNINITIALIZED;

		this.ownerTag = owner;
	}

	/**
	 * Both methods post to the main looper, so the update runs on the main thread even when called
	 * from an HTTP callback.
	 */
	public static void postQuestionUpdate(PollController controller) {
		new Handler(AppContext.instance.context.getMainLooper()).post(new ShowQuestionRunnable(controller));
	}

	public static void postResultUpdate(PollController controller) {
		new Handler(AppContext.instance.context.getMainLooper()).post(new ShowResultRunnable(controller));
	}
	
	/**
	 * Parses the session JSON, resets the controller for a new poll, stores the question the
	 * payload may carry, and posts the session request unless requirements are missing. Malformed
	 * JSON is logged and ignored. Example: with pollId 7 stored, a payload with poll_id 7 returns
	 * at once, while poll_id 8 clears questions and requirements and goes on.
	 */
	public final void createSession(String session) {
		
		Log.d("POLLLOG", "createSession: " + session);

		JSONObject sess;
		try {
			sess = new JSONObject(session);
		} catch (JSONException e) {
			AppLog.logException(e);
			return;
		}
		
		int pollId = sess.optInt("poll_id");
		
		if (this.pollId == pollId) {
			// same session already created
			Log.d("POLLLOG", "createSession: SESSION ALREADY CREATED");
			return;
		}
		// new session - reset old
		state = State.UNINITIALIZED;
		questions.clear();
		requirements.clear();
		finished = false;
		
		this.pollId = pollId;
		
		if (sess.has("requires")) {
			JSONArray reqs = sess.optJSONArray("requires");
			// Requirement names other than gender, age and location are skipped.
			for (int i = 0; i < reqs.length(); i++) {
				String elem = reqs.optString(i, "");
				switch (elem) {
					case "gender": requirements.add(Requirement.GENDER); break;
					case "age": requirements.add(Requirement.AGE); break;
					case "location": requirements.add(Requirement.LOCATION); break;
				}
			}
		}
		if (sess.has("players")) {
			try {
				sess.getInt("players");
			} catch (JSONException e) {
				AppLog.logException(e);
			}
		}
		// seq is updated here too, so later messages with a lower seq are rejected.
		int qid = sess.optInt("question_id", 0);
		int qseq = seq = sess.optInt("seq", 0);
		
		// If answer_question is not 0 and equals qid, answer_option is the option
		// already selected for this question
		int answeredQuestionId = sess.optInt("answer_question", -1);
		
		if (qid != 0) {
			PollQuestion q = new PollQuestion();
			q.answered = false;
			
			// The duration is raised to at least 9000, so a missing or smaller value becomes 9000.
			int dur = Math.max(sess.optInt("duration", 0), 9000);
			if (dur > 0) {
				q.duration = dur;
			}
			q.questionId = qid;
			q.questionNumber = qseq;
			q.text = sess.optString("text");
			if (answeredQuestionId != 0 && qid == answeredQuestionId) {
				q.selectedIndex = sess.optInt("answer_option", -1);
			}

			q.answers.clear();
			
			JSONArray jopts = sess.optJSONArray("options");
			PollQuestion.PollAnswer a;
			
			if (jopts != null) {
				for (int k = 0; k < jopts.length(); k++) {
					a = new PollQuestion.PollAnswer();
					a.text = jopts.optString(k);
					a.answerId = k;
					q.answers.add(a);
				}
			}
			questions.put(q.questionId, q);
		}
		
		// Profile values are read from the host on each call, so checkRequirements sees the latest
		// user input.
		age = host.getAge();
		gender = host.getGender();
		location = host.getLocation();
		
		checkRequirements();
		
		if (!missingRequirements.isEmpty()) {
			Log.e("POLLLOG", "createSession: missing requirements: " + missingRequirements.toString());
			this.host.showMissingRequirements(requirements, missingRequirements);
			return;
		}
		
		PollServicesController c = api;
		SessionCallback sessionCallback = new SessionCallback(this, session);
		if (!c.cancelled) {
			String path = "/poll/session?mas_token=" + c.signedKey;
			JSONObject body = new JSONObject();
			try {
				body.put("poll_id", pollId);
				body.put("req_id", System.currentTimeMillis());
				if (requirements.contains(Requirement.AGE)) {
					body.put("age", age);
				}
				if (requirements.contains(Requirement.GENDER)) {
					body.put("gender", gender);
				}
				if (requirements.contains(Requirement.LOCATION)) {
					// location holds a JSON array string; if it does not parse, the exception is
					// caught and the body is sent without a location.
					body.put("location", new JSONArray(location));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			RequestBody requestBody = RequestBody.create(PollServicesController.jsonMediaType(), body.toString());
			Request.Builder builder = new Request.Builder();
			builder.url(c.baseUrl + path);
			builder.headers(c.headers);
			builder.method("POST", requestBody);
			builder.tag(Object.class, NotificationType.NOTIFICATION_POLL);
			Request request = builder.build();
			// the URL carries the token, so only its path is logged
			Log.d("POLLLOG", request.method() + " " + request.url().encodedPath() + " - body: " + body.toString());
			c.client.newCall(request).enqueue(sessionCallback);
		}
	}
	
	/**
	 * Recomputes missingRequirements from the stored age, gender and location and tells the host
	 * when any are missing. Age 0, an empty gender, and a location that is empty or "[]" each
	 * count as missing. With no requirements it returns right after clearing the set.
	 */
	public final void checkRequirements() {
		
		missingRequirements.clear();
		
		if (requirements.isEmpty()) {
			return;
		}

		Log.d("POLLLOG", "createSession: requires: " + requirements.toString());
		
		if (requirements.contains(Requirement.AGE)) {
			Log.d("POLLLOG", "createSession: Age: " + age);
			if (age == 0) {
				missingRequirements.add(Requirement.AGE);
			}
		}
		if (requirements.contains(Requirement.GENDER)) {
			Log.d("POLLLOG", "createSession: Gender: " + gender);
			if (gender.isEmpty()) {
				missingRequirements.add(Requirement.GENDER);
			}
		}
		if (requirements.contains(Requirement.LOCATION)) {
			Log.d("POLLLOG", "createSession: Location: " + location);
			if (location.isEmpty() || location.equals("[]")) {
				missingRequirements.add(Requirement.LOCATION);
			}
		}
		if (!missingRequirements.isEmpty()) {
			Log.e("POLLLOG", "createSession: missing requirements: " + missingRequirements.toString());
			this.host.showMissingRequirements(requirements, missingRequirements);
		}
	}

	/**
	 * Empties the question map and sets state to FINISHED; a failure in the API's own finish is
	 * only logged.
	 */
	public void finish() {
		
		Log.d("POLLLOG", "finish");
		
		questions.clear();
		this.state = State.FINISHED;
		
		try {
			api.finish();
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}
	
	/**
	 * Turns a response whose JSON has an "errors" array into maps with field, cause and value,
	 * each defaulting to an empty string. Non-object entries are skipped, and input that does not
	 * parse gives an empty list. Example: {"errors":[{"field":"age","cause":"required"}]} gives
	 * one map whose value is "".
	 */
	public List<Map<String, String>> parseErrors(Object result) {
		
		List<Map<String, String>> errors = new ArrayList<>();
		
		JSONObject data = null;
		try {
			data = new JSONObject(result.toString());
		} catch (Exception e) {
			AppLog.logException(e);
		}
		if (data != null) {
			JSONArray errs = data.optJSONArray("errors");
			if (errs != null) {
				for (int i = 0; i < errs.length(); i++) {
					JSONObject e = errs.optJSONObject(i);
					if (e == null) {
						continue;
					}

					Map<String, String> ee = new ArrayMap<>();
					ee.put("field", e.optString("field", ""));
					ee.put("cause", e.optString("cause", ""));
					ee.put("value", e.optString("value", ""));

					errors.add(ee);
				}
			}
		}
		return errors;
	}

	/**
	 * Splits on single spaces and ignores commands with fewer than three tokens or a first token
	 * other than POLL (matched in any case); the action match is case-sensitive. The payload is
	 * everything after the first "POLL ACTION ", so spaces inside the JSON survive. Example: "POLL
	 * QUESTION {"a": 1}" passes {"a": 1} to onQuestionReceived. SESSION and START both create a
	 * session.
	 */
	public void onReceiveCommand(String command) {

		Log.d("POLLLOG", "onReceiveCommand: " + command);

		// expected form: "POLL <ACTION> <payload>"
		String[] parts = command.split(" ");
		if (parts.length > 2) {
			String prefix = parts[0];
			if (prefix.equalsIgnoreCase("POLL")) {
				String action = parts[1];
				String payload = command.replaceFirst(prefix + " " + action + " ", "");
				switch (action) {
					case "RESULT":
						onResultReceived(payload);
						break;
					case "SESSION":
						createSession(payload);
						break;
					case "QUESTION":
						onQuestionReceived(payload);
						break;
					case "HIDE":
						onHideReceived(payload);
						break;
					case "START":
						createSession(payload);
						break;
					case "FINISH":
						onFinishReceived(payload);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * An answer captured together with the poll it was given in; SessionCallback resends it only
	 * while that poll is still current.
	 */
	public class PendingAnswer {
		public int pollId;
		public int questionId;
		public int optionId;
		public JsonResponseCallback callback;
		public PendingAnswer(int p, int q, int o, JsonResponseCallback callback) {
			this.pollId = p;
			this.questionId = q;
			this.optionId = o;
			this.callback = callback;
		}
	}
	public PendingAnswer pendingAnswer = null;
	
	/**
	 * Records the answer as pending, then posts it only if a session key exists. Without a key it
	 * returns at once, and SessionCallback sends the answer after the session is created. Every
	 * path returns true.
	 */
	public boolean sendAnswer(final int questionId, final int answerId, final JsonResponseCallback callback) {
		
		Log.d("POLLLOG", "sendAnswer: questionId: " + questionId + " - answerId: " + answerId);

		pendingAnswer = new PendingAnswer(pollId, questionId, answerId, callback);
		if (skey == null || skey.isEmpty()) {
			return true;
		}
		PollServicesController c = api;
		AnswerCallback answerCallback = new AnswerCallback(this, questionId, answerId, callback);
		if (!c.cancelled) {
			String path = "/poll/answer?skey=" + skey;
			JSONObject body = new JSONObject();
			try {
				body.put("question_id", questionId);
				body.put("option", answerId);
				body.put("req_id", System.currentTimeMillis());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			RequestBody requestBody = RequestBody.create(PollServicesController.jsonMediaType(), body.toString());
			Request.Builder builder = new Request.Builder();
			builder.url(c.baseUrl + path);
			builder.headers(c.headers);
			builder.method("POST", requestBody);
			builder.tag(Object.class, NotificationType.NOTIFICATION_POLL);
			Request request = builder.build();
			// the URL carries the session key, so only its path is logged
			Log.d("POLLLOG", request.method() + " " + request.url().encodedPath() + " - body: " + body.toString());
			c.client.newCall(request).enqueue(answerCallback);
		}
		return true;
	}
	
	/**
	 * Returns null for an unknown id or a null map.
	 */
	public PollQuestion getQuestion(int questionId) {
		if ((questions != null) && (questions.containsKey(questionId))) {
			return questions.get(questionId);
		}
		else {
			return null;
		}
	}

	/**
	 * Stores an incoming question and shows it, unless it is old, already shown, or the session is
	 * not yet initialized. For a different or missing poll, createSession runs first. It stores
	 * this same question and sets seq, and it returns early when requirements are missing.
	 */
	private void onQuestionReceived(String question) {
		
		Log.d("POLLLOG", "onQuestionReceived: " + question);
		
		JSONObject data;
		try {
			data = new JSONObject(question);
		} catch (JSONException e) {
			AppLog.logException(e);
			return;
		}
		
		int pollId = data.optInt("poll_id", -1);
		if (pollId > 0) {
			// Check if session is not yet created. If so, start session
			int storedPollId = this.pollId;

			if (storedPollId == 0 || storedPollId != pollId) {
				// session not created or for another poll: try to create it.
				// With missing requirements the host shows them and nothing else happens
				createSession(question);
			}
		}
		
		// An equal seq passes, so a question resent with the same seq is caught by the
		// questionShown check instead.
		int qseq = data.optInt("seq");
		if (qseq < seq) {
			Log.d("POLLLOG", "onQuestionReceived: QUESTION OLD");
			return;
		}
		
		int qid = data.optInt("question_id");

		PollQuestion q = getQuestion(qid);
		if (q != null && q.questionShown) {
			Log.d("POLLLOG", "onQuestionReceived: QUESTION ALREADY RECEIVED");
			return;
		}
		
		// Received new question - show
		
		this.questionId = qid;
		this.seq = qseq;
		
		// An existing unshown entry, such as one stored by createSession, is reused, so its
		// selectedIndex is kept.
		if (q == null) {
			q = new PollQuestion();
		}
		
		q.answered = false;
		
		int qDuration = Math.max(data.optInt("duration", 0), 9000);
		if (qDuration > 0) {
			q.duration = qDuration;
		}
		q.questionId = qid;
		q.questionNumber = qseq;
		q.text = data.optString("text");
		q.answers.clear();
		
		JSONArray jopts = data.optJSONArray("options");
		PollQuestion.PollAnswer a;
		
		if (jopts != null) {
			for (int k = 0; k < jopts.length(); k++) {
				String answer = jopts.optString(k);
				// Options stop at the first empty string, so later ones are dropped; answerId
				// stays the array index.
				if (answer.isEmpty()) {
					break;
				}

				a = new PollQuestion.PollAnswer();
				a.text = answer;
				a.answerId = k;
				q.answers.add(a);
			}
		}
		questions.put(q.questionId, q);
		
		if (data.has("players")) {
			try {
				data.getInt("players");
			} catch (JSONException e) {
				AppLog.logException(e);
			}
		}
		
		shownQuestionId = 0;
		shownQuestionTime = 0;
		resultQuestionId = 0;
		
		if (this.state == State.UNINITIALIZED) {
			// session not initialized yet: remember the question and when it arrived
			shownQuestionId = q.questionId;
			shownQuestionTime = System.currentTimeMillis();
			return;
		}
		
		state = State.IN_QUESTION;
		
		host.showFragment(QuizQuestionFragment.newInstance(q.questionId), "poll_view", true);
		
		// Set only after the host is given the fragment, so a question stored while uninitialized
		// can still be shown later.
		q.questionShown = true;
	}
	
	/**
	 * Clears the markers for deferred questions and results, and hides "poll_view" unless a
	 * question is currently open; exceptions from the host are logged.
	 */
	public final void onHideReceived(String poll) {
		
		Log.d("POLLLOG", "onHideReceived: " + poll);
		
		shownQuestionId = 0;
		shownQuestionTime = 0;
		resultQuestionId = 0;
		
		try {
			if (state != State.IN_QUESTION) {
				// hide poll fragment (if there is one showing)
				host.hideFragment("poll_view");
			}
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}
	
	/**
	 * Stores a question's result, keeping the option the user picked, and shows it under the same
	 * fragment tag as the question.
	 */
	private void onResultReceived(String results) {
		
		Log.d("POLLLOG", "onResultReceived: " + results);
		
		JSONObject data;
		try {
			data = new JSONObject(results);
		} catch (JSONException e) {
			AppLog.logException(e);
			return;
		}
		
		int pollId = data.optInt("poll_id", -1);
		if (pollId > 0) {
			// Check if session is not yet created. If so, start session
			int storedPollId = this.pollId;
			if (storedPollId == 0 || storedPollId != pollId) {
				// session not created or for another poll: try to create it.
				// With missing requirements the host shows them and nothing else happens
				createSession(results);
			}
		}
		
		int qid = data.optInt("question_id");
		
		int selOption = -1;
		// selectedIndex is carried over from the stored question, and a new entry starts at -1.
		PollQuestion q = getQuestion(qid);
		if (q == null) {
			q = new PollQuestion();
		}
		else {
			selOption = q.selectedIndex;
		}
		// The duplicate check runs before the seq check, so a result already shown is dropped even
		// when its seq is newer.
		if (q.resultShown) {
			// duplicated result
			Log.d("POLLLOG", "onResultReceived: RESULT ALREADY RECEIVED");
			return;
		}
		
		int qseq = data.optInt("seq");
		if (qseq < seq) {
			// received result older than the last sequence received
			Log.d("POLLLOG", "onQuestionReceived: RESULT OLD");
			return;
		}
		
		// Received new result - show
		this.seq = qseq;
		
		q.answered = true;
		q.questionId = qid;
		q.questionNumber = qseq;
		q.text = data.optString("text");
		q.selectedIndex = selOption;
		
		JSONArray options = data.optJSONArray("options");
		JSONArray response = data.optJSONArray("stats");
		q.answers.clear();
		
		// Percent is the count over the sum of all stats, truncated. Example: stats [3, 1] with
		// options A and B give A 75% and B 25%. With a total of 0 the float division gives NaN,
		// which casts to 0. Without both arrays the answers list stays empty.
		if ((options != null) && (response != null)) {
			int total = 0;
			for (int k = 0; k < response.length(); k++) {
				total += response.optInt(k, 0);
			}
			for (int k = 0; k < options.length(); k++) {
				String option = options.optString(k);
				if (option.isEmpty()) {
					break;
				}

				PollQuestion.PollAnswer a = new PollQuestion.PollAnswer();
				a.text = option;
				a.count = response.optInt(k);
				a.answerId = k;
				a.percent = (int) ((a.count / ((float) total)) * 100);
				q.answers.add(a);
			}
		}
		questions.put(q.questionId, q);
		
		if (data.has("players")) {
			try {
				data.getInt("players");
				// not used
			} catch (JSONException e) {
				AppLog.logException(e);
			}
		}
		shownQuestionId = 0;
		shownQuestionTime = 0;
		resultQuestionId = 0;
		
		if (state == State.UNINITIALIZED) {
			// Result received before the session was initialized: remember it
			resultQuestionId = q.questionId;
			return;
		}
		state = State.IN_QUESTION_RESULT;
		
		host.showFragment(QuizQuestionFragment.newInstance(q.questionId), "poll_view", true);
		
		q.resultShown = true;
	}
	
	/**
	 * Hides the fragment on every FINISH. Then, once per session, it clears the requirement sets
	 * and the deferred markers and hands the session key to the host. If the payload does not
	 * parse, it stops after the hide.
	 */
	private void onFinishReceived(String finish) {
		
		Log.d("POLLLOG", "onFinishReceived: " + finish);

		onHideReceived(finish);

		JSONObject data;
		try {
			data = new JSONObject(finish);
		} catch (JSONException e) {
			AppLog.logException(e);
			return;
		}

		int pollId = data.optInt("poll_id", -1);
		if (pollId > 0) {
			int storedPollId = this.pollId;
			if (storedPollId == 0 || storedPollId != pollId) {
				// The poll id is adopted without creating a session, so a later createSession for
				// this poll returns early.
				this.pollId = pollId;
			}
		}

        if (finished) {
            Log.d("POLLLOG", "onFinishReceived: FINISH ALREADY RECEIVED");
            return;
        }

		finished = true;

		shownQuestionId = 0;
		shownQuestionTime = 0;
		resultQuestionId = 0;

		requirements.clear();
		missingRequirements.clear();

        try {
            host.finishPoll(skey);
        } catch (Exception e) {
            AppLog.logException(e);
        }
		
	}
	
	/**
	 * Shows a high-priority notification that opens the app's launch activity, but only when the
	 * host reports it is not in the foreground.
	 */
	public void showNotification(WeakReference<Context> context, String notificationTitle, String notificationText) {

		if (host.isInForeground()) { 
			// Do not show notification when app is in foreground
			return;
		}

		Intent launchIntent = context.get().getPackageManager().getLaunchIntentForPackage("tv.ip.school.box");
		
		Random r = new Random();
		// A random request code keeps each PendingIntent distinct, and FLAG_ONE_SHOT lets it fire
		// only once.
		PendingIntent pendingIntent =  PendingIntent.getActivity(context.get(), r.nextInt(), launchIntent, PendingIntent.FLAG_ONE_SHOT);

		final String QUIZ_CHANNEL_ID = "poll_notification_channel";
		NotificationManager notificationManager =  (NotificationManager) context.get().getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist from Android O on, and creating the same channel again is
		// harmless.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(QUIZ_CHANNEL_ID,
					context.get().getString(R.string.quiz_notification_channel),
					NotificationManager.IMPORTANCE_HIGH);

			if (notificationManager != null) {
				notificationManager.createNotificationChannel(channel);
			}
		}

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context.get(), QUIZ_CHANNEL_ID);

		notificationBuilder.setSmallIcon(R.drawable.ic_logo_white_36dp);
		notificationBuilder.setColor(AppContext.resolveColor(context.get(), R.color.mainColor));
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
		notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		notificationBuilder.setContentTitle(notificationTitle);
		notificationBuilder.setCategory("event");
		notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
		notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
		notificationBuilder.setContentIntent(pendingIntent);
		notificationBuilder.setContentText(notificationText);
		android.app.Notification notification;
		if (notificationManager != null) {
			try {
				notification = notificationBuilder.build();
				// The id comes from ownerTag, so a newer notification for the same owner replaces
				// the earlier one.
				notificationManager.notify(ownerTag.hashCode(), notification);
			} catch (Exception e) {
				// ignore
			}
		}
	}

}
