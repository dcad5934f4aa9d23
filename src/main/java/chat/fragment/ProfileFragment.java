/*
 * Shows one user's profile as a fragment: display name, nick, follower count, likes, a reputation
 * percentage and an optional map location, with buttons to follow, invite as a friend, block or
 * open a private message. onCreate reads the nick argument, loads the local User row, registers a
 * version listener and builds one JsonResponseCallback that every service request here shares.
 * onCreateView wires the views, shows a nick-only fallback and requests the profile. Each
 * successful profile response goes to parseProfile on the UI thread, which fills the views and
 * copies the server's relation flags onto the local user. Button handlers change labels and
 * ChatDatabase at once and disable the button; a successful follow or block triggers a fresh
 * profile request whose parse re-enables the buttons.
 */
package chat.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.channel.model.User;
import app.chat.AppContext;
import app.chat.AppSettings;
import app.chat.ContextEventListener;
import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.database.ChatDatabase;
import app.media.AsyncTaskBase;
import app.media.Notification.NotificationType;
import app.ui.listeners.BaseActivity2;
import app.chat.protocol.ChatMessageMode;
import tv.ip.my.activities.MyImageViewActivity;
import tv.ip.my.util.AppImageView;

/**
 * Views and state are public fields so the static parseProfile and tasks built with this fragment,
 * such as ReverseGeocodeTask, can write to them directly. View fields stay null until onCreateView
 * runs, and it returns before assigning any of them when nick is null.
 */
public class ProfileFragment extends androidx.fragment.app.Fragment {

    public static final int ZERO_INDEX = 0;
    public TextView nameText, nickText, followLabel, friendLabel, blockLabel, followersText, likesText, reputationText, followerLabel, noProfileText;
    public Button messageButton;
    /**
     * Local User row for the profiled nick, or null when the database has none. Each button click
     * re-reads it, and parseProfile replaces it and overwrites its follower, following and blocked
     * flags.
     */
    public User relation;
    public String nick = null;
    public ImageButton followButton, friendButton, blockButton;
    public View infoView, followBlockButtons, followBlockLabels;
    public String name;
    public boolean insideChat = false;
    /**
     * Parsed from the response's followers value, or 0 when the key is absent; only used to pick
     * the singular or plural label.
     */
    public int followerCount = 0;
    /**
     * Reverse-geocode task started by parseProfile when a location is present; kept here so
     * closeProfile can cancel it.
     */
    public AsyncTaskBase profileTask;
    public AppImageView avatarView;
    public View mapView;
    /**
     * One callback instance serves the profile, follow, unfollow, block and unblock requests and
     * tells them apart by NotificationType.
     */
    public JsonResponseCallback responseListener;
    /**
     * Set when the friend button sends an invite; parseProfile then keeps the invited label until
     * the relation becomes mutual, and clears it once it does.
     */
    public boolean invited = false;
    public ContextEventListener userListener;
    public View loaderView, contentView;
    public TextView cityText;
    public TextView versionText;


    /**
     * Uses insideChat false, so the private-message button stays visible unless the profile is the
     * user's own.
     */
    public static ProfileFragment newInstance(String nick) {
        return newInstanceWithChat(nick,false);
    }

    /**
     * Both values are stored in the arguments Bundle rather than in fields, so they are still
     * there when the system recreates the fragment; onCreate reads them back.
     */
    public static ProfileFragment newInstanceWithChat(String nick, boolean insideChat) {
        ProfileFragment profile = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString("nick", nick);
        args.putBoolean("inside_chat", insideChat);
        profile.setArguments(args);
        return profile;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The nick is passed through AppSettings.stripSuffix. Any exception here, such as
            // missing arguments, is swallowed and leaves nick null.
            this.nick = AppSettings.stripSuffix(getArguments().getString("nick", null));
        } catch (Exception ignore){}
        // A null nick pops the fragment at once; onCreateView checks nick again and returns no
        // view in that case.
        if (this.nick == null) {
            closeProfile();
        }
        this.insideChat = getArguments().getBoolean("inside_chat",false);
        // May be null for a nick with no local row. The click handlers treat null as not
        // following, not a follower and not blocked.
        this.relation = ChatDatabase.instance.getUser(nick);
        // Registered here and removed in onDestroy, so each create has exactly one matching removal.
        this.userListener = new UserVersionListener(this);
        AppContext.instance.addListener(this.userListener);
        this.responseListener = new JsonResponseCallback() {

            @Override
            public void onRequestError(RequestException error, Object method, NotificationType type) {
                try {
                    // Callbacks may arrive off the main thread; all view changes must go through
                    // runOnUiThread. If the fragment is detached, getActivity() fails and the outer catch
                    // swallows it.
                    ProfileFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Log.d("ProfileFragment", "ResponseListener: onError");
                                // A failed profile load falls back to the nick-only view and swaps
                                // the loader for the content. For the other request types the
                                // views are left as they are; the buttons disabled by a click are
                                // only re-enabled by a later parseProfile.
                                if (type == NotificationType.NOTIFICATION_GET_USER_PROFILE) {
                                    showNoProfile();
                                    loaderView.setVisibility(View.GONE);
                                    contentView.setVisibility(View.VISIBLE);
                                }

                                // Errors of every type reach AppContext.handleRequestError
                                // together with the nick; a null error only affects the views.
                                if (error != null) {
                                    AppContext.instance.handleRequestError(error,type,nick);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponseSuccess(final Object method, final NotificationType type) throws JSONException {
                try {
                    ProfileFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Log.d("ProfileFragment", "ResponseListener: onSuccess");
                                // method is the JSON response object; parseProfile ignores it
                                // unless its body is a JSONObject.
                                if (type == NotificationType.NOTIFICATION_GET_USER_PROFILE) {
                                    parseProfile(ProfileFragment.this, method);
                                    loaderView.setVisibility(View.GONE);
                                    contentView.setVisibility(View.VISIBLE);
                                } else if (type == NotificationType.NOTIFICATION_SET_FOLLOW || type == NotificationType.NOTIFICATION_SET_UNFOLLOW || type == NotificationType.NOTIFICATION_SET_BLOCK || type == NotificationType.NOTIFICATION_SET_UNBLOCK) {
                                    AppContext.instance.servicesController.getUserProfile(nick, responseListener);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    public void closeProfile() {
        // A running reverse-geocode task is cancelled before the fragment leaves the back stack.
        if (this.profileTask != null) {
            this.profileTask.cancel(true);
        }
        getActivity().getSupportFragmentManager().popBackStack();
        // The host is told through onSessionReady; if the activity is not a BaseActivity2, the
        // cast fails and the error is only logged.
        try {
            ((BaseActivity2) getActivity()).onSessionReady();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.nick == null) {
            return null;
        }
        // Inflated with attachToRoot false, because the fragment manager attaches the returned
        // view itself.
        final View rootView = inflater.inflate(tv.ip.school.box.R.layout.fragment_profile, container, false);
        ((ImageButton)rootView.findViewById(tv.ip.school.box.R.id.btn_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeProfile();
            }
        });
        this.avatarView = (AppImageView)rootView.findViewById(tv.ip.school.box.R.id.imgAvatar);
        AppImageView mapImage = (AppImageView)rootView.findViewById(tv.ip.school.box.R.id.imgMap);
        this.followLabel = (TextView)rootView.findViewById(tv.ip.school.box.R.id.label_follow);
        this.friendLabel = (TextView)rootView.findViewById(tv.ip.school.box.R.id.label_friend);
        this.blockLabel = (TextView)rootView.findViewById(tv.ip.school.box.R.id.label_block);
        this.followerLabel = (TextView)rootView.findViewById(tv.ip.school.box.R.id.txt_follower);
        this.versionText = (TextView)rootView.findViewById(tv.ip.school.box.R.id.txt_user_version);

        // Opens the full-size image viewer with the avatar URL built from the nick, not from any
        // loaded image.
        this.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            Intent intent = new Intent(getActivity(), MyImageViewActivity.class);
            intent.putExtra("IMAGE_FILE_URL", AppContext.instance.settings.getUserAvatarUrl(nick));
            getActivity().startActivity(intent);
            }
        });
        this.followButton = (ImageButton)rootView.findViewById(tv.ip.school.box.R.id.btn_follow);
        this.followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each handler reads the row again before deciding, so it sees writes made by
                // earlier clicks and by parseProfile rather than the copy loaded in onCreate.
                ProfileFragment.this.relation = ChatDatabase.instance.getUser(nick);
                // A missing row counts as not following, so the first click follows. The label,
                // color and database change right away; the button stays disabled until the
                // refreshed profile is parsed.
                if (ProfileFragment.this.relation == null || !ProfileFragment.this.relation.following) {
                    followLabel.setText(tv.ip.school.box.R.string.following);
                    followButton.setColorFilter(AppContext.resolveColor(getActivity(),tv.ip.school.box.R.color.accentColor));
                    followButton.setEnabled(false);
                    AppContext.instance.servicesController.setUserFollowed(nick, true, false, responseListener);
                    ChatDatabase.instance.setFollowing(nick, true);
                    // Stores the display name from the last parse; if no profile has been parsed
                    // yet, name is still null.
                    ChatDatabase.instance.setUserName(nick, name);
                    return;
                }
                // Unfollow path, taken when the row exists and following is true: it mirrors the
                // branch above with the opposite values.
                followLabel.setText(tv.ip.school.box.R.string.follow);
                followButton.setColorFilter(AppContext.resolveColor(getActivity(),tv.ip.school.box.R.color.button_state_off));
                followButton.setEnabled(false);
                AppContext.instance.servicesController.setUserFollowed(nick, false, false, responseListener);
                ChatDatabase.instance.setFollowing(nick, false);
                ChatDatabase.instance.setUserName(nick, name);
            }
        });
        this.friendButton = (ImageButton)rootView.findViewById(tv.ip.school.box.R.id.btn_friend);
        this.friendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileFragment.this.relation = ChatDatabase.instance.getUser(nick);
                // Three cases. Mutual (following and follower) unfollows and shows the friendship
                // invite again. Follower-only follows back and shows friend, for example follower
                // true with following false. Anything else, including a null row, sends a follow
                // with the third argument true and marks the profile as invited.
                if (ProfileFragment.this.relation != null && ProfileFragment.this.relation.following && ProfileFragment.this.relation.follower) {
                    friendLabel.setText(tv.ip.school.box.R.string.friendship);
                    friendButton.setEnabled(false);
                    friendButton.setImageDrawable(ContextCompat.getDrawable(getActivity(),tv.ip.school.box.R.drawable.ic_invite_friend_28px));
                    friendButton.setColorFilter(AppContext.resolveColor(getActivity(),tv.ip.school.box.R.color.button_state_off));
                    AppContext.instance.servicesController.setUserFollowed(nick, false, false, responseListener);
                    ChatDatabase.instance.setFollowing(nick, false);
                    ChatDatabase.instance.setUserName(nick, name);
                } else if (ProfileFragment.this.relation != null && !ProfileFragment.this.relation.following && ProfileFragment.this.relation.follower) {
                    friendLabel.setText(tv.ip.school.box.R.string.friend);
                    friendButton.setEnabled(false);
                    friendButton.setImageDrawable(ContextCompat.getDrawable(getActivity(),tv.ip.school.box.R.drawable.ic_friend_added_28px));
                    friendButton.setColorFilter(AppContext.resolveColor(getActivity(),tv.ip.school.box.R.color.accentColor));
                    AppContext.instance.servicesController.setUserFollowed(nick, true, false, responseListener);
                    ChatDatabase.instance.setFollowing(nick, true);
                    ChatDatabase.instance.setUserName(nick, name);
                } else {
                    // The flag outlives the refresh triggered by a successful follow: parseProfile
                    // shows invited instead of friendship while the relation is not mutual.
                    ProfileFragment.this.invited = true;
                    friendLabel.setText(tv.ip.school.box.R.string.invited);
                    friendButton.setEnabled(false);
                    friendButton.setColorFilter(AppContext.resolveColor(getActivity(),tv.ip.school.box.R.color.button_state_off));
                    friendButton.setImageDrawable(ContextCompat.getDrawable(getActivity(),tv.ip.school.box.R.drawable.ic_friend_added_28px));
                    AppContext.instance.servicesController.setUserFollowed(nick, true, true, responseListener);
                    ChatDatabase.instance.setFollowing(nick, true);
                    ChatDatabase.instance.setUserName(nick, name);
                }
            }
        });
        this.blockButton = (ImageButton)rootView.findViewById(tv.ip.school.box.R.id.btn_block);
        this.blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileFragment.this.relation = ChatDatabase.instance.getUser(nick);
                // Unblocking happens at once. Blocking first asks for confirmation, and nothing is
                // sent or written unless the positive button is pressed.
                if (ProfileFragment.this.relation != null && ProfileFragment.this.relation.blocked) {
                    blockLabel.setText(tv.ip.school.box.R.string.block);
                    blockButton.setColorFilter(AppContext.resolveColor(getActivity(),tv.ip.school.box.R.color.button_state_off));
                    blockButton.setEnabled(false);
                    AppContext.instance.servicesController.setUserBlocked(nick, false, responseListener);
                    ChatDatabase.instance.setBlocked(nick, false);
                    ChatDatabase.instance.setUserName(nick, name);
                } else {
                    new AlertDialog.Builder(getActivity()).setTitle(tv.ip.school.box.R.string.block_user_dialog_title).setMessage(tv.ip.school.box.R.string.block_user_dialog_message).setPositiveButton(tv.ip.school.box.R.string.block, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            blockLabel.setText(tv.ip.school.box.R.string.blocked);
                            blockButton.setColorFilter(AppContext.resolveColor(getActivity(),tv.ip.school.box.R.color.accentColor));
                            blockButton.setEnabled(false);
                            AppContext.instance.servicesController.setUserBlocked(nick, true, responseListener);
                            ChatDatabase.instance.setBlocked(nick, true);
                            ChatDatabase.instance.setUserName(nick, name);
                            dialog.dismiss();
                        }
                    }).setNegativeButton(tv.ip.school.box.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
            }
        });
        this.messageButton = (Button)rootView.findViewById(tv.ip.school.box.R.id.btn_send_private_message);
        // Inside a chat the message button is hidden and gets no listener at all.
        if (insideChat) {
            this.messageButton.setVisibility(View.GONE);
        } else {
            this.messageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ChatDatabase.instance.setUserName(nick,name);
                    // The nick is copied to a local first, then the profile is closed and the
                    // private chat is opened through the host BaseActivity2; a cast failure is
                    // only logged.
                    final String clickedOn = ProfileFragment.this.nick;
                    // The profile is closed before opening the chat.
                    closeProfile();
                    try {
                        ((BaseActivity2)ProfileFragment.this.getActivity()).openPrivateMessage(clickedOn, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // Tapping the surrounding frame closes the profile, as the close button does.
        rootView.findViewById(tv.ip.school.box.R.id.frame_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeProfile();
            }
        });
        this.loaderView = rootView.findViewById(tv.ip.school.box.R.id.loader_view);
        this.contentView = rootView.findViewById(tv.ip.school.box.R.id.content_view);
        this.followBlockButtons = rootView.findViewById(tv.ip.school.box.R.id.view_follow_block_buttons);
        this.followBlockLabels = rootView.findViewById(tv.ip.school.box.R.id.view_follow_block_buttons_labels);
        this.infoView = rootView.findViewById(tv.ip.school.box.R.id.info_view);
        this.nameText = (TextView)rootView.findViewById(tv.ip.school.box.R.id.txt_name);
        this.nickText = (TextView)rootView.findViewById(tv.ip.school.box.R.id.txt_nick);
        this.followersText = (TextView)rootView.findViewById(tv.ip.school.box.R.id.txt_followers);
        this.likesText = (TextView)rootView.findViewById(tv.ip.school.box.R.id.txt_likes);
        this.reputationText = (TextView)rootView.findViewById(tv.ip.school.box.R.id.txt_reputation);
        this.noProfileText = (TextView)rootView.findViewById(tv.ip.school.box.R.id.txt_no_profile);
        this.cityText = (TextView) rootView.findViewById(tv.ip.school.box.R.id.txt_city_name);
        this.mapView = rootView.findViewById(tv.ip.school.box.R.id.map_view);
        ProgressBar progressBar = (ProgressBar) rootView.findViewById(tv.ip.school.box.R.id.loader);
        // Tints the spinner's indeterminate drawable with the accent color; SRC_IN keeps the
        // drawable's shape and replaces its color.
        progressBar.getIndeterminateDrawable().setColorFilter(AppContext.resolveColor(getActivity(),tv.ip.school.box.R.color.accentColor), PorterDuff.Mode.SRC_IN);

        // The loader is shown first, but a few steps later the content is revealed with the
        // nick-only fallback before the request is sent. That fallback stays until parseProfile
        // fills it in or an error keeps it.
        this.loaderView.setVisibility(View.VISIBLE);
        this.contentView.setVisibility(View.GONE);


        // The user's own profile, matched ignoring case, hides follow, friend and block and their
        // labels plus the message button. parseProfile likewise leaves the labels hidden for this
        // nick, but it does make the button row visible.
        if (this.nick.equalsIgnoreCase(AppContext.instance.getNickname())) {
            this.followButton.setVisibility(View.GONE);
            this.blockButton.setVisibility(View.GONE);
            this.friendButton.setVisibility(View.GONE);
            this.followBlockLabels.setVisibility(View.GONE);
            this.messageButton.setVisibility(View.GONE);
        }
        showNoProfile();
        this.loaderView.setVisibility(View.GONE);
        this.contentView.setVisibility(View.VISIBLE);
        // The answer arrives through responseListener, which calls parseProfile on success and
        // showNoProfile on failure.
        AppContext.instance.servicesController.getUserProfile(this.nick, this.responseListener);
        // Only support staff send the version request and get a tappable version line.
        if (AppContext.instance.settings.isSupportStaff()) {
            AppContext app = AppContext.instance;
            String userNick = this.nick;
            // An empty nick sends no version request, but the click listener below is still set.
            if (!userNick.isEmpty()) {
                // Request the user's client version through a private message
                String command = String.format(Locale.ENGLISH, "%s 1 %s", "USER_VERSION", userNick);
                app.heartEngine.connection.sendMessage(command, app.settings.acsNick, ChatMessageMode.CHAT_MSG_MODE_PRIVMSG);
            }
            // Each tap sends the text VERSION followed by a space as a chat event for the nick,
            // through AppContext.sendChatEvent.
            this.versionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppContext.instance.sendChatEvent("VERSION ", nick, true);
                }
            });

        }

        return rootView;
    }

    /**
     * Fallback state: only the nick, placed in the name field, and the no-profile text stay
     * visible. parseProfile reverses each of these visibility changes when a profile arrives.
     */
    public final void showNoProfile() {

        this.nickText.setVisibility(View.GONE);
        this.followersText.setVisibility(View.GONE);
        this.followerLabel.setVisibility(View.GONE);
        this.followBlockButtons.setVisibility(View.GONE);
        this.followBlockLabels.setVisibility(View.GONE);
        this.infoView.setVisibility(View.GONE);
        this.noProfileText.setVisibility(View.VISIBLE);
        nameText.setText(this.nick);
    }

    @Override
    public void onDestroy() {
        // Marks the fragment's base lifecycle as handled through super, then drops the
        // listener added in onCreate.
        super.onDestroy();
        AppContext.instance.removeListener(this.userListener);
    }


    /**
     * Static, taking the fragment as pf, and run on the UI thread by responseListener. It fills
     * the header, copies the relation flags onto the local user, sets the three relation buttons,
     * then the follower, likes and reputation texts, and finally starts reverse geocoding when
     * coordinates are present.
     */
    public static void parseProfile(ProfileFragment pf, Object method) {
        try {
            JSONObject response = (JSONObject) method;
            // A missing body key throws a JSONException, which the outer catch logs; a body of any
            // class other than JSONObject returns with no change to the views.
            if (response.get("body").getClass() != JSONObject.class) {
                return;
            }
            JSONObject body = response.getJSONObject("body");
            try {
                // Skipped when the fragment is detached or its activity is finishing, because the
                // color and drawable lookups below need the activity.
                if (pf.getActivity() != null && !pf.getActivity().isFinishing()) {
                    User user = User.fromJsonWithRelations(body);
                    pf.name = user.getDisplayName();
                    pf.nickText.setText(pf.nick);
                    pf.nameText.setText(pf.name);
                    pf.noProfileText.setVisibility(View.GONE);
                    pf.infoView.setVisibility(View.VISIBLE);
                    pf.followersText.setVisibility(View.VISIBLE);
                    pf.followBlockButtons.setVisibility(View.VISIBLE);
                    if (!pf.nick.equalsIgnoreCase(AppContext.instance.getNickname())) {
                        pf.followBlockLabels.setVisibility(View.VISIBLE);
                    }
                    // When the display name equals the nick ignoring case, the separate nick line
                    // is hidden so the same text is not shown twice.
                    if (pf.nick.equalsIgnoreCase(pf.name)) {
                        pf.nickText.setVisibility(View.GONE);
                    }
                    ChatDatabase.getInstance().setIrmUser(pf.nick, false);
                    pf.avatarView.setImageURI(Uri.parse(AppContext.instance.settings.getUserAvatarUrl(pf.nick)));
                    // The inner catch logs any failure from here on. Views already set keep their
                    // new values, and the ones after the failing step keep their previous state.
                    pf.relation = ChatDatabase.getInstance().getUser(pf.nick);
                    pf.relation.setFollower(user.isFollower());
                    if (user.isFollower()) {
                        pf.followerLabel.setVisibility(View.VISIBLE);
                    } else {
                        pf.followerLabel.setVisibility(View.GONE);
                    }
                    pf.relation.setFollowing(user.isFollowing());
                    pf.relation.setBlocked(user.isBlocked());
                    if (pf.relation.isFollowing()) {
                        pf.followLabel.setText(tv.ip.school.box.R.string.following);
                        pf.followButton.setColorFilter(AppContext.resolveColor(pf.getActivity(), tv.ip.school.box.R.color.accentColor));
                    } else {
                        pf.followLabel.setText(tv.ip.school.box.R.string.follow);
                        pf.followButton.setColorFilter(AppContext.resolveColor(pf.getActivity(), tv.ip.school.box.R.color.button_state_off));
                    }
                    if (pf.relation.isBlocked()) {
                        pf.blockLabel.setText(tv.ip.school.box.R.string.blocked);
                        pf.blockButton.setColorFilter(AppContext.resolveColor(pf.getActivity(), tv.ip.school.box.R.color.accentColor));
                    } else {
                        pf.blockLabel.setText(tv.ip.school.box.R.string.block);
                        pf.blockButton.setColorFilter(AppContext.resolveColor(pf.getActivity(), tv.ip.school.box.R.color.button_state_off));
                    }
                    // Mutual follow shows friend and clears invited. Otherwise the invited flag
                    // picks between the invited label and the friendship invite, both drawn in the
                    // off color.
                    if (pf.relation.isFollowing() && pf.relation.isFollower()) {
                        pf.invited = false;
                        pf.friendLabel.setText(tv.ip.school.box.R.string.friend);
                        pf.friendButton.setImageDrawable(ContextCompat.getDrawable(pf.getActivity(), tv.ip.school.box.R.drawable.ic_friend_added_28px));
                        pf.friendButton.setColorFilter(AppContext.resolveColor(pf.getActivity(), tv.ip.school.box.R.color.accentColor));
                    } else {
                        if (pf.invited) {
                            pf.friendLabel.setText(tv.ip.school.box.R.string.invited);
                            pf.friendButton.setImageDrawable(ContextCompat.getDrawable(pf.getActivity(), tv.ip.school.box.R.drawable.ic_friend_added_28px));
                        } else {
                            pf.friendLabel.setText(tv.ip.school.box.R.string.friendship);
                            pf.friendButton.setImageDrawable(ContextCompat.getDrawable(pf.getActivity(), tv.ip.school.box.R.drawable.ic_invite_friend_28px));
                        }
                        pf.friendButton.setColorFilter(AppContext.resolveColor(pf.getActivity(), tv.ip.school.box.R.color.button_state_off));
                    }
                    // Undoes the setEnabled(false) done by the click handlers, so a button can be
                    // pressed again only after a fresh profile has been applied.
                    pf.followButton.setEnabled(true);
                    pf.blockButton.setEnabled(true);
                    pf.friendButton.setEnabled(true);
                    // Defaults used when a key is absent: counts show as 0 and reputation comes
                    // out as 0 percent.
                    String numPositive = "0";
                    int negativeVoices = 0;
                    String numFollowers = "0";
                    int positiveVoices = 0;
                    if (body.has("followers")) {
                        numFollowers = String.valueOf(body.getInt("followers"));
                        Log.d("ProfileFragment", "parseSucessResult: followers: " + numFollowers);
                    }
                    // Example: followers 1 gives 1 followed by the singular string as is;
                    // followers 12 gives 12 followed by the plural string in lower case.
                    pf.followerCount = Integer.parseInt(numFollowers);
                    SpannableStringBuilder sb = new SpannableStringBuilder(String.format("%s %s", new Object[]{numFollowers, pf.followerCount == 1 ? pf.getString(tv.ip.school.box.R.string.follower) : pf.getString(tv.ip.school.box.R.string.followers).toLowerCase()}));
                    // The span colors only the number at the start; for 12 followers it covers
                    // offsets 0 to 2.
                    ForegroundColorSpan grayColor = new ForegroundColorSpan(Color.parseColor("#212121"));
                    if (numFollowers.length() > 0) {
                        // Only the leading count is colored, not the label after it.
                        sb.setSpan(grayColor, 0, numFollowers.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    pf.followersText.setText(sb);
                    if (body.has("likes")) {
                        positiveVoices = body.getInt("likes");
                        numPositive = String.valueOf(positiveVoices);
                        Log.d("ProfileFragment", "parseSucessResult: likes: " + numPositive);
                    }
                    // The likes text is only the number, with the whole string inside the span.
                    sb = new SpannableStringBuilder(String.format("%s", new Object[]{numPositive}));
                    if (numPositive.length() > 0) {
                        sb.setSpan(grayColor, 0, numPositive.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    pf.likesText.setText(sb);
                    if (body.has("dislikes")) {
                        negativeVoices = body.getInt("dislikes");
                        Log.d("ProfileFragment", "parseSucessResult: dislikes: " + negativeVoices);
                    }
                    // Reputation is likes divided by likes plus dislikes, and stays 0 when there
                    // are no likes, so zero likes and zero dislikes never divide by zero.
                    float reputation = 0;
                    if (positiveVoices != 0) {
                        reputation = ((float) positiveVoices) / ((float) (positiveVoices + negativeVoices));
                    }
                    // Truncated, not rounded: 3 likes and 1 dislike give 0.75 and 75; 2 likes and
                    // 1 dislike give 66.
                    String reputationString = String.valueOf((int) (100 * reputation));
                    Log.d("ProfileFragment", "parseSucessResult: reputation: " + reputationString);
                    String languageSub = String.format("Reputa\u00e7\u00e3o %s%%", new Object[]{reputationString});
                    sb = new SpannableStringBuilder(languageSub);
                    if (reputationString.length() > 0) {
                        // Offset 10 is the length of the fixed prefix before the number (the word
                        // plus one space), so for 75 the span covers offsets 10 to 12 and the
                        // percent sign keeps its default color.
                        sb.setSpan(grayColor, 10, reputationString.length() + 10, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    pf.reputationText.setText(sb);
                    // The first element is read into lon1 and the second into lat1, and the task
                    // receives them in the order lat1, lon1.
                    if (body.has("location")) {
                        JSONArray locations = body.getJSONArray("location");
                        Log.d("ProfileFragment", "parseSucessResult: location: " + locations);
                        double lon1 = locations.getDouble(0);
                        double lat1 = locations.getDouble(1);
                        // A zero in either coordinate, or a detached fragment, skips both the map
                        // and the geocode task.
                        if (lat1 != 0.0d && lon1 != 0.0d && pf.getActivity() != null) {
                            pf.mapView.setVisibility(View.VISIBLE);
                            // The task is kept in profileTask so closeProfile can cancel it; it
                            // gets the fragment so it can write its result back.
                            pf.profileTask = new ReverseGeocodeTask(pf, pf.getActivity());
                            pf.profileTask.execute(new Double[]{lat1, lon1});
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (JSONException e4) {
            e4.printStackTrace();
        } catch (NullPointerException e5) {
            e5.printStackTrace();
        }
    }
}
