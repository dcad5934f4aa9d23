/*
 * Shows the user's chats as a list read from ChatDatabase, with a search mode that narrows the
 * rows and adds followed contacts who have no open conversation. loadConversations fills both
 * conversations, the rows on screen, and allConversations, the unfiltered copy the search filter
 * reads. The filter later swaps conversations for its own result, so the adapter methods read
 * whichever list is current. Listener events and status updates feed a one-second debounced redraw
 * through handler and refreshRunnable, while chat notifications, resumes and swipes reload from
 * the database. Long-pressing a row offers a group-exit item and a conversation item, each
 * confirmed in a dialog before it calls the services controller or the database.
 */
package chat.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.chat.AppContext;
import app.chat.ContextEventListener;
import app.database.ChatDatabase;
import app.media.Notification;
import app.channel.model.BaseChat;
import app.channel.model.Conversation;
import app.channel.model.GroupInfo;
import app.channel.model.User;
import shared.chat.util.media.ChatMediaUtils;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.activities.MyMainActivity.ListTabCallback;
import tv.ip.my.activities.MyPrivateMessageActivity;
import tv.ip.my.util.AppImageView;
import tv.ip.school.box.R;

/**
 * Implements MyMainActivity's ListTabCallback; its search and tab methods below route into
 * filterConversations or clear the shown rows.
 */
public class ConversationListFragment extends ListenerFragment implements ListTabCallback {

    public static final int DEFAULT_POSITION = 0;

    /**
     * Null until onCreateView creates it; refreshRunnable and filterConversations check for that
     * before using it.
     */
    public ConversationAdapter adapter;

    /**
     * Rows the adapter shows. It is replaced by the filter's result list during a search, so a
     * reference kept from earlier can point at stale rows.
     */
    public List<Conversation> conversations;
    /**
     * Unfiltered copy of the last database load; performFiltering searches it, and
     * loadConversations refills it in place with clear and addAll.
     */
    public List<Conversation> allConversations;
    /**
     * Current search text. A non-empty value means search mode: loadConversations then reapplies
     * the filter and getView highlights matches.
     */
    public String searchQuery;

    public View emptyView;
    public ListView listView;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * Index of the first visible row, as last reported by the scroll listener.
     */
    public int scrollPosition;
    /**
     * Bound to the looper of the thread that creates the fragment; used only to post and cancel
     * refreshRunnable.
     */
    public Handler handler = new Handler();

    /**
     * Redraws the rows from the current lists without rereading the database, then asks the host
     * activity to update its badge; scheduleAdapterRefresh posts it.
     */
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (AppContext.debugEnabled) Log.d("ConversationListFrag", "adapterDataSetChangedRunnable run");
            if (adapter != null) adapter.notifyDataSetChanged();
            try {
                // Canonical names are compared ignoring case, so only a host whose class is
                // exactly MyMainActivity, not a subclass, gets the badge call; any exception is
                // printed and dropped.
                if (getActivity() != null &&
                        getActivity().getClass().getCanonicalName()
                                .equalsIgnoreCase(MyMainActivity.class.getCanonicalName())) {
                    ((MyMainActivity) getActivity()).scheduleBadgeUpdate(false);
                }
            } catch (Exception ex) { ex.printStackTrace(); }
        }
    };

    /**
     * Holds one row's child views in the row's tag, so getView looks them up once per inflated row
     * instead of on every bind.
     */
    public static class ConversationRowHolder {
        public View badgeContainer;
        public TextView badgeCount;

        public TextView titleText;
        public TextView subText;
        public AppImageView avatarImage;
        public ViewGroup headerView;
        public ViewGroup marginView;
        public TextView sectionTitle;
        public TextView timeText;

        public ImageView sendingIcon;
        public ImageView serverReceivedIcon;
        public ImageView clientReceivedIcon;
        public ImageView readIcon;
        public ImageView errorIcon;
        public ImageView mutedIcon;
        public ImageView onlineBadge;
    }

    @Override
    public void onAttach(Context context) {
        // A host that is not MyMainActivity throws ClassCastException here, which is ignored; the
        // fragment then runs without being registered as chatList.
        super.onAttach(context);
        try {
            ((MyMainActivity) context).chatList = this;
        } catch (ClassCastException ignored) {
        }
    }

    @Override
    public ContextEventListener createListener() {
        // Each of these events goes through refresh, so a burst of them collapses into one redraw
        // a second later instead of a database reload.
        return new ContextEventListener() {
            @Override
            public void onRefresh() { refresh(); }

            @Override
            public void onConversationChanged() { refresh(); }

            @Override
            public void onMessage(String nick) { refresh(); }

            @Override
            public void onGroupInfoChanged(GroupInfo group) { refresh(); }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
        if (AppContext.debugEnabled) Log.d("ConversationListFrag", "onCreate");
    }

    @Override
    public void onResume() {
        if (AppContext.debugEnabled) Log.d("ConversationListFrag", "onResume");
        super.onResume();
        // Reloads on every resume, so the list reflects the database each time the fragment
        // becomes active.
        loadConversations();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_conversation_list_fragment, menu);
        // The search item is inflated but kept hidden here.
        menu.findItem(R.id.menu_search).setVisible(false);
    }

    /**
     * Rereads rows from ChatDatabase in a runnable posted 50 ms later on a new Handler for the
     * calling thread's looper, so the call returns at once. It needs onCreateView to have created
     * the lists, adapter and views first; a null field throws inside the runnable, and the
     * exception is only printed.
     */
    public final void loadConversations() {
        if (AppContext.debugEnabled) Log.d("ConversationListFrag", "loadConversationList");

        try {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        conversations = ChatDatabase.instance.getChatList();

                        // conversations now refers to the database list itself, while
                        // allConversations holds its own copy, so a later filter that replaces
                        // conversations leaves the full set intact.
                        allConversations.clear();
                        allConversations.addAll(conversations);
                        adapter.notifyDataSetChanged();
                        // Stops the pull-to-refresh spinner that a swipe started.
                        swipeRefresh.setRefreshing(false);

                        // Only hides the empty view; an empty result leaves it as it was.
                        if (conversations.size() > 0) { emptyView.setVisibility(View.GONE); }

                        // With a search active, the fresh rows are narrowed again; the filter
                        // replaces conversations asynchronously, so the unfiltered list can be
                        // drawn briefly first.
                        if (searchQuery != null && !searchQuery.isEmpty()) {
                            filterConversations(searchQuery);
                        }
                    } catch (Exception ex) { ex.printStackTrace(); }
                }
            }, 50);
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (AppContext.debugEnabled) Log.d("ConversationListFrag", "onCreateView");

        View view = inflater.inflate(R.layout.fragment_conversation_list, container, false);

        listView = view.findViewById(R.id.list_view);
        // Routes long presses on rows to this fragment's onCreateContextMenu.
        listView.setOnCreateContextMenuListener(this);

        swipeRefresh = view.findViewById(R.id.swipeContainer);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads the rows, clears the app's syncing flag and recounts
                // unread messages; the spinner stops when the delayed load finishes.
                loadConversations();
                app.setSyncing(false);
                app.refreshUnread();
                try {
                    // Uses the same exact-class check as refreshRunnable before asking the host
                    // for a badge update.
                    if (getActivity() != null &&
                            getActivity().getClass().getCanonicalName()
                                    .equalsIgnoreCase(MyMainActivity.class.getCanonicalName())) {
                        ((MyMainActivity) getActivity()).scheduleBadgeUpdate(false);
                    }
                } catch (Exception ex) { ex.printStackTrace(); }
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.accentColor);

        emptyView = view.findViewById(R.id.empty_list_view);
        // Starts visible; loadConversations hides it once a load returns rows.
        emptyView.setVisibility(View.VISIBLE);

        // The lists and adapter have to exist before loadConversations below and before any
        // callback that calls it.
        conversations = new ArrayList<>();
        allConversations = new ArrayList<>();
        adapter = new ConversationAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Indexes the shown list, so during a search this can be a contact row built by
                // the filter; its isGroup is false, so it opens a one-to-one chat with that nick.
                Conversation conv = conversations.get(position);
                Intent i = new Intent(getContext(), MyPrivateMessageActivity.class);
                i.putExtra("EXTRA_TARGET_USER", conv.targetId);
                i.putExtra("EXTRA_IS_GROUP", conv.isGroup);
                startActivity(i);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                scrollPosition = firstVisibleItem;
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }
        });

        // Loads here and again in onResume, which follows; both posted loads run, and each
        // replaces the lists.
        loadConversations();
        app.refreshUnread();
        return view;
    }

    /**
     * Debounces redraws: each call cancels the pending refreshRunnable and posts it again 1000 ms
     * out. For example, calls at 0 ms, 400 ms and 900 ms produce a single redraw at 1900 ms.
     */
    public final void scheduleAdapterRefresh() {
        if (AppContext.debugEnabled) Log.d("ConversationListFrag", "notifyAdapterDataSetChanged");
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 1000);
    }

    /**
     * Removes userId from group gid through the services controller, passing a GroupLeaveCallback
     * built for this fragment and gid.
     */
    public final void clearChat(final String gid, String userId) {
        GroupLeaveCallback callback = new GroupLeaveCallback(ConversationListFragment.this, gid);
        app.servicesController.removeGroupMember(gid, userId, callback);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only long presses on the conversation list add items; the Conversation comes from the
        // adapter at the pressed position.
        if (v.getId() == R.id.list_view) {
            ListView lv = (ListView) v;

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Conversation conv = (Conversation) lv.getItemAtPosition(info.position);
            // The action word starts as the one-to-one wording and switches for groups; it is
            // reused in the item title and in ConversationMenuItemListener's dialog texts.
            String action = "Excluir";
            if (conv.isGroup) {
                action = "Limpar";
                // The group-exit item is offered only when app.isLoggedIn() is false and the
                // database reports the group as not locked; archived groups get the second title
                // and message pair.
                if (!app.isLoggedIn() && !ChatDatabase.instance.isGroupLocked(conv.targetId)) {
                    String title = "Sair do grupo";
                    String message = "Deseja realmente sair do grupo selecionado?";
                    if (conv.isArchived) {
                        title = "Excluir comunicado";
                        message = "Deseja realmente excluir o comunicado selecionado?";
                    }

                    final String finalTitle = title;
                    final String finalMessage = message;
                    menu.add(title).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(finalTitle)
                                    .setMessage(finalMessage)
                                    .setPositiveButton(R.string.yes,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Reads the group again when the user confirms; if
                                                    // it is no longer in the database, the code goes
                                                    // straight to dismissing and reloading.
                                                    GroupInfo group = ChatDatabase.instance.getGroup(conv.targetId);
                                                    if (group != null) {
                                                        GroupUpdateCallback callback = new GroupUpdateCallback(ConversationListFragment.this, group);
                                                        List<User> members = ChatDatabase.instance.getGroupMembers(group.id);
                                                        // Three outcomes: a locked group with more than one
                                                        // member passes ownership to another member; an
                                                        // unlocked group is left through clearChat; a locked
                                                        // group with one member or none is removed outright.
                                                        if (group.locked && members.size() > 1) {
                                                            // hand the group over to the first member that is not the current user
                                                            List<User> moderators = members;
                                                            // Walks up from index 0, skipping members whose nick
                                                            // equals the current nickname ignoring case; with
                                                            // members [me, x], i ends at 1 and x is chosen.
                                                            String mojNick = moderators.get(0).nick;
                                                            int i = 0;
                                                            while (mojNick.equalsIgnoreCase(app.getNickname())) {
                                                                i++;
                                                                mojNick = moderators.get(i).nick;
                                                            }
                                                            app.servicesController.setGroupMemberProperty(group.id, mojNick, true, true, callback);
                                                        } else {
                                                            if (!group.locked || members.size() > 1) {
                                                                clearChat(group.id, app.getNickname());
                                                            } else {
                                                                app.servicesController.removeGroup(group.id, callback);
                                                            }
                                                        }
                                                    }
                                                    dialog.dismiss();
                                                    // Reloads as soon as the requests are issued; it
                                                    // does not wait for their callbacks.
                                                    loadConversations();
                                                }
                                            })
                                    .setNegativeButton(R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                    .show();

                            // Returning false leaves the click unconsumed, so normal menu item
                            // handling continues after the dialog is shown.
                            return false;
                        }
                    });
                }
            }
            // A group whose canInvite is set gets the one-to-one action word back; if the lookup
            // throws or returns null, the exception is ignored and the group word stays.
            if (conv.isGroup) {
                try {
                    GroupInfo group = ChatDatabase.instance.getGroup(conv.targetId);
                    if (group.canInvite) action = "Excluir";
                } catch (Exception ignored) { }
            }
            // The item title is the action word plus a suffix; confirming and deleting happen in
            // ConversationMenuItemListener and DeleteConfirmListener.
            menu.add(action + " conversa").setOnMenuItemClickListener(new ConversationMenuItemListener(this, action, conv));
        }
    }

    /**
     * Entry point for every search change. searchQuery is stored first so getView can highlight
     * matches. A non-empty query disables pull-to-refresh and runs the adapter filter, which
     * narrows allConversations off the main thread and publishes on it. An empty query turns
     * pull-to-refresh back on and reloads the full list from the database.
     */
    public void filterConversations(CharSequence query) {
        searchQuery = query.toString();
        if (query.length() > 0) {
            swipeRefresh.setEnabled(false);
            if(adapter!=null) {
                adapter.getFilter().filter(query);
            }
        } else {
            swipeRefresh.setEnabled(true);
            loadConversations();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_search) {
            // Sends the SEARCH_BAR_ACTIONS local broadcast with EXTRA_ACTION 1; returns false in
            // every case, so other handlers also see the item.
            Intent searchTabIntent = new Intent("SEARCH_BAR_ACTIONS");
            searchTabIntent.putExtra("EXTRA_ACTION", 1);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(searchTabIntent);
        }
        return false;
    }

    @Override
    public void filter(CharSequence query, boolean isCleared) {
        // isCleared is not used; an empty query already takes the clearing path.
        filterConversations(query);
    }

    @Override
    public void onSearchOpened() {
        // Blanks the shown rows when search opens; allConversations keeps the full set for the
        // filter.
        conversations.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSearchClosed() {
        // An empty query re-enables pull-to-refresh and reloads from the database.
        filterConversations("");
    }

    @Override
    public void clearSearch() {
        // Unlike onSearchClosed, this does not reload; the list stays empty until a load or a
        // filter runs.
        searchQuery = "";
        conversations.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTabShown() {
        // Scrolls to the top whenever the tab is shown with rows present and the list view exists.
        if (!conversations.isEmpty()) {
            if (listView != null) listView.setSelection(0);
        }
    }

    @Override
    public void onTabHidden() {
    }

    @Override
    public boolean canGoBack() {
        return false;
    }

    @Override
    public void onOnlineStateChanged(boolean online) {
    }

    @Override
    public void onConnectionChanged(boolean online, boolean supported, boolean doVibration) {
    }

    @Override
    public void onCtcpAck(Notification message) {
    }

    @Override
    public void onChatNotification(Notification message) {
        // A chat notification forces a full reload from the database rather than the debounced
        // redraw.
        if (AppContext.debugEnabled) Log.d("ConversationListFrag", "updateConversation");
        loadConversations();
    }

    @Override
    public void onFriendRelations(Notification notification) {
    }

    @Override
    public void refresh() {
        if (AppContext.debugEnabled) Log.d("ConversationListFrag", "refreshView");
        // Redraws only; rows are not reread from the database here.
        scheduleAdapterRefresh();
    }

    @Override
    public void updateMessageStatus(long sequence, int newStatus, boolean byServer) {
        if (AppContext.debugEnabled) Log.d("ConversationListFrag", "updateConversationStatus 2");
        // Updates only the first shown row whose last message has this sequence; rows hidden by a
        // search are not shown, so they are not updated. byServer is not used.
        for (Conversation conv : conversations) {
            if (conv.sequence == sequence) {
                conv.status = newStatus;
                break;
            }
        }
        scheduleAdapterRefresh();
    }

    /**
     * Binds the current conversations list to rows and supplies the search filter; it reads the
     * fragment's fields directly rather than holding its own data.
     */
    public class ConversationAdapter extends BaseAdapter implements Filterable {
        @Override
        public int getCount() {
            int count = 0;
            // Reports zero rows until onCreateView has created the list.
            if (conversations != null) count = conversations.size();
            return count;
        }

        @Override
        public Object getItem(int position) {
            // onCreateContextMenu reaches this through getItemAtPosition, so the menu acts on the
            // row as shown.
            return conversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they change whenever the list is reloaded or filtered.
            return position;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ConversationRowHolder holder;

            Conversation conv = conversations.get(position);
            // Only new rows are inflated and given a holder; recycled rows reuse the holder from
            // their tag, so every view below has to be set explicitly for both cases.
            if (convertView == null) {
                view = getActivity().getLayoutInflater()
                        .inflate(R.layout.conversation_list_row, null);

                holder = new ConversationRowHolder();
                holder.titleText = view.findViewById(R.id.listText);
                holder.subText = view.findViewById(R.id.listSubText);
                holder.timeText = view.findViewById(R.id.txt_time);
                holder.avatarImage = view.findViewById(R.id.listIcon);
                holder.badgeContainer = view.findViewById(R.id.icon_badge);
                holder.badgeCount = view.findViewById(R.id.txt_badge);
                holder.mutedIcon = view.findViewById(R.id.icon_muted);
                holder.errorIcon = view.findViewById(R.id.icon_status_error);
                holder.sendingIcon = view.findViewById(R.id.icon_status_sending);
                holder.serverReceivedIcon = view.findViewById(R.id.icon_status_srv_rcv);
                holder.clientReceivedIcon = view.findViewById(R.id.icon_status_cli_rcv);
                holder.readIcon = view.findViewById(R.id.icon_status_read);
                holder.onlineBadge = view.findViewById(R.id.img_online_badge);
                holder.headerView = view.findViewById(R.id.header);
                holder.marginView = view.findViewById(R.id.margin);
                // Unlike the other ids, the section title id comes from a different package's R
                // class.
                holder.sectionTitle = view.findViewById(tv.ip.permission.R.id.title);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ConversationRowHolder) view.getTag();
            }

            // During a search, the matching part of the name is highlighted in the accent color.
            if(searchQuery != null && !searchQuery.isEmpty()) {
                holder.titleText.setText(ChatMediaUtils.highlight(conv.getDisplayName(),
                        searchQuery, AppContext.resolveColor(getActivity(),R.color.accentColor)));
            } else {
                holder.titleText.setText(conv.getDisplayName());
            }
            holder.subText.setVisibility(View.VISIBLE);

            // media messages are shown as an icon followed by a label
            SpannableString subText;
            // The kind code picks the media label and icon for the preview. Codes 10 and 11 share
            // one label, and code 13 reuses the image icon. Every other code shows the plain text,
            // with null shown as "".
            if (conv.kind == 1) {
                Context context = getContext();
                // The two leading spaces make room for the icon: the ImageSpan covers character 0,
                // and character 1 stays as a gap before the label.
                String label = "  " + context.getString(R.string.notification_image);
                subText = new SpannableString(label);
                Drawable icon = ContextCompat.getDrawable(context, R.drawable.ic_notification_image_16dp);
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                subText.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), 0, 1,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else if (conv.kind == 2) {
                Context context = getContext();
                String label = "  " + context.getString(R.string.notification_audio);
                subText = new SpannableString(label);
                Drawable icon = ContextCompat.getDrawable(context, R.drawable.ic_notification_audio_16dp);
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                subText.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), 0, 1,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else if (conv.kind == 3) {
                Context context = getContext();
                String label = "  " + context.getString(R.string.notification_video);
                subText = new SpannableString(label);
                Drawable icon = ContextCompat.getDrawable(context, R.drawable.ic_notification_video_16dp);
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                subText.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), 0, 1,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else if (conv.kind == 4) {
                Context context = getContext();
                String label = "  " + context.getString(R.string.notification_location);
                subText = new SpannableString(label);
                Drawable icon = ContextCompat.getDrawable(context, R.drawable.ic_notification_location_16dp);
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                subText.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), 0, 1,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else if (conv.kind == 5) {
                Context context = getContext();
                String label = "  " + context.getString(R.string.notification_document);
                subText = new SpannableString(label);
                Drawable icon = ContextCompat.getDrawable(context, R.drawable.ic_notification_document_16dp);
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                subText.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), 0, 1,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else if (conv.kind == 6) {
                Context context = getContext();
                String label = "  " + context.getString(R.string.notification_contact);
                subText = new SpannableString(label);
                Drawable icon = ContextCompat.getDrawable(context, R.drawable.ic_notification_contact_16dp);
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                subText.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), 0, 1,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else if (conv.kind == 7) {
                Context context = getContext();
                String label = "  " + context.getString(R.string.notification_proposal);
                subText = new SpannableString(label);
                Drawable icon = ContextCompat.getDrawable(context, R.drawable.ic_notification_proposal_16dp);
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                subText.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), 0, 1,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else if (conv.kind == 10
                    || conv.kind == 11) {
                Context context = getContext();
                String label = "  " + context.getString(R.string.notification_input_choice);
                subText = new SpannableString(label);
                Drawable icon = ContextCompat.getDrawable(context, R.drawable.ic_question_answer_16dp);
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                subText.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), 0, 1,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else if (conv.kind == 13) {
                Context context = getContext();
                String label = "  " + context.getString(R.string.notification_sticker);
                subText = new SpannableString(label);
                Drawable icon = ContextCompat.getDrawable(context, R.drawable.ic_notification_image_16dp);
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                subText.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), 0, 1,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                String text = conv.text;
                if (text == null) text = "";
                subText = SpannableString.valueOf(text);
            }

            // Incoming group messages other than kind 9 are prefixed with the sender's nick and a
            // colon; TextUtils.concat keeps the icon span of the preview.
            if (conv.isGroup && !conv.outgoing && (conv.kind != 9)) {
                CharSequence msg = TextUtils.concat(
                        conv.nick + ": ",
                        subText);
                holder.subText.setText(msg);
            } else {
                // USER rows lose the icon span through toString and get search highlighting
                // instead; other non-prefixed rows keep the span.
                if (conv.type == Conversation.ConversationType.USER) {
                    if(searchQuery != null && !searchQuery.isEmpty()) {
                        holder.subText.setText(ChatMediaUtils.highlight(subText.toString(),
                                searchQuery, AppContext.resolveColor(getActivity(),R.color.accentColor)));
                    }else {
                        holder.subText.setText(subText.toString());
                    }
                } else {
                    holder.subText.setText(subText);
                }
            }

            // Typing and recording apply only to one-to-one rows and replace the preview text; in
            // groups, ownerRights marks kind 9 rows, which hides the status icons below.
            boolean isRecording;
            boolean isTyping;
            boolean ownerRights = false;
            // The online badge is hidden first and shown again only for a one-to-one contact
            // reported online.
            holder.onlineBadge.setVisibility(View.GONE);
            if(!conv.isGroup) {
                isTyping = app.isTyping(conv.targetId);
                isRecording = app.isRecording(conv.targetId);
                boolean isUserOnline = app.isOnline(conv.targetId);
                if (isTyping) {
                    holder.subText.setText(getString(R.string.typing));
                } else if (isRecording) {
                    holder.subText.setText(getString(R.string.recording));
                }
                if (isUserOnline) {
                    holder.onlineBadge.setVisibility(View.VISIBLE);
                }
            } else {
                isTyping = false;
                isRecording = false;
                ownerRights = (conv.kind == 9);
            }

            String format;
            // older messages show the date, newer ones only the time
            long cutoff = AppContext.startOfDay(AppContext.instance.getCutoffSetting());
            holder.timeText.setVisibility(View.VISIBLE);
            if(conv.getServerTime() < cutoff) {
                DateFormat date = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                holder.timeText.setText(date.format(conv.getServerTime()));
            } else {
                if (android.text.format.DateFormat.is24HourFormat(getContext())) {
                    format = "HH:mm";
                } else {
                    format = "hh:mm a";
                }
                holder.timeText.setText(android.text.format.DateFormat.format(format, conv.getServerTime()));
            }

            // All indicators are reset first, because a recycled row can still show icons from
            // another conversation.
            holder.badgeContainer.setVisibility(View.GONE);

            holder.mutedIcon.setVisibility(View.GONE);
            holder.errorIcon.setVisibility(View.GONE);
            holder.sendingIcon.setVisibility(View.GONE);
            holder.serverReceivedIcon.setVisibility(View.GONE);
            holder.clientReceivedIcon.setVisibility(View.GONE);
            holder.readIcon.setVisibility(View.GONE);
            // Delivery icons appear only for an outgoing last message with no typing, recording or
            // kind 9 state. Status 1 shows the error icon; any other value up to 2, including 0
            // and negatives, shows the sending icon; 3 shows server-received, 4 client-received
            // and 5 read; larger values show none.
            if (conv.outgoing && !isRecording && !isTyping && !ownerRights) {
                if (conv.status == 1) {
                    holder.errorIcon.setVisibility(View.VISIBLE);
                } else if (conv.status <= 2) {
                    holder.sendingIcon.setVisibility(View.VISIBLE);
                } else if (conv.status == 3) {
                    holder.serverReceivedIcon.setVisibility(View.VISIBLE);
                } else if (conv.status == 4) {
                    holder.clientReceivedIcon.setVisibility(View.VISIBLE);
                } else if (conv.status == 5) {
                    holder.readIcon.setVisibility(View.VISIBLE);
                }
            }

            // A negative lastReadSeq triggers a database count of pending messages, and the result
            // is written back, so later binds skip the query. The badge is capped at 99, so 150
            // pending messages show as 99.
            int count = conv.lastReadSeq;
            if (count < 0) {
                count = ChatDatabase.instance.countPendingMessagesForUser(conv.targetId);
                conv.lastReadSeq = count;
            }
            if (count > 99) count = 99;
            holder.badgeCount.setText(String.format(Locale.ENGLISH, "%d", count));
            // Net effect: kind 9 rows show the badge only for a positive count, other rows for any
            // non-zero count, and zero hides it in every case.
            if(conv.kind == 9) {
                if (count > 0) {
                    holder.badgeContainer.setVisibility(View.VISIBLE);
                }
            } else {
                holder.badgeContainer.setVisibility(View.VISIBLE);
            }
            if (count == 0) {
                holder.badgeContainer.setVisibility(View.GONE);
            }

            // USER rows never show a badge or time; other rows with no text hide the badge, time
            // and preview.
            if(conv.type == Conversation.ConversationType.USER) {
                holder.badgeContainer.setVisibility(View.GONE);
                holder.timeText.setVisibility(View.GONE);
            } else {
                if(conv.text == null || conv.text.isEmpty()) {
                    holder.badgeContainer.setVisibility(View.GONE);
                    holder.timeText.setVisibility(View.GONE);
                    holder.subText.setVisibility(View.GONE);
                }
            }

            // Archived groups get a fixed broadcast icon; other groups and users get a group or
            // person placeholder set first, then an avatar URL taken from settings. Muted groups
            // show the muted icon.
            if (conv.isGroup) {
                if (conv.isArchived) {
                    holder.avatarImage.setImageId(R.drawable.ic_broadcast_message);
                } else {
                    holder.avatarImage.setPlaceholderId(R.drawable.ic_avatar_group_56dp);
                    holder.avatarImage.setImageURI(
                            Uri.parse(AppContext.instance.settings.getGroupAvatarUrl(conv.targetId)));
                }
                if (conv.isMuted) {
                    holder.mutedIcon.setVisibility(View.VISIBLE);
                }
            } else {
                holder.avatarImage.setPlaceholderId(R.drawable.ic_avatar_person_list_56dp);
                holder.avatarImage.setImageURI(
                        Uri.parse(AppContext.instance.settings.getUserAvatarUrl(conv.targetId)));
            }

            // isPrivate marks the first row of a section. The filter sets it on the first matched
            // conversation and on the first contact row, so a search shows one header above each
            // part; the top margin is dropped at position 0.
            if (conv.isPrivate) {
                String section = "Conversas";
                if (conv.type == Conversation.ConversationType.USER) {
                    section = "Pessoas";
                }
                if (position == 0) {
                    holder.marginView.setVisibility(View.GONE);
                } else {
                    holder.marginView.setVisibility(View.VISIBLE);
                }
                holder.sectionTitle.setText(section);
                holder.headerView.setVisibility(View.VISIBLE);
                holder.headerView.setClickable(true);
            } else {
                holder.headerView.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * Created once per adapter; performFiltering runs off the main thread and publishResults
         * on it, as the Filter class arranges.
         */
        public Filter filter = new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
                // The shown list becomes the result list object itself, so the contact rows added
                // below go into that same list.
                conversations = (ArrayList<Conversation>) results.values;

                // Marking the first result gives the matched conversations their section header.
                if(conversations.size() > 0) {
                    conversations.get(0).isPrivate = true;
                }

                // The contact search runs for any non-null constraint, on the main thread, while
                // holding the ChatDatabase instance's lock.
                if(constraint != null && constraint.length() >= 0){
                    // followed contacts without an open conversation are listed after the matching conversations
                    List<User> matchedUsers = new ArrayList<>();
                    ChatDatabase db = ChatDatabase.instance;
                    // The lowercased query, wrapped in %, is bound twice to match anywhere in nick
                    // or name; SQLite's LIKE also ignores ASCII case.
                    String query = constraint.toString().toLowerCase();
                    List<User> found;
                    synchronized (db) {
                        // Selects users with following set to 1 whose chatting flag is not 1.
                        String sql = String.format("SELECT * FROM %s WHERE %s=1 AND %s<>1 AND (%s LIKE ? OR %s LIKE ?)",
                                "my_user", "following", "chatting", "nick", "name");
                        SQLiteDatabase readableDatabase = db.getReadableDatabase();
                        found = new ArrayList<>();
                        Cursor cursor = null;
                        try {
                            cursor = readableDatabase.rawQuery(sql,
                                    new String[]{"%" + query + "%", "%" + query + "%"});
                            if (cursor.moveToFirst()) {
                                do {
                                    found.add(User.fromCursor(cursor));
                                } while (cursor.moveToNext());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                    matchedUsers.addAll(found);
                    List<Conversation> conversationList = new ArrayList<>();
                    for(BaseChat user : matchedUsers) {
                        try {
                            Conversation conversation = new Conversation();
                            conversation.targetId = user.nick;
                            // With a display name, name holds that name and text holds the nick
                            // shown as the preview; without one, name is the nick, text stays
                            // null, and the preview is empty.
                            if(user.getDisplayName() != null && !user.getDisplayName().isEmpty()) {
                                conversation.name = user.getDisplayName();
                                conversation.text = user.nick;
                            } else {
                                conversation.name = user.nick;
                            }
                            conversation.type = Conversation.ConversationType.USER;
                            conversation.lastUpdate = user.lastUpdate;
                            conversation.isGroup = false;
                            conversationList.add(conversation);
                        } catch (Exception ex) { ex.printStackTrace(); }
                    }
                    // The first contact row starts the people section; contacts always come after
                    // all matched conversations.
                    if (conversationList.size() > 0) {
                        conversationList.get(0).isPrivate = true;
                        conversations.addAll(conversationList);
                    }
                }

                // The shown list counts both matched conversations and added contact rows.
                if (conversations.size() > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<Conversation> FilteredArrList = new ArrayList<>();

                // A null constraint returns the unfiltered list as it is.
                if (constraint == null || allConversations == null) {
                    results.values = allConversations;
                    results.count = allConversations.size();
                    return results;
                }

                for (int i = 0; i < allConversations.size(); i++) {
                    Conversation item = allConversations.get(i);

                    // Matching is a case-insensitive substring test: a one-to-one row matches on
                    // targetId or display name, a group only on display name. For the query "ab",
                    // a user row with targetId "xaby" matches even if its name does not.
                    boolean contactMatch = item.targetId != null &&
                            item.targetId.toLowerCase().contains(constraint.toString().toLowerCase());
                    boolean titleMatch = item.getDisplayName() != null &&
                            item.getDisplayName().toLowerCase().contains(constraint.toString().toLowerCase());
                    if ((!item.isGroup && contactMatch) || titleMatch) {
                        FilteredArrList.add(item);
                    }
                }
                // The result holds the same Conversation objects as allConversations, so a change
                // to a shown row also applies to the full list.
                results.values = FilteredArrList;
                results.count = FilteredArrList.size();

                return results;
            }
        };

        @Override
        public Filter getFilter() {
            return filter;
        }
    }
}
