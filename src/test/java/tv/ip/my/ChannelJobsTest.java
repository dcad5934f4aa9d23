package tv.ip.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import app.chat.AppContext;
import app.chat.UserAccount;
import app.core.engine.DataFrame;
import app.core.engine.EngineCallback;
import app.core.engine.EngineMessage;
import app.database.ChatDatabase;
import app.ui.listeners.BaseActivity;
import app.video.VideoFrame;
import app.video.texture.AvatarVideoView;
import app.youtube.player.PlayerFragment;
import chat.fragment.ChannelChatFragment;
import chat.fragment.ChannelConferenceFragment;
import chat.fragment.ChannelListFragment;
import chat.fragment.ChannelOptionsFragment;
import chat.fragment.YoutubePlaylistFragment;
import stubs.backend.BackendStandIn;
import tv.ip.my.activities.ChannelEventAlarmActivity;
import tv.ip.my.activities.FavoriteChannelsActivity;
import tv.ip.my.activities.MyChannelCategoryFilterActivity;
import tv.ip.my.activities.MyInitActivity;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.activities.VideoActivity2;
import tv.ip.my.controller.ChannelEventAlarmReceiver;
import tv.ip.myheart.MyHeartEngine;
import tv.ip.myheart.stub.EngineStub;
import tv.ip.school.box.R;

/**
 * The channel jobs: the channel list, watching a live channel, the owner's
 * setup and the event reminder. The app runs as "alice" against the backend stand-in
 * and the engine stand-in, from the launcher on.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest {

    /**
     * Created fresh in setUp and stopped in tearDown; the tests seed channels, follows and events
     * through it and read back its logged requests and channel state.
     */
    private BackendStandIn backend;
    /**
     * Kept by launchMain so a test can pause and resume the main screen around a second activity,
     * as the category filter test does.
     */
    private ActivityController<MyMainActivity> mainScreen;
    /**
     * Hold what registerUser returned: element 0 is the value used in the /device/ request paths,
     * and element 1 goes to UserAccount and to the second engine's start.
     */
    private String[] alice, bob;

    /**
     * Registers both users before any test body runs, so bob exists for follows, for his own
     * engine session and as a channel owner.
     */
    @Before
    public void setUp() {
        backend = TestApp.startBackend();
        alice = backend.registerUser("5511999990001", "alice", "Alice");
        bob = backend.registerUser("5511999990002", "bob", "Bob");
    }

    @After
    public void tearDown() {
        backend.stop();
        TestApp.endProcess();
    }

    @Test
    public void channelsTabListsTheServersChannelsByCategory() throws Exception {
        backend.addChannel("fisica", "bob", profile("Física ao vivo", "escola"));
        backend.addChannel("musica", "bob", profile("Música", "arte"));
        MyMainActivity main = launchMain();
        RecyclerView list = channelList(main);
        // Waits until the rows are bound, showing each channel's topic, its name with a leading
        // '#', and its category.
        TestApp.waitForTicking(() -> texts(list).containsAll(List.of("Física ao vivo", "#fisica", "escola", "Música", "#musica", "arte")));
        // no category is picked: the category header, with its Close, is hidden
        assertTrue(!main.findViewById(R.id.btn_category_close).isShown());

        // Categories get their own horizontal list, separate from the channel list.
        RecyclerView categories = main.findViewById(R.id.category_recycler);
        TestApp.waitForTicking(() -> rowTexts(categories).contains("escola"));
        clickRowWithText(categories, "escola", R.id.category_button);
        // The list must drop the other category's channel and keep the picked one; either half
        // alone could pass before the reload finishes.
        TestApp.waitForTicking(() -> !texts(list).contains("Música") && texts(list).contains("Física ao vivo"));
        // The reload must come from the server with a category query parameter, not from filtering
        // in the app.
        assertEquals("escola", lastQuery("/device/" + alice[0] + "/channel").get("category").getAsString());
    }

    @Test
    public void categoryFilterScreenListsOnlyThePickedCategory() throws Exception {
        backend.addChannel("fisica", "bob", profile("Física ao vivo", "escola"));
        backend.addChannel("musica", "bob", profile("Música", "arte"));
        // Hiding "arte" keeps it off the category bar, so only the filter screen reached through
        // "more" can pick it.
        backend.hideCategory("arte");
        MyMainActivity main = launchMain();
        RecyclerView list = channelList(main);
        TestApp.waitForTicking(() -> texts(list).containsAll(List.of("Física ao vivo", "Música")));

        // "more" in the category bar opens the filter screen, which lists the categories off the bar
        RecyclerView categories = main.findViewById(R.id.category_recycler);
        TestApp.waitForTicking(() -> rowTexts(categories).contains("more"));
        clickRowWithText(categories, "more", R.id.category_button);
        idle();
        // The filter screen is started for a result, so the test reads that intent instead of
        // getNextStartedActivity.
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MyChannelCategoryFilterActivity.class.getName(), opened.intent.getComponent().getClassName());
        // Pausing the main screen before building the filter screen follows the lifecycle a real
        // switch to the second activity would go through.
        mainScreen.pause();
        // Robolectric does not start the activity from the recorded intent by itself, so the test
        // builds it from that intent.
        MyChannelCategoryFilterActivity filter = Robolectric.buildActivity(MyChannelCategoryFilterActivity.class, opened.intent).setup().get();
        ListView rows = filter.findViewById(R.id.listView);
        // The filter screen should list the hidden category and leave out the one already on the
        // bar.
        assertTrue(texts(rows).contains("arte") && !texts(rows).contains("escola"));
        // performItemClick gets the same number as position and row id, and the loop clicks each
        // row whose texts contain "arte".
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains("arte")) rows.performItemClick(rows.getChildAt(i), i, i);
        }
        // The confirm item must be visible, which requires that a category is picked; selecting it
        // should finish the screen with a result.
        MenuItem apply = filter.optionsMenu.findItem(R.id.menu_confirm);
        assertTrue(apply.isVisible());
        filter.onOptionsItemSelected(apply);
        assertTrue(filter.isFinishing());

        // back on the channels tab: the picked category is named over the list, which holds its channels only
        shadowOf(main).receiveResult(opened.intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        mainScreen.resume();
        // After the result arrives, the list must hold only the channels of the picked category.
        TestApp.waitForTicking(() -> texts(list).contains("Música") && !texts(list).contains("Física ao vivo"));
        assertEquals("arte", ((TextView) main.findViewById(R.id.txt_category_name)).getText().toString());
        assertTrue(main.findViewById(R.id.btn_category_close).isShown());
        assertEquals("arte", lastQuery("/device/" + alice[0] + "/channel").get("category").getAsString());
    }

    @Test
    public void favouritesScreenSearchesTheServersChannels() throws Exception {
        // The description is the only field holding "ondas", so the later search can match this
        // channel only through its description.
        JsonObject optics = profile("Física ao vivo", "escola");
        optics.addProperty("description", "óptica e ondas");
        backend.addChannel("fisica", "bob", optics);
        backend.addChannel("musica", "bob", profile("Música", "arte"));
        // the channels tab of the main screen: the section header's button opens the favourites screen
        MyMainActivity main = launchMain();
        RecyclerView channels = channelList(main);
        TestApp.waitForTicking(() -> texts(channels).contains("Música"));
        // The favourites button is found by its label in a row of the channel list, not through a
        // fixed view.
        clickRowWithText(channels, main.getString(R.string.view_btn_all_favorites), R.id.btn_all_favorites);
        idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull("the button opens no screen", next);
        assertEquals(FavoriteChannelsActivity.class.getName(), next.getComponent().getClassName());
        // The favourites screen is built from the started intent and shows its own
        // ChannelListFragment, which channelList then finds.
        FavoriteChannelsActivity favourites = Robolectric.buildActivity(FavoriteChannelsActivity.class, next).setup().get();
        RecyclerView list = channelList(favourites);
        TestApp.waitForTicking(() -> texts(list).contains("Música"));

        favourites.findViewById(R.id.btn_open_search).performClick();
        // Opens the search field first and then types into it; the query is sent only by the
        // editor action below.
        favourites.searchInput.setText("ondas");
        // Fires the keyboard's search action as the soft keyboard would; typing alone does not
        // start a query.
        favourites.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestApp.waitForTicking(() -> texts(list).contains("Física ao vivo") && !texts(list).contains("Música"));
        // The search must reach the server as a q query parameter on the same channel endpoint the
        // list uses.
        assertEquals("ondas", lastQuery("/device/" + alice[0] + "/channel").get("q").getAsString());
    }

    @Test
    public void tappingAChannelEntersItAndShowsWhoJoins() throws Exception {
        backend.addChannel("fisica", "bob", profile("Física ao vivo", "escola"));
        VideoActivity2 video = enterFromChannelList("Física ao vivo");
        // The title shows the channel's name, not its topic.
        assertEquals("fisica", video.titleView.getText().toString());
        // Five tabs are expected on the video screen for this channel.
        assertEquals(5, video.tabLayout.getTabCount());
        assertTrue(EngineStub.users("fisica").contains("alice"));
        // With only alice in the channel, the conference badge must start hidden.
        assertEquals(View.GONE, video.conferenceTabBadge.getVisibility());
        // the video area and the pager under the tabs (chat, options, members...) have room on the screen
        assertTrue(video.findViewById(R.id.video_content_frame).getHeight() > 0 && video.viewPager.getHeight() > 0);

        // bob, on another engine session of the same realtime server, enters: alice's conference tab flags it
        MyHeartEngine bobEngine = new MyHeartEngine(RuntimeEnvironment.getApplication(), new QuietEngineCallback(), true);
        bobEngine.start("127.0.0.1", 0, "bob", bob[1], "", 0, 0, 0, true, false, "", false, false);
        // requestEnterChannel is retried inside the wait until it returns true and the stub lists
        // bob in the channel.
        TestApp.waitForTicking(() -> bobEngine.engine.requestEnterChannel("fisica", null, "bob", false, true)
                && EngineStub.users("fisica").contains("bob"));
        TestApp.waitForTicking(() -> video.conferenceTabBadge.getVisibility() == View.VISIBLE);

        // the members tab, selected as the user does, lists who is in the channel
        ListView members = showTab(video, ChannelConferenceFragment.class).getView().findViewById(R.id.list_view);
        TestApp.waitForTicking(() -> texts(members).containsAll(List.of("alice", "bob")));
        // alice opened the channel on the realtime server, so she owns it there: bob's row menu kicks him
        // out, and his row goes
        for (int i = 0; i < members.getChildCount(); i++) {
            // Only bob's row gets its options button clicked, so the popup that opens is his.
            if (texts(members.getChildAt(i)).contains("bob")) members.getChildAt(i).findViewById(R.id.btn_options).performClick();
        }
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Robolectric shows no popup, so the menu's listener is called directly with the item of
        // id 6.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(6));
        // Bob's row must go while alice's stays; an empty list would fail the second check.
        TestApp.waitForTicking(() -> !texts(members).contains("bob") && texts(members).contains("alice"));
        // The kick must be sent to the realtime server for that channel and user, not only hidden
        // in the list.
        assertTrue(EngineStub.requests().stream().anyMatch(r -> r.contains("requestKick fisica bob")));
    }

    @Test
    public void aTransmittingUsersVideoGoesToAlicesDecoder() throws Exception {
        backend.addChannel("fisica", "bob", profile("Física ao vivo", "escola"));
        VideoActivity2 video = enterFromChannelList("Física ao vivo");
        MyHeartEngine bobEngine = new MyHeartEngine(RuntimeEnvironment.getApplication(), new QuietEngineCallback(), true);
        bobEngine.start("127.0.0.1", 0, "bob", bob[1], "", 0, 0, 0, true, false, "", false, false);
        TestApp.waitForTicking(() -> bobEngine.engine.requestEnterChannel("fisica", null, "bob", false, true)
                && EngineStub.users("fisica").contains("bob"));

        // bob transmits: alice's video panel gets a view for his media
        bobEngine.engine.startTx();
        // Exactly one media view is expected, because bob is the only one transmitting.
        TestApp.waitForTicking(() -> video.videoFragment.mediaViews.size() == 1);
        AvatarVideoView view = video.videoFragment.mediaViews.values().iterator().next();
        // Android hands the view its surface once the window draws it (Robolectric draws no TextureView)
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 360);

        // his H.264 key frames: the first starts the view's decoder, the next is queued to it
        byte[] sps = {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1e};
        // The same eight bytes are sent twice as key frames: the first should create and start the
        // view's decoder, and the second should be queued to it.
        bobEngine.engine.onVideoTxCapturedH264(sps, sps.length, true);
        bobEngine.engine.onVideoTxCapturedH264(sps, sps.length, true);
        TestApp.waitForTicking(() -> view.decoder != null && view.decoder.ready && view.decoder.firstFrameQueued);
        // The decoder is expected to be created for the H.264 MIME type.
        assertEquals("video/avc", view.decoder.mimeType);

        // a tap on his video selects it
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(video.videoFragment.isMediaSelected);
        // Releases the view's decoder and surface, so nothing from this test stays in use after
        // the process ends.
        view.destroy();
    }

    @Test
    public void ownerSetsUpTheChannel() throws Exception {
        // Alice owns this channel on the backend, so entering it should make her the owner in
        // AppContext.
        backend.addChannel("sala", "alice", profile("Sala da Alice", "escola"));
        // Bob follows alice, so the topic share further down has a follower to reach.
        backend.follow("bob", "alice");
        VideoActivity2 video = enterFromChannelList("Sala da Alice");
        // Owner status arrives asynchronously after entering, so the options are only opened once
        // it is set.
        TestApp.waitForTicking(() -> AppContext.instance.isOwner());
        View options = showTab(video, ChannelOptionsFragment.class).getView();

        // the audio buffer: an emptied field keeps the size, a number sets it
        ((TextView) options.findViewById(R.id.txt_buffer_time)).setText("");
        // A click with the field emptied must leave the buffer size as it was; the next click sets
        // it to 300.
        options.findViewById(R.id.btn_buffer_time).performClick();
        ((TextView) options.findViewById(R.id.txt_buffer_time)).setText("300");
        options.findViewById(R.id.btn_buffer_time).performClick();
        assertEquals(300, AppContext.instance.settings.audioBufferSize);

        // banner: an enabled banner needs its text and link (the screen's own message), then it is saved
        options.findViewById(R.id.btn_edit_banner).performClick();
        // panel idles the looper so the banner fragment's transaction has committed before the
        // test looks for it.
        View banner = panel(video, "channel_banner");
        ((CheckBox) banner.findViewById(R.id.checkbox_enable_banner)).setChecked(true);
        ((TextView) banner.findViewById(R.id.txt_banner_txt)).setText("Inscreva-se");
        // With the banner enabled and only its text filled, sending is refused with the screen's
        // toast.
        banner.findViewById(R.id.btn_send).performClick();
        assertEquals("Para ativar o banner é preciso preencher o texto e o link.", ShadowToast.getTextOfLatestToast());
        ((TextView) banner.findViewById(R.id.txt_banner_link)).setText("escola.example.org/inscricao");
        banner.findViewById(R.id.btn_send).performClick();
        TestApp.waitForTicking(() -> backend.channel("sala").getAsJsonObject("action_banner").get("enabled").getAsBoolean());
        assertEquals("http://escola.example.org/inscricao", backend.channel("sala").getAsJsonObject("action_banner").get("link").getAsString());
        // The banner panel removes itself once the save is done.
        TestApp.waitForTicking(() -> video.getSupportFragmentManager().findFragmentByTag("channel_banner") == null);

        // welcome messages: blank fields are dropped
        options.findViewById(R.id.btn_edit_welcome_msg).performClick();
        // Fields 1 and 3 are filled and field 2 stays blank, so the saved list must have two
        // entries.
        View welcome = panel(video, "welcome_message");
        ((TextView) welcome.findViewById(R.id.txt_welcome_msg_1)).setText("Bem-vindos!");
        ((TextView) welcome.findViewById(R.id.txt_welcome_msg_3)).setText("Aula às 10h");
        welcome.findViewById(R.id.btn_send).performClick();
        TestApp.waitForTicking(() -> backend.channel("sala").getAsJsonArray("welcomeMessages").size() == 2
                && video.getSupportFragmentManager().findFragmentByTag("welcome_message") == null);
        // The second saved entry is field 3's text, which shows that the blank field was dropped
        // rather than saved as empty.
        assertEquals("Aula às 10h", backend.channel("sala").getAsJsonArray("welcomeMessages").get(1).getAsJsonObject().get("text").getAsString());

        // topic (a dialog) and the persistent mode go to the realtime server
        options.findViewById(R.id.btn_edit_topic).performClick();
        // The topic editor is an AlertDialog whose custom view is a single EditText.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Revisão de óptica");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The new topic is read back from the engine stub, which shows the topic went to the
        // realtime server.
        TestApp.waitForTicking(() -> "Revisão de óptica".equals(EngineStub.topic("sala")));
        options.findViewById(R.id.btn_switch_persistent_channel).performClick();
        // The persistent switch becomes a +P mode request on the channel.
        TestApp.waitForTicking(() -> EngineStub.requests().stream().anyMatch(r -> r.contains("requestSetChannelMode sala +P")));

        // the event: title, description and the date and time picked in the pickers
        options.findViewById(R.id.btn_channel_event).performClick();
        View event = panel(video, "channel_event_setup");
        // the panel fills itself with the event the server holds (none yet): the form is typed into after that
        waitForAnswers();
        ((TextView) event.findViewById(R.id.txt_title)).setText("Aula de revisão");
        ((TextView) event.findViewById(R.id.txt_description)).setText("Capítulo 3");
        ((CompoundButton) event.findViewById(R.id.switch_enable_event)).setChecked(true);
        // The date and time are still unset, so sending is refused with the panel's toast.
        event.findViewById(R.id.btn_send).performClick();
        assertEquals("Para ativar o evento é preciso preencher todos os campos.", ShadowToast.getTextOfLatestToast());
        event.findViewById(R.id.txt_date_time).performClick();
        // The date field opens a DatePickerDialog, the latest dialog shown.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2030, Calendar.JANUARY, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the date picker's callback, which is expected to open the time picker next.
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        event.findViewById(R.id.btn_send).performClick();
        // Calendar.set leaves the current millisecond in place, so the check below truncates to
        // whole seconds, for example 10:30:00.457 becomes 10:30:00.000.
        Calendar at = Calendar.getInstance();
        at.set(2030, Calendar.JANUARY, 15, 10, 30, 0);
        TestApp.waitForTicking(() -> backend.channel("sala").has("event"));
        assertEquals("Capítulo 3", backend.channel("sala").getAsJsonObject("event").get("description").getAsString());
        // The backend holds the event time in milliseconds, in the device's local time zone, at
        // the picked date and time.
        assertEquals(at.getTimeInMillis() / 1000 * 1000, backend.channel("sala").getAsJsonObject("event").get("time").getAsLong());

        // the event panel closes itself once the server answered
        TestApp.waitForTicking(() -> video.getSupportFragmentManager().findFragmentByTag("channel_event_setup") == null);

        // opened again it shows the saved event; switched off and sent, the event is cleared
        options.findViewById(R.id.btn_channel_event).performClick();
        // A new panel instance is looked up because the earlier one was removed.
        View saved = panel(video, "channel_event_setup");
        // The saved title reappears only once the panel has loaded the event from the server.
        TestApp.waitForTicking(() -> ((TextView) saved.findViewById(R.id.txt_title)).getText().toString().equals("Aula de revisão"));
        CompoundButton enabled = saved.findViewById(R.id.switch_enable_event);
        assertTrue(enabled.isChecked());
        // Switching the event off and sending must delete the event on the server, not just
        // disable it.
        enabled.setChecked(false);
        saved.findViewById(R.id.btn_send).performClick();
        TestApp.waitForTicking(() -> !backend.channel("sala").has("event")
                && video.getSupportFragmentManager().findFragmentByTag("channel_event_setup") == null);

        // self collaboration (the tribune): its button opens the time picker; 1h 6m 40s goes to the channel
        // service in milliseconds, with the user-limit and multi-voice modes; the switch turned off sends 0
        List<String> service = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Every text the app sends to the channel service on this connection goes to the lambda,
        // which records it and returns no reply.
        EngineStub.setServiceBot(AppContext.instance.connection.output, (from, text) -> { service.add(text); return null; });
        options.findViewById(R.id.btn_self_colaboration).performClick();
        View tribune = panel(video, "tribune_time");
        ((NumberPicker) tribune.findViewById(R.id.hour_picker)).setValue(1);
        ((NumberPicker) tribune.findViewById(R.id.minutes_picker)).setValue(6);
        ((NumberPicker) tribune.findViewById(R.id.seconds_picker)).setValue(40);
        // The pickers give 1 h, 6 min and 40 s, which is 3600 + 360 + 40 = 4000 s, or 4000000 ms
        // in the message.
        tribune.findViewById(R.id.btn_save).performClick();
        // The number after TRIBUNE_ENABLE is matched by any digits, and the channel is written
        // with a leading '#'.
        TestApp.waitForTicking(() -> service.stream().anyMatch(t -> t.matches("TRIBUNE_ENABLE \\d+ #sala 4000000"))
                && video.getSupportFragmentManager().findFragmentByTag("tribune_time") == null);
        // Saving the tribune also sets a user limit of 7 and multi-voice mode on the channel.
        assertTrue(EngineStub.requests().stream().anyMatch(r -> r.contains("requestSetChannelMode sala +u 7")));
        assertTrue(EngineStub.requests().stream().anyMatch(r -> r.contains("requestSetChannelMode sala +V")));
        CompoundButton tribuneSwitch = options.findViewById(R.id.switch_self_collaboration);
        // The switch is set on first, so the click turns it off and runs the switch's click
        // handler, which must send a duration of 0.
        tribuneSwitch.setChecked(true);
        tribuneSwitch.performClick();
        TestApp.waitForTicking(() -> service.stream().anyMatch(t -> t.matches("TRIBUNE_ENABLE \\d+ #sala 0")));

        // the topic dialog's share button tells the owner's followers
        options.findViewById(R.id.btn_edit_topic).performClick();
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(share).getView()).setText("Revisão ao vivo");
        // The neutral button of the topic dialog shares the topic instead of only saving it.
        share.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The share reaches bob, the follower, as a message of type share that carries the channel
        // and the new topic.
        TestApp.waitForTicking(() -> backend.messagesReceivedBy("bob").stream().anyMatch(m -> m.get("type").getAsString().equals("share")
                && m.get("channel").getAsString().equals("sala") && m.get("topic").getAsString().equals("Revisão ao vivo")));

        // the layout: focus with alice as the main window is the channel's mode C
        options.findViewById(R.id.btn_edit_window_focus).performClick();
        View focus = panel(video, "window_focus");
        // Choosing focus should list the participants so one can be marked as the main window.
        focus.findViewById(R.id.radio_focus).performClick();
        ViewGroup participants = focus.findViewById(R.id.list_user_focus);
        for (int i = 0; i < participants.getChildCount(); i++) {
            View row = participants.getChildAt(i);
            // Only alice's row has its main control clicked.
            if (texts(row).contains("alice")) row.findViewById(R.id.main).performClick();
        }
        focus.findViewById(R.id.btn_save).performClick();
        // The layout goes to the realtime server as mode C, with a JSON entry that names alice as
        // main.
        TestApp.waitForTicking(() -> EngineStub.requests().stream().anyMatch(r -> r.contains("requestSetChannelMode sala +C")
                && r.contains("{\"n\":\"alice\",\"main\":true}")));

        // audio and video: the speaker button turns the channel's sound off and shows it
        options.findViewById(R.id.btn_set_av).performClick();
        TextView speaker = panel(video, "av_settings").findViewById(R.id.btn_toggle_audio_rx);
        // Index 1 of getCompoundDrawables is the top drawable, which shows the speaker state.
        assertEquals(R.drawable.ic_speaker_on_36dp, shadowOf(speaker.getCompoundDrawables()[1]).getCreatedFromResId());
        speaker.performClick();
        // The click should turn the channel's sound off, shown by the drawable changing to the
        // speaker-off icon.
        TestApp.waitForTicking(() -> shadowOf(speaker.getCompoundDrawables()[1]).getCreatedFromResId() == R.drawable.ic_speaker_off_36dp);
        // Pops the audio and video panel from the back stack before the next panel opens.
        video.getSupportFragmentManager().popBackStack();

        // push to followers: the title starts as the channel's, an empty text is refused, then it is sent
        options.findViewById(R.id.btn_send_notification).performClick();
        View push = panel(video, "send_notification");
        // The push title starts filled with the channel's name.
        assertEquals("sala", ((TextView) push.findViewById(R.id.txt_title)).getText().toString());
        push.findViewById(R.id.btn_send).performClick();
        // An empty message is refused with an AlertDialog rather than a toast.
        assertEquals("Verifique se os campos foram preenchidos corretamente",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((TextView) push.findViewById(R.id.txt_message)).setText("Começamos em 5 minutos");
        ((CompoundButton) push.findViewById(R.id.switch_join_channel)).setChecked(true);
        // With join switched on, the push asks followers to join the channel.
        push.findViewById(R.id.btn_send).performClick();
        // The panel closes itself only after the send finished.
        TestApp.waitForTicking(() -> video.getSupportFragmentManager().findFragmentByTag("send_notification") == null);
        JsonObject notify = JsonParser.parseString(lastRequest("/sns/topic/notify").get("body").getAsString()).getAsJsonObject();
        // The push topic is built from the app's name id and the channel name, joined by dots
        // after channel.
        assertEquals("channel." + AppContext.instance.settings.appNameId + ".sala", notify.get("topic").getAsString());
        JsonObject pushed = notify.getAsJsonObject("message");
        assertEquals("Começamos em 5 minutos", pushed.get("text").getAsString());
        // Join plus the channel as target tells the receiving app to open this channel.
        assertEquals("join", pushed.get("action").getAsString());
        assertEquals("sala", pushed.get("target").getAsString());
    }

    @Test
    public void ownerAddsAYoutubeVideoThatPlaysInTheChannel() throws Exception {
        backend.addChannel("sala", "alice", profile("Sala da Alice", "escola"));
        VideoActivity2 video = enterFromChannelList("Sala da Alice");
        TestApp.waitForTicking(() -> AppContext.instance.isOwner());
        // The playlist button sits on the owner options tab, which must be visible before it can
        // be clicked.
        showTab(video, ChannelOptionsFragment.class).getView().findViewById(R.id.btn_edit_yt_playlist).performClick();
        View playlist = panel(video, "youtube_playlist");

        // the link is previewed in the panel's player page; once the page plays it, it may be added
        playlist.findViewById(R.id.btn_add).performClick();
        ((TextView) playlist.findViewById(R.id.edit_video_txt_url)).setText("https://www.youtube.com/watch?v=dQw4w9WgXcQ");
        WebView preview = playlist.findViewById(R.id.edit_video_webview);
        // Typing the link loads an HTML player page into the panel's WebView with the video id
        // taken from the link.
        assertTrue(shadowOf(preview).getLastLoadDataWithBaseURL().data.contains("videoId: 'dQw4w9WgXcQ',"));
        YoutubePlaylistFragment.PlayerBridge page =
                (YoutubePlaylistFragment.PlayerBridge) shadowOf(preview).getJavascriptInterface("WebAppPlayerInterface");
        page.onPlayerReady();
        idle();
        // Once the player reports ready, the app tells the page to play.
        assertEquals("playVideo();", shadowOf(preview).getLastEvaluatedJavascript());
        // The 212 passed here comes back as the d field in the saved playlist, and the title fills
        // the name field.
        page.onPlayerStateChange(1, "dQw4w9WgXcQ", "Aula 1: óptica", 212, 3, false, 100, false);
        idle();
        assertEquals("Aula 1: óptica", ((TextView) playlist.findViewById(R.id.edit_video_txt_name)).getText().toString());
        // Save is enabled only once the page has reported the video playing.
        assertTrue(playlist.findViewById(R.id.edit_video_btn_save).isEnabled());
        playlist.findViewById(R.id.edit_video_btn_save).performClick();
        // The added video must appear in the panel's playlist.
        assertTrue(texts(playlist.findViewById(R.id.listView)).contains("Aula 1: óptica"));

        // saved to play by itself, the playlist is the channel's mode C; the realtime server hands it to the
        // channel's screens and the video screen's player page plays the video
        playlist.findViewById(R.id.check_auto_play).performClick();
        playlist.findViewById(R.id.btn_save).performClick();
        TestApp.waitForTicking(() -> EngineStub.requests().stream().anyMatch(r -> r.contains("requestSetChannelMode sala +C")
                && r.contains("{\"n\":\"Aula 1: óptica\",\"u\":\"!dQw4w9WgXcQ\",\"d\":212}")));
        // The stub hands the new mode back to alice's video screen, whose player page then loads
        // the video.
        TestApp.waitForTicking(() -> playerPage(video).contains("videoId: 'dQw4w9WgXcQ',"));
        assertTrue(playerPage(video).contains("'autoplay': 1,"));
    }

    @Test
    public void eventAlarmRearmedAtBootOpensTheAlarmScreen() throws Exception {
        // The app is launched before ChatDatabase.instance is used here.
        launchMain();
        long at = System.currentTimeMillis() + 60_000;
        // An event one minute ahead is stored as if an alarm had been set earlier.
        ChatDatabase.instance.setChannelEvent("fisica", at, "Aula de revisão", "Capítulo 3");
        Application app = RuntimeEnvironment.getApplication();
        // A boot broadcast makes the receiver schedule alarms again from the stored events.
        new ChannelEventAlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm fires exactly at the stored event time.
        assertEquals(at, alarm.getTriggerAtMs());
        // Sending the PendingIntent makes the alarm fire now instead of waiting for the trigger
        // time.
        alarm.operation.send();
        idle();
        // The alarm screen is started on the application context, so it is read from the
        // application's shadow.
        Intent ring = shadowOf(app).getNextStartedActivity();
        assertEquals(ChannelEventAlarmActivity.class.getName(), ring.getComponent().getClassName());
        ChannelEventAlarmActivity screen = Robolectric.buildActivity(ChannelEventAlarmActivity.class, ring).setup().get();
        assertEquals("Aula de revisão", ((TextView) screen.findViewById(R.id.txt_title)).getText().toString());
        assertEquals("Capítulo 3", ((TextView) screen.findViewById(R.id.txt_description)).getText().toString());
        // Once the alarm has rung, the stored event is removed, so a later boot will not schedule
        // it again.
        assertTrue(ChatDatabase.instance.getEventChannels().isEmpty());
        screen.findViewById(R.id.btn_cancel).performClick();
        assertTrue(screen.isFinishing());
        // Cancel finishes the alarm screen and opens MyInitActivity.
        assertEquals(MyInitActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void viewerEnteringAChannelSeesItsEventAndTheAlarmRings() throws Exception {
        // Two hours ahead, truncated to whole seconds, for example 14:05:12.734 becomes
        // 14:05:12.000.
        long at = (System.currentTimeMillis() + 2 * 3600_000L) / 1000 * 1000;
        JsonObject fisica = profile("Física ao vivo", "escola");
        JsonObject event = new JsonObject();
        event.addProperty("title", "Aula de revisão");
        event.addProperty("description", "Capítulo 3");
        event.addProperty("time", at);
        fisica.add("event", event);
        backend.addChannel("fisica", "bob", fisica);

        // alice, a viewer, enters bob's channel: its event panel shows the event and its countdown
        VideoActivity2 video = enterFromChannelList("Física ao vivo");
        // The viewer's event panel opens by itself once the channel's event arrives; it is not
        // opened through a button.
        TestApp.waitForTicking(() -> video.getSupportFragmentManager().findFragmentByTag("channel_event") != null);
        View panel = panel(video, "channel_event");
        assertEquals("Aula de revisão", ((TextView) panel.findViewById(R.id.txt_title)).getText().toString());
        assertEquals("Capítulo 3", ((TextView) panel.findViewById(R.id.txt_description)).getText().toString());
        // The countdown starts near two hours, so it shows 01:59:xx or 02:00:00 depending on how
        // long the setup took.
        assertTrue(((TextView) panel.findViewById(R.id.txt_event_timer)).getText().toString().matches("0[12]:\\d\\d:\\d\\d"));
        // she says hello in its chat
        ChannelChatFragment chat = (ChannelChatFragment) video.channelListener;
        // Messages can only be sent once the chat enables input and allows replies, which happens
        // after the channel is joined.
        TestApp.waitForTicking(() -> chat.inputEnabled && chat.canReply);
        chat.messageInput.setText("oi, pessoal");
        chat.sendButton.performClick();
        // The engine stub records the message as a public message from alice.
        TestApp.waitForTicking(() -> EngineStub.requests().stream().anyMatch(r -> r.contains("alice: sendPublicMessage")));

        // she sets the alarm; at the event's time it rings on the alarm screen
        panel.findViewById(R.id.btn_create_alarm).performClick();
        // After the alarm is set, the panel offers to remove it.
        assertEquals(View.VISIBLE, panel.findViewById(R.id.btn_remove_alarm).getVisibility());
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        // The alarm is scheduled for the event's time exactly; that is why the time was truncated
        // to whole seconds.
        assertEquals(at, alarm.getTriggerAtMs());
        alarm.operation.send();
        // TestApp waits until the alarm screen has been started and then builds it.
        ChannelEventAlarmActivity ring = (ChannelEventAlarmActivity) TestApp.build(TestApp.waitForStarted(ChannelEventAlarmActivity.class));
        assertEquals("Aula de revisão", ((TextView) ring.findViewById(R.id.txt_title)).getText().toString());
        // "Show event" opens the channel on the video screen, as the channel list does
        ring.findViewById(R.id.btn_show_event).performClick();
        Intent open = shadowOf(ring).getNextStartedActivity();
        assertEquals(VideoActivity2.class.getName(), open.getComponent().getClassName());
        // The channel is passed in EXTRA_CHANNEL, the same extra enterFromChannelList reads from
        // the channel list's intent.
        assertEquals("fisica", open.getStringExtra("EXTRA_CHANNEL"));
    }

    @Test
    public void bootDropsEventsMoreThanTenMinutesOld() {
        long now = System.currentTimeMillis();
        // The two events sit one minute on either side of ten minutes in the past.
        ChatDatabase.instance.setChannelEvent("velho", now - 11 * 60_000L, "Aula passada", "");
        ChatDatabase.instance.setChannelEvent("recente", now - 9 * 60_000L, "Aula agora", "");
        Application app = RuntimeEnvironment.getApplication();
        // The boot receiver reads the stored events, drops the old one and schedules an alarm for
        // the recent one.
        new ChannelEventAlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        // Only the recent event gets an alarm, even though it is nine minutes past.
        assertEquals(1, alarms.size());
        // The receiver saved the channel in the PendingIntent's extras, which is how the scheduled
        // alarm is identified.
        assertEquals("recente", shadowOf(alarms.get(0).operation).getSavedIntent().getStringExtra("channel"));
        // The old event is also deleted from the database, not just skipped.
        assertEquals(1, ChatDatabase.instance.getEventChannels().size());
    }

    // ---------------------------------------------------------------------------------------

    private MyMainActivity launchMain() throws Exception {
        // The account is built with alice's registration values and a country code and number
        // split out before the launcher runs.
        new UserAccount("alice", alice[0], alice[1], "55", "11999990001", false, true);
        Application app = RuntimeEnvironment.getApplication();
        // The launcher activity comes from the package manager, so the test starts the same
        // activity a tap on the icon would.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The launcher activity with an account present must move on straight to MyMainActivity.
        Activity init = Robolectric.buildActivity(type, intent).setup().get();
        Intent next = shadowOf(init).getNextStartedActivity();
        assertEquals(MyMainActivity.class.getName(), next.getComponent().getClassName());
        // Kept in mainScreen so tests can drive its lifecycle later.
        mainScreen = Robolectric.buildActivity(MyMainActivity.class, next).setup();
        return mainScreen.get();
    }

    /** From the launcher to the channels tab, then a tap on the channel's row opens the video screen. */
    private VideoActivity2 enterFromChannelList(String rowText) throws Exception {
        // launchMain runs again for each call, so this must be called at most once per test.
        MyMainActivity main = launchMain();
        RecyclerView list = channelList(main);
        TestApp.waitForTicking(() -> texts(list).contains(rowText));
        // The click goes to the row's click_view, which opens the video screen.
        clickRowWithText(list, rowText, R.id.click_view);
        idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity2.class.getName(), next.getComponent().getClassName());
        VideoActivity2 video = Robolectric.buildActivity(VideoActivity2.class, next).setup().get();
        // The channel is read from the intent, so the wait checks the channel the app actually
        // opened.
        String channel = next.getStringExtra("EXTRA_CHANNEL");
        // Returns only after the engine stub lists alice in the channel, so callers can assume she
        // has joined.
        TestApp.waitForTicking(() -> EngineStub.users(channel).contains("alice"));
        return video;
    }

    private static <T extends Fragment> T showTab(BaseActivity screen, Class<T> type) throws Exception {
        // Tabs are selected in order and the looper is idled after each, so the pager can attach
        // and show that tab's fragment.
        for (int i = 0; i < screen.tabLayout.getTabCount(); i++) {
            screen.tabLayout.getTabAt(i).select();
            idle();
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                // A fragment counts only if it is of the type, has a view and is visible; the
                // pager may keep other tabs' fragments that are not visible.
                if (type.isInstance(f) && f.getView() != null && f.isVisible()) return type.cast(f);
            }
        }
        // Fails the test if no tab shows a fragment of that type.
        throw new AssertionError("no tab shows " + type.getSimpleName());
    }

    /** Runs the main looper until the app has no request to the backend in flight, and the work its answers posted has run. */
    private static void waitForAnswers() throws InterruptedException {
        // The app's OkHttp dispatcher counts the calls that are running and those still queued.
        okhttp3.Dispatcher calls = AppContext.instance.servicesController.httpClient.dispatcher();
        // Both counts must reach zero; a queued call not yet started would otherwise be missed.
        TestApp.waitForTicking(() -> calls.runningCallsCount() + calls.queuedCallsCount() == 0);
        // The idle after the wait runs the main-thread work that the answers posted.
        idle();
    }

    private static View panel(FragmentActivity screen, String tag) {
        // Idling first commits pending fragment transactions, so a panel that was just opened can
        // be found by its tag.
        idle();
        Fragment f = screen.getSupportFragmentManager().findFragmentByTag(tag);
        // The tag is the assertion message, so a failure names the missing panel.
        assertNotNull(tag, f);
        return f.getView();
    }

    /** The second engine user's app side: it only has to be there. */
    private static final class QuietEngineCallback implements EngineCallback {
        /**
         * Every callback does nothing, and the two queries below answer false.
         */
        @Override public void onAudioStarted(int samplingRate, int channels, boolean usbWithSlm) { }
        @Override public void onEngineAudioInitialize() { }
        @Override public void onAudioOutputGain(int volume, long timeConstantInMilliSec) { }
        @Override public void onFileTransferData(DataFrame frame) { }
        @Override public void onEngineLog(String tag, int level) { }
        @Override public void onVideoData(VideoFrame frame) { }
        @Override public void onChannelLeft() { }
        @Override public void onConnected() { }
        @Override public void onConnecting() { }
        @Override public void onMessage(EngineMessage message) { }
        @Override public void onNotifyRebuffer(int maxNotiNumInMinute, int numOfRebuffer) { }
        @Override public void onStartFail(int code) { }
        @Override public void onStarted() { }
        @Override public void onTimeout() { }
        @Override public void onTxProfileChanged() { }
        @Override public boolean isAudioInitialized() { return false; }
        @Override public boolean usingJavaInputAudio() { return false; }
    }

    /** The page the video screen's YouTube player (PlayerFragment) loaded, "" while there is none. */
    private static String playerPage(FragmentActivity screen) {
        // Returns the data of the first PlayerFragment whose WebView has loaded a page.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof PlayerFragment && ((PlayerFragment) f).webView != null
                    && shadowOf(((PlayerFragment) f).webView).getLastLoadDataWithBaseURL() != null) {
                return shadowOf(((PlayerFragment) f).webView).getLastLoadDataWithBaseURL().data;
            }
        }
        // An empty string lets waits call contains on the result before any page is loaded.
        return "";
    }

    private static RecyclerView channelList(FragmentActivity main) {
        // Idling first lets the main screen's fragments attach before the search.
        idle();
        Fragment tab = null;
        // If several fragments are ChannelListFragment, the last one in the manager's list is
        // used.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof ChannelListFragment) tab = f;
        assertNotNull(tab);
        // The channel list is the list_view inside that fragment's view.
        return tab.getView().findViewById(R.id.list_view);
    }

    private JsonObject lastQuery(String path) {
        // The query parameters the app sent on its latest request to that path.
        return lastRequest(path).getAsJsonObject("query");
    }

    private JsonObject lastRequest(String path) {
        JsonObject last = null;
        // The whole request log is scanned and the last match wins, so earlier requests to the
        // same path are ignored.
        for (JsonObject r : backend.requests()) if (r.get("path").getAsString().equals(path)) last = r;
        // Fails the test if the app never requested that path.
        assertNotNull(last);
        return last;
    }

    private static JsonObject profile(String topic, String category) {
        JsonObject o = new JsonObject();
        o.addProperty("topic", topic);
        o.addProperty("category", category);
        return o;
    }

    private static void clickRowWithText(RecyclerView list, String text, int clickable) {
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            // A RecyclerView only binds rows near its scroll position, so each position is
            // scrolled to and laid out before its children are searched.
            list.scrollToPosition(p);
            layout(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (texts(row).contains(text)) {
                    // Clicks the given child of the first matching row, which can be a button
                    // inside the row rather than the row itself.
                    row.findViewById(clickable).performClick();
                    return;
                }
            }
        }
        // Fails the test if no row shows the text.
        throw new AssertionError("no row shows " + text);
    }

    /** The texts of every row of a list, as the user sees them when scrolling through it. */
    private static List<String> rowTexts(RecyclerView list) {
        // The same text can be added more than once, because rows that stay on screen across
        // scroll steps are collected again.
        List<String> out = new ArrayList<>();
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            list.scrollToPosition(p);
            layout(list);
            for (int i = 0; i < list.getChildCount(); i++) out.addAll(texts(list.getChildAt(i)));
        }
        return out;
    }

    private static void layout(View v) {
        // A fixed 1080 by 4000 exact size makes lists measure and lay out their children without a
        // real window drawing them.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 4000);
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Lists are laid out first so their visible children are bound before texts are read.
        if (v instanceof RecyclerView || v instanceof ListView) layout(v);
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Skips GONE and INVISIBLE views together with everything under them, so only text a user
        // could see is gathered.
        if (v.getVisibility() != View.VISIBLE) return;
        // Buttons, edit texts and check boxes are TextViews too, so their labels and input are
        // collected as well.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    private static void idle() {
        // Runs the tasks queued on the main looper whose time has come; it does not advance the
        // clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

}
