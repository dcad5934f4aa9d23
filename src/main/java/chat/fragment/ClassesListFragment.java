/*
 * Shows the app's rooms as a scrolling list whose tap action depends on the list mode: open
 * ClassesActivity2, open ChatRoomActivity, or embed a RoomChatFragment in a panel over the list.
 * Rows come from app.roomCache, which is loaded page by page through app.sendRoomListRequest with
 * a LoadCallback. Searches run through app.sendRoomSearchRequest with a SearchCallback. Both
 * callbacks post task Runnables to the main thread; these write this fragment's public fields
 * (classes, lastPage, lastSearchPage, fromCache) directly and then call onClassesLoaded. Reaching
 * the bottom of a list of at least 50 rows asks for the next page. A search filters locally once
 * every room is known, and otherwise pages through server results.
 */
package chat.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import app.chat.AppContext;
import app.media.AppLog;
import app.media.Notification;
import app.channel.model.ChannelInfo;
import app.channel.model.ClassesListFilterable;
import app.ui.listeners.ChatScreenContract;

import tv.ip.my.activities.ChatRoomActivity;
import tv.ip.my.activities.ClassesActivity2;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.util.AppImageView;
import tv.ip.school.box.R;

public class ClassesListFragment extends ListenerFragment implements MyMainActivity.ListTabCallback, ClassesListFilterable, RoomChatFragment.RoomChatListener {

    private final static String TAG = "ClassesListFragment";

    /** List mode: classes, opened in {@link ClassesActivity2}. */
    private static final int LIST_CLASSES = 1;
    /** List mode: rooms, opened in {@link ChatRoomActivity}. */
    private static final int LIST_ROOM_CHAT = 2;
    /** List mode: rooms, opened in the embedded chat room panel. */
    private static final int LIST_FRIENDS = 3;

    public ListView listView;
    public View emptyListView;
    public View emptySearchListView;
    /**
     * Read in onCreate from saved state or arguments, defaulting to LIST_ROOM_CHAT; it picks the
     * row tap action and whether the TMS button shows.
     */
    public int listType;
    /**
     * Index of the last room-list page requested; refreshIfStale resets it to 0 and scrolling to
     * the bottom increments it.
     */
    public int classesPage = 0;
    public int searchPage = 0;
    /**
     * Row count at which the last paging load fired, so repeated onScroll calls at the same bottom
     * do not request the same page twice.
     */
    public int lastScrollPage = 0;
    public int lastSearchScrollPage = 0;
    /**
     * The list the adapter renders; it is reassigned to the cache's list after loads and when
     * search closes, reassigned to a filtered list, or cleared and appended to during search.
     */
    public List<ChannelInfo> classes;
    public ClassesAdapter classesAdapter;
    public ProgressBar bottomProgress;
    public View chatRoomRoot;
    public View chatRoomToolbar;
    public TextView chatRoomLabel;
    public ImageButton closeChatRoomButton;
    /**
     * When true, as when lastPage is true, filtering is done locally and scroll paging stops;
     * LoadSuccessTask sets it back to false.
     */
    public boolean fromCache = false;
    public String searchFilter = "";
    public RoomChatFragment chatRoomFragment;

    /**
     * True between onSearchOpened and onSearchClosed; it routes scroll paging to search, disables
     * swipe refresh and keeps the search menu item untouched.
     */
    public boolean searchOpen = false;
    /**
     * Set by LoadSuccessTask once the cache holds fewer rows than (page + 1) * 50; it blocks
     * loadClasses until refreshIfStale clears it.
     */
    public boolean lastPage = false;
    /**
     * When set in LIST_FRIENDS mode, onClassesLoaded opens the chat room on its own whenever
     * exactly one room is listed and none is open.
     */
    public boolean openSingleClass = false;
    /**
     * Same end marker for server search pages; filter clears it before starting a new query.
     */
    public boolean lastSearchPage = false;
    public SwipeRefreshLayout swipeRefresh;
    public MenuItem searchMenuItem;

    public ClassesListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of a list view.
     *
     * @param listType The mode for this list view. One of:<br/>
     *  {@link #LIST_CLASSES},<br/>
     *  {@link #LIST_ROOM_CHAT},<br/>
     *  {@link #LIST_FRIENDS}<br/>
     */
    public static ClassesListFragment newInstance(int listType) {
        ClassesListFragment fragment = new ClassesListFragment();
        Bundle arguments = new Bundle();
        // Stored under the key "type", which onCreate reads back when saved state does not hold
        // it.
        arguments.putInt("type", listType);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a MyMainActivity host gets this fragment as its classesList; other hosts throw
        // ClassCastException, which is ignored.
        try {
            MyMainActivity activity = (MyMainActivity) context;
            activity.classesList = this;
        } catch (ClassCastException ignored) {
        }
        
        // A ChatScreenContract host is likewise handed this fragment through onChatMarker; any
        // exception here is ignored.
        try {
            ChatScreenContract activity = (ChatScreenContract) context;
            activity.onChatMarker(this);
        } catch (Exception e) { }
   }

    //inherited
    public void filter(CharSequence filter, boolean forceGo) {
        AppLog.logDebug(TAG, "applyFilter: " + filter + ", noDelay: " + forceGo);
        // Without forceGo the call only logs and returns.
        if (!forceGo) return;
        AppLog.logDebug(TAG, "applyFilter fromCache: " + fromCache + ", lastPage: " + lastPage + ", lastPageSearch: " + lastSearchPage);
        // An empty query leaves the list blank through clearSearch rather than restoring all
        // rooms.
        if (filter.length() == 0) {
            clearSearch();
        } else {
            searchFilter = filter.toString();
            // With every room already local, topics are matched case-insensitively, so the filter
            // "Math" matches the topic "Applied mathematics".
            if (fromCache || lastPage) { //exists all items
                List<ChannelInfo> filteredList = app.roomCache.getRooms();
                List<ChannelInfo> classesByQuery = new ArrayList<>();
                for (ChannelInfo classInfo : filteredList) {
                    if (classInfo.topic.toLowerCase().contains(filter.toString().toLowerCase())) {
                        classesByQuery.add(classInfo);
                    }
                }
                // classes now points at the new result list rather than at the cache's list.
                classes = classesByQuery;
                classesAdapter.notifyDataSetChanged();
                if (classes.isEmpty()) {
                    emptySearchListView.setVisibility(View.VISIBLE);
	            } else {
                    emptySearchListView.setVisibility(View.GONE);
	            }
                // Lets onClassesLoaded auto-open a single match in LIST_FRIENDS mode.
                onClassesLoaded();
	        } else { //exists only one page of items
                // Otherwise the server search restarts at page 0; the flag and scroll marker are
                // reset first so the previous query's end state cannot block searchClasses.
                searchPage = 0;
                lastSearchScrollPage = 0;
                lastSearchPage = false;
                searchClasses(searchFilter, searchPage);
	        }
        }
    }

    //inherited
    public void clearSearch() {
        AppLog.logDebug(TAG, "clearSearch");
        // Clearing reuses the open-search state: blank query, empty list, search still open.
        onSearchOpened();
    }

    //inherited
    public void onSearchOpened() {
        AppLog.logDebug(TAG, "searchBarOpened");
        searchOpen = true;
        searchFilter = "";
        // Empties the shown list in place, so an open search starts blank until a query runs.
        classes.clear();
        classesAdapter.notifyDataSetChanged();
        emptySearchListView.setVisibility(View.GONE);
        // Pulling to refresh is off while searching; onRefresh checks searchOpen as well.
        swipeRefresh.setEnabled(false);
    }

    //inherited
    public void onSearchClosed() {
        AppLog.logDebug(TAG, "searchBarClosed");
        searchOpen = false;
        // Restores the cached rooms; onClassesLoaded then shows or hides the search menu item to
        // match.
        classes = app.roomCache.getRooms();
        classesAdapter.notifyDataSetChanged();
        emptySearchListView.setVisibility(View.GONE);
        swipeRefresh.setEnabled(true);
        onClassesLoaded();
    }

    /***** MyMainActivity.ListTabCallback interface *******************************************/

    public void onTabShown() {
    }

    public boolean canGoBack() {
        return false;
    }

    // inherited
    public void onTabHidden() {
        AppLog.logDebug(TAG, "onSelected");
    }

    // inherited
    public void refresh() {
        AppLog.logDebug(TAG, "refreshView");
    }

    /***** Fragment lifecycle ************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (AppContext.debugEnabled) Log.d(TAG, "onCreate");
        // Saved state takes precedence over the arguments, and both fall back to LIST_ROOM_CHAT.
        listType = LIST_ROOM_CHAT;
        if (savedInstanceState != null && savedInstanceState.containsKey("type")) {
            listType = savedInstanceState.getInt("type", LIST_ROOM_CHAT);
        } else if (getArguments() != null) {
            listType = getArguments().getInt("type", LIST_ROOM_CHAT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (AppContext.debugEnabled) Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_classes_list, container, false);
        listView = view.findViewById(R.id.list_view);
        emptyListView = view.findViewById(R.id.empty_list_view);
        // Shown from the start; only LoadSuccessTask hides it, after a result that is not empty.
        emptyListView.setVisibility(View.VISIBLE);
        emptySearchListView = view.findViewById(R.id.empty_search_list_view);
        emptySearchListView.setVisibility(View.GONE);
        chatRoomRoot = view.findViewById(R.id.fragment_chat_room_root);
        chatRoomToolbar = view.findViewById(R.id.fragment_chat_room_toolbar);
        chatRoomLabel = view.findViewById(R.id.fragment_chat_room_toolbar_label);
        AppImageView chatRoomIcon = view.findViewById(R.id.fragment_chat_room_toolbar_icon);
        closeChatRoomButton = view.findViewById(R.id.btn_close_chat_room_fragment);
        bottomProgress = view.findViewById(R.id.progress_bottom);
        // The embedded chat panel stays hidden until showChatRoom opens a room.
        chatRoomRoot.setVisibility(View.GONE);
        closeChatRoomButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeChatRoom();
            }
        });
        // Starts empty so the adapter and onCreateOptionsMenu have a list before the first load.
        classes = new ArrayList<>();
        classesAdapter = new ClassesAdapter();
        listView.setAdapter(classesAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes classes, the same list the adapter reads; the two activity
                // modes pass channel.name as EXTRA_CHANNEL, while LIST_FRIENDS embeds the room
                // instead.
                ChannelInfo channel = classes.get(position);
                if (LIST_CLASSES == listType) {
                    Intent intent = new Intent(getContext(), ClassesActivity2.class);
                    intent.putExtra("EXTRA_CHANNEL", channel.name);
                    startActivity(intent);
                } else if (LIST_ROOM_CHAT == listType) {
                    Intent intent = new Intent(getContext(), ChatRoomActivity.class);
                    intent.putExtra("EXTRA_CHANNEL", channel.name);
                    startActivity(intent);
                } else if (LIST_FRIENDS == listType) {
                    showChatRoom(channel);
                }
            }
        });
        swipeRefresh = view.findViewById(R.id.swipeContainer);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // While searching, a pull only stops the spinner; otherwise refreshIfStale may
                // reload from page 0.
                if (searchOpen) {
	                swipeRefresh.setRefreshing(false);
	            } else {
		            refreshIfStale();
	            }
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.accentColor);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	            // No paging once all rooms are local.
	            if (fromCache || lastPage) return;
	            if (searchOpen) {
		            if (lastSearchPage) return;
		            // page is one past the last visible row, so page == totalItemCount means the
		            // bottom is on screen. Example: first 40, visible 10, total 50 gives 50, which
		            // is at least 50 and differs from a marker of 0, so search page 1 is requested
		            // and the marker becomes 50, and later scroll events at 50 rows do nothing.
		            int page = firstVisibleItem + visibleItemCount;
		            if ((page == totalItemCount) && (totalItemCount >= 50) && (lastSearchScrollPage != page)) {
			            lastSearchScrollPage = page;
			            searchClasses(searchFilter, ++searchPage);
			            bottomProgress.setVisibility(View.VISIBLE);
			            // Adds 60 dp of bottom padding, converted to pixels, so the last row is
			            // not hidden behind bottomProgress.
			            listView.setPadding(0, 0, 0, (int) (60 * getResources().getDisplayMetrics().density));
		            }
		            // Returning here keeps room-list paging from running during a search.
		            return;
	            }
	            int page = firstVisibleItem + visibleItemCount;
	            // Same bottom test as above, applied to room-list pages.
	            if ((page == totalItemCount) && (totalItemCount >= 50) && (lastScrollPage != page)) {
		            lastScrollPage = page;
		            loadClasses(++classesPage);
		            bottomProgress.setVisibility(View.VISIBLE);
		            listView.setPadding(0, 0, 0, (int) (60 * getResources().getDisplayMetrics().density));
	            }
            }
        });
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        AppLog.logDebug(TAG, "onResume()");
        if (!searchOpen) {
            AppLog.logDebug(TAG, "loadClassesFromCache");
            // The cache load is posted, so it runs after onResume returns, while refreshIfStale
            // runs at once; both are skipped while a search is open.
            new Handler(Looper.getMainLooper()).post(new ClassesCacheLoader(this));
            refreshIfStale();
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        if (AppContext.debugEnabled) Log.d(TAG, "onDetach");
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (AppContext.debugEnabled) Log.d(TAG, "onDestroy");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_conversation_list_fragment, menu);
        searchMenuItem = menu.findItem(R.id.menu_search);
        // The search item is offered only when not searching and there are rows; onClassesLoaded
        // keeps it in step later.
        if (!searchOpen && classes.size() > 0) {
            searchMenuItem.setVisible(true);
        } else {
            searchMenuItem.setVisible(false);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_search) {
            // Opening search is sent as a local broadcast "SEARCH_BAR_ACTIONS" with EXTRA_ACTION
            // 1; returning false lets normal menu handling continue.
            Intent intent = new Intent("SEARCH_BAR_ACTIONS");
            intent.putExtra("EXTRA_ACTION", 1);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	    }
		
        return false;
    }
    
    /*************************** Inner classes *********************************************************/

    public class ClassesAdapter extends BaseAdapter {

        public int getCount() {
            // A null list counts as zero rows.
            return classes != null ? classes.size() : 0;
        }

        public Object getItem(int position) {
            return classes.get(position);
        }

        public long getItemId(int position) {
            // Row id is just the position.
            return position;
        }

        @SuppressLint("DefaultLocale")
        public View getView(int position, View convertView, ViewGroup parent) {
            final ChannelInfo channel = classes.get(position);
            ViewHolder holder;

            // New rows get a ViewHolder stored as the view tag; recycled rows reuse it.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.room_list_row, null);

                holder = new ViewHolder();
                holder.titleText = convertView.findViewById(R.id.listText);
                holder.subtitleText = convertView.findViewById(R.id.listSubText);
                holder.iconView = convertView.findViewById(R.id.listIcon);
                holder.tmsButton = convertView.findViewById(R.id.btn_tms);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.titleText.setText(channel.topic);
            holder.subtitleText.setVisibility(View.GONE);

            // The TMS button shows only in LIST_CLASSES mode when a tmsUrl is set; its listener is
            // set again on every bind so it opens this row's channel with EXTRA_OPEN_TMS_FULL.
            if (LIST_CLASSES == listType && app.settings.tmsUrl != null) {
                holder.tmsButton.setVisibility(View.VISIBLE);
                holder.tmsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), ClassesActivity2.class);
                        intent.putExtra("EXTRA_CHANNEL", channel.name);
                        intent.putExtra("EXTRA_OPEN_TMS_FULL", true);
                        startActivity(intent);
                    }
                });
                // Unfocusable, so the button inside the row does not stop the ListView's row
                // click.
                holder.tmsButton.setFocusable(false);
            } else {
                // Hidden explicitly because a recycled row may have shown it.
                holder.tmsButton.setVisibility(View.GONE);
            }

            holder.iconView.setImageId(R.drawable.classes_avatar);

            return convertView;
        }
    }

    /**
     * Caches one row's subviews, kept as the row view's tag.
     */
    public static class ViewHolder {
        public TextView titleText;
        public TextView subtitleText;
        public AppImageView iconView;
        public ImageButton tmsButton;
    }

    //
    // support class for chat rooms
    //

    public final void showChatRoom(ChannelInfo channel) {
        // Nothing happens without a live activity.
        if (getActivity() == null || getActivity().isFinishing()) return;

        chatRoomRoot.setVisibility(View.VISIBLE);
        // This fragment becomes the new room fragment's listener.
        chatRoomFragment = RoomChatFragment.newInstance(2, channel.name);
        chatRoomFragment.listener = this;
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // replace swaps out any room already in the container, so only one is embedded at a time.
        transaction.replace(R.id.fragment_chat_room_container, chatRoomFragment);
        transaction.commit();

        chatRoomToolbar.setVisibility(View.VISIBLE);
        chatRoomLabel.setText(channel.topic);
        // The close button is hidden when only one room is listed, so that room stays open.
        if (classes.size() > 1) {
            closeChatRoomButton.setVisibility(View.VISIBLE);
        } else {
            closeChatRoomButton.setVisibility(View.GONE);
        }
    }

    public void closeChatRoom() {
        try {
            // Does nothing when no room is open or the activity is gone; any exception is ignored.
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (chatRoomFragment != null) {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.remove(chatRoomFragment);
                    transaction.commit();
                    chatRoomRoot.setVisibility(View.GONE);
                    // Clearing the reference lets onClassesLoaded auto-open a room again.
                    chatRoomFragment = null;
                }
            }
        } catch (Exception ignored) {}
    }

    //inherited
    public void onChatNotification(Notification notif) {
        //do nothing
    }

    //inherited
    public void onCtcpAck(Notification notif) {
        //do nothing
    }

    public void onFriendRelations(Notification notif) { }

	public void updateMessageStatus(long offset, int state, boolean sync) { }

    public void onOnlineStateChanged(boolean isOnline) {

    }

    public void onConnectionChanged(boolean connected, boolean raiseEvents, boolean updateRooster) {
        //do nothing
    }

    //
    // loading
    //

    public final void loadClasses(final int page) {
        AppLog.logDebug(TAG, "loadClasses: page: " + page);
        // No request once the last page is known; the callback carries page so LoadSuccessTask can
        // tell a refill from an append.
        if (lastPage) {
            AppLog.logDebug(TAG, "loadClasses: is last page :: NOT load");
	        return;
        }
        swipeRefresh.setRefreshing(true);

        app.sendRoomListRequest(page, new LoadCallback(this, page));
    }

    public final void refreshIfStale() {
        // The cache decides whether new data may be requested; if not, the spinner is stopped,
        // since a pull may have started it.
        boolean shouldUpdate = app.roomCache.canRequestNewData();
        if (!shouldUpdate) {
	        swipeRefresh.setRefreshing(false);
            return;
        }
        // Restarts paging at page 0 and clears lastPage so loadClasses is not blocked.
        classesPage = 0;
        lastScrollPage = 0;
        lastPage = false;
        loadClasses(classesPage);
    }

    /**
     * This runs on the UI-thread.
     */
    public final void onClassesLoaded() {
        if (AppContext.debugEnabled) {
            AppLog.logDebug(TAG, "onClassesLoaded()");
            AppLog.logDebug(TAG, "getClassesList: classesList.size(): " + classes.size());
            for (ChannelInfo channelInfo : classes) {
                AppLog.logDebug(TAG, "onClassesLoaded: after load: " + channelInfo.topic);
            }
        }
        
        if (openSingleClass && LIST_FRIENDS == listType) {
            if (chatRoomFragment == null && classes.size() == 1) {
	            // The field may hold search results, so the single shown room is the one opened.
	            showChatRoom(classes.get(0));
	        }
        }
        
        // Keeps the search item in step with whether rows exist, except while searching.
        if (!searchOpen && searchMenuItem != null) {
            if (classes.size() > 0) {
                searchMenuItem.setVisible(true);
            } else {
                searchMenuItem.setVisible(false);
            }
        }
    }

    public final void searchClasses(String filter, int page) {
        AppLog.logDebug(TAG, "searchClassesFromServices: page: " + page + ", filter: " + filter);
        // No request past the last search page; SearchCallback keeps the filter and page for the
        // result tasks.
        if (lastSearchPage) {
            AppLog.logDebug(TAG, "searchClassesFromServices: is last page :: NOT load");
	        return;
        }
        swipeRefresh.setRefreshing(true);

        app.sendRoomSearchRequest(page, filter, new SearchCallback(this, filter, page));
    }


}
