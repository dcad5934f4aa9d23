package tv.ip.my;

import static tv.ip.my.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.chat.AppContext;
import app.core.engine.EngineCallback;
import app.database.ChatDatabase;
import app.database.SessionManager;
import stubs.backend.BackendStandIn;
import tv.ip.my.activities.GetExtraLifeActivity;
import tv.ip.my.activities.MatchesActivity;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.activities.PollActivity;
import tv.ip.my.activities.QuizActivity;
import tv.ip.myheart.MyHeartEngine;
import tv.ip.myheart.stub.EngineStub;
import tv.ip.school.box.R;

/**
 * Quiz and poll with matches: "ana" runs the app (registered device, main screen) and is in the
 * channel "trivia"; the channel's host sends the channel text commands ("QUIZ SESSION json", "POLL ACTION json")
 * through the engine stand-in; the quiz/poll sessions run against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionsJobsTest {

    private BackendStandIn backend;
    /**
     * Device credentials from registerUser, used as a pair: ana's go into SessionManager, bia's
     * into masToken.
     */
    private String[] ana, bia;
    /**
     * Second engine client that owns channel "trivia" and posts the commands the app reacts to.
     */
    private MyHeartEngine host;
    /**
     * Controller of the screen hostSays last built, kept so a later command can be delivered to
     * that same screen with newIntent.
     */
    private ActivityController<? extends Activity> screen;
    /**
     * Intent the launcher started for the main screen; tests reuse it to build MyMainActivity
     * without running the launcher again.
     */
    private Intent mainIntent;

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
        ana = backend.registerUser("+5511990000001", "ana", "Ana");
        bia = backend.registerUser("+5511990000002", "bia", "Bia");
        // The session has to be stored before loadState, so the app comes up signed in as ana.
        SessionManager.instance.addUser("ana", ana[0], ana[1]);
        AppContext.instance.loadState();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity init = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        mainIntent = shadowOf(init).getNextStartedActivity();
        assertEquals(MyMainActivity.class.getName(), mainIntent.getComponent().getClassName());
        // Connected before quizhost joins, so the app sees the channel once it enters it.
        AppContext.instance.connectEngine();
        waitFor(() -> AppContext.instance.connected);
        // the channel's host: another client of the realtime server, which opens (so owns) the channel
        EngineCallback quiet = (EngineCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{EngineCallback.class}, (p, m, a) -> m.getReturnType() == boolean.class ? Boolean.FALSE : null);
        // The proxy makes every host callback a no-op; boolean methods answer FALSE because null
        // cannot be unboxed into a primitive boolean return.
        host = new MyHeartEngine(app, quiet, false);
        host.start("127.0.0.1", 0, "quizhost", "x", "", 0, 0, 0, true, false, "", false, false);
        waitFor(() -> {
            if (EngineStub.users("trivia").contains("quizhost")) {
                return true;
            }
            // Sent again on each round until the engine stub lists quizhost in the channel, rather
            // than once, so the join is retried until it takes.
            host.engine.requestEnterChannel("trivia", null, "quizhost", false, true);
            return false;
        });
        // Entered only after quizhost is a member, so the app joins a channel quizhost owns.
        AppContext.instance.enterChannel("trivia");
        waitFor(() -> "trivia".equalsIgnoreCase(AppContext.instance.channelId));
    }

    @After
    public void tearDown() {
        // The backend is stopped first, then endProcess cancels the app's remaining calls and
        // drops the singletons so the next test starts from clean static state.
        backend.stop();
        TestApp.endProcess();
    }

    @Test
    public void quizCommandOpensTheQuestionAndTheAnswerReachesTheServer() throws Exception {
        // Quiz 7 gets a one-entry question-to-option map and a reward text; the command below
        // names the same id.
        backend.defineQuiz(7, map(1, 2), "R$ 100");
        QuizActivity quiz = hostSays(QuizActivity.class, "QUIZ SESSION " + question("quiz_id", 7, "Capital of Peru?", "Quito", "Bogota", "Lima"));
        waitFor(() -> findText(quiz, "Capital of Peru?") != null);
        // A zero height means the options were laid out without room, which is why a found view
        // alone is not enough here.
        assertTrue("the answers have no room on the screen", findText(quiz, "Lima").getHeight() > 0);
        click(quiz, "Lima");
        waitFor(() -> backend.quizSession("ana", 7).getAsJsonObject("answers").has("1"));
        // The server stores the option's position in the list: "Lima" is third among Quito,
        // Bogota, Lima, so 2.
        assertEquals(2, backend.quizSession("ana", 7).getAsJsonObject("answers").get("1").getAsInt());
        // A timely answer leaves ana still playing.
        assertTrue(backend.quizSession("ana", 7).get("playing").getAsBoolean());
    }

    @Test
    public void answerAfterTheQuestionClosedShowsTheQuizResult() throws Exception {
        backend.defineQuiz(8, map(1, 0), "R$ 50");
        QuizActivity quiz = hostSays(QuizActivity.class, "QUIZ SESSION " + question("quiz_id", 8, "Two plus two?", "4", "5"));
        waitFor(() -> findText(quiz, "Two plus two?") != null);
        // Question 1 is closed on the server before the tap, so the answer arrives late.
        backend.closeQuizQuestion(8, 1);
        click(quiz, "5");
        // the server answers "too-late": the quiz ends for ana and its result (reward, winners) is shown
        waitFor(() -> findText(quiz, "R$ 50") != null);
        assertNotNull(findText(quiz, quiz.getString(R.string.there_were_no_winners)));
    }

    @Test
    public void pollCommandsShowTheQuestionSendTheAnswerAndOpenTheMatches() throws Exception {
        backend.definePoll(5, 10, false, 0);
        // bia answered the same: she is ana's match
        String biaKey = asBia("/poll/session?mas_token=" + masToken(bia), "{\"poll_id\":5,\"req_id\":1}").getString("skey");
        asBia("/poll/answer?skey=" + biaKey, "{\"question_id\":1,\"option\":1,\"req_id\":2}");
        PollActivity poll = hostSays(PollActivity.class, "POLL QUESTION " + question("poll_id", 5, "Coffee or tea?", "Coffee", "Tea"));
        waitFor(() -> findText(poll, "Coffee or tea?") != null);
        click(poll, "Tea");
        waitFor(() -> backend.pollSession("ana", 5) != null && backend.pollSession("ana", 5).getAsJsonObject("answers").has("1"));
        // "Tea" is second in the options, so position 1, the same as bia's answer.
        assertEquals(1, backend.pollSession("ana", 5).getAsJsonObject("answers").get("1").getAsInt());
        // the poll ends: the matches screen opens with the session key
        Intent finish = hostSaysIntent("POLL FINISH {\"poll_id\":5}");
        screen.newIntent(finish);
        waitFor(() -> shadowOf(poll).peekNextStartedActivity() != null);
        Intent next = shadowOf(poll).getNextStartedActivity();
        assertEquals(MatchesActivity.class.getName(), next.getComponent().getClassName());
        String skey = backend.pollSession("ana", 5).get("skey").getAsString();
        // The matches screen must get the same session key the server holds for ana.
        assertEquals(skey, next.getStringExtra("skey"));
        // the matches screen shows bia; ana takes her (like)
        MatchesActivity matches = Robolectric.buildActivity(MatchesActivity.class, next).setup().get();
        // The comparison ignores case because the id may come back capitalised.
        waitFor(() -> "bia".equalsIgnoreCase(matches.currentMatchId) && matches.matchView.isShown());
        matches.matchButton.performClick();
        // Polls the server until ana's like for bia is recorded; likes lowercases the list.
        waitFor(() -> likes(skey).contains("bia"));
    }

    /** Back in the channel of a poll that left matches to rate, the matches screen opens; once the poll has
     *  expired, the expired notice shows instead and the poll is forgotten. */
    @Test
    public void channelOfAPollWithMatchesLeftOpensThemOrShowsItExpired() throws Exception {
        // The same setup as the previous test, on poll 6, leaves ana with a stored poll and a
        // match to rate.
        backend.definePoll(6, 10, false, 0);
        String biaKey = asBia("/poll/session?mas_token=" + masToken(bia), "{\"poll_id\":6,\"req_id\":1}").getString("skey");
        asBia("/poll/answer?skey=" + biaKey, "{\"question_id\":1,\"option\":1,\"req_id\":2}");
        PollActivity poll = hostSays(PollActivity.class, "POLL QUESTION " + question("poll_id", 6, "Coffee or tea?", "Coffee", "Tea"));
        waitFor(() -> findText(poll, "Coffee or tea?") != null);
        click(poll, "Tea");
        waitFor(() -> backend.pollSession("ana", 6) != null && backend.pollSession("ana", 6).getAsJsonObject("answers").has("1"));
        // Reopening the channel from the main screen is what looks up the channel's stored poll.
        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class, mainIntent).setup().get();
        ActivityController<? extends Activity> channel = openChannel(main);
        // Other starts, such as the channel screen itself, are passed over.
        Intent next = nextStarted(MatchesActivity.class);
        assertEquals(backend.pollSession("ana", 6).get("skey").getAsString(), next.getStringExtra("skey"));
        // The channel screen is closed and destroyed and the looper drained, so the second open
        // starts from scratch.
        channel.get().finish();
        channel.pause().stop().destroy();
        idle();

        // Poll 6 is defined again with the last argument 1; after this, reopening the channel must
        // show the expired notice instead of the matches.
        backend.definePoll(6, 10, false, 1);
        openChannel(main);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The poll stored for the channel is cleared to an empty string once it is found expired.
        assertEquals("", ChatDatabase.instance.getChannelPollData("trivia"));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_close).performClick();
        assertTrue(!ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void extraLifeFromTheDrawerChecksTheInviterCodeAndEarnsALife() throws Exception {
        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class, mainIntent).setup().get();
        // The drawer starts the extra-life screen from the application, so the intent is read from
        // the application's shadow.
        main.profileMenu.getExtraLifeButton.performClick();
        GetExtraLifeActivity life = Robolectric.buildActivity(GetExtraLifeActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        EditText code = life.findViewById(R.id.txt_invitation_code);
        TextView hint = life.findViewById(R.id.error_profile_invitation);
        code.setText("nobody");
        // Moves the main looper's clock on 1 s so delayed work after typing comes due; waitFor
        // alone only runs work that is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // An unknown inviter code gets the unavailable hint.
        waitFor(() -> life.getString(R.string.invitation_hint_unavailable).contentEquals(hint.getText()));
        code.setText("bia");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A registered user's nick gets the available hint.
        waitFor(() -> life.getString(R.string.invitation_hint_available).contentEquals(hint.getText()));
        life.findViewById(R.id.registerFinish).performClick();
        waitFor(life::isFinishing);
        // Finishing with a valid code gives ana one life on the server.
        assertEquals(1, backend.user("ana").get("lifes").getAsInt());
    }

    // ---------------------------------------------------------------------------------------

    /** The host says text in the channel; the screen the app opens for it is started and returned. */
    private <T extends Activity> T hostSays(Class<T> type, String text) throws Exception {
        // The command must start exactly the expected screen type; a different one fails the test
        // here.
        Intent intent = hostSaysIntent(text);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Kept so a later command can reach this same screen through newIntent.
        screen = controller;
        return controller.get();
    }

    /** The host says text in the channel; the intent the app starts for it. */
    private Intent hostSaysIntent(String text) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sent as quizhost's public channel message; the app's engine receives it as channel text
        // and turns it into an activity start.
        host.engine.sendPublicMessage(text.getBytes(StandardCharsets.UTF_8), false);
        // peek waits without taking the intent, so getNextStartedActivity below takes the very
        // intent that ended the wait.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The intent names the channel the command came from.
        assertEquals("trivia", intent.getStringExtra("tag"));
        return intent;
    }

    /** The main screen opens the channel "trivia", as the channel list does. */
    private static ActivityController<? extends Activity> openChannel(MyMainActivity main) throws Exception {
        main.openChannel("trivia");
        // The channel screen is started from main's own shadow, not the application's, so it is
        // read there.
        Intent open = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup();
    }

    /** The next activity of a type the app starts (within the bounded wait). */
    private static Intent nextStarted(Class<?> type) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // One-slot array because the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Each round takes the next start; a start of another type is dropped and not looked
            // at again.
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && type.getName().equals(i.getComponent().getClassName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** bia's own client posts to the poll server. */
    private JSONObject asBia(String path, String body) throws Exception {
        // Goes straight to the backend, outside the app, acting as bia's client.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        return read(c);
    }

    /** Whom the poll session with this key took (the server's "likes"), in lower case. */
    private String likes(String skey) {
        // Runs inside waitFor's BooleanSupplier, which cannot throw checked exceptions, so
        // failures are rethrown as AssertionError.
        try {
            // No method is set, so HttpURLConnection sends a GET.
            HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "/poll/match?skey=" + skey).openConnection();
            return read(c).getJSONArray("likes").toString().toLowerCase();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject read(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            // The backend wraps its answer in body.data; callers only ever see that inner object.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("body").getJSONObject("data");
        }
    }

    private static String masToken(String[] device) throws Exception {
        // Only the second credential is hashed; the first is placed in the token as it is.
        byte[] d = MessageDigest.getInstance("SHA-1").digest(device[1].getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        // Two uppercase hex digits per byte, so SHA-1's 20 bytes give 40 characters.
        for (byte b : d) hex.append(String.format("%02X", b));
        return "sha1:" + device[0] + ":" + hex;
    }

    /**
     * The id key is passed in so the same builder serves quiz_id and poll_id; every question is
     * question 1, sequence 1, with fixed duration and player count.
     */
    private static String question(String idKey, int id, String text, String... options) throws Exception {
        JSONObject q = new JSONObject();
        q.put(idKey, id);
        q.put("question_id", 1);
        q.put("seq", 1);
        q.put("duration", 30000);
        q.put("players", 2);
        q.put("text", text);
        q.put("options", new JSONArray(options));
        return q.toString();
    }

    /**
     * One-entry map from a question id to an option position, in the form defineQuiz takes it.
     */
    private static Map<Integer, Integer> map(int question, int option) {
        Map<Integer, Integer> m = new HashMap<>();
        m.put(question, option);
        return m;
    }

    private static void click(Activity activity, String text) {
        TextView view = findText(activity, text);
        assertNotNull("no " + text + " on screen", view);
        // Options must be real buttons; a plain label with the same text fails here.
        assertTrue(view instanceof Button);
        view.performClick();
        // Runs the work the click posts to the main looper before the caller checks anything.
        idle();
    }

    /**
     * Returns the first TextView in tree order whose text equals the argument and which is shown,
     * or null; Buttons count because they are TextViews.
     */
    private static TextView findText(Activity activity, String text) {
        List<TextView> all = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), all);
        for (TextView t : all) {
            if (text.contentEquals(t.getText()) && t.isShown()) {
                return t;
            }
        }
        return null;
    }

    /**
     * Depth-first and parent first, so a container's TextView comes before those inside it.
     */
    private static void collect(View v, List<TextView> out) {
        if (v instanceof TextView) {
            out.add((TextView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static void idle() {
        // Runs only work already due; the looper clock is not moved, so delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

}
