/*
 * Shows the conversation list fragment titled "Conversas", with a search bar that replaces the
 * toolbar. Chat events from the listener made in createListener update or refresh the fragment,
 * and local broadcasts on "SEARCH_BAR_ACTIONS" open, close or clear the search. Text typed in the
 * search field filters the fragment on each change. The receiver is registered in onCreate and
 * unregistered in onDestroy. Each resume closes the search, and it finishes the screen when a
 * channel id is set while the controller is not connected.
 */
package tv.ip.my.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ui.listeners.BaseActivity2;
import app.chat.ContextEventListener;
import chat.fragment.ConversationListFragment;
import app.media.Notification;
import tv.ip.school.box.R;

public class MyConversationListActivity extends BaseActivity2 {

    /**
     * The ConversationListFragment shown in the container, despite the field's name; every path
     * that calls it checks for null first, except the search methods.
     */
    public ConversationListFragment conversationAdapter;
    public ViewGroup searchBar;
    public EditText searchInput;
    public Toolbar toolbar;

    /**
     * Default for "EXTRA_ACTION", so a broadcast without the extra matches no case and does
     * nothing.
     */
    public static final int NO_ACTION = 0;

    @Override
    public ContextEventListener createListener() {
        return new ContextEventListener(this) {
            @Override
            public void onMasRequestCompleted(final Notification notification) {
                MyConversationListActivity.this.onMasRequestCompleted(notification);
            }

            @Override
            public void onMasAuthMissing() {
                MyConversationListActivity.this.onMasAuthMissing();

            }

            @Override
            public void onNotification(final Notification notification) {
                Notification.NotificationType type = notification.type;
                if (type == Notification.NotificationType.NOTIFICATION_CHAT) {
                    // Only chat notifications without a message body are forwarded; those that
                    // carry a message are ignored here.
                    if (notification.message == null) {
                        if (conversationAdapter != null) {
                            conversationAdapter.onChatNotification(notification);
                        }
                    }
                } else if (type == Notification.NotificationType.NOTIFICATION_CTCP) {
                    // Acknowledgement messages are skipped; the three checks are separate because
                    // "PRIVMSGREADACK" does not contain "PRIVMSGACK" as a substring.
                    if (!notification.message.contains("PRIVMSGACK") && !notification.message.contains("PRIVMSGREADACK") && !notification.message.contains("PRIVMSGREADRANGEACK")) {
                        // TYPING is tested first, so a message that contains both words only calls
                        // refreshOnTyping; both paths end in the same fragment refresh.
                        if (notification.message.contains("TYPING")) {
                            refreshOnTyping();
                        } else if (notification.message.contains("RECORDING")) {
                            refreshOnRecording();
                        }
                    }
                }
            }

            @Override
            public void onStatusUpdated(final long id, final Notification.NotificationStatus status, final boolean error) {
                // Passes the status as its position in the enum declaration, so reordering
                // NotificationStatus changes the numbers the fragment receives.
                int ordinal = status.ordinal();
                if (conversationAdapter != null) {
                    conversationAdapter.updateMessageStatus(id, ordinal, error);
                }
            }

            @Override
            public void onUserUpdated(final String nick) {
                refreshAfterUpdate();
            }

            @Override
            public void onSyncFinished(final String s) {
                refreshAfterSync();
            }

            @Override
            public void onShowPlayer(boolean showFragment, boolean prefix_tag, boolean podcast, String title) {
                showPlayerFragment(showFragment, prefix_tag, podcast, title, true);
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 with RESULT_OK opens a private chat with the returned "nick"; a null or
        // empty nick starts nothing, and "name" is read but not used.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {

                String targetNick = data.getStringExtra("nick");
                String targetName = data.getStringExtra("name");

                if (targetNick != null && !targetNick.isEmpty()) {
                    Intent intent = new Intent(this, MyPrivateMessageActivity.class);
                    intent.putExtra("EXTRA_TARGET_USER", targetNick);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("MyConversationList", "onCreate");
        keepListener = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation_list);

        // Registered here and unregistered in onDestroy, so search broadcasts reach the activity
        // for its whole lifetime, even while it is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(searchReceiver, new IntentFilter("SEARCH_BAR_ACTIONS"));

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Reuses a restored fragment after recreation, so the container never holds two lists.
        conversationAdapter = (ConversationListFragment) fragmentManager.findFragmentById(R.id.fragment_container);
        if (conversationAdapter == null) {
            conversationAdapter = new ConversationListFragment();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragment_container, conversationAdapter);
            transaction.commit();
        }

        searchBar = findViewById(tv.ip.permission.R.id.search_bar);
        searchInput = findViewById(R.id.search_input);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on each keystroke with the full current text, and on setText("") as
                // well.
                conversationAdapter.filterConversations(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        if (toolbar != null) {
            toolbar.setTitle("Conversas");
            toolbar.setNavigationIcon(R.drawable.ic_close_main_24dp);
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        ImageButton closeSearchButton = (ImageButton) findViewById(R.id.btn_close_search);
        if (closeSearchButton != null) {
            closeSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeSearch();
                }
            });
        }
        ImageButton clearSearchButton = (ImageButton) findViewById(R.id.btn_clear_search);
        if (clearSearchButton != null) {
            clearSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearSearch();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        closeSearch();
        Log.d("CALLLOG", "MyUserListActivity: onResume");
        if (controller.channelId != null && !controller.connected) {
            Log.d("CALLLOG", "MyUserListActivity: onResume: mAppController.getChannel() != null");
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(searchReceiver);
    }

    public BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 1 opens the search bar, hides the toolbar and shows the keyboard; 2 closes it; 3
            // clears it; any other value is ignored.
            int action = intent.getIntExtra("EXTRA_ACTION", NO_ACTION);
            switch (action) {
                case 1:
                    toolbar.setVisibility(View.GONE);
                    searchBar.setVisibility(View.VISIBLE);
                    searchInput.requestFocus();
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may
                    // still decline to show it.
                    mgr.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
                    break;
                case 2:
                    closeSearch();
                    break;
                case 3:
                    clearSearch();
                    break;
                default:
                    break;
            }
        }

    };

    public final void clearSearch() {
        // setText("") is skipped for empty text, so no text-change event fires then; the next call
        // resets the filter in both cases.
        if (searchInput.getText().length() > 0) {
            searchInput.setText("");
        }
        conversationAdapter.filterConversations("");
    }

    public final void closeSearch() {
        // Puts the toolbar back in place of the search bar, empties the filter and hides the
        // keyboard using the search field's window token.
        searchBar.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);
        clearSearch();
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    /**
     * refreshAfterUpdate, refreshAfterSync, refreshOnRecording and refreshOnTyping all call the
     * fragment's refresh and skip it when the fragment is null.
     */
    public final void refreshAfterUpdate() {
        if (conversationAdapter != null) {
            conversationAdapter.refresh();
        }
    }

    public final void refreshAfterSync() {
        if (conversationAdapter != null) {
            conversationAdapter.refresh();
        }
    }

    public final void refreshOnRecording() {
        if (conversationAdapter != null) {
            conversationAdapter.refresh();
        }
    }

    public final void refreshOnTyping() {
        if (conversationAdapter != null) {
            conversationAdapter.refresh();
        }
    }

}
