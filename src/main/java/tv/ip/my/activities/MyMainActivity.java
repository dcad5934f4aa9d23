package tv.ip.my.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Executors;

import app.database.ChatDatabase;
import chat.fragment.ChannelListFragment;
import chat.fragment.ClassesListFragment;
import chat.fragment.ConversationListFragment;
import chat.fragment.FriendsListFragment;
import chat.fragment.PhoneStatePermissionFragment;
import chat.fragment.ProfileFragment;
import chat.fragment.WebViewFragment;
import app.chat.AppContext;
import app.chat.ContextEventListener;
import app.chat.ExpiredFilesCleaner;
import app.ui.listeners.BaseActivity2;
import app.ui.listeners.CancelDialogListener;
import app.ui.listeners.FcmTokenRefreshTask;
import app.ui.listeners.PhoneStatePermissionListener;
import app.ui.listeners.ServerSelectionListener;
import app.ui.listeners.ServerSettingsClickListener;
import app.media.AppLog;
import app.media.ChannelTab;
import app.media.Notification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.util.AppImageView;
import tv.ip.my.util.BottomNavigationButton;
import tv.ip.myheart.MyHeartJni;
import tv.ip.permission.PermissionListener;
import tv.ip.school.box.R;

public class MyMainActivity extends BaseActivity2 implements PhoneStatePermissionFragment.PermissionCallback {

    public interface ListTabCallback {
        void onChatNotification(Notification n);
        boolean canGoBack();
        void clearSearch();
        void onTabShown();
        void onTabHidden();
        void refresh();
        void onSearchOpened();
        void onSearchClosed();
        void onConnectionChanged(boolean fric, boolean isResuming, boolean showConnectingMessage);
        void filter(CharSequence query, boolean submit);
        void onOnlineStateChanged(boolean online);
        void updateMessageStatus(long messageId, int resultCode, boolean isGroup);
        void onCtcpAck(Notification n);
        void onFriendRelations(Notification n);
    }

    public static final int INITIAL_STATE = 0;

    public View bottomNavView;
    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    public ProfileNavigationMenu profileMenu;
    public AppImageView avatarView;
    public Menu optionsMenu;

    public BottomNavigationButton channelsNavButton;
    public BottomNavigationButton peopleNavButton;
    public BottomNavigationButton conversationNavButton;
    public BottomNavigationButton classesNavButton;
    public BottomNavigationButton extraNavButton;

    public FloatingActionMenu fabMenu;
    public FloatingActionButton liveButton;
    public FloatingActionButton audioConferenceButton;
    public FloatingActionButton videoConferenceButton;
    public FloatingActionButton newChatButton;
    public FloatingActionButton newGroupButton;
    public FloatingActionButton newBroadcastButton;
    public FloatingActionButton searchPeopleButton;
    public FloatingActionButton invitePeopleButton;

    public ListTabCallback channelsList;
    public ListTabCallback friendsList;
    public ListTabCallback chatList;
    public ListTabCallback classesList;
    public ListTabCallback extraList;

    public ViewGroup searchBar;
    public EditText searchInput;

    public TextView connectingInfoText;
    public View connectingInfo;

    public boolean createChannelPending = false;
    public ChannelTab currentTab = ChannelTab.CHANNELS;
    public ChannelTab pendingTab = null;
    public Handler handler = new Handler();
    public Runnable unreadBadgeUpdater = new Runnable() {
        @Override
        public void run() {
            MyMainActivity.this.handler.removeCallbacks(MyMainActivity.this.unreadBadgeUpdater);
            if (MyMainActivity.this.controller.settings.isTvTuner) {
                return;
            }
            SQLiteOpenHelper helper = ChatDatabase.instance;
            int num;
            synchronized (helper) {
                // Number of distinct conversations with unread incoming messages
                String query = String.format(Locale.ENGLISH, "SELECT COUNT(%s) AS count FROM (SELECT %s FROM %s WHERE %s < %d AND %s <> %d AND %s = %d GROUP BY %s) AS res",
                        "target_user", "target_user", "my_private_message", "status", 5, "media_type", 9, "direction", 2, "target_user");
                SQLiteDatabase readableDatabase = helper.getReadableDatabase();
                Cursor cursor = null;
                int total = 0;
                try {
                    cursor = readableDatabase.rawQuery(query, null);
                    if (cursor.moveToFirst()) {
                        total = cursor.getInt(cursor.getColumnIndex("count"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                num = total > 99 ? 99 : total;
            }
            MyMainActivity.this.conversationNavButton.setBadgeValue(num);
            MyMainActivity.this.controller.updateNotificationBadge();
        }
    };

    public BroadcastReceiver enterChannelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String channel = intent.getStringExtra("EXTRA_CHANNEL");
                if (!(channel.isEmpty())) {
                    openChannel(channel);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    public BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                double longitude = intent.getDoubleExtra("EXTRA_LONGITUDE", 0.0d);
                double latitude = intent.getDoubleExtra("EXTRA_LATITUDE", 0.0d);
                MyMainActivity.this.controller.setLocation(latitude, longitude);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public BroadcastReceiver tabReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MyMainActivity.this.navigateTo(ChannelTab.values()[intent.getIntExtra("EXTRA_TAB", 0)]);
            ListTabCallback listTabCallback = MyMainActivity.this.chatList;
            if (listTabCallback != null) {
                listTabCallback.onChatNotification((Notification) null);
            }
            MyMainActivity.this.scheduleBadgeUpdate(false);
        }
    };

    public BroadcastReceiver closeDrawerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MyMainActivity.this.drawerLayout.closeDrawer(GravityCompat.START, false);
        }
    };

    public BroadcastReceiver searchActionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int action = intent.getIntExtra("EXTRA_ACTION", 0);
            if (action != 1) {
                if (action == 2) {
                    MyMainActivity.this.closeSearch();
                } else if (action == 3) {
                    MyMainActivity.this.clearSearchInput();
                }
            } else if (MyMainActivity.this.resumed) {
                MyMainActivity.this.updateFabVisibility(View.GONE);
                MyMainActivity.this.toolbar.setVisibility(View.GONE);
                MyMainActivity.this.searchBar.setVisibility(View.VISIBLE);
                MyMainActivity.this.searchInput.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) MyMainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(MyMainActivity.this.searchInput, InputMethodManager.SHOW_IMPLICIT);
                ChannelTab ct = MyMainActivity.this.currentTab;
                if (ct == ChannelTab.CHANNELS) {
                    ListTabCallback listTabCallback = MyMainActivity.this.channelsList;
                    if (listTabCallback != null) {
                        listTabCallback.onSearchOpened();
                        return;
                    }
                }
                if (ct == ChannelTab.CHAT) {
                    ListTabCallback listTabCallback2 = MyMainActivity.this.chatList;
                    if (listTabCallback2 != null) {
                        listTabCallback2.onSearchOpened();
                        return;
                    }
                }
                if (ct == ChannelTab.FRIENDS) {
                    ListTabCallback listTabCallback3 = MyMainActivity.this.friendsList;
                    if (listTabCallback3 != null) {
                        listTabCallback3.onSearchOpened();
                        return;
                    }
                }
                if (ct == ChannelTab.CLASSES) {
                    ListTabCallback listTabCallback = MyMainActivity.this.classesList;
                    if (listTabCallback != null) {
                        listTabCallback.onSearchOpened();
                    }
                }
            }
        }
    };

    public long lastBackPressTime = 0;
    public long backPressCount = 1;

    public static void pickUsers(MyMainActivity myMainActivity, boolean multiple) {
        if (myMainActivity.controller.needsLogin()) {
            myMainActivity.cancelConnection();
            myMainActivity.controller.showRegisterDialog(myMainActivity, myMainActivity.getString(R.string.need_register_account_dialog_title));
            return;
        }
        myMainActivity.openUserList(2);
        myMainActivity.controller.pendingPick = multiple;
    }

    public PermissionListener audioPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            MyMainActivity.pickUsers(MyMainActivity.this, true);
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
        }
    };

    public PermissionListener cameraPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            MyMainActivity myMainActivity = MyMainActivity.this;
            if (myMainActivity.createChannelPending) {
                MyMainActivity.startChannelCreation(myMainActivity);
            } else {
                MyMainActivity.pickUsers(myMainActivity, false);
            }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
        }
    };

    public PermissionListener phoneStatePermissionListener = new PermissionListener() {
        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            MyMainActivity.this.controller.startContactSync();
        }

        @Override
        public void onPermissionGranted() {
            MyMainActivity.this.controller.startContactSync();
        }
    };

    public static void startChannelCreation(MyMainActivity myMainActivity) {
        if (myMainActivity.controller.needsLogin()) {
            myMainActivity.cancelConnection();
            myMainActivity.controller.showRegisterDialog(myMainActivity, myMainActivity.getString(R.string.need_register_account_dialog_title));
            return;
        }
        myMainActivity.startActivity(new Intent(myMainActivity, MyCreateChannelActivity.class));
    }

    public final void exitApp() {
        this.controller.unregisterActivity(this);
        finish();
    }

    public final void showPhoneStateFragment() {
        if (isFinishingOrDestroyed()) {
            return;
        }
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction backStackTransaction = supportFragmentManager.beginTransaction();
        backStackTransaction.add(R.id.root, new PhoneStatePermissionFragment());
        backStackTransaction.addToBackStack("phone_state_fragment");
        backStackTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("LOGTIMEEXEC", " MainActivity onCreate start " + System.currentTimeMillis());
        isMainActivity = true;
        super.onCreate(null);
        if (MyHeartJni.loadFailed == 1) {
            Intent newIntent = new Intent(this, MissingPlatform.class);
            newIntent.addCategory("android.intent.category.LAUNCHER");
            newIntent.setAction("android.intent.action.MAIN");
            this.controller.channelMode = AppContext.ChannelMode.UNKNOW;
            startActivity(newIntent);
            finish();
            finish();
        } else if (!this.controller.isInitialized()) {
            exitApp();
        } else {
            this.controller.loadState();
            if (this.controller.needsLogin()) {
                exitApp();
                return;
            }
            if (savedInstanceState == null) {
                this.controller.channelMode = AppContext.ChannelMode.MAIN;
            }
            setContentView(R.layout.activity_my_main);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            LocalBroadcastManager.getInstance(this).registerReceiver(this.enterChannelReceiver, new IntentFilter("REQUEST_ENTER_CHANNEL"));
            LocalBroadcastManager.getInstance(this).registerReceiver(this.searchActionsReceiver, new IntentFilter("SEARCH_BAR_ACTIONS"));
            LocalBroadcastManager.getInstance(this).registerReceiver(this.locationReceiver, new IntentFilter("SET_LOCATION"));
            LocalBroadcastManager.getInstance(this).registerReceiver(this.tabReceiver, new IntentFilter("SET_CONVERSATION_TAB"));
            LocalBroadcastManager.getInstance(this).registerReceiver(this.closeDrawerReceiver, new IntentFilter("CLOSE_DRAWER_VIEW"));
            if (checkPlayServices()) {
                new Handler(Looper.getMainLooper()).postDelayed(new FcmTokenRefreshTask(this), 1000);
            }
            searchBar = (ViewGroup) findViewById(tv.ip.permission.R.id.search_bar);
            connectingInfo = findViewById(R.id.connecting_info);
            connectingInfoText = (TextView) findViewById(R.id.connecting_info_txt);
            searchInput = (EditText) findViewById(R.id.search_input);
            searchInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Run the search when an enter key is released
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {

                        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                                || (keyCode == KeyEvent.KEYCODE_ENTER)
                                || (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {

                            if (searchInput.length() > 0) {
                                if (channelsList != null && currentTab == ChannelTab.CHANNELS) {
                                    channelsList.filter(
                                            searchInput.getText().toString(),
                                            true
                                    );
                                } else if (chatList != null && currentTab == ChannelTab.CHAT) {
                                    chatList.filter(
                                            searchInput.getText().toString(),
                                            true
                                    );
                                } else if (friendsList != null && currentTab == ChannelTab.FRIENDS) {
                                    friendsList.filter(
                                            searchInput.getText().toString(),
                                            true
                                    );
                                } else if (classesList != null && currentTab == ChannelTab.CLASSES) {
                                    classesList.filter(
                                            searchInput.getText().toString(),
                                            true
                                    );
                                }
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                            } else {
                                clearSearchInput();
                            }
                        }
                    }
                    return false;
                }
            });

            searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (searchInput.length() > 0) {
                            if (channelsList != null && currentTab == ChannelTab.CHANNELS) {
                                channelsList.filter(
                                        searchInput.getText().toString(),
                                        true
                                );
                            } else if (chatList != null && currentTab == ChannelTab.CHAT) {
                                chatList.filter(
                                        searchInput.getText().toString(),
                                        true
                                );
                            } else if (friendsList != null && currentTab == ChannelTab.FRIENDS) {
                                friendsList.filter(
                                        searchInput.getText().toString(),
                                        true
                                );
                            } else if (classesList != null && currentTab == ChannelTab.CLASSES) {
                                classesList.filter(
                                        searchInput.getText().toString(),
                                        true
                                );
                            }
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                        } else {
                            clearSearchInput();
                        }
                    }
                    return false;
                }
            });

            searchInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable arg0) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() > 0) {
                        if (channelsList != null && currentTab == ChannelTab.CHANNELS) {
                            channelsList.filter(
                                    s,
                                    false
                            );
                            return;
                        }
                    }
                    if (s.length() > 0) {
                        if (chatList != null && currentTab == ChannelTab.CHAT) {
                            chatList.filter(
                                    s,
                                    false
                            );
                            return;
                        }
                    }
                    if (s.length() > 0) {
                        if (friendsList != null && currentTab == ChannelTab.FRIENDS) {
                            friendsList.filter(
                                    s,
                                    false
                            );
                            return;
                        }
                    }
                    if (s.length() > 0) {
                        if (classesList != null && currentTab == ChannelTab.CLASSES) {
                            classesList.filter(
                                    s,
                                    false
                            );
                            return;
                        }
                    }
                    if (s.length() == 0) {
                        MyMainActivity.this.clearSearchInput();
                    }
                }
            });

            toolbar = (Toolbar) findViewById(R.id.app_bar);
            if (toolbar != null) {
                toolbar.setTitle("");
                setSupportActionBar(toolbar);
            }

            final ImageButton closeSearchBtn = (ImageButton) findViewById(R.id.btn_close_search);
            if (closeSearchBtn != null) {
                closeSearchBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeSearch();
                    }
                });
            }
            final ImageButton clearSearchBtn = (ImageButton) findViewById(R.id.btn_clear_search);
            if (clearSearchBtn != null) {
                clearSearchBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (searchInput.getText().length() > 0) {
                            clearSearchInput();
                        } else {
                            closeSearch();
                        }
                    }
                });
            }

            drawerLayout = (DrawerLayout) findViewById(R.id.root);
            profileMenu = (ProfileNavigationMenu) findViewById(R.id.profile_navigation_menu);
            avatarView = (AppImageView) findViewById(R.id.avatar);
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // throws IllegalArgumentException("No drawer view found with gravity ...") when there is no drawer
                    drawerLayout.openDrawer(GravityCompat.START, true);
                }
            });

            fabMenu = (FloatingActionMenu) findViewById(R.id.btn_floating_action_menu);
            liveButton = (FloatingActionButton) findViewById(R.id.btn_live);
            videoConferenceButton = (FloatingActionButton) findViewById(R.id.btn_video_conference);
            audioConferenceButton = (FloatingActionButton) findViewById(R.id.btn_audio_conference);
            searchPeopleButton = (FloatingActionButton) findViewById(R.id.btn_search_people);
            invitePeopleButton = (FloatingActionButton) findViewById(R.id.btn_invite_people);
            newChatButton = (FloatingActionButton) findViewById(R.id.btn_new_chat);
            newBroadcastButton = (FloatingActionButton) findViewById(R.id.btn_new_broadcast);
            newGroupButton = (FloatingActionButton) findViewById(R.id.btn_new_group);
            fabMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
                @Override
                public void onMenuToggle(boolean opened) {
                    if (opened) {
                        fabMenu.setClickable(true);
                        fabMenu.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fabMenu.close(true);
                            }
                        });
                        return;
                    }
                    fabMenu.setClickable(false);
                }
            });
            liveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The live button has no action here
                }
            });

            audioConferenceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MyMainActivity myMainActivity = MyMainActivity.this;
                    myMainActivity.requestPermissions(myMainActivity.audioPermissionListener, "android.permission.RECORD_AUDIO");
                    fabMenu.close(true);
                }
            });
            videoConferenceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MyMainActivity myMainActivity = MyMainActivity.this;
                    myMainActivity.createChannelPending = false;
                    myMainActivity.requestPermissions(myMainActivity.cameraPermissionListener, "android.permission.RECORD_AUDIO", "android.permission.CAMERA");
                    fabMenu.close(true);
                }
            });
            newChatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openUserList(1);
                    fabMenu.close(true);
                }
            });

            newBroadcastButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent createBroadIntent = new Intent(MyMainActivity.this, MyGroupProfileActivity.class);
                    createBroadIntent.putExtra("EXTRA_IS_BROADCAST", true);
                    startActivity(createBroadIntent);
                    fabMenu.close(true);
                }
            });
            newGroupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(MyMainActivity.this, MyGroupProfileActivity.class));
                    fabMenu.close(true);
                }
            });
            searchPeopleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent searchIntent = new Intent(MyMainActivity.this, MySearchUserList.class);
                    startActivity(searchIntent);
                    fabMenu.close(true);
                }
            });
            invitePeopleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MyMainActivity myMainActivity = MyMainActivity.this;
                    AppContext appContext = myMainActivity.controller;
                    appContext.shareText(myMainActivity,
                            myMainActivity.getResources().getString(R.string.invite_friend_msg)
                                    .replace("$LINK_INVITE_FRIEND$",
                                            appContext.context.getString(R.string.invite_url) + ChatDatabase.instance.getStringSetting("invite_token")));
                    fabMenu.close(true);
                }
            });
            bottomNavView = findViewById(R.id.bottom_nav_view);
            channelsNavButton = (BottomNavigationButton) findViewById(R.id.nav_channels_btn);
            classesNavButton = (BottomNavigationButton) findViewById(R.id.nav_classes_btn);
            conversationNavButton = (BottomNavigationButton) findViewById(R.id.nav_conversation_btn);
            peopleNavButton = (BottomNavigationButton) findViewById(R.id.nav_people_btn);
            extraNavButton = (BottomNavigationButton) findViewById(R.id.nav_extra_1_btn);
            channelsNavButton.setIcon(R.drawable.ic_list_24dp);
            channelsNavButton.setLabel(getResources().getString(R.string.nav_channels_label));
            classesNavButton.setIcon(this.controller.settings.getTurmasOffIcon(this));
            classesNavButton.setLabel("Turmas");
            conversationNavButton.setIcon(R.drawable.ic_chat_white_24dp);
            conversationNavButton.setLabel(getString(R.string.nav_conversation_label));
            peopleNavButton.setIcon(R.drawable.ic_people_black_24dp);
            peopleNavButton.setLabel(getString(R.string.nav_people_label));
            extraNavButton.setIcon(this.controller.settings.getOutrosOffIcon(this));
            extraNavButton.setLabel("Outros");
            channelsNavButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (MyMainActivity.isCurrentTabReady(MyMainActivity.this)) {
                        MyMainActivity.this.navigateTo(ChannelTab.CHANNELS);
                    }
                }
            });
            conversationNavButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (MyMainActivity.isCurrentTabReady(MyMainActivity.this)) {
                        MyMainActivity.this.navigateTo(ChannelTab.CHAT);
                    }
                }
            });
            classesNavButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (MyMainActivity.isCurrentTabReady(MyMainActivity.this)) {
                        MyMainActivity.this.navigateTo(ChannelTab.CLASSES);
                    }
                }
            });
            peopleNavButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (MyMainActivity.isCurrentTabReady(MyMainActivity.this)) {
                        MyMainActivity.this.navigateTo(ChannelTab.FRIENDS);
                    }
                }
            });
            extraNavButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MyMainActivity.this.navigateTo(ChannelTab.EXTRA_TAB);
                }
            });

            switch (this.controller.settings.lastTab) {
                case CHANNELS:
                    navigateTo(ChannelTab.CHANNELS);
                    break;
                case CLASSES:
                    navigateTo(ChannelTab.CLASSES);
                    break;
                case CHAT:
                    navigateTo(ChannelTab.CHAT);
                    break;
                case FRIENDS:
                    navigateTo(ChannelTab.CHANNELS);
                    break;
                case EXTRA_TAB:
                    navigateTo(ChannelTab.EXTRA_TAB);
                    break;
                default:
                    navigateTo(ChannelTab.CHANNELS);
                    break;
            }
            updateFabsForTab(ChannelTab.CHANNELS);
            this.controller.initServices();
            SQLiteOpenHelper helper = ChatDatabase.instance;
            synchronized (helper) {
                // Remove pending notice messages
                SQLiteDatabase writableDatabase = helper.getWritableDatabase();
                String whereClause = String.format("%s=? AND %s=?", "notice", "status");
                String[] whereArgs = {String.valueOf(1), String.valueOf(5)};
                try {
                    writableDatabase.delete("my_private_message", whereClause, whereArgs);
                } catch (SQLiteException e) {
                    AppLog.logException(e);
                }
            }
            this.controller.startFileCleaner();
            AppLog.logDebug("FTPLOG", "deleteExpiredFiles");
            Executors.newSingleThreadExecutor().execute(new ExpiredFilesCleaner(this));
            closeSearch();
            this.drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerClosed(View drawerView) {
                    ProfileNavigationMenu profileMenu = MyMainActivity.this.profileMenu;
                    profileMenu.drawerPopup.setVisibility(View.GONE);
                    profileMenu.drawerPopupOverlay.setVisibility(View.GONE);
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                    MyMainActivity.this.profileMenu.updateMenuItems();
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                }

                @Override
                public void onDrawerOpened(View v) {
                    if (!MyMainActivity.this.isFinishingOrDestroyed()) {
                        ProfileNavigationMenu profileMenu = MyMainActivity.this.profileMenu;
                        String str = "SELECT COUNT(*) AS count FROM %s WHERE %s=1";
                        profileMenu.followersCountText.setText(AppContext.formatCount(queryFollowersInt(profileMenu, str, "my_user", "follower"), true));
                        profileMenu.followingCountText.setText(AppContext.formatCount(queryFollowersIntuser(profileMenu, str, "my_user", "following"), true));
                        String phone = profileMenu.appState.settings.session.getFullPhoneNumber();
                        if (phone.isEmpty()) {
                            profileMenu.phoneRow.setVisibility(View.GONE);
                        } else {
                            profileMenu.phoneText.setText(phone);
                            profileMenu.phoneRow.setVisibility(View.VISIBLE);
                        }
                        String email = profileMenu.appState.settings.session.userEmail;
                        if (email.isEmpty()) {
                            profileMenu.emailRow.setVisibility(View.GONE);
                        } else {
                            profileMenu.emailText.setText(email);
                            profileMenu.emailRow.setVisibility(View.VISIBLE);
                        }
                        profileMenu.findViewById(R.id.btn_webchat).setVisibility(View.GONE);
                        if (profileMenu.appState.settings.webToken != null) {
                            profileMenu.webAccessButton.setVisibility(View.VISIBLE);
                        } else {
                            profileMenu.webAccessButton.setVisibility(View.GONE);
                        }
                        Button button = profileMenu.phonePermissionButton;
                        if (button != null) {
                            button.setVisibility(View.GONE);
                            if (profileMenu.appState.settings.needsSync && profileMenu.appState.profile.enabled) {
                                profileMenu.phonePermissionButton.setVisibility(View.VISIBLE);

                                profileMenu.phonePermissionButton.setOnClickListener(new PhoneStatePermissionListener(profileMenu));
                            }
                        }
                        MyMainActivity.this.getSupportFragmentManager().popBackStack();
                    }
                }

                public int queryFollowersInt(ProfileNavigationMenu profileMenu, String str, String TABLE_NAME, String FOLLOWER) {
                    synchronized (ChatDatabase.instance) {
                        int i;
                        Cursor cursor = null;
                        String format = String.format(str, TABLE_NAME, FOLLOWER);
                        SQLiteDatabase readableDatabase = ChatDatabase.instance.getReadableDatabase();
                        try {
                            cursor = readableDatabase.rawQuery(format, (String[]) null);
                            if (cursor != null) {
                                cursor.moveToFirst();
                            }
                            i = (cursor == null || cursor.getCount() <= 0) ? 0 : cursor.getInt(cursor.getColumnIndex("count"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            i = 0;
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }

                        return i;
                    }
                }

                public int queryFollowersIntuser(ProfileNavigationMenu profileMenu, String str, String TABLE_NAME, String FOLLOWING) {
                    synchronized (ChatDatabase.instance) {
                        int i;
                        Cursor cursor = null;
                        String format = String.format(str, TABLE_NAME, FOLLOWING);
                        SQLiteDatabase readableDatabase = ChatDatabase.instance.getReadableDatabase();
                        try {
                            cursor = readableDatabase.rawQuery(format, (String[]) null);
                            if (cursor != null) {
                                cursor.moveToFirst();
                            }
                            i = (cursor == null || cursor.getCount() <= 0) ? 0 : cursor.getInt(cursor.getColumnIndex("count"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            i = 0;
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }

                        return i;
                    }
                }
            });
            try {
                this.controller.pushManager.refresh(false);
            } catch (JSONException e22) {
            }
            Log.d("LOGTIMEEXEC", " MainActivity onCreate end " + System.currentTimeMillis());
        }
    }

    public static boolean isCurrentTabReady(MyMainActivity myMainActivity) {
        if (!(myMainActivity.currentTab == ChannelTab.CHANNELS && myMainActivity.channelsList == null)) {
            if (!(myMainActivity.currentTab == ChannelTab.CHAT && myMainActivity.chatList == null)) {
                if (!(myMainActivity.currentTab == ChannelTab.CLASSES && myMainActivity.classesList == null)) {
                    if (!(myMainActivity.currentTab == ChannelTab.FRIENDS && myMainActivity.friendsList == null)) {
                        return !(myMainActivity.currentTab == ChannelTab.EXTRA_TAB && myMainActivity.extraList == null);
                    }
                    return false;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    public final void updateFabVisibility(int visibility) {
        if (this.currentTab == ChannelTab.CHANNELS) {
            this.liveButton.setVisibility(View.GONE);
        } else if (this.currentTab == ChannelTab.CHAT) {
            this.fabMenu.setVisibility(View.GONE);
        } else if (this.currentTab == ChannelTab.CLASSES) {
            this.fabMenu.setVisibility(View.GONE);
        } else {
            this.fabMenu.setVisibility(visibility);
        }
    }

    public final void updateFabsForTab(ChannelTab channelTab) {
        this.liveButton.setVisibility(View.GONE);
        this.audioConferenceButton.setVisibility(View.GONE);
        this.videoConferenceButton.setVisibility(View.GONE);
        this.searchPeopleButton.setVisibility(View.GONE);
        this.invitePeopleButton.setVisibility(View.GONE);
        this.newChatButton.setVisibility(View.GONE);
        this.newGroupButton.setVisibility(View.GONE);
        this.newBroadcastButton.setVisibility(View.GONE);
        this.fabMenu.setVisibility(View.GONE);
        if (channelTab == ChannelTab.FRIENDS) {
            this.invitePeopleButton.setVisibility(View.VISIBLE);
            this.fabMenu.setVisibility(View.VISIBLE);
        }
    }

    public void scheduleBadgeUpdate(boolean z) {
        this.handler.removeCallbacks(this.unreadBadgeUpdater);
        if (z) {
            this.handler.post(this.unreadBadgeUpdater);
        } else {
            this.handler.postDelayed(this.unreadBadgeUpdater, 1000);
        }
    }

    public final void closeSearch() {
        updateFabVisibility(View.VISIBLE);
        searchBar.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);
        clearSearchInput();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        ChannelTab channelTab = currentTab;
        if (channelTab == ChannelTab.CHANNELS) {
            ListTabCallback listTabCallback = channelsList;
            if (listTabCallback != null) {
                listTabCallback.onSearchClosed();
                return;
            }
        }
        if (channelTab == ChannelTab.CHAT) {
            ListTabCallback listTabCallback2 = chatList;
            if (listTabCallback2 != null) {
                listTabCallback2.onSearchClosed();
                return;
            }
        }
        if (channelTab == ChannelTab.FRIENDS) {
            ListTabCallback listTabCallback3 = friendsList;
            if (listTabCallback3 != null) {
                listTabCallback3.onSearchClosed();
                return;
            }
        }
        if (currentTab == ChannelTab.CLASSES) {
            ListTabCallback listTabCallback = this.classesList;
            if (listTabCallback != null) {
                listTabCallback.onSearchClosed();
            }
        }
    }

    public final void openUserList(int requestCode) {
        Intent newChatIntent = new Intent(this, MyUserListActivity.class);
        newChatIntent.putExtra("EXTRA_TYPE", 1);
        if (requestCode == 2) {
            newChatIntent.putExtra("ACTION_CHOSE_MULTIPLE", true);
        } else {
            newChatIntent.putExtra("ACTION_CHOSE", true);
        }
        startActivityForResult(newChatIntent, requestCode);
    }

    public final void refreshChatAndFriendsLists() {
        ListTabCallback listTabCallback = this.chatList;
        if (listTabCallback != null) {
            listTabCallback.refresh();
        }
        ListTabCallback friendsCallback = this.friendsList;
        if (friendsCallback != null) {
            friendsCallback.refresh();
        }
    }

    public final void resetChatAndFriendsLists() {
        ListTabCallback listTabCallback = this.chatList;
        if (listTabCallback != null) {
            listTabCallback.refresh();
        }
        ListTabCallback friendsCallback = this.friendsList;
        if (friendsCallback != null) {
            friendsCallback.refresh();
        }
    }

    public final void showRecordingIndicator() {
        ListTabCallback listTabCallback = this.chatList;
        if (listTabCallback != null) {
            listTabCallback.refresh();
        }
    }

    public final void showTypingIndicator() {
        ListTabCallback listTabCallback = this.chatList;
        if (listTabCallback != null) {
            listTabCallback.refresh();
        }
    }

    @Override
    public void onDecision() {
        requestPermissions(this.phoneStatePermissionListener, "android.permission.READ_PHONE_STATE");
    }

    public void showProfileFragment(String nick) {
        if (isFinishing()) {
            return;
        }
        if (this.controller.settings.isEditProfileDisabled()) {
            return;
        }
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction backStackTransaction = supportFragmentManager.beginTransaction();
        backStackTransaction.add(R.id.root, ProfileFragment.newInstance(nick));
        backStackTransaction.addToBackStack("profile_fragment");
        backStackTransaction.commitAllowingStateLoss();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    @Override
    public ContextEventListener createListener() {
        return new ContextEventListener(this) {
            @Override
            public void onPhoneStateRequired() {
                if (MyMainActivity.this.controller.isPhoneStateRequired()) {
                    MyMainActivity.this.showPhoneStateFragment();
                }
            }

            @Override
            public void onConnecting() {
                if (AppContext.debugEnabled) {
                    MyMainActivity.this.connectingInfo.setVisibility(View.VISIBLE);
                    MyMainActivity.this.connectingInfoText.setText(String.format("%s %s:%d", new Object[]{MyMainActivity.this.getString(R.string.authenticating), MyMainActivity.this.controller.getSipServer(), Integer.valueOf(MyMainActivity.this.controller.getSipPort())}));
                }
            }

            @Override
            public void onConnectStart() {
                if (AppContext.debugEnabled) {
                    MyMainActivity.this.connectingInfo.setVisibility(View.VISIBLE);
                    MyMainActivity.this.connectingInfoText.setText(String.format("%s %s:%d", new Object[]{MyMainActivity.this.getString(R.string.connecting), MyMainActivity.this.controller.getSipServer(), Integer.valueOf(MyMainActivity.this.controller.getSipPort())}));
                }
            }

            @Override
            public void onTimeChanged(long milliseconds) {
                super.onTimeChanged(milliseconds);
                if (AppContext.debugEnabled) {
                    MyMainActivity.this.connectingInfoText.setText(String.format("connected %s:%d in: %dms", new Object[]{MyMainActivity.this.controller.getSipServer(), Integer.valueOf(MyMainActivity.this.controller.getSipPort()), Long.valueOf(milliseconds)}));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MyMainActivity.this.connectingInfo.setVisibility(View.GONE);
                        }
                    }, 15000);
                }
            }

            @Override
            public void onConnectionChanged(boolean result, boolean isResuming) {
                if (MyMainActivity.this.channelsList != null) {
                    MyMainActivity.this.channelsList.onConnectionChanged(result, true, isResuming);
                }
            }

            @Override
            public void onOnlineChanged(boolean status) {
                if (MyMainActivity.this.channelsList != null) {
                    MyMainActivity.this.channelsList.onOnlineStateChanged(status);
                }
            }

            @Override
            public void onDisconnected(String error) {
                MyMainActivity.this.refreshChatAndFriendsLists();
            }

            @Override
            public void onRefresh() {
                if (MyMainActivity.this.chatList != null) {
                    MyMainActivity.this.chatList.onChatNotification((Notification) null);
                }
                MyMainActivity.this.scheduleBadgeUpdate(false);
            }

            @Override
            public void onChatNotification(Notification n) {
                if (n.type == Notification.NotificationType.NOTIFICATION_CHAT) {
                    if (n.message == null) {
                        if (MyMainActivity.this.chatList != null) {
                            MyMainActivity.this.chatList.onChatNotification(n);
                        }
                        MyMainActivity.this.scheduleBadgeUpdate(false);
                    }
                } else if (n.type == Notification.NotificationType.NOTIFICATION_INVITE) {
                    if (MyMainActivity.this.optionsMenu != null) {
                        MenuItem notificationsMenuItem = MyMainActivity.this.optionsMenu.findItem(R.id.menu_notifications);
                        if (ChatDatabase.instance.hasPendingInvites()) {
                            notificationsMenuItem.setIcon(R.drawable.ic_notifications_active_white_24px);
                        } else {
                            notificationsMenuItem.setIcon(R.drawable.ic_notifications_white_24px);
                        }
                    }
                } else if (n.type == Notification.NotificationType.NOTIFICATION_CTCP) {
                    if (n.message.contains("PRIVMSGACK") || n.message.contains("PRIVMSGREADACK") || n.message.contains("PRIVMSGREADRANGEACK")) {
                        if (MyMainActivity.this.chatList != null) {
                            MyMainActivity.this.chatList.onCtcpAck(n);
                        }
                        MyMainActivity.this.scheduleBadgeUpdate(false);
                    } else if (n.message.contains("TYPING")) {
                        MyMainActivity.this.showTypingIndicator();
                    } else if (n.message.contains("RECORDING")) {
                        MyMainActivity.this.showRecordingIndicator();
                    }
                } else if (n.type == Notification.NotificationType.NOTIFICATION_GET_USER_RELATIONS_FROM && MyMainActivity.this.friendsList != null) {
                    MyMainActivity.this.friendsList.onFriendRelations(n);
                }
            }

            @Override
            public void onSessionReset(String sipServer) {
                MyMainActivity.this.resetChatAndFriendsLists();
            }

            @Override
            public void onUpdate() {
                if (MyMainActivity.this.checkPlayServices()) {
                    new Handler(Looper.getMainLooper()).postDelayed(new FcmTokenRefreshTask(MyMainActivity.this), 1000);
                }
            }

            @Override
            public void onStatusUpdated(long id, Notification.NotificationStatus status, boolean isForChannel) {
                if (MyMainActivity.this.chatList != null) {
                    MyMainActivity.this.chatList.updateMessageStatus(id, status.ordinal(), isForChannel);
                }
                MyMainActivity.this.scheduleBadgeUpdate(false);
            }

            @Override
            public void onMasRequestCompleted(Notification n) {
                MyMainActivity.this.onMasRequestCompleted(n);
                if (n.type == Notification.NotificationType.NOTIFICATION_GET_USER_INFO) {
                    try {
                        JSONObject data = (JSONObject) n.body;
                        MyMainActivity.this.controller.settings.setUserRole(data.optString("role"), true);
                        if (MyMainActivity.this.controller.settings.isStaff()) {
                            if (MyMainActivity.this.optionsMenu != null) {
                                MyMainActivity.this.optionsMenu.findItem(R.id.menu_options).setVisible(true);
                            }
                        } else if (MyMainActivity.this.optionsMenu != null) {
                            MyMainActivity.this.optionsMenu.findItem(R.id.menu_options).setVisible(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onShowPlayer(boolean fullscreen, boolean phoneVisible, boolean cameraPermission, String channel) {
                MyMainActivity.this.showPlayerFragment(fullscreen, phoneVisible, cameraPermission, channel, true);
                try {
                    if (MyMainActivity.this.extraList != null) {
                        MyMainActivity.this.extraList.refresh();
                    }
                } catch (Exception e) {
                }
            }
        };
    }

    @Override
    public void onChannelListAttached(ListTabCallback channelList) {
        this.channelsList = channelList;
    }

    @Override
    public void onSessionReady() {
        ListTabCallback listTabCallback = this.friendsList;
        if (listTabCallback != null) {
            listTabCallback.refresh();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String chosenNick = data.getStringExtra("nick");
            data.getStringExtra("name");
            if (chosenNick != null && !chosenNick.isEmpty()) {
                Intent newPrivate = new Intent(this, MyPrivateMessageActivity.class);
                newPrivate.putExtra("EXTRA_TARGET_USER", chosenNick);
                startActivity(newPrivate);
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            ArrayList<String> userNames = new ArrayList<>();
            String usersChosen = data.getStringExtra("users");
            if (usersChosen != null) {
                try {
                    JSONArray arr = new JSONArray(usersChosen);

                    for (int i = 0; i < arr.length(); i++) {

                        userNames.add(arr.getString(i));
                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
            this.controller.openChatWithUsers(this, userNames);
        }
    }

    @Override
    public void onBackPressed() {
        if (this.fabMenu.isOpened()) {
            this.fabMenu.close(true);
            return;
        }
        if (this.searchBar.getVisibility() == View.VISIBLE) {
            closeSearch();
            return;
        }
        if (this.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            this.drawerLayout.closeDrawer(GravityCompat.START, true);
            return;
        }
        if (this.currentTab == ChannelTab.EXTRA_TAB) {
            if (this.extraList != null && this.extraList.canGoBack()) {
                this.backPressCount = 0;
                return;
            }
            long currentTime = System.currentTimeMillis();
            long j = this.lastBackPressTime;
            if (j != 0 && currentTime > j + 2000) {
                this.backPressCount = 0;
            }
            if (this.backPressCount == 0) {
                Toast.makeText(this, R.string.back_again_to_close_app, Toast.LENGTH_SHORT).show();
                this.backPressCount++;
                this.lastBackPressTime = currentTime;
                return;
            }
        }
        this.controller.setChannelName("");
        this.controller.settings.setCurrentTarget("");
        this.controller.setActive(false);
        AppContext.shutdown();
        this.controller.settings.session.setIsSharingLocation(false, true);
        ChatDatabase.instance.setStringSetting("sip_server", this.controller.getSipServer());
        ChatDatabase.instance.setStringSetting("mas_server", this.controller.getMasServer());
        this.controller.unregisterActivity(this);
        try {
            finish();
        } catch (Exception e) {
            super.onBackPressed();
            this.controller.setActive(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppLog.logDebug("WEBVIEWLOG", "onConfigurationChanged: " + newConfig.orientation);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.toolbar.setVisibility(View.GONE);
            this.bottomNavView.setVisibility(View.GONE);
            hideSystemUi();
            return;
        }
        this.toolbar.setVisibility(View.VISIBLE);
        this.bottomNavView.setVisibility(View.VISIBLE);
        showSystemUi();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        this.optionsMenu = menu;
        MenuItem notificationsMenuItem = menu.findItem(R.id.menu_notifications);
        if (this.optionsMenu != null && ChatDatabase.instance.hasPendingInvites()) {
            notificationsMenuItem.setIcon(R.drawable.ic_notifications_active_white_24px);
        } else {
            notificationsMenuItem.setIcon(R.drawable.ic_notifications_white_24px);
        }
        if (this.controller.settings.isTvTuner) {
            notificationsMenuItem.setVisible(false);
        }
        if (this.controller.settings.isStaff()) {
            this.optionsMenu.findItem(R.id.menu_options).setVisible(true);
        } else {
            this.optionsMenu.findItem(R.id.menu_options).setVisible(false);
        }
        if (getString(R.string.faq_url).isEmpty()) {
            this.optionsMenu.findItem(R.id.menu_help).setVisible(false);
        }
        this.optionsMenu.findItem(R.id.menu_clear_chat_flag).setVisible(false);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.enterChannelReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.searchActionsReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.locationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.tabReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.closeDrawerReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_change_environment) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.change_environment));
            ScrollView scrollView = new ScrollView(this);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            final EditText editTextSipServer = new EditText(this);
            final EditText editTextSipPort = new EditText(this);
            final EditText editTextMasServer = new EditText(this);
            final EditText editTextQuizServer = new EditText(this);
            final EditText editTextContentServer = new EditText(this);
            final EditText editTextUsernameCSS = new EditText(this);
            final EditText editTextUsernamePPCS = new EditText(this);
            Spinner spinner = new Spinner(this, 1);
            final ArrayList pickerOptions = this.controller.settings.pickerOptions;
            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, pickerOptions);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            Long previousServerType = ChatDatabase.instance.getLongSetting("server_type_key");
            int selectedIndex = 0;
            if (previousServerType != null && previousServerType.intValue() != 0 && previousServerType.intValue() == 2) {
                selectedIndex = this.controller.settings.pickerOptions.size() - 1;
            }
            spinner.setSelection(selectedIndex);

            spinner.setOnItemSelectedListener(new ServerSelectionListener(
                        this,
                        editTextSipServer,
                        editTextSipPort,
                        editTextMasServer,
                        editTextQuizServer,
                        editTextContentServer,
                        editTextUsernameCSS,
                        editTextUsernamePPCS,
                        pickerOptions));
            editTextMasServer.setInputType(InputType.TYPE_CLASS_TEXT);
            editTextQuizServer.setInputType(InputType.TYPE_CLASS_TEXT);
            editTextSipServer.setInputType(InputType.TYPE_CLASS_TEXT);
            editTextSipPort.setInputType(InputType.TYPE_CLASS_TEXT);
            editTextContentServer.setInputType(InputType.TYPE_CLASS_TEXT);
            editTextUsernameCSS.setInputType(InputType.TYPE_CLASS_TEXT);
            editTextUsernamePPCS.setInputType(InputType.TYPE_CLASS_TEXT);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            float scaleDp = getResources().getDisplayMetrics().density;
            int dp2 = (int) (24.0f * scaleDp);
            int dp3 = (int) (3.0f * scaleDp);
            params.setMargins(dp2, dp3, dp2, dp3);
            spinner.setLayoutParams(params);
            editTextMasServer.setLayoutParams(params);
            editTextQuizServer.setLayoutParams(params);
            editTextSipServer.setLayoutParams(params);
            editTextSipPort.setLayoutParams(params);
            editTextContentServer.setLayoutParams(params);
            editTextUsernameCSS.setLayoutParams(params);
            editTextUsernamePPCS.setLayoutParams(params);
            LinearLayout.LayoutParams paramsLabels = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            paramsLabels.setMargins(dp2, (int) (6.0f * scaleDp), dp2, (int) (scaleDp * -10.0f));
            TextView labelServerType = new TextView(this);
            labelServerType.setText(String.format("%s :", new Object[]{getString(R.string.select_environment)}));
            layout.addView(labelServerType, params);
            layout.addView(spinner, params);
            TextView labelSipServer = new TextView(this);
            labelSipServer.setText(String.format("%s :", new Object[]{getString(R.string.sip_server)}));
            layout.addView(labelSipServer, paramsLabels);
            layout.addView(editTextSipServer, params);
            editTextSipServer.setEnabled(true);
            TextView labelSipPort = new TextView(this);
            labelSipPort.setText(String.format("%s :", new Object[]{getString(R.string.sip_server_port)}));
            layout.addView(labelSipPort, paramsLabels);
            layout.addView(editTextSipPort, params);
            editTextSipPort.setEnabled(true);
            TextView labelMasServer = new TextView(this);
            labelMasServer.setText(String.format("%s :", new Object[]{getString(R.string.mas_server)}));
            layout.addView(labelMasServer, paramsLabels);
            layout.addView(editTextMasServer, params);
            TextView labelQuizServer = new TextView(this);
            labelQuizServer.setText(String.format("%s :", new Object[]{getString(R.string.quiz_server)}));
            layout.addView(labelQuizServer, paramsLabels);
            layout.addView(editTextQuizServer, params);
            TextView labelContentServer = new TextView(this);
            labelContentServer.setText(String.format("%s :", new Object[]{getString(R.string.content_server)}));
            layout.addView(labelContentServer, paramsLabels);
            layout.addView(editTextContentServer, params);
            TextView labelCss = new TextView(this);
            labelCss.setText("CSS nick");
            layout.addView(labelCss, paramsLabels);
            layout.addView(editTextUsernameCSS, params);
            TextView labelPpcs = new TextView(this);
            labelPpcs.setText("PPCS nick");
            layout.addView(labelPpcs, paramsLabels);
            layout.addView(editTextUsernamePPCS, params);
            scrollView.addView(layout);
            builder.setView((View) scrollView);
            ServerSettingsClickListener serverSettingsClickListener = new ServerSettingsClickListener(
                    this,
                    editTextSipServer,
                    editTextSipPort,
                    editTextMasServer,
                    editTextQuizServer,
                    editTextContentServer,
                    editTextUsernameCSS,
                    editTextUsernamePPCS);

            builder.setPositiveButton(getString(R.string.apply), serverSettingsClickListener);
            builder.setNegativeButton(getString(R.string.cancel), new CancelDialogListener(this));
            builder.show();
        } else if (id == R.id.menu_notifications) {
            startActivity(new Intent(this, MyNotificationListActivity.class));
        } else {
            int revision;

            if (id == R.id.menu_about) {
                try {
                    revision = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                } catch (Exception e) {
                    e.printStackTrace();
                    revision = 0;
                }
                String appVersion = String.format("%s: %s revision: %d", new Object[]{getResources().getString(R.string.version), this.controller.settings.appVersion, Integer.valueOf(revision)})
                        .concat(" [").concat(MyHeartJni.abi).concat("]");
                alertDialog = new AlertDialog.Builder(this).setTitle(R.string.about).setMessage(appVersion).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            } else if (id == R.id.menu_clear_chat_flag) {
                ChatDatabase.instance.deleteSetting("GLOBAL_DB_CLEAR_FORBIDDEN_MESSAGES_KEY");
            } else if (id == R.id.menu_help) {
                String faqUrl = getString(R.string.faq_url);
                if (!faqUrl.isEmpty()) {
                    Intent intent = new Intent(this, MyWebViewActivity.class);
                    intent.putExtra("HREF", faqUrl);
                    intent.putExtra("ENABLE_CHAT", false);
                    intent.putExtra("ENABLE_INVITE", false);
                    intent.putExtra("FORCE_OPEN_IN_WEBVIEW_IF_WHITELISTED", true);
                    startActivity(intent);
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.optionsMenu != null) {
            if (this.controller.settings.isStaff()) {
                this.optionsMenu.findItem(R.id.menu_options).setVisible(true);
            } else {
                this.optionsMenu.findItem(R.id.menu_options).setVisible(false);
            }
            MenuItem notificationsMenuItem = this.optionsMenu.findItem(R.id.menu_notifications);
            if (ChatDatabase.instance.hasPendingInvites()) {
                notificationsMenuItem.setIcon(R.drawable.ic_notifications_active_white_24px);
            } else {
                notificationsMenuItem.setIcon(R.drawable.ic_notifications_white_24px);
            }
            if (this.controller.settings.isTvTuner) {
                notificationsMenuItem.setVisible(false);
            }
        }
        if (this.controller.connected) {
            if (AppContext.debugEnabled) {
                this.connectingInfo.setVisibility(View.GONE);
            }
        } else if (AppContext.debugEnabled) {
            this.connectingInfo.setVisibility(View.VISIBLE);
            this.connectingInfoText.setText(String.format(Locale.ENGLISH, "%s %s:%d", new Object[]{getString(R.string.connecting), this.controller.getSipServer(), Integer.valueOf(this.controller.getSipPort())}));
        }
        String str = this.controller.channelId;
        if (str == null || str.isEmpty()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        this.controller.channelMode = AppContext.ChannelMode.MAIN;
        scheduleBadgeUpdate(true);
        if (pendingTab != null) {
            navigateTo(pendingTab);
            pendingTab = null;
        }
        if (!this.controller.settings.isTvTuner) {
            this.controller.setPhoneStateSent(false);
        }
        this.peopleNavButton.setVisibility(View.GONE);
        if (this.controller.settings.isTvTuner) {
            this.conversationNavButton.setVisibility(View.GONE);
        } else {
            this.conversationNavButton.setVisibility(View.VISIBLE);
        }
        this.classesNavButton.setVisibility(View.VISIBLE);
        this.extraNavButton.setVisibility(View.VISIBLE);
        if (this.controller.isPhoneStateRequired()) {
            showPhoneStateFragment();
        }
        AppImageView appImageView = this.avatarView;
        AppContext appContext = this.controller;
        appImageView.setImageStringUri(appContext.settings.getUserThumbUrl(appContext.getUserName()));
        ProfileNavigationMenu profileNavigationMenu = this.profileMenu;
        if (!profileNavigationMenu.appState.settings.isEditProfileDisabled()) {
            AppImageView appImageView2 = profileNavigationMenu.avatarView;
            AppContext appContext2 = profileNavigationMenu.appState;
            appImageView2.setImageURI(Uri.parse(appContext2.settings.getUserThumbUrl(appContext2.getUserName())));
        }
        profileNavigationMenu.nicknameText.setText(profileNavigationMenu.appState.getUserName());
        profileNavigationMenu.nameText.setText(profileNavigationMenu.appState.settings.session.userName);
        Log.d("LOGTIMEEXEC", " MainActivity onResume end " + System.currentTimeMillis());
    }

    public final boolean checkPlayServices() {
        Dialog apiDialog;
        if (!this.controller.settings.useJavaAudio) {
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
            if (resultCode == ConnectionResult.SUCCESS) {
                return true;
            }
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                apiDialog = googleApiAvailability.getErrorDialog(this, resultCode, 9000, null);
                apiDialog.show();
            } else {
                Log.i("MyMainActivity", "This device is not supported.");
                finish();
            }
        }
        return false;
    }

    public final void clearSearchInput() {
        if (searchInput.getText().length() > 0) {
            searchInput.setText("");
        }
        if (currentTab == ChannelTab.CHANNELS) {
            ListTabCallback listTabCallback = channelsList;
            if (listTabCallback != null) {
                listTabCallback.clearSearch();
                return;
            }
        }
        if (currentTab == ChannelTab.CHAT) {
            ListTabCallback listTabCallback2 = chatList;
            if (listTabCallback2 != null) {
                listTabCallback2.clearSearch();
                return;
            }
        }
        if (currentTab == ChannelTab.FRIENDS) {
            ListTabCallback listTabCallback3 = friendsList;
            if (listTabCallback3 != null) {
                listTabCallback3.clearSearch();
                return;
            }
        }
        if (currentTab == ChannelTab.CLASSES) {
            ListTabCallback listTabCallback = classesList;
            if (listTabCallback != null) {
                listTabCallback.clearSearch();
            }
        }
    }

    public final void navigateTo(ChannelTab tab) {
        if (!this.resumed) {
            this.pendingTab = tab;
            return;
        }
        Fragment fragment;
        Log.d("MyMainActivity", "navigateTo");
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction backStackTransaction = supportFragmentManager.beginTransaction();
        // Deselect and hide the tab being left
        switch (this.currentTab) {
            case CHANNELS:
                this.channelsNavButton.setSelected(false);
                fragment = getSupportFragmentManager().findFragmentByTag("CHANNEL_LIST_TAG");
                if (fragment != null && fragment.isAdded()) {
                    backStackTransaction.hide(fragment);
                }
                break;
            case CLASSES:
                this.classesNavButton.setSelected(false);
                fragment = getSupportFragmentManager().findFragmentByTag("CLASSES_LIST_TAG");
                if (fragment != null && fragment.isAdded()) {
                    backStackTransaction.hide(fragment);
                }
                break;
            case CHAT:
                this.conversationNavButton.setSelected(false);
                fragment = getSupportFragmentManager().findFragmentByTag("CONVERSATION_LIST_TAG");
                if (fragment != null && fragment.isAdded()) {
                    backStackTransaction.hide(fragment);
                }
                break;
            case FRIENDS:
                this.peopleNavButton.setSelected(false);
                fragment = getSupportFragmentManager().findFragmentByTag("FRIEND_LIST_TAG");
                if (fragment != null && fragment.isAdded()) {
                    backStackTransaction.hide(fragment);
                }
                break;
            case EXTRA_TAB:
                this.extraNavButton.setSelected(false);
                fragment = getSupportFragmentManager().findFragmentByTag("WEBVIEW_TAG");
                if (fragment != null && fragment.isAdded()) {
                    backStackTransaction.remove(fragment);
                }
                break;
            default:
                break;
        }
        // Select and show the new tab, adding its fragment when needed
        switch (tab) {
            case CHANNELS:
                this.channelsNavButton.setSelected(true);
                fragment = getSupportFragmentManager().findFragmentByTag("CHANNEL_LIST_TAG");
                if (fragment == null || !fragment.isAdded()) {
                    backStackTransaction.add(R.id.fragment_container, new ChannelListFragment(), "CHANNEL_LIST_TAG");
                } else {
                    backStackTransaction.show(fragment);
                }
                if (this.channelsList != null) {
                    this.channelsList.onTabHidden();
                    if (this.currentTab == tab) {
                        this.channelsList.onTabShown();
                    }
                }
                break;
            case CLASSES:
                this.classesNavButton.setSelected(true);
                fragment = getSupportFragmentManager().findFragmentByTag("CLASSES_LIST_TAG");
                if (fragment == null || !fragment.isAdded()) {
                    backStackTransaction.add(R.id.fragment_container, ClassesListFragment.newInstance(1), "CLASSES_LIST_TAG");
                } else {
                    backStackTransaction.show(fragment);
                }
                if (this.classesList != null) {
                    this.classesList.onTabHidden();
                    if (this.currentTab == tab) {
                        this.classesList.onTabShown();
                    }
                }
                break;
            case CHAT:
                this.conversationNavButton.setSelected(true);
                fragment = getSupportFragmentManager().findFragmentByTag("CONVERSATION_LIST_TAG");
                if (fragment == null || !fragment.isAdded()) {
                    backStackTransaction.add(R.id.fragment_container, new ConversationListFragment(), "CONVERSATION_LIST_TAG");
                } else {
                    backStackTransaction.show(fragment);
                }
                if (this.chatList != null) {
                    this.chatList.onTabHidden();
                    if (this.currentTab == tab) {
                        this.chatList.onTabShown();
                    }
                }
                break;
            case FRIENDS:
                this.peopleNavButton.setSelected(true);
                fragment = getSupportFragmentManager().findFragmentByTag("FRIEND_LIST_TAG");
                if (fragment == null || !fragment.isAdded()) {
                    backStackTransaction.add(R.id.fragment_container, new FriendsListFragment(), "FRIEND_LIST_TAG");
                } else {
                    backStackTransaction.show(fragment);
                }
                if (this.friendsList != null) {
                    this.friendsList.onTabHidden();
                    if (this.currentTab == tab) {
                        this.friendsList.onTabShown();
                    }
                }
                break;
            case EXTRA_TAB:
                this.extraNavButton.setSelected(true);
                backStackTransaction.add(R.id.fragment_container, WebViewFragment.newInstance(this.controller.settings.getWebViewUrl(), true, true), "WEBVIEW_TAG");
                if (this.extraList != null) {
                    this.extraList.onTabHidden();
                    if (this.currentTab == tab) {
                        this.extraList.onTabShown();
                    }
                }
                break;
            default:
                break;
        }
        backStackTransaction.commitAllowingStateLoss();
        if (this.toolbar.getVisibility() == View.GONE) {
            closeSearch();
        }
        updateFabsForTab(tab);
        this.currentTab = tab;
        this.controller.settings.lastTab = tab;
        ChatDatabase.instance.setIntSetting("last_tab_key", tab.ordinal());
        if (!this.controller.settings.isSatOptimized()) {
            // Bring the floating menu button back if it was hidden
            FloatingActionMenu menu = this.fabMenu;
            // shows the hidden menu button (and its toggle image) with animation
            menu.showMenuButton(true);
        }
    }
}
