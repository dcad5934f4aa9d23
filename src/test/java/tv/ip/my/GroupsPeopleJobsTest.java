/*
 * Drives the app's group, broadcast-list and people screens under Robolectric as the signed-in
 * user "ana", then checks each result both on screen and in the backend's recorded state: groups
 * and their members, follows, blocks and delivered messages. Most tests get a fresh backend and
 * account from startLoggedIn, move from screen to screen by waiting for the next started intent
 * and building it with TestApp, and poll with TestApp.waitForTicking because server replies arrive
 * asynchronously. tearDown runs after every test, pass or fail, stopping any backend that was
 * started and ending the process through TestApp. The private helpers read owners, follows and
 * blocks out of the backend's JSON and find list rows by nick.
 */
package tv.ip.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.channel.model.User;
import app.chat.UserAccount;
import chat.fragment.FriendsListFragment;
import chat.fragment.ProfileFragment;
import stubs.backend.BackendStandIn;
import tv.ip.my.activities.MyGroupProfileActivity;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.activities.MyPrivateMessageActivity;
import tv.ip.my.activities.MySearchUserList;
import tv.ip.my.activities.MyUserListActivity;
import tv.ip.school.box.R;

/**
 * Groups and people from the main screen's action button, as the user "ana", against the
 * backend stand-in that holds the groups, follows and blocks afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsPeopleJobsTest {

    /**
     * Assigned by startLoggedIn or directly by a test; it stays null if startup threw before
     * assignment, which is why tearDown checks it.
     */
    private BackendStandIn backend;
    /**
     * What registerUser returned for "ana"; its first two entries go into UserAccount with the
     * nick, so the app starts already signed in as that user.
     */
    private String[] ana;

    @After
    public void tearDown() {
        if (backend != null) {
            backend.stop();
        }
        // Called even when no backend was started, so every test ends the process the same way.
        TestApp.endProcess();
    }

    // ---- groups

    @Test
    public void createRenameAddMemberAndLeaveGroup() throws Exception {
        MyMainActivity main = startLoggedIn();
        // the deployment lets members leave groups (off on a fresh install)
        app.database.ChatDatabase.instance.setBoolSetting("GLOBAL_DB_DISABLE_LEAVE_GROUP_KEY", false);
        // The settings object is reloaded after the database write so the running app sees the
        // leave-group switch before any group screen reads it.
        app.chat.AppContext.instance.settings.loadSettings();
        backend.registerUser("+5511990000002", "bia", "Bia");
        backend.registerUser("+5511990000003", "caio", "Caio");
        TestApp.messagesFrom(backend, "ana", "bia", "caio");

        // The new-group button starts MyGroupProfileActivity with no group extra, i.e. in create
        // mode; waitForStarted returns that intent and build brings the screen up.
        main.findViewById(R.id.btn_new_group).performClick();
        MyGroupProfileActivity create = (MyGroupProfileActivity) TestApp.build(TestApp.waitForStarted(MyGroupProfileActivity.class));
        // The name field is polled for because the layout may not be in place on the first tick
        // after build.
        TestApp.waitForTicking(() -> create.findViewById(R.id.txt_group_name) != null);
        ((EditText) create.findViewById(R.id.txt_group_name)).setText("Turma A");
        // Sending the name opens the member picker; the checks below find the group on the server
        // only after bia has been picked there.
        shadowOf(create).clickMenuItem(R.id.btn_send);
        TestApp.pick(create, TestApp.waitForStarted(MyUserListActivity.class), "bia");
        // After the pick the create screen finishes and opens a chat whose target extra is the new
        // group's id, compared with the backend below.
        Intent chat = TestApp.waitForStarted(MyPrivateMessageActivity.class);
        assertTrue(create.isFinishing());
        assertEquals(1, backend.groupsOf("ana").size());
        // Since "ana" was registered fresh in startLoggedIn, her only group is the one just made,
        // so index 0 is safe.
        String gid = backend.groupsOf("ana").get(0);
        assertEquals(gid, chat.getStringExtra("EXTRA_TARGET_USER"));
        assertEquals("Turma A", backend.group(gid).get("name").getAsString());
        assertTrue(backend.groupsOf("bia").contains(gid));

        // the group's profile, as the chat's header opens it
        Intent open = new Intent(app(), MyGroupProfileActivity.class).putExtra("EXTRA_TARGET_GROUP", gid);
        // Built straight from an intent carrying the group id, which is the same extra the chat
        // header passes.
        MyGroupProfileActivity profile = (MyGroupProfileActivity) TestApp.build(open);
        // Waits until the group info is loaded and both regular members (ana and bia) are counted,
        // so the rename edits a fully loaded screen rather than racing the first fetch.
        TestApp.waitForTicking(() -> profile.groupInfo != null && profile.countRegularMembers() == 2 && profile.findViewById(R.id.txt_group_name) != null);
        ((EditText) profile.findViewById(R.id.txt_group_name)).setText("Turma B");
        shadowOf(profile).clickMenuItem(R.id.btn_send);
        // The rename is sent asynchronously, so the backend's copy of the group is polled rather
        // than asserted at once.
        TestApp.waitForTicking(() -> "Turma B".equals(backend.group(gid).get("name").getAsString()));

        profile.findViewById(R.id.btn_add_user).performClick();
        TestApp.pick(profile, TestApp.waitForStarted(MyUserListActivity.class), "caio");
        TestApp.waitForTicking(() -> backend.groupsOf("caio").contains(gid));

        // The list holds the member rows and also a row whose nick is "btn_leave_group", which
        // leave() clicks.
        ListView list = profile.findViewById(R.id.user_list);
        // Three regular members now: ana, bia and caio.
        TestApp.waitForTicking(() -> profile.countRegularMembers() == 3);
        // the owner leaving first hands the group to another member, then leaves it
        leave(profile, list);
        // All conditions are needed: a non-empty ownerOf without "ana" proves ownership moved to
        // another member rather than the group being left ownerless, and groupInfo.owner false
        // proves the screen reloaded the change before the second leave.
        TestApp.waitForTicking(() -> !ownerOf(gid).contains("ana") && !ownerOf(gid).isEmpty() && profile.groupInfo != null && !profile.groupInfo.owner);
        leave(profile, list);
        TestApp.waitForTicking(() -> !backend.groupsOf("ana").contains(gid));
        // The group still exists after its creator left, and bia, the first member, still belongs
        // to it.
        assertNotNull(backend.group(gid));
        assertTrue(backend.groupsOf("bia").contains(gid));
    }

    /** Rules of the member picker: the search box narrows its rows, and a pick past the group's limit is refused with the caller's message. */
    @Test
    public void memberPickerSearchesAndStopsAtTheLimit() throws Exception {
        MyMainActivity main = startLoggedIn();
        // 51 mutual follows, as the profile screens store them
        for (int i = 0; i <= 50; i++) {
            // Loop bound is inclusive, so this writes 51 nicks, u0 to u50, each both follower and
            // followed.
            app.database.ChatDatabase.instance.setFollower("u" + i, true);
            app.database.ChatDatabase.instance.setFollowing("u" + i, true);
        }
        main.findViewById(R.id.btn_new_group).performClick();
        MyGroupProfileActivity create = (MyGroupProfileActivity) TestApp.build(TestApp.waitForStarted(MyGroupProfileActivity.class));
        TestApp.waitForTicking(() -> create.findViewById(R.id.txt_group_name) != null);
        ((EditText) create.findViewById(R.id.txt_group_name)).setText("Turma A");
        shadowOf(create).clickMenuItem(R.id.btn_send);
        MyUserListActivity picker = (MyUserListActivity) TestApp.build(TestApp.waitForStarted(MyUserListActivity.class));
        ListView rows = picker.listView;
        // One row per mutual follow, 51 in all, with no header rows counted.
        assertEquals(51, rows.getCount());

        ((EditText) picker.findViewById(R.id.search_input)).setText("u4");
        TestApp.waitForTicking(() -> rows.getCount() == 11); // u4 and u40..u49
        // TestApp.rowOf returns -1 for a missing nick, unlike this class's own rowOf, which
        // throws.
        assertEquals(-1, TestApp.rowOf(picker, "u5"));
        ((EditText) picker.findViewById(R.id.search_input)).setText("");
        // Clearing the box brings back the full list of 51.
        TestApp.waitForTicking(() -> rows.getCount() == 51);

        // Clicking all 51 rows passes the group's member limit, so at least one click is refused
        // and leaves the toast checked next.
        for (int i = 0; i < 51; i++) rows.performItemClick(null, i, 0);
        assertEquals("Group member limit reached.", ShadowToast.getTextOfLatestToast());
        picker.onBackPressed();
        // Backing out returns RESULT_CANCELED, so none of the picks are handed to the create
        // screen.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    /** A broadcast list made from the action button, its members picked, takes a text that reaches them. */
    @Test
    public void broadcastListTextReachesItsMembers() throws Exception {
        MyMainActivity main = startLoggedIn();
        backend.registerUser("+5511990000002", "bia", "Bia");
        TestApp.messagesFrom(backend, "ana", "bia");
        main.findViewById(R.id.btn_new_broadcast).performClick();
        MyGroupProfileActivity create = (MyGroupProfileActivity) TestApp.build(TestApp.waitForStarted(MyGroupProfileActivity.class));
        // The broadcast add button is polled for because its presence shows the screen opened in
        // broadcast mode, not group mode.
        TestApp.waitForTicking(() -> create.findViewById(R.id.btn_add_user_broadcast) != null);
        ((EditText) create.findViewById(R.id.txt_group_name)).setText("Avisos");
        create.findViewById(R.id.btn_add_user_broadcast).performClick();
        TestApp.pick(create, TestApp.waitForStarted(MyUserListActivity.class), "bia");
        // Members are picked before pressing create; creating then opens the chat for the new
        // list.
        create.findViewById(R.id.btn_create_broadcast).performClick();
        MyPrivateMessageActivity chat = (MyPrivateMessageActivity) TestApp.build(TestApp.waitForStarted(MyPrivateMessageActivity.class));
        String gid = backend.groupsOf("ana").get(0);
        // The new list is a group whose JSON carries a "broadcast" key, and the picked member
        // already belongs to it.
        assertTrue(backend.group(gid).has("broadcast") && backend.groupsOf("bia").contains(gid));

        chat.chatFragment.messageInput.setText("Amanhã não tem aula");
        chat.chatFragment.sendButton.performClick();
        // Passes only when bia's received messages contain the exact text, showing that one send
        // to the list reached its member.
        TestApp.waitForTicking(() -> backend.messagesReceivedBy("bia").stream()
                .anyMatch(m -> m.has("text") && "Amanhã não tem aula".equals(m.get("text").getAsString())));
    }

    /**
     * Finds the leave row by its nick, checks the confirmation message and presses the positive
     * button; it does not wait, so callers poll for the outcome.
     */
    private static void leave(MyGroupProfileActivity profile, ListView list) {
        list.performItemClick(null, rowOf(list, "btn_leave_group"), 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(profile.getString(R.string.leave_group_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Nicks of members whose "owner" flag is true; a member without the flag counts as not an
     * owner, and the list is empty when nobody owns the group.
     */
    private java.util.List<String> ownerOf(String gid) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (JsonElement m : backend.group(gid).getAsJsonArray("members")) {
            JsonObject o = m.getAsJsonObject();
            if (o.has("owner") && o.get("owner").getAsBoolean()) out.add(o.get("nick").getAsString());
        }
        return out;
    }

    // ---- people

    @Test
    public void searchProfileFollowAndBlock() throws Exception {
        MyMainActivity main = startLoggedIn();
        backend.registerUser("+5511990000002", "bia", "Bia Souza");
        main.findViewById(R.id.btn_search_people).performClick();
        MySearchUserList search = (MySearchUserList) TestApp.build(TestApp.waitForStarted(MySearchUserList.class));
        assertFalse(search.isFinishing());
        // "souza" is only part of the display name and differs in case from "Bia Souza", so the
        // single hit shows the search matches names case-insensitively.
        search.searchInput.setText("souza");
        try {
            TestApp.waitForTicking(() -> search.adapter.getCount() == 1);
        } catch (AssertionError e) {
            StringBuilder sent = new StringBuilder();
            for (JsonObject r : backend.requests()) sent.append(r.get("method").getAsString()).append(' ').append(r.get("path").getAsString()).append(r.get("query")).append('\n');
            throw new AssertionError("no result; idle=" + search.searchIdle + " items=" + search.searchResults + " requests:\n" + sent);
        }
        assertEquals("bia", search.adapter.getItem(0).nick);
        assertEquals("Bia Souza", search.adapter.getItem(0).name);

        // Clicking a result opens ProfileFragment inside the same activity; profileOf polls until
        // it has a view.
        search.listView.performItemClick(null, 0, 0);
        ProfileFragment profile = profileOf(search);
        // the profile is read from the server and shown
        TestApp.waitForTicking(() -> profile.noProfileText.getVisibility() == View.GONE);
        assertEquals("bia", profile.nameText.getText().toString());

        // Each follow click is done when the backend's following list changes and the button is
        // enabled again, which shows the request has finished.
        profile.followButton.performClick();
        TestApp.waitForTicking(() -> following("ana").contains("bia") && profile.followButton.isEnabled());
        // the profile is read again from the server after the change
        assertEquals(search.getString(R.string.following), profile.followLabel.getText().toString());
        // A second click on the same button unfollows.
        profile.followButton.performClick();
        TestApp.waitForTicking(() -> !following("ana").contains("bia") && profile.followButton.isEnabled());

        // Blocking asks for confirmation first; the dialog's message is checked before pressing
        // the positive button.
        profile.blockButton.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(search.getString(R.string.block_user_dialog_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitForTicking(() -> blocked("ana").contains("bia") && profile.blockButton.isEnabled());
        assertEquals(search.getString(R.string.blocked), profile.blockLabel.getText().toString());
        // Unblocking goes straight through: no dialog is confirmed before the wait, and the label
        // returns to the block text.
        profile.blockButton.performClick();
        TestApp.waitForTicking(() -> !blocked("ana").contains("bia") && profile.blockButton.isEnabled());
        assertEquals(search.getString(R.string.block), profile.blockLabel.getText().toString());
    }

    /** The sync takes the user's relations: a mutual follow is listed in the People tab and the picker's other contacts, a follower not followed back in neither. */
    @Test
    public void syncedRelationsListMutualFollows() throws Exception {
        // Set up by hand instead of through startLoggedIn because the follows must exist on the
        // server before the app starts and syncs.
        backend = TestApp.startBackend();
        ana = backend.registerUser("+5511990000001", "ana", "Ana");
        backend.registerUser("+5511990000002", "bia", "Bia");
        backend.registerUser("+5511990000003", "caio", "Caio");
        backend.follow("ana", "bia");
        backend.follow("bia", "ana");
        // caio follows ana but is not followed back, so caio must be missing from both lists
        // below.
        backend.follow("caio", "ana");
        new UserAccount("ana", ana[0], ana[1], "55", "11990000001", false, true);
        MyMainActivity main = TestApp.launchMain();

        main.peopleNavButton.performClick();
        // The People tab ends up with exactly one row once the sync is done.
        TestApp.waitForTicking(() -> main.friendsList != null && ((FriendsListFragment) main.friendsList).listView.getCount() == 1);
        ListView people = ((FriendsListFragment) main.friendsList).listView;
        // This class's rowOf throws when the nick is absent, so the check fails loudly instead of
        // returning -1.
        assertEquals(0, rowOf(people, "bia"));

        main.newChatButton.performClick();
        MyUserListActivity picker = (MyUserListActivity) TestApp.build(TestApp.waitForStarted(MyUserListActivity.class));
        TestApp.waitForTicking(() -> TestApp.rowOf(picker, "bia") == 0);
        // Row 0's view, inflated fresh with no convert view, carries the section title above bia's
        // entry.
        TextView section = picker.listView.getAdapter().getView(0, null, picker.listView).findViewById(tv.ip.permission.R.id.title);
        assertEquals("Outros contatos", section.getText().toString());
        assertEquals(-1, TestApp.rowOf(picker, "caio"));
    }

    @Test
    public void searchWithoutResultAndEmptyBoxShowTheirMessages() throws Exception {
        MyMainActivity main = startLoggedIn();
        main.findViewById(R.id.btn_search_people).performClick();
        MySearchUserList search = (MySearchUserList) TestApp.build(TestApp.waitForStarted(MySearchUserList.class));
        // "ninguem" matches no registered user, so the empty-result text must show.
        search.searchInput.setText("ninguem");
        String none = search.getString(R.string.search_view_no_result);
        // contentEquals compares with the CharSequence that getText returns, without converting it
        // first.
        TestApp.waitForTicking(() -> none.contentEquals(search.searchBgText.getText()));
        assertEquals(0, search.adapter.getCount());

        search.searchInput.setText("");
        // Checked without waiting: emptying the box restores the background text at once.
        assertEquals(search.getString(R.string.search_view_bg), search.searchBgText.getText().toString());
    }

    // ---------------------------------------------------------------------------------------

    private MyMainActivity startLoggedIn() throws Exception {
        // Registers "ana", stores the account, then starts the app through its launcher intent, as
        // a user tapping the icon would.
        backend = TestApp.startBackend();
        ana = backend.registerUser("+5511990000001", "ana", "Ana");
        new UserAccount("ana", ana[0], ana[1], "55", "11990000001", false, true);
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity init = TestApp.build(intent);
        // With an account stored, the launcher activity finishes at once and hands over to the
        // main screen, whose intent is the next one started.
        assertTrue(init.isFinishing());
        return (MyMainActivity) TestApp.build(shadowOf(init).getNextStartedActivity());
    }

    private java.util.List<String> following(String nick) {
        // Reads the user's "following_list" from the backend's JSON.
        return strings(backend.user(nick).getAsJsonArray("following_list"));
    }

    private java.util.List<String> blocked(String nick) {
        // Reads the user's "blocked_list" from the backend's JSON.
        return strings(backend.user(nick).getAsJsonArray("blocked_list"));
    }

    /**
     * Converts a JSON array of strings to a list; an empty array gives an empty list.
     */
    private static java.util.List<String> strings(JsonArray a) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (JsonElement e : a) out.add(e.getAsString());
        return out;
    }

    private static ProfileFragment profileOf(MySearchUserList activity) throws InterruptedException {
        // One-element array used as a holder the lambda can write to.
        ProfileFragment[] found = new ProfileFragment[1];
        TestApp.waitForTicking(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                // Only a fragment with a view counts, so the caller can read widgets at once.
                if (f instanceof ProfileFragment && f.getView() != null) found[0] = (ProfileFragment) f;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Throws when no row matches, unlike TestApp.rowOf's -1; every item must be a User, or the
     * cast fails.
     */
    private static int rowOf(ListView list, String nick) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (nick.equals(((User) list.getAdapter().getItem(i)).nick)) return i;
        }
        throw new AssertionError("no row " + nick);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }



}
