/*
 * Drives the app's call flows end to end for the signed-in user "ana": placing a call from a
 * private chat, answering and declining calls pushed to her, calling a group, and starting an
 * audio conference. The assertions read three records: the JSON bodies the app posted to the
 * backend's device message path (sentOfType), what the backend delivered to each callee
 * (lastReceived), and the channel membership and requests the engine recorded (EngineStub).
 * Activities are never started by Robolectric on its own. Each test pops the intent an activity
 * started and builds that activity itself. It also runs the main looper with idle() so that work
 * posted by clicks actually happens.
 */
package tv.ip.my;

import static tv.ip.my.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.chat.AppContext;
import app.chat.AppSettings;
import app.database.ChatDatabase;
import app.database.SessionManager;
import stubs.backend.BackendStandIn;
import tv.ip.my.activities.CallActivity;
import tv.ip.my.activities.MyGroupProfileActivity;
import tv.ip.my.activities.MyIncomingCallActivity;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.activities.MyPrivateMessageActivity;
import tv.ip.my.activities.MyUserListActivity;
import tv.ip.myheart.stub.EngineStub;
import tv.ip.school.box.R;

/**
 * Calls: "ana" runs the app from its launcher against the backend and engine stand-ins; she
 * calls "bia" from their conversation and hangs up, answers or declines bia's calls that arrive by
 * push, calls a group she made, and starts an audio conference from the main screen's action menu.
 */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

    /**
     * Set again for every test by setUp, and stopped in tearDown.
     */
    private BackendStandIn backend;
    /**
     * The two values registerUser returned for ana. The first is the id in the device message path
     * that sentOfType filters on, and both are handed to SessionManager.addUser.
     */
    private String[] ana;

    @Before
    public void setUp() {
        // The backend is started before any user is registered on it.
        backend = TestApp.startBackend();
        ana = backend.registerUser("+5511990000001", "ana", "Ana");
        backend.registerUser("+5511990000002", "bia", "Bia");
        // The session is stored before AppContext.loadState runs, so the state it loads already
        // has ana signed in.
        SessionManager.instance.addUser("ana", ana[0], ana[1]);
        AppContext.instance.loadState();
        ChatDatabase.instance.setUserName("bia", "Bia");
        // Granting microphone and camera up front keeps permission prompts from interrupting the
        // call screens.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // Robolectric's media player needs to be told what the ringtone is (the host's part).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30_000, 0));
        // Private chats (and the call button in them) are for staff in this build (isRestrictedMode).
        backend.setRole("ana", "admin");
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, even a failed one. The backend is stopped before the
        // process state is ended.
        backend.stop();
        TestApp.endProcess();
    }

    @Test
    public void placeAudioCallInvitesAndHangUpCancels() throws Exception {
        MyMainActivity main = TestApp.launchMain();
        // The chat's call button is only offered to staff, so the test waits until the admin role
        // set in setUp has reached the app's settings.
        waitFor(() -> AppContext.instance.settings.isStaff());
        main.openPrivateMessage("bia", false);
        MyPrivateMessageActivity chat = Robolectric.buildActivity(MyPrivateMessageActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        chat.audioCallButton.performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirm click only posts work to the main looper. Running it makes the chat start
        // the call screen.
        idle();
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), open.getComponent().getClassName());
        String channel = open.getStringExtra("EXTRA_CHANNEL");
        // An outgoing one-to-one channel begins with the caller's nick and ends in "-c". A group
        // call ends in "-g" instead, as the group test checks.
        assertTrue(channel, channel.startsWith("ana-") && channel.endsWith("-c"));

        CallActivity call = Robolectric.buildActivity(CallActivity.class, open).setup().get();
        // The invite is posted from a background request, so the test polls until exactly one
        // "call" body has been sent.
        waitFor(() -> sentOfType("call").size() == 1);
        JsonObject invite = sentOfType("call").get(0);
        assertEquals(channel, invite.get("channel").getAsString());
        assertEquals("bia", invite.getAsJsonArray("targets").get(0).getAsString());
        assertTrue(invite.get("audio_only").getAsBoolean());
        assertTrue(EngineStub.users(channel).contains("ana"));

        call.findViewById(R.id.btn_hangout).performClick();
        waitFor(() -> sentOfType("cancel").size() == 1);
        // Hanging up sends a "cancel" to the same target the invite named.
        assertEquals("bia", sentOfType("cancel").get(0).getAsJsonArray("targets").get(0).getAsString());
    }

    @Test
    public void incomingCallAnsweredJoinsAndDeclinedTellsTheCaller() throws Exception {
        TestApp.launchMain();
        MyIncomingCallActivity ringing = ring("bia-k1-c");
        ringing.answerAudioButton.performClick();
        idle();
        // Answering finishes the ringing screen and starts the call screen with the pushed
        // channel. The engine then shows ana as a member of that channel.
        assertTrue(ringing.isFinishing());
        Intent open = shadowOf(ringing).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(CallActivity.class, open).setup();
        waitFor(() -> EngineStub.users("bia-k1-c").contains("ana"));

        MyIncomingCallActivity second = ring("bia-k2-c");
        // The number of engine requests is taken before the decline, so the sublist below holds
        // only what the decline caused.
        int before = EngineStub.requests().size();
        second.rejectButton.performClick();
        idle();
        assertTrue(second.isFinishing());
        // the caller's call screen is told that ana is busy (USERBUSY), as on a ring timeout
        List<String> after = EngineStub.requests().subList(before, EngineStub.requests().size());
        assertTrue(after.toString(), after.toString().contains("ana: sendPrivateMessage bia"));
    }

    @Test
    public void joinedCallWithJavaAudioInputSendsTheMicrophoneToTheEngine() throws Exception {
        // the Java audio input chosen in the device settings the app reads; the microphone gives a tone, after a
        // first read that fails as a disconnected device's does
        ChatDatabase.instance.setIntSetting("audio_input_type_key", AppSettings.AudioInputType.JAVA_AUDIO_INPUT.ordinal());
        // The counter is kept in a one-element array so the anonymous source can change it.
        int[] reads = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Only the very first read fails. Every later read fills the requested range with
                // the constant 1000 and reports the whole size as read.
                if (reads[0]++ == 0) {
                    return AudioRecord.ERROR_DEAD_OBJECT;
                }
                try {
                    Thread.sleep(10); // a real microphone blocks until the block is recorded
                } catch (InterruptedException e) {
                    // The interrupt flag is set again and 0 is returned, so an interrupted capture
                    // thread sees the interrupt and can stop.
                    Thread.currentThread().interrupt();
                    return 0;
                }
                java.util.Arrays.fill(data, offset, offset + size, (short) 1000);
                return size;
            }
        });
        TestApp.launchMain();
        ring("bia-k3-c").answerAudioButton.performClick();
        idle();
        org.robolectric.android.controller.ActivityController<CallActivity> screen =
                Robolectric.buildActivity(CallActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
        CallActivity call = screen.get();
        waitFor(() -> EngineStub.users("bia-k3-c").contains("ana"));
        // a call's member is voiced: the screen starts transmitting on the channel's modes
        waitFor(() -> AppContext.instance.audioInput != null);
        // The engine and the capture thread are saved now, because audioInput is cleared once the
        // call ends and would no longer reach them.
        Object engine = AppContext.instance.heartEngine.engine;
        Thread capture = AppContext.instance.audioInput.thread;
        waitFor(() -> audioBytesSent(engine) > 0);

        call.findViewById(R.id.btn_hangout).performClick();
        assertTrue(call.isFinishing());
        // Robolectric does not end a finished activity by itself, so pause, stop and destroy are
        // run by hand. Only after destroy does the test expect the capture thread to stop and
        // audioInput to be null.
        screen.pause().stop().destroy(); // as Android ends a finished activity
        waitFor(() -> !capture.isAlive());
        assertTrue(AppContext.instance.audioInput == null);
    }

    @Test
    public void groupCallInvitesEachMemberAndHangUpCancels() throws Exception {
        backend.registerUser("+5511990000003", "caio", "Caio");
        MyMainActivity main = TestApp.launchMain();
        waitFor(() -> AppContext.instance.settings.isStaff());
        // The helper gets messages to ana from bia and caio, so both users can be picked when the
        // group is made.
        TestApp.messagesFrom(backend, "ana", "bia", "caio");
        // the group, made from the main screen's action menu with bia and caio
        main.newGroupButton.performClick();
        MyGroupProfileActivity create = Robolectric.buildActivity(MyGroupProfileActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> create.findViewById(R.id.txt_group_name) != null);
        ((EditText) create.findViewById(R.id.txt_group_name)).setText("Turma A");
        shadowOf(create).clickMenuItem(R.id.btn_send);
        // The group screen opens a user picker, and bia and caio are chosen in it. After that the
        // group screen opens the new group's chat.
        TestApp.pick(create, nextStarted(create), "bia", "caio");
        MyPrivateMessageActivity chat = Robolectric.buildActivity(MyPrivateMessageActivity.class, nextStarted(create)).setup().get();
        // The first group the backend lists for ana is taken to be the one just made, because no
        // other group was created in this test.
        String gid = backend.groupsOf("ana").get(0);
        chat.audioCallButton.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent open = shadowOf(chat).getNextStartedActivity();
        String channel = open.getStringExtra("EXTRA_CHANNEL");
        assertTrue(channel, channel.endsWith("-g"));

        CallActivity call = Robolectric.buildActivity(CallActivity.class, open).setup().get();
        waitFor(() -> sentOfType("call").size() == 1);
        // A group invite names the group in target_group, and the backend fans it out: each
        // member's last received "call" carries the same channel.
        assertEquals(gid, sentOfType("call").get(0).get("target_group").getAsString());
        for (String callee : new String[]{"bia", "caio"}) {
            assertEquals(channel, lastReceived(callee, "call").get("channel").getAsString());
        }
        assertTrue(EngineStub.users(channel).contains("ana"));

        call.findViewById(R.id.btn_hangout).performClick();
        waitFor(() -> lastReceived("bia", "cancel") != null && lastReceived("caio", "cancel") != null);
        assertTrue(call.isFinishing());
    }

    @Test
    public void audioConferenceFromTheActionMenuCallsThePickedUsers() throws Exception {
        backend.registerUser("+5511990000003", "caio", "Caio");
        ChatDatabase.instance.setUserName("caio", "Caio");
        MyMainActivity main = TestApp.launchMain();
        TestApp.messagesFrom(backend, "ana", "bia", "caio");
        main.audioConferenceButton.performClick();
        TestApp.pick(main, TestApp.waitForStarted(MyUserListActivity.class), "bia", "caio");
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), open.getComponent().getClassName());
        String channel = open.getStringExtra("EXTRA_CHANNEL");

        CallActivity call = Robolectric.buildActivity(CallActivity.class, open).setup().get();
        waitFor(() -> EngineStub.users(channel).contains("ana") && sentOfType("call").size() == 1);
        JsonObject invite = sentOfType("call").get(0);
        // The targets are compared as serialized JSON, so the order in which they were picked, bia
        // then caio, matters.
        assertEquals("[\"bia\",\"caio\"]", invite.getAsJsonArray("targets").toString());
        assertTrue(invite.get("audio_only").getAsBoolean());
        assertEquals(channel, lastReceived("caio", "call").get("channel").getAsString());
        // the screen names the call and, once the callees had time to ring, whom it calls
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(call.getString(R.string.audio_call_label), ((TextView) call.findViewById(R.id.txt_label)).getText().toString());
        // The callees' display names are joined with ", ", for example "Bia" and "Caio" give "Bia,
        // Caio".
        assertEquals("Bia, Caio", ((TextView) call.findViewById(R.id.txt_nick)).getText().toString());
    }

    // ---------------------------------------------------------------------------------------

    /** The next activity this one started (waits for it). */
    private static Intent nextStarted(Activity from) throws InterruptedException {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the lambda keeps it in the
        // array instead of asking a second time.
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The microphone bytes the engine stand-in received from this engine session. */
    private static long audioBytesSent(Object engine) {
        // The engine's stats text is searched for the audio_bytes_tx number. For a text holding
        // "audio_bytes_tx":512 the result is 512. When the field is missing the result is 0, so
        // the wait keeps polling.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"audio_bytes_tx\":(\\d+)").matcher(EngineStub.stats(engine));
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }

    /** The last message of that type the backend delivered to the user, or null. */
    private JsonObject lastReceived(String nick, String type) {
        JsonObject last = null;
        // Every delivered message is scanned and the last match is kept, so a repeated type gives
        // the most recent one.
        for (JsonObject m : backend.messagesReceivedBy(nick)) {
            if (type.equals(m.get("type").getAsString())) last = m;
        }
        return last;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        // Runs every task on the main looper that is due at the current clock time, but not tasks
        // delayed into the future.
        shadowOf(Looper.getMainLooper()).idle();
    }



    /** bia calls ana (audio): the push reaches the app, which opens the ringing screen. */
    private MyIncomingCallActivity ring(String channel) throws Exception {
        // The push is built with the fields the app reads from a call message: a single target
        // ana, the channel, bia as the topic, audio only, and the current time as the send time.
        JsonObject call = new JsonObject();
        call.addProperty("type", "call");
        JsonArray targets = new JsonArray();
        targets.add("ana");
        call.add("targets", targets);
        call.addProperty("channel", channel);
        call.addProperty("topic", "bia");
        call.addProperty("audio_only", true);
        call.addProperty("sent", System.currentTimeMillis());
        backend.sendAs("bia", call);
        Intent[] started = new Intent[1];
        // Each poll pops whatever the application started next. Any started activity that is not
        // the ringing screen is therefore thrown away until the ringing screen arrives.
        waitFor(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(MyIncomingCallActivity.class.getName()));
        return Robolectric.buildActivity(MyIncomingCallActivity.class, started[0]).setup().get();
    }

    /** The messages of that type ana's app posted to the backend (POST /device/{id}/message). */
    private List<JsonObject> sentOfType(String type) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : backend.requests()) {
            // Only POST requests to ana's own device message path count, so requests from other
            // users or to other endpoints are ignored.
            if (r.get("method").getAsString().equals("POST") && r.get("path").getAsString().equals("/device/" + ana[0] + "/message")) {
                // The body is stored as a JSON string inside the request record, so it is parsed a
                // second time. The results come back in request order.
                JsonObject body = JsonParser.parseString(r.get("body").getAsString()).getAsJsonObject();
                if (type.equals(body.get("type").getAsString())) out.add(body);
            }
        }
        return out;
    }
}
