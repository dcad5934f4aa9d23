/*
 * Runs one screen that either creates a new group or broadcast list or shows and edits an existing
 * one, drawing the whole form as rows of a single ListView backed by the members list. onCreate
 * picks the mode from the intent extras, where a missing EXTRA_TARGET_GROUP means creating. In
 * that mode the list is seeded with only a header row; otherwise the stored group is read,
 * loadMembersList builds member and action rows, and the group profile is requested from the
 * server. User actions such as picking members, renaming, changing admins, removing members and
 * leaving send REST calls through the services controller, then call startConnection with a 60000
 * value. Redraws go through scheduleRefresh, which merges requests into one notifyDataSetChanged a
 * second later. Picker and upload results come back through onActivityResult, keyed by request
 * codes 100, 101 and 102.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import okhttp3.RequestBody;
import shared.chat.util.media.ChatMediaUtils;

import app.chat.ApiClient;
import app.chat.AppContext;
import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.chat.ServicesController;
import app.channel.model.ChatMessage;
import app.channel.model.GroupInfo;
import app.channel.model.User;
import app.database.ChatDatabase;
import app.media.ConnectionTask;
import app.media.Notification;
import app.ui.listeners.BaseActivity2;
import app.ui.listeners.GroupAddClickListener;
import app.ui.listeners.GroupCheckboxListener;
import app.ui.listeners.GroupFollowersSwitchListener;
import app.ui.listeners.GroupInfoResponseHandler;
import app.ui.listeners.GroupNotificationCallback;
import app.ui.listeners.GroupProfileClickListener;
import app.ui.listeners.GroupProfileRefreshCallback;
import app.ui.listeners.GroupProfileRequestClickListener;
import app.ui.listeners.GroupRevokeClickListener;
import app.ui.listeners.GroupResetClickListener;
import app.ui.listeners.GroupShareClickListener;
import app.ui.listeners.GroupTextWatcher;
import app.ui.listeners.GroupTitleSubmitListener;
import app.ui.listeners.GroupUpdateCallback;
import app.ui.listeners.GroupMembersUpdateCallback;
import app.ui.listeners.GroupUpdateRefreshCallback;
import app.ui.listeners.GroupUpdateResponseHandler;
import app.ui.listeners.ImagePickerDialogListener;
import app.ui.listeners.MuteGroupClickListener;
import app.ui.listeners.NameTextWatcher;
import app.ui.listeners.OpenImageClickListener;
import app.ui.listeners.ToggleVisibilityListener;
import chat.fragment.ProfileFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.util.AppImageView;
import tv.ip.school.box.R;

/**
 * Screen for creating or editing a group or broadcast list. The member list doubles as the whole
 * form: row 0 is a header row (kind == 1) holding name, avatar and switches, members are rows
 * with kind == 0, and action rows with kind == 2 come last.
 */
public class MyGroupProfileActivity extends BaseActivity2 {
    /**
     * Reads the activity's members field on every call instead of keeping its own copy, so the new
     * list object that loadMembersList assigns is picked up on the next notifyDataSetChanged.
     */
    public class MemberListAdapter extends BaseAdapter {
        /**
         * Holds the same instance as MyGroupProfileActivity.this, reachable from the adapter that
         * getView hands to each listener it builds.
         */
        public final MyGroupProfileActivity activity = MyGroupProfileActivity.this;
        public MemberListAdapter() {
        }

        @Override
        public User getItem(int i) {
            // A null list yields null here, but getCount then reports 0, so the ListView never
            // asks for a position.
            if (MyGroupProfileActivity.this.members != null) {
                return MyGroupProfileActivity.this.members.get(i);
            }
            return null;
        }

        @Override
        public long getItemId(int i) {
            // The id is only the position, so ids do not follow a user when loadMembersList
            // re-sorts or rebuilds the list.
            return i;
        }

        @Override
        public int getCount() {
            // The count includes the header and action rows. While creating, the list holds only
            // the header, so the count is 1.
            if (MyGroupProfileActivity.this.members != null) {
                return MyGroupProfileActivity.this.members.size();
            }
            return 0;
        }

        /**
         * Must stay in step with the kind values used as row types: 0 member, 1 header, 2 action
         * row. ListView requires every getItemViewType result to lie in 0 to count minus 1.
         */
        @Override
        public int getViewTypeCount() {
            return 3;
        }

        /**
         * The kind field is reused as the row type, so any User added to members must carry 0, 1
         * or 2.
         */
        @Override
        public int getItemViewType(int i) {
            return getItem(i).kind;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View view2;
            ViewHolder viewHolder;
            User item = getItem(i);
            // The row kind picks one of three layouts. Kind 1 is the header form, kind 2 an action
            // button, and anything else is a member row.
            int itemViewType = getItem(i).kind;
            Log.d("FOCUSLOG", "getView: position: " + i + " - type: " + itemViewType);
            // Header row. It inflates group_header_list_row once and caches every child view in a
            // ViewHolder stored as the tag, so a recycled view of this type skips the findViewById
            // calls.
            if (itemViewType == 1) {
                Log.d("FOCUSLOG", "getHeaderView()");
                if (view == null) {
                    view = MyGroupProfileActivity.this.getLayoutInflater().inflate(R.layout.group_header_list_row, null);
                    ViewHolder viewHolder3 = new ViewHolder();
                    Log.d("FOCUSLOG", "getHeaderView->inflate");
                    viewHolder3.nameEdit = (EditText) view.findViewById(R.id.txt_group_name);
                    viewHolder3.headerAvatar = (AppImageView) view.findViewById(R.id.imgAvatar);
                    viewHolder3.memberCountText = (TextView) view.findViewById(R.id.txt_user_count);
                    viewHolder3.uploadButton = (ImageButton) view.findViewById(R.id.btn_upload);
                    viewHolder3.uploadText = (TextView) view.findViewById(R.id.btn_upload_txt);
                    viewHolder3.addUserButton = (Button) view.findViewById(R.id.btn_add_user);
                    viewHolder3.inviteUserButton = (Button) view.findViewById(R.id.btn_invite_user);
                    Button button = (Button) view.findViewById(R.id.btn_invite_here);
                    viewHolder3.inviteShareButton = (Button) view.findViewById(R.id.btn_invite_share);
                    viewHolder3.cancelInviteButton = (Button) view.findViewById(R.id.btn_cancel_invite);
                    viewHolder3.inviteLinkText = (TextView) view.findViewById(R.id.invite_link);
                    viewHolder3.inviteUserView = view.findViewById(R.id.invite_user_view);
                    viewHolder3.muteSwitch = (SwitchCompat) view.findViewById(R.id.btn_switch_mute);
                    viewHolder3.controlsView = view.findViewById(R.id.view_controls_1);
                    viewHolder3.muteView = view.findViewById(R.id.switch_mute_view);
                    viewHolder3.followersView = view.findViewById(R.id.switch_followers_view);
                    viewHolder3.avatarContainer = view.findViewById(R.id.avatar_container);
                    viewHolder3.broadcastControls = view.findViewById(R.id.view_controls_create_broadcast);
                    viewHolder3.addBroadcastUserButton = (Button) view.findViewById(R.id.btn_add_user_broadcast);
                    viewHolder3.createBroadcastButton = (Button) view.findViewById(R.id.btn_create_broadcast);
                    viewHolder3.followersSwitch = (SwitchCompat) view.findViewById(R.id.btn_switch_followers);
                    viewHolder3.followersSwitch2 = (SwitchCompat) view.findViewById(R.id.btn_switch_followers2);
                    viewHolder3.selectedUsersView = (TextView) view.findViewById(R.id.txt_selected_users);
                    view.setTag(viewHolder3);
                    viewHolder = viewHolder3;
                } else {
                    Log.d("FOCUSLOG", "getHeaderView->getTag");
                    ViewHolder viewHolder4 = (ViewHolder) view.getTag();
                    viewHolder = viewHolder4;
                }
                // In creation mode the header is an editable form. Broadcast creation shows its
                // own title field and controls, while group creation shows the avatar picker
                // instead.
                if (MyGroupProfileActivity.this.creating) {
                    Log.d("FOCUSLOG", "getHeaderView: isCreating");
                    // Broadcast lists have no avatar. The create button, the add-users button and
                    // the followers switch each get a fresh listener given this adapter and, for
                    // two of them, the header's ViewHolder.
                    if (MyGroupProfileActivity.this.broadcast) {
                        viewHolder.avatarContainer.setVisibility(View.GONE);
                        viewHolder.uploadButton.setVisibility(View.GONE);
                        viewHolder.avatarContainer.setVisibility(View.GONE);
                        viewHolder.nameEdit.setHint(R.string.title);
                        viewHolder.broadcastControls.setVisibility(View.VISIBLE);
                        viewHolder.addBroadcastUserButton.setOnClickListener(new GroupProfileRequestClickListener(this));
                        viewHolder.createBroadcastButton.setOnClickListener(new GroupTitleSubmitListener(this, viewHolder));
                        viewHolder.followersSwitch.setOnClickListener(new GroupCheckboxListener(this, viewHolder));
                        // selectedUsersText is filled by onActivityResult for request 102 and
                        // cleared there when a broadcast pick returns no users. An empty value
                        // hides the summary line.
                        if (MyGroupProfileActivity.this.selectedUsersText.isEmpty()) {
                            viewHolder.selectedUsersView.setText("");
                            viewHolder.selectedUsersView.setVisibility(View.GONE);
                        } else {
                            viewHolder.selectedUsersView.setText(MyGroupProfileActivity.this.selectedUsersText);
                            viewHolder.selectedUsersView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        viewHolder.avatarContainer.setVisibility(View.VISIBLE);
                        viewHolder.uploadText.setVisibility(View.VISIBLE);
                        viewHolder.uploadButton.setVisibility(View.VISIBLE);
                        viewHolder.nameEdit.setHint(R.string.group_name);
                        viewHolder.broadcastControls.setVisibility(View.GONE);
                        viewHolder.uploadButton.setOnClickListener(new GroupResetClickListener(this));
                        // avatarId is set from EXTRA_FILE_ID by onActivityResult for request 100.
                        // While it is null, whatever image the view already has stays in place.
                        String avatarId = MyGroupProfileActivity.this.avatarId;
                        if (avatarId != null) {
                            viewHolder.headerAvatar.setImageURI(Uri.parse(AppContext.instance.settings.getAvatarUrl(avatarId)));
                        }
                    }
                    // Creation always leaves the name field enabled, focused and ready for typing,
                    // whether a group or a broadcast is being made.
                    viewHolder.nameEdit.setEnabled(true);
                    viewHolder.nameEdit.setFocusableInTouchMode(true);
                    viewHolder.nameEdit.setFocusable(true);
                    viewHolder.nameEdit.requestFocus();
                    EditText editText = viewHolder.nameEdit;
                    // Puts the cursor after any existing text; for example, the text "Team" has
                    // length 4, so the cursor lands at index 4.
                    editText.setSelection(editText.getText().length());
                    viewHolder.nameEdit.addTextChangedListener(new NameTextWatcher(this));
                } else {
                    Log.d("FOCUSLOG", "getHeaderView: isEditing");
                    // A broadcast shows the followers switch instead of the mute switch and has no
                    // avatar. A group shows the mute switch and opens its avatar image when the
                    // avatar is tapped.
                    if (MyGroupProfileActivity.this.broadcast) {
                        viewHolder.broadcastControls.setVisibility(View.GONE);
                        viewHolder.avatarContainer.setVisibility(View.GONE);
                        viewHolder.uploadButton.setVisibility(View.GONE);
                        viewHolder.avatarContainer.setVisibility(View.GONE);
                        viewHolder.muteView.setVisibility(View.GONE);
                        viewHolder.followersView.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.broadcastControls.setVisibility(View.GONE);
                        viewHolder.muteView.setVisibility(View.VISIBLE);
                        viewHolder.followersView.setVisibility(View.GONE);
                        viewHolder.headerAvatar.setOnClickListener(new OpenImageClickListener(this));
                    }
                    viewHolder.controlsView.setVisibility(View.VISIBLE);
                    // groupNameText starts as the stored group name, set in onCreate, so the
                    // header shows the saved name until the user changes it.
                    viewHolder.nameEdit.setText(MyGroupProfileActivity.this.groupNameText);
                    int size = MyGroupProfileActivity.this.members.size();
                    // Header and action rows are not members
                    if (MyGroupProfileActivity.this.broadcast) {
                        // A broadcast list holds the header and the clear-chat row besides its
                        // members. For example, 3 members give size 5, and 5 minus 2 shows 3.
                        size -= 2;
                    } else {
                        // A group also has the leave row when that row is added. For example, 4
                        // members give 7 rows, and 7 minus 3 shows 4.
                        size -= 3;
                    }
                    viewHolder.memberCountText.setText(String.format(MyGroupProfileActivity.this.getString(R.string.group_members_count), Integer.valueOf(size)));
                    // A freshly uploaded avatar id takes precedence. Otherwise the group's own
                    // avatar URL, built from its id, is loaded.
                    String avatarId2 = MyGroupProfileActivity.this.avatarId;
                    if (avatarId2 != null) {
                        viewHolder.headerAvatar.setImageURI(Uri.parse(AppContext.instance.settings.getAvatarUrl(avatarId2)));
                    } else {
                        viewHolder.headerAvatar.setImageURI(Uri.parse(AppContext.instance.settings.getGroupAvatarUrl(MyGroupProfileActivity.this.groupInfo.id)));
                    }
                    // Both switches show the current groupInfo flags, which applyGroupInfo sets
                    // from the server response. Their click listeners get the ViewHolder so they
                    // can read the switch state.
                    viewHolder.muteSwitch.setChecked(MyGroupProfileActivity.this.groupInfo.mute);
                    viewHolder.muteSwitch.setOnClickListener(new MuteGroupClickListener(this, viewHolder));
                    viewHolder.followersSwitch2.setChecked(MyGroupProfileActivity.this.groupInfo.broadcastModeWithFollowers);
                    viewHolder.followersSwitch2.setOnClickListener(new GroupFollowersSwitchListener(this, viewHolder));
                    GroupInfo groupInfo = MyGroupProfileActivity.this.groupInfo;
                    // Owners and admins get the editable name, upload, add-member and invite
                    // controls. Everyone else gets a read-only header.
                    if (groupInfo != null && (groupInfo.owner || groupInfo.admin)) {
                        Log.d("FOCUSLOG", "getHeaderView: isOwner || isAdmin");
                        viewHolder.nameEdit.setEnabled(true);
                        viewHolder.nameEdit.setFocusableInTouchMode(true);
                        viewHolder.nameEdit.setFocusable(true);
                        viewHolder.addUserButton.setVisibility(View.VISIBLE);
                        viewHolder.uploadText.setVisibility(View.VISIBLE);
                        viewHolder.uploadButton.setVisibility(View.VISIBLE);
                        viewHolder.inviteUserButton.setVisibility(View.VISIBLE);
                        // The invite link is the group_url string followed by
                        // groupInfo.getDescription(). applyGroupInfo fills the description field
                        // from the response's invite_token.
                        viewHolder.inviteLinkText.setText(MyGroupProfileActivity.this.getString(R.string.group_url).concat(MyGroupProfileActivity.this.groupInfo.getDescription()));
                        viewHolder.uploadButton.setOnClickListener(new GroupProfileClickListener(this));
                        viewHolder.inviteUserButton.setOnClickListener(new ToggleVisibilityListener(this, viewHolder));
                        viewHolder.addUserButton.setOnClickListener(new GroupAddClickListener(this));
                        viewHolder.inviteShareButton.setOnClickListener(new GroupShareClickListener(this));
                        viewHolder.cancelInviteButton.setOnClickListener(new GroupRevokeClickListener(this));
                        viewHolder.nameEdit.addTextChangedListener(new GroupTextWatcher(this));
                    } else {
                        Log.d("FOCUSLOG", "getHeaderView: isCommonUser");
                        viewHolder.nameEdit.setFocusable(false);
                        viewHolder.nameEdit.setEnabled(false);
                        // This removes the keyboard entirely, not just editing.
                        viewHolder.nameEdit.setInputType(InputType.TYPE_NULL);
                        viewHolder.addUserButton.setVisibility(View.GONE);
                        viewHolder.uploadText.setVisibility(View.GONE);
                        viewHolder.uploadButton.setVisibility(View.GONE);
                        // A recycled header view keeps the listeners set on an earlier bind, so
                        // the upload button's listener is cleared as well as hidden.
                        viewHolder.uploadButton.setOnClickListener(null);
                        viewHolder.inviteUserButton.setVisibility(View.GONE);
                        viewHolder.inviteUserView.setVisibility(View.GONE);
                    }
                }
                view2 = view;
            } else if (itemViewType != 2) {
                if (view == null) {
                    view = MyGroupProfileActivity.this.getLayoutInflater().inflate(R.layout.person_list_row, null);
                    viewHolder = new ViewHolder();
                    viewHolder.titleText = (TextView) view.findViewById(R.id.listText);
                    viewHolder.subText = (TextView) view.findViewById(R.id.listSubText);
                    viewHolder.avatarView = (AppImageView) view.findViewById(R.id.listIcon);
                    viewHolder.ownerBadge = (ImageView) view.findViewById(R.id.img_owner_badge);
                    viewHolder.adminBadge = (ImageView) view.findViewById(R.id.img_admin_badge);
                    view.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) view.getTag();
                }
                // With a display name, the title shows that name and the subtitle shows the nick.
                // Without one, the nick becomes the title and the subtitle is hidden.
                if (item.getDisplayName() != null) {
                    viewHolder.titleText.setText(item.getDisplayName());
                    viewHolder.subText.setText(item.nick);
                    viewHolder.subText.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.titleText.setText(item.nick);
                    viewHolder.subText.setVisibility(View.GONE);
                }
                // Both badges are reset first because a recycled row still carries the visibility
                // it had for a previous member.
                viewHolder.adminBadge.setVisibility(View.GONE);
                viewHolder.ownerBadge.setVisibility(View.GONE);
                // The owner badge takes precedence, so an owner never also shows the admin badge.
                // The owner match ignores case, while the admin lookup uses List.contains, which
                // matches case exactly.
                if (item.nick.equalsIgnoreCase(MyGroupProfileActivity.this.ownerNick)) {
                    Log.d("GROUPLOG", item.nick + " - owner: " + MyGroupProfileActivity.this.ownerNick);
                    viewHolder.ownerBadge.setVisibility(View.VISIBLE);
                } else if (MyGroupProfileActivity.this.adminNicks.contains(item.nick)) {
                    Log.d("GROUPLOG", item.nick + " - adms: " + MyGroupProfileActivity.this.adminNicks.toString());
                    viewHolder.adminBadge.setVisibility(View.VISIBLE);
                }
                // The avatar URL is derived from the nick alone, so every row for the same nick
                // loads the same image.
                viewHolder.avatarView.setImageURI(Uri.parse(AppContext.instance.settings.getUserAvatarUrl(item.nick)));
                view2 = view;
            } else {
                if (view == null) {
                    view2 = MyGroupProfileActivity.this.getLayoutInflater().inflate(R.layout.button_list_row, null);
                    viewHolder = new ViewHolder();
                    viewHolder.titleText = (TextView) view2.findViewById(R.id.listText);
                    viewHolder.ownerBadge = (ImageView) view2.findViewById(R.id.listIcon);
                    viewHolder.muteView = view2.findViewById(R.id.space);
                    view2.setTag(viewHolder);
                } else {
                    view2 = view;
                    viewHolder = (ViewHolder) view2.getTag();
                }
                // loadMembersList sets name on these rows. When getDisplayName returns null, the
                // title keeps whatever text the recycled view had.
                if (item.getDisplayName() != null) {
                    viewHolder.titleText.setText(item.getDisplayName());
                }
                // For action rows the score holds a drawable resource id
                double d = item.score;
                // A score of 0 means no icon. Otherwise the value is cast to int and looked up as
                // a drawable; any failure is ignored and leaves the previous image.
                if (d != 0.0d) {
                    try {
                        viewHolder.ownerBadge.setImageDrawable(ContextCompat.getDrawable(MyGroupProfileActivity.this, (int) d));
                    } catch (Exception unused) {
                    }
                }
                // Only the clear-chat row shows the spacer. Every other action row hides it, which
                // also undoes the state left on a recycled view.
                if (item.nick.equalsIgnoreCase("btn_clear_chat")) {
                    viewHolder.muteView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.muteView.setVisibility(View.GONE);
                }
            }
            return view2;
        }
    }


    /**
     * One holder class serves all three row types. Each type fills only the fields it looks up,
     * and the rest stay null, so code must read only the fields that belong to the row's kind.
     */
    public static class ViewHolder {
        public AppImageView avatarView;
        public View broadcastControls;
        public Button cancelInviteButton;
        public View controlsView;
        public Button createBroadcastButton;
        public View followersView;
        public SwitchCompat followersSwitch;
        public SwitchCompat followersSwitch2;
        public TextView inviteLinkText;
        public TextView memberCountText;
        public SwitchCompat muteSwitch;
        public View muteView;
        public EditText nameEdit;
        public Button addUserButton;
        public Button inviteShareButton;
        public TextView selectedUsersView;
        public Button addBroadcastUserButton;
        public ImageView adminBadge;
        public View avatarContainer;
        public Button inviteUserButton;
        public View inviteUserView;
        public ImageView ownerBadge;
        public AppImageView headerAvatar;
        public ImageButton uploadButton;
        public TextView subText;
        public TextView uploadText;
        public TextView titleText;

        public ViewHolder() {
        }

    }

    public static final int DEFAULT_RESULT = 0;
    public Toolbar toolbar;
    /**
     * The id of an uploaded avatar file. The header shows it, and createGroup sends it as
     * avatar_id.
     */
    public String avatarId = null;
    /**
     * True when the intent carries no target group id. This choice drives the header layout, the
     * menu and which requests are sent.
     */
    public boolean creating = false;
    public boolean broadcast = false;
    /**
     * The rows behind the adapter, including the header at index 0 and the action rows at the end.
     * Each row's kind decides how it is drawn and handled.
     */
    public List<User> members;
    /**
     * Nicks chosen in the last request-102 pick. openUserPicker passes them back to the picker as
     * USERLIST, and they are cleared whenever that request returns.
     */
    public ArrayList<String> selectedUsers = new ArrayList<>();
    /**
     * Only meaningful for broadcasts. createGroup sends it as followers when broadcast is true and
     * forces it to false otherwise.
     */
    public boolean followersEnabled = false;
    public boolean pendingFlag = false;
    /**
     * Read from the database in onCreate when editing, and replaced by applyGroupInfo after a
     * server response. It stays null while a group is being created until that happens.
     */
    public GroupInfo groupInfo;
    public String groupName;
    public String groupId = null;
    /**
     * The name currently in the header. openUserPicker refuses to continue while it is empty, and
     * it is sent by both createGroup and the rename request.
     */
    public String groupNameText = "";
    /**
     * A comma-separated list of display names for the picked users, shown under the broadcast
     * creation controls.
     */
    public String selectedUsersText = "";
    public ListView listView;
    public Menu menu;
    /**
     * Set by applyGroupInfo from the member flagged owner. While it is null, loadMembersList
     * leaves the rows unsorted.
     */
    public String ownerNick = null;
    /**
     * Nicks of members flagged admin but not owner, rebuilt on each applyGroupInfo call.
     */
    public List<String> adminNicks;
    public MemberListAdapter adapter;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so refreshTask runs where views may be touched.
     */
    public Handler handler = new Handler();

    // Debounced list refresh, posted by scheduleRefresh()
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            Log.d("MyGroupProfileActivity", "notifyDataSetChanged->RUN");
            // removeCallbacks after the notify clears any other queued copy of this task, so one
            // pass covers every refresh requested so far.
            MyGroupProfileActivity.this.adapter.notifyDataSetChanged();
            handler.removeCallbacks(refreshTask);
        }
    };

    /**
     * Sends a PUT to /device/{deviceId}/group/{groupId}/member/{nick} with the body {"admin": z},
     * where the nick is lower-cased with the default locale, so "Ana" becomes "ana" in the path.
     * startConnection runs first in every case. Missing credentials call
     * services.callback.onCancelled instead, and a null group id or nick sends nothing at all.
     */
    public static void setMemberAdmin(MyGroupProfileActivity activity, String str, boolean z) {
        GroupUpdateResponseHandler successResponseHandler = new GroupUpdateResponseHandler(activity);
        activity.startConnection(ConnectionTask.ConnectionStep.DIALOG_TYPE_MAS_REQUEST, 60000);
        ServicesController services = activity.controller.servicesController;
        String str3 = activity.groupId;
        String str2 = services.deviceId;
        if (str2 != null && services.password != null) {
            if (str3 != null && str != null) {
                String format = String.format("/device/%s/group/%s/member/%s", new Object[]{str2, str3, str.toLowerCase()});
                JSONObject jSONObject = new JSONObject();
                try {
                    jSONObject.put("admin", z);
                    services.putRequest(format, RequestBody.create(ApiClient.jsonMediaType(), jSONObject.toString()), Notification.NotificationType.NOTIFICATION_CHANGE_GROUP_MEMBER_PROPERTY, successResponseHandler);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            services.callback.onCancelled();
        }
    }

    /**
     * Expects obj to be a JSON array string of error entries. An entry such as
     * {"field":"id","cause":"not found"} marks the group locked in the database and closes the
     * screen. Any parse or cast failure is caught and only printed, and the loop keeps checking
     * the remaining entries.
     */
    public final void handleErrorResponse(Object obj) {
        if (obj != null) {
            try {
                JSONArray jSONArray = new JSONArray((String) obj);
                for (int i = 0; i < jSONArray.length(); i++) {
                    JSONObject jSONObject = jSONArray.getJSONObject(i);
                    if (jSONObject.has("field") && jSONObject.has("cause") && jSONObject.getString("cause").equals("not found") && jSONObject.getString("field").equals("id")) {
                        ChatDatabase.instance.setGroupLocked(this.groupId, true);
                        finish();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens MyUserListActivity with the given request code, but only once a group name has been
     * typed; an empty or null name shows a dialog instead.
     */
    public final void openUserPicker(int i) {
        String str = this.groupNameText;
        if (str != null && str.length() != 0) {
            Intent intent2 = new Intent(this, MyUserListActivity.class);
            intent2.putExtra("EXTRA_TYPE", 1);
            // Request 102 picks the initial members. The picker may select up to 50 users, starts
            // from the previous selection, and shows a limit message naming either a group or a
            // broadcast.
            if (i == 102) {
                String string = getString(R.string.group);
                if (this.broadcast) {
                    string = getString(R.string.broadcast);
                }
                String format = String.format(getString(R.string.group_limit_message), new Object[]{string});
                intent2.putExtra("ACTION_CHOSE_MULTIPLE", true);
                intent2.putExtra("ACTION_CHOSE_MULTIPLE_LIMIT", 50);
                intent2.putExtra("ACTION_CHOSE_MULTIPLE_LIMIT_REACHED_MESSAGE", format);
                intent2.putExtra("USERLIST", this.selectedUsers);
            } else if (i == 101) {
                // Request 101 adds members to an existing group. The current member count is
                // derived the same way the header does it, and at or above settings.maxMembers
                // only a dialog appears.
                int size = this.members.size();
                if (this.broadcast) {
                    size -= 2;
                } else {
                    size -= 3;
                }
                int i2 = size;
                if (i2 >= this.controller.settings.maxMembers) {
                    try {
                        // AlertDialog.show can throw a runtime exception such as
                        // WindowManager.BadTokenException when the activity window is gone. It is
                        // caught and printed so the screen does not crash.
                        this.alertDialog = new AlertDialog.Builder(this).setMessage(R.string.group_limit_title).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i3) {
                                dialogInterface.dismiss();
                            }
                        }).show();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                String string2 = getString(R.string.group);
                if (this.broadcast) {
                    string2 = getString(R.string.broadcast);
                }

                String format2 = String.format(getString(R.string.group_limit_message), new Object[]{string2});
                intent2.putExtra("ACTION_CHOSE_MULTIPLE", true);
                // The picker limit is whatever remains of 50. For example, 12 current members
                // allow 38 more picks.
                intent2.putExtra("ACTION_CHOSE_MULTIPLE_LIMIT", 50 - i2);
                intent2.putExtra("ACTION_CHOSE_MULTIPLE_LIMIT_REACHED_MESSAGE", format2);
            }
            // The request code is passed back to onActivityResult, which branches on it to decide
            // what the picked users are used for.
            startActivityForResult(intent2, i);
        } else {
            try {
                this.alertDialog = new AlertDialog.Builder(this).setMessage(R.string.missing_group_name_dialog_message).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i3) {
                        dialogInterface.dismiss();
                    }
                }).show();
            } catch (RuntimeException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Applies the mode to the toolbar, the send menu item, context-menu registration and row
     * clicks, then schedules a redraw. menu can still be null when onCreate calls this before
     * onCreateOptionsMenu, which is why each use checks it first.
     */
    public final void updateViewData() {
        if (this.creating) {
            if (this.broadcast) {
                this.toolbar.setTitle(R.string.new_broadcast);
                Menu menu = this.menu;
                if (menu != null) {
                    menu.findItem(R.id.btn_send).setVisible(false);
                }
            } else {
                this.toolbar.setTitle(R.string.new_group);
            }
        } else {
            if (this.broadcast) {
                this.toolbar.setTitle(R.string.broadcast);
            }
            // In edit mode groupInfo has already been loaded by onCreate, which this line depends
            // on because it reads name without a check.
            this.groupName = this.groupInfo.name;
            GroupInfo groupInfo = this.groupInfo;
            if (groupInfo != null && (groupInfo.owner || groupInfo.admin)) {
                Menu menu2 = this.menu;
                if (menu2 != null) {
                    menu2.findItem(R.id.btn_send).setVisible(false);
                }
                // Long-press menus on rows are registered only for owners and admins, which is
                // what makes onCreateOptionsMenu's partner onCreateContextMenu reachable.
                registerForContextMenu(this.listView);
            } else {
                Menu menu3 = this.menu;
                if (menu3 != null) {
                    menu3.findItem(R.id.btn_send).setVisible(false);
                }
                unregisterForContextMenu(this.listView);
            }
            // Row clicks are wired only in edit mode. Action rows are matched by their nick, and
            // every other row opens a profile.
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                    User item = MyGroupProfileActivity.this.adapter.getItem(i);
                    if (item.kind == 2) {
                        // Clearing asks for confirmation first. On yes, the group's local media is
                        // removed and confirmGroupMessages is called for the group with a null
                        // second argument.
                        if (item.nick.equalsIgnoreCase("btn_clear_chat")) {
                            MyGroupProfileActivity.this.cancelConnection();

                            MyGroupProfileActivity myGroupProfileActivity = MyGroupProfileActivity.this;
                            myGroupProfileActivity.alertDialog = new AlertDialog.Builder(myGroupProfileActivity).setMessage(R.string.clear_chat_message).setPositiveButton(R.string.yes_delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i2) {
                                    MyGroupProfileActivity activity = MyGroupProfileActivity.this;
                                    ChatMediaUtils.clearMedia(activity, activity.groupId);
                                    AppContext.instance.servicesController.confirmGroupMessages(activity.groupId, null);
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i2) {
                                    MyGroupProfileActivity.this.alertDialog.dismiss();
                                }
                            }).show();
                        } else if (item.nick.equalsIgnoreCase("btn_leave_group")) {
                            // Leaving asks for confirmation. When settings.leaveGroupDisabled is
                            // set, confirming does nothing.
                            MyGroupProfileActivity.this.cancelConnection();

                            MyGroupProfileActivity myGroupProfileActivity2 = MyGroupProfileActivity.this;
                            myGroupProfileActivity2.alertDialog = new AlertDialog.Builder(myGroupProfileActivity2).setMessage(R.string.leave_group_message).setPositiveButton(R.string.yes_leave, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i2) {
                                    MyGroupProfileActivity activity = MyGroupProfileActivity.this;
                                    ConnectionTask.ConnectionStep connectionStep = ConnectionTask.ConnectionStep.DIALOG_TYPE_MAS_REQUEST;
                                    if (!activity.controller.settings.leaveGroupDisabled) {
                                        GroupUpdateCallback groupUpdateCallback = new GroupUpdateCallback(activity);
                                        // The owner of a group with more than one regular member
                                        // passes ownership on. The code finds the first kind-0 row
                                        // and skips forward past any row whose nick matches
                                        // ownerNick. For example, [header, ana (owner), bo, ...]
                                        // lands on index 2, so ownership goes to bo.
                                        if (activity.groupInfo.owner && activity.countRegularMembers() > 1) {
                                            // The owner hands the group over to the first other member
                                            int i3;
                                            for (i3 = 0; i3 < activity.members.size() && activity.members.get(i3).kind != 0; i3++) {
                                            }
                                            String str = activity.members.get(i3).nick;
                                            while (str.equalsIgnoreCase(activity.ownerNick) && i3 < activity.members.size()) {
                                                i3++;
                                                str = activity.members.get(i3).nick;
                                            }
                                            activity.controller.servicesController.setGroupMemberProperty(activity.groupId, str, true, true, groupUpdateCallback);
                                            activity.startConnection(connectionStep, 60000);
                                        } else if (activity.groupInfo.owner && activity.countRegularMembers() <= 1) {
                                            activity.controller.servicesController.removeGroup(activity.groupId, groupUpdateCallback);
                                            activity.startConnection(connectionStep, 60000);
                                        } else {
                                            String ownNick = activity.controller.getNickname();
                                            GroupProfileRefreshCallback groupProfileRefreshCallback = new GroupProfileRefreshCallback(activity);
                                            activity.controller.servicesController.removeGroupMember(activity.groupId, ownNick, groupProfileRefreshCallback);
                                            activity.startConnection(connectionStep, 60000);
                                        }
                                    }
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i2) {
                                    MyGroupProfileActivity.this.alertDialog.dismiss();
                                }
                            }).show();
                        }
                    } else {
                        MyGroupProfileActivity myGroupProfileActivity3 = MyGroupProfileActivity.this;
                        String nick = item.nick;
                        // Popping any open entry first keeps at most one profile fragment on the
                        // back stack.
                        if (myGroupProfileActivity3.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            myGroupProfileActivity3.getSupportFragmentManager().popBackStack();
                        }
                        // The profile opens only for a logged-in user. It is added over R.id.root
                        // and named profile_fragment on the back stack, so back closes it.
                        if (myGroupProfileActivity3.controller.isLoggedIn()) {
                            FragmentManager supportFragmentManager = myGroupProfileActivity3.getSupportFragmentManager();
                            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                            transaction.add(R.id.root, ProfileFragment.newInstanceWithChat(nick, false));
                            transaction.addToBackStack("profile_fragment");
                            transaction.commit();
                            ((InputMethodManager) myGroupProfileActivity3.getSystemService("input_method")).hideSoftInputFromWindow(myGroupProfileActivity3.getWindow().getDecorView().getRootView().getWindowToken(), 0);
                        }
                    }
                }
            });
        }
        Log.d("FOCUSLOG", "updateViewData->notifyDataSetChanged");
        // The redraw is scheduled rather than run now, so calls that come close together, as
        // onCreate and a fast server reply can produce, merge into one pass.
        scheduleRefresh();
    }

    /**
     * Debounces redraws. Each call cancels the pending task and posts it again 1000 ms later; for
     * example, calls at 0 ms and 400 ms give a single notifyDataSetChanged at about 1400 ms.
     */
    public final void scheduleRefresh() {
        Log.d("MyGroupProfileActivity", "notifyDataSetChanged");
        this.handler.removeCallbacks(this.refreshTask);
        this.handler.postDelayed(this.refreshTask, 1000L);
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        Log.d("MyGroupProfileActivity", "onActivityResult");
        // Request 100 is the avatar upload. A result of -1 (Activity.RESULT_OK) with EXTRA_FILE_ID
        // stores the new id and redraws the header.
        if (i == 100) {
            Log.d("MyGroupProfileActivity", "onActivityResult: ACTION_UPLOAD_AVATAR");
            if (i2 == -1 && intent != null && intent.hasExtra("EXTRA_FILE_ID")) {
                this.avatarId = intent.getStringExtra("EXTRA_FILE_ID");
                Log.d("FOCUSLOG", "onActivityResult->notifyDataSetChanged");
                scheduleRefresh();
            }
        } else if (i == 101) {
            Log.d("MyGroupProfileActivity", "onActivityResult: ACTION_CHOSE_MEMBER");
            if (i2 == -1) {
                String stringExtra = intent.getStringExtra("users");
                if (stringExtra != null) {
                    JSONArray jSONArray = new JSONArray();
                    try {
                        JSONArray jSONArray2 = new JSONArray(stringExtra);
                        for (int i3 = 0; i3 < jSONArray2.length(); i3++) {
                            JSONObject jSONObject = new JSONObject();
                            String string = jSONArray2.getString(i3);
                            if (string != null) {
                                jSONObject.put("nick", string);
                                jSONArray.put(jSONObject);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    GroupUpdateRefreshCallback groupUpdateRefreshCallback = new GroupUpdateRefreshCallback(this);
                    ServicesController services = this.controller.servicesController;
                    String str2 = this.groupId;
                    String str = services.deviceId;
                    if (str != null && services.password != null) {
                        if (str2 != null) {
                            // The new members are sent by POST to
                            // /device/{deviceId}/group/{groupId}/member. Missing credentials call
                            // services.callback.onCancelled instead, and startConnection runs
                            // either way.
                            services.postRequest(String.format("/device/%s/group/%s/member", new Object[]{str, str2}), RequestBody.create(ApiClient.jsonMediaType(), jSONArray.toString()), Notification.NotificationType.NOTIFICATION_CREATE_GROUP, groupUpdateRefreshCallback);
                        }
                    } else {
                        services.callback.onCancelled();
                    }
                    startConnection(ConnectionTask.ConnectionStep.DIALOG_TYPE_MAS_REQUEST, 60000);
                }
            }
        } else if (i == 102) {
            Log.d("MyGroupProfileActivity", "onActivityResult: ACTION_CHOSE_MEMBERS");
            this.selectedUsers.clear();
            if (i2 == -1) {
                String stringExtra2 = intent.getStringExtra("users");
                if (stringExtra2 != null) {
                    this.selectedUsersText = "";
                    JSONArray jSONArray3 = new JSONArray();
                    try {
                        JSONArray jSONArray4 = new JSONArray(stringExtra2);
                        for (int i4 = 0; i4 < jSONArray4.length(); i4++) {
                            JSONObject jSONObject2 = new JSONObject();
                            String string2 = jSONArray4.getString(i4);
                            if (string2 != null) {
                                jSONObject2.put("nick", string2);
                                jSONArray3.put(jSONObject2);

                                if (i4 > 0) {
                                    // selectedUsersText is reset before the loop, so each pick
                                    // starts from empty text.
                                    this.selectedUsersText += ", ";
                                }

                                // The summary shows the stored user name when there is one, else
                                // the nick. For example, ana with no stored name and bo stored as
                                // "Bo Li" give "ana, Bo Li".
                                String userName = ChatDatabase.instance.getUserName(string2);
                                if (userName == null) {
                                    userName = string2;
                                }

                                this.selectedUsersText += userName;
                                this.selectedUsers.add(string2);
                            }
                        }
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                    // A broadcast being created only redraws here, since its own create button
                    // sends it later. A group being created is sent to the server right away with
                    // the picked members.
                    if (this.creating) {
                        if (this.broadcast) {
                            Log.d("FOCUSLOG", "onActivityResult->notifyDataSetChanged");
                            scheduleRefresh();
                        } else {
                            createGroup(jSONArray3);
                        }
                    } else {
                        GroupMembersUpdateCallback groupUpdateCallback2 = new GroupMembersUpdateCallback(this);
                        ServicesController services = this.controller.servicesController;
                        String str5 = this.groupId;
                        String str4 = services.deviceId;
                        if (str4 != null && services.password != null) {
                            if (str5 != null) {
                                String format2 = String.format("/device/%s/group/%s", new Object[]{str4, str5});
                                JSONObject jSONObject3 = new JSONObject();
                                try {
                                    jSONObject3.put("members", jSONArray3);
                                    services.putRequest(format2, RequestBody.create(ApiClient.jsonMediaType(), jSONObject3.toString()), Notification.NotificationType.NOTIFICATION_CREATE_GROUP, groupUpdateCallback2);
                                } catch (JSONException e3) {
                                    e3.printStackTrace();
                                }
                            }
                        } else {
                            services.callback.onCancelled();
                        }
                    }
                } else {
                    // A pick that returns no users extra empties the broadcast summary during
                    // creation.
                    if (this.creating) {
                        if (this.broadcast) {
                            this.selectedUsersText = "";
                            Log.d("FOCUSLOG", "onActivityResult->notifyDataSetChanged");
                            scheduleRefresh();
                        }
                    }
                }
            }
        }
    }

    /**
     * Order matters here. The list view and adapter must exist before loadMembersList notifies the
     * adapter, and updateViewData runs last because it uses the toolbar, the list view and, in
     * edit mode, groupInfo.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.d("MyGroupProfileActivity", "onCreate");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.groupId = extras.getString("EXTRA_TARGET_GROUP", null);
            this.broadcast = extras.getBoolean("EXTRA_IS_BROADCAST", false);
        }
        // No target group id means a new group or broadcast is being made.
        if (this.groupId == null) {
            this.creating = true;
        }
        setContentView(R.layout.activity_group_profile);
        this.toolbar = (Toolbar) findViewById(R.id.app_bar);
        Toolbar toolbar = this.toolbar;
        if (toolbar != null) {
            if (this.broadcast) {
                toolbar.setTitle(R.string.broadcast);
            } else {
                toolbar.setTitle(R.string.goup_data);
            }
            setSupportActionBar(this.toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        findViewById(R.id.view_controls_2);
        this.listView = (ListView) findViewById(R.id.user_list);
        this.members = new ArrayList<>();
        this.adminNicks = new ArrayList<>();
        MemberListAdapter memberListAdapter = new MemberListAdapter();
        this.adapter = memberListAdapter;
        this.listView.setAdapter(memberListAdapter);
        if (!this.creating) {
            // The keyboard stays hidden when editing an existing group.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            // The stored group must exist for this id, since its name is read right away. The
            // server profile request then refreshes it through GroupInfoResponseHandler.
            this.groupInfo = ChatDatabase.instance.getGroup(this.groupId);
            this.groupNameText = this.groupInfo.name;
            GroupInfoResponseHandler groupInfoResponseHandler = new GroupInfoResponseHandler(this);
            this.controller.servicesController.getGroupProfile(this.groupId, true, groupInfoResponseHandler);
            loadMembersList();
        } else {
            // Creation mode has no members yet, so the list holds only the header row, which
            // carries the name field and creation controls.
            User user = new User("group_info");
            user.kind = 1;
            this.members.add(0, user);
            Log.d("FOCUSLOG", "onCreate->notifyDataSetChanged");
            this.adapter.notifyDataSetChanged();
        }
        updateViewData();
    }

    /**
     * Builds the long-press menu for a member row. It offers making or dismissing an admin plus
     * removal, and nothing appears for the header, action rows, the owner or the current user.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        if (view.getId() == R.id.user_list) {
            final User user = (User) ((ListView) view).getItemAtPosition(((AdapterView.AdapterContextMenuInfo) contextMenuInfo).position);
            if (user.kind != 0) {
                return;
            }

            if (user.nick.equalsIgnoreCase(this.ownerNick)) {
                return;
            }

            if (user.nick.equalsIgnoreCase(this.controller.getNickname())) {
                return;
            }

            if (this.adminNicks.contains(user.nick)) {
                contextMenu.add(R.string.dismiss_as_admin).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Returning false lets the normal menu handling continue after the request
                        // has been started.
                        MyGroupProfileActivity.setMemberAdmin(MyGroupProfileActivity.this, user.nick, false);
                        return false;
                    }
                });
            } else if (!this.adminNicks.contains(user.nick)) {
                contextMenu.add(R.string.make_admin).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        MyGroupProfileActivity.setMemberAdmin(MyGroupProfileActivity.this, user.nick, true);
                        return false;
                    }
                });
            }
            contextMenu.add(R.string.remove_member).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Removal goes through removeGroupMember for the pressed nick.
                    // GroupProfileRefreshCallback handles the reply, and startConnection runs
                    // right after the request is made.
                    GroupProfileRefreshCallback groupProfileRefreshCallback = new GroupProfileRefreshCallback(MyGroupProfileActivity.this);
                    MyGroupProfileActivity.this.controller.servicesController.removeGroupMember(MyGroupProfileActivity.this.groupId, user.nick, groupProfileRefreshCallback);
                    MyGroupProfileActivity.this.startConnection(ConnectionTask.ConnectionStep.DIALOG_TYPE_MAS_REQUEST, 60000);
                    return false;
                }
            });
        }
    }

    /**
     * Keeps the menu for updateViewData. The send item shows only while creating a group; it is
     * hidden for broadcasts and in edit mode.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_register_menu, menu);
        this.menu = menu;
        if (!this.creating || this.broadcast) {
            GroupInfo groupInfo = this.groupInfo;
            menu.findItem(R.id.btn_send).setVisible(false);
        } else {
            menu.findItem(R.id.btn_send).setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // The up arrow simply closes the screen.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        if (itemId != R.id.btn_send) {
            return super.onOptionsItemSelected(menuItem);
        }
        // While creating, send opens the member picker with request 102, and its result leads to
        // createGroup. While editing, it renames the group with a PUT of {"name": groupNameText}.
        if (this.creating) {
            openUserPicker(102);
        } else {
            GroupNotificationCallback groupRenameCallback = new GroupNotificationCallback(this);
            ServicesController services = this.controller.servicesController;
            String str2 = this.groupId;
            String str3 = this.groupNameText;
            String str = services.deviceId;
            if (str != null && services.password != null) {
                if (str2 != null && str3 != null) {
                    String format = String.format("/device/%s/group/%s", new Object[]{str, str2});
                    JSONObject jSONObject = new JSONObject();
                    try {
                        jSONObject.put("name", str3);
                        services.putRequest(format, RequestBody.create(ApiClient.jsonMediaType(), jSONObject.toString()), Notification.NotificationType.NOTIFICATION_UPDATE_GROUP, groupRenameCallback);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                services.callback.onCancelled();
            }
            startConnection(ConnectionTask.ConnectionStep.DIALOG_TYPE_MAS_REQUEST, 60000);
        }
        return true;
    }

    /**
     * After returning to the screen, the cached group thumb and avatar are evicted so an avatar
     * changed elsewhere is fetched again. Then the list is redrawn.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("MyGroupProfileActivity", "onResume");
        GroupInfo groupInfo = this.groupInfo;
        if (groupInfo != null) {
            String str = groupInfo.id;
            AppImageView.evictFromCache(AppContext.instance.settings.getGroupThumbUrl(str));
            AppImageView.evictFromCache(AppContext.instance.settings.getGroupAvatarUrl(str));
            Log.d("FOCUSLOG", "onResume->notifyDataSetChanged");
            scheduleRefresh();
        }
    }

    /**
     * Counts rows with kind == 0, so the header and action rows are never included.
     */
    public final int countRegularMembers() {
        int i = 0;

        Iterator<User> it = this.members.iterator();
        while (it.hasNext()) {
            if (it.next().kind == 0) {
                i++;
            }
        }

        return i;
    }

    /**
     * Repeats onCreate's profile request. GroupInfoResponseHandler handles the reply the same way
     * it does there.
     */
    public static void reloadGroupInfo(MyGroupProfileActivity groupProfileActivity) {
        GroupInfoResponseHandler groupInfoResponseHandler = new GroupInfoResponseHandler(groupProfileActivity);
        groupProfileActivity.controller.servicesController.getGroupProfile(groupProfileActivity.groupId, true, groupInfoResponseHandler);
    }

    /**
     * Creates the group on the server from jSONArray, which is changed in place as the current
     * user is appended as owner and admin. On success the reply is stored, a local "created the
     * group" message is inserted, and the new group's chat opens while this screen closes. On
     * error the request error is reported and the connection cancelled.
     */
    public final void createGroup(JSONArray jSONArray) {
        JsonResponseCallback jsonResponseCallback = new JsonResponseCallback() {

            @Override
            public void onRequestError(RequestException requestException, Object request, Notification.NotificationType notificationType) {
                MyGroupProfileActivity.this.controller.handleRequestError(requestException, notificationType, null);
                MyGroupProfileActivity.this.cancelConnection();
            }

            @Override
            public void onResponseSuccess(Object obj, Notification.NotificationType notificationType) throws JSONException {
                Log.d("MyGroupProfileActivity", "createGroup: onSuccess: " + obj.toString());
                MyGroupProfileActivity.this.cancelConnection();
                applyGroupInfo(MyGroupProfileActivity.this, obj);
                // The system message text joins three localized strings with spaces, formatted in
                // the default locale.
                String format = String.format(Locale.getDefault(), "%s %s %s", new Object[]{MyGroupProfileActivity.this.getString(R.string.you), MyGroupProfileActivity.this.getString(R.string.create), MyGroupProfileActivity.this.getString(R.string.the_group)});
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.sender = AppContext.instance.getNickname();
                chatMessage.status = 1;
                chatMessage.message = format;
                // The message is marked as a group message aimed at the new group's id and timed
                // with the server clock. controller.insertMessage stores it before the chat opens.
                chatMessage.mediaType = 9;
                chatMessage.isGroup = true;
                chatMessage.targetUser = MyGroupProfileActivity.this.groupInfo.id;
                chatMessage.sender = MyGroupProfileActivity.this.controller.getNickname();
                chatMessage.sender = AppContext.instance.getNickname();
                chatMessage.timestamp = AppContext.instance.getServerTime();
                MyGroupProfileActivity.this.controller.insertMessage(chatMessage);
                Intent intent = new Intent(MyGroupProfileActivity.this, MyPrivateMessageActivity.class);
                intent.putExtra("EXTRA_TARGET_USER", MyGroupProfileActivity.this.groupInfo.id);
                intent.putExtra("EXTRA_IS_GROUP", true);
                MyGroupProfileActivity.this.startActivity(intent);
                MyGroupProfileActivity.this.finish();
            }
        };
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("nick", this.controller.getNickname());
            jSONObject.put("owner", true);
            jSONObject.put("admin", true);
            jSONArray.put(jSONObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // followers is only meaningful for broadcasts, so it is forced to false for normal groups.
        boolean z = this.broadcast;
        boolean z2 = this.followersEnabled;
        if (!z) {
            z2 = false;
        }

        ServicesController services = this.controller.servicesController;
        String str = this.groupNameText;
        String str3 = this.avatarId;
        String str4 = services.deviceId;
        if (str4 != null && services.password != null) {
            if (str != null) {
                // POSTs to /device/{deviceId}/group a body such as
                // {"name":"Team","members":[{"nick":"ana"},{"nick":"me","owner":true,"admin":true}]}.
                // The body also carries avatar_id when set, and broadcast and followers for
                // broadcasts. Missing credentials call services.callback.onCancelled instead.
                String format = String.format("/device/%s/group", new Object[]{str4});
                JSONObject jSONObject2 = new JSONObject();
                try {
                    jSONObject2.put("name", str);
                    if (str3 != null) {
                        jSONObject2.put("avatar_id", str3);
                    }
                    jSONObject2.put("members", jSONArray);
                    if (z) {
                        jSONObject2.put("broadcast", true);
                        jSONObject2.put("followers", z2);
                    }
                    services.postRequest(format, RequestBody.create(ApiClient.jsonMediaType(), jSONObject2.toString()), Notification.NotificationType.NOTIFICATION_CREATE_GROUP, jsonResponseCallback);
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
            }
        } else {
            services.callback.onCancelled();
        }
        startConnection(ConnectionTask.ConnectionStep.DIALOG_TYPE_MAS_REQUEST, 60000);
    }

    /**
     * Stores a group reply in the activity and the database. The reply's body must carry id and
     * name, and the existing stored group is updated when there is one, otherwise a new GroupInfo
     * is made. Flags follow key presence only: a present key sets the flag true, an absent key
     * sets it false.
     */
    public static void applyGroupInfo(MyGroupProfileActivity mgpa, Object obj) throws JSONException {
        ArrayList<String> arrayList;
        JSONObject jSONObject = ((JSONObject) obj).getJSONObject("body");
        if (jSONObject.has("id") && jSONObject.getString("id") != null) {
            GroupInfo group = ChatDatabase.instance.getGroup(jSONObject.getString("id"));
            if (group == null) {
                group = new GroupInfo();
            }

            group.id = jSONObject.getString("id");
            group.name = jSONObject.getString("name");
            jSONObject.getInt("member_count");

            if (jSONObject.has("avatar_id")) {
                group.avatarId = jSONObject.getString("avatar_id");
            }

            if (jSONObject.has("mute")) {
                group.mute = true;
            } else {
                group.mute = false;
            }

            if (jSONObject.has("broadcast")) {
                group.broadcastMode = true;
            } else {
                group.broadcastMode = false;
            }

            if (jSONObject.has("followers")) {
                group.broadcastModeWithFollowers = true;
            } else {
                group.broadcastModeWithFollowers = false;
            }

            if (jSONObject.has("owner")) {
                group.owner = true;
            } else {
                group.owner = false;
            }

            if (jSONObject.has("admin")) {
                group.admin = true;
            } else {
                group.admin = false;
            }

            // The invite token lands in description, which the header shows as part of the invite
            // link. A missing token stores null.
            group.description = jSONObject.optString("invite_token", null);

            // Clears the lock that handleErrorResponse sets when the server reports the group as
            // not found.
            group.locked = false;

            mgpa.groupInfo = group;

            ArrayList<String> arrayList2 = new ArrayList<>();

            // adminNicks is rebuilt from scratch. ownerNick is overwritten only when some member
            // carries owner, so it keeps its earlier value otherwise.
            mgpa.adminNicks.clear();
            if (jSONObject.has("members")) {
                JSONArray jSONArray = jSONObject.getJSONArray("members");
                for (int i = 0; i < jSONArray.length(); i++) {
                    JSONObject jSONObject2 = jSONArray.getJSONObject(i);
                    String string = jSONObject2.getString("nick");
                    if (ChatDatabase.instance.getUser(string) == null) {
                        ChatDatabase.instance.setIrmUser(string, false);
                    }

                    // A member flagged owner is never added to adminNicks, even when it is also
                    // flagged admin, so the owner badge and the admin badge never overlap.
                    if (jSONObject2.has("owner")) {
                        mgpa.ownerNick = string;
                    } else if (jSONObject2.has("admin")) {
                        mgpa.adminNicks.add(string);
                    }
                    arrayList2.add(string);
                }
                arrayList = arrayList2;
            } else {
                arrayList = arrayList2;
            }

            // Every member nick, owner included, is saved with the group, so loadMembersList reads
            // the same set later.
            ChatDatabase.instance.saveGroupWithMembers(group, arrayList);
        }
    }

    /**
     * Closes any open dialog and offers image choices. Without groupInfo, during creation, there
     * is no "view current image" item. str is passed on to ImagePickerDialogListener unchanged.
     */
    public static void showImageOptions(MyGroupProfileActivity mgpa, String str) {
        AlertDialog alertDialog = mgpa.alertDialog;
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        String[] strArr = mgpa.groupInfo == null ? new String[]{mgpa.getString(R.string.select_image), mgpa.getString(R.string.camera)} : new String[]{mgpa.getString(R.string.select_image), mgpa.getString(R.string.camera), mgpa.getString(R.string.view_current_image)};
        mgpa.alertDialog = new AlertDialog.Builder(mgpa).setItems(strArr, new ImagePickerDialogListener(mgpa, str)).show();
    }

    /**
     * Rebuilds members from the database. Regular members come first, sorted when ownerNick is
     * known, then the broadcast's own entry is removed, then action rows are appended and the
     * header is inserted at index 0. The field gets a new list object, which the adapter reads on
     * its next call.
     */
    public final void loadMembersList() {
        Log.d("MyGroupProfileActivity", "loadMembersList");
        this.members = ChatDatabase.instance.getGroupMembers(this.groupId);
        Log.d("MyGroupProfileActivity", "loadMembersList 1");
        String str = this.ownerNick;
        if (str != null) {
            // Owner first, then admins, then everyone else by display name or nick
            Collections.sort(this.members, new Comparator<User>() {
                @Override
                public int compare(User user, User user2) {
                    // i starts at -1 and is returned when user is the owner; it becomes 1 when
                    // user2 is the owner. Otherwise admins beat non-admins, and ties compare
                    // display name or nick, lower-cased. For example, owner ana, admin bo, then Cy
                    // and dan sort as ana, bo, Cy, dan.
                    boolean equalsIgnoreCase = MyGroupProfileActivity.this.ownerNick.equalsIgnoreCase(user.nick);
                    int i = -1;
                    if (!equalsIgnoreCase) {
                        if (!MyGroupProfileActivity.this.ownerNick.equalsIgnoreCase(user2.nick)) {
                            if (MyGroupProfileActivity.this.adminNicks.contains(user.nick) && !MyGroupProfileActivity.this.adminNicks.contains(user2.nick)) {
                                return -1;
                            }
                            if (!MyGroupProfileActivity.this.adminNicks.contains(user.nick) && MyGroupProfileActivity.this.adminNicks.contains(user2.nick)) {
                                return 1;
                            }
                            // When only one side has a display name, that name is compared with
                            // the other side's nick, so named and unnamed users mix in one
                            // alphabetical run.
                            if (user.getDisplayName() != null && user2.getDisplayName() == null) {
                                return user.getDisplayName().toLowerCase().compareTo(user2.nick.toLowerCase());
                            }

                            if (user.getDisplayName() == null && user2.getDisplayName() != null) {
                                return user.nick.toLowerCase().compareTo(user2.getDisplayName().toLowerCase());
                            }
                            if (user.getDisplayName() != null && user2.getDisplayName() != null) {
                                return user.getDisplayName().toLowerCase().compareTo(user2.getDisplayName().toLowerCase());
                            }
                            return user.nick.toLowerCase().compareTo(user2.nick.toLowerCase());
                        }

                        i = 1;
                    }
                    return i;
                }
            });

        }
        Log.d("MyGroupProfileActivity", "loadMembersList 2");
        // A broadcast list does not show the current user. Iteration stops right after the
        // removal, because continuing with this iterator after list.remove would throw
        // ConcurrentModificationException.
        if (this.broadcast) {
            Iterator<User> it = this.members.iterator();
            while (true) {
                if (it.hasNext()) {
                    User next = it.next();
                    if (next.nick.equalsIgnoreCase(this.controller.getNickname())) {
                        this.members.remove(next);
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        Log.d("MyGroupProfileActivity", "loadMembersList 3");
        // The clear-chat row is always added. getView and the click listener find it by this nick.
        User user = new User("btn_clear_chat");
        user.kind = 2;
        user.name = getString(R.string.clear_conversation);
        user.score = 2.131230989E9d;
        this.members.add(user);
        // Only groups get the leave row, and only when leaving is not disabled in settings.
        if (!this.broadcast && !this.controller.settings.leaveGroupDisabled) {
            User user2 = new User("btn_leave_group");
            user2.kind = 2;
            user2.name = getString(R.string.leave_group);
            user2.score = 2.131231004E9d;
            this.members.add(user2);
        }

        // The header is inserted last, at index 0, so it is never sorted or removed and always
        // comes first.
        User user3 = new User("group_info");
        user3.kind = 1;
        this.members.add(0, user3);
        Log.d("FOCUSLOG", "loadMembersList->notifyDataSetChanged");
        // The adapter is notified at once rather than through scheduleRefresh, so the rebuilt list
        // shows immediately.
        this.adapter.notifyDataSetChanged();
        Log.d("MyGroupProfileActivity", "loadMembersList 5");
    }
}
