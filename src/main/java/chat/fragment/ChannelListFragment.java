/*
 * Shows chat channels in a grid, with a horizontal category strip, a category filter header and
 * search. Channel rows come from the shared controller's state: getSortedChannels copies and sorts
 * them, the leading run of tagged entries sets the column count, and markSectionHeaders flags
 * where each kind starts. Refresh requests go through app, and results come back through
 * onConnectionChanged or onOnlineStateChanged, which rebuild channelList. Adapter notifications
 * are posted to mainHandler and put off while a layout pass is running. Opening search saves the
 * visible rows in channelListBackup, and closing search restores them.
 */
package chat.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.ui.listeners.BaseActivity2;
import app.chat.AppContext;
import app.client.core.controller.ChannelBackup;
import app.client.core.controller.ChannelListController;
import app.client.core.controller.ChannelListState;
import app.database.ChatDatabase;
import app.channel.category.CategoryAdapter;
import app.channel.model.CallInvite;
import app.channel.model.ChannelEntry;
import app.chat.attachment.ChatCategory;
import app.media.AppLog;
import app.media.Notification;
import shared.chat.util.media.ChatMediaUtils;
import tv.ip.my.activities.FavoriteChannelsActivity;
import tv.ip.my.activities.MyChannelCategoryFilterActivity;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.util.AppImageView;
import tv.ip.school.box.R;

/**
 * Receives MyMainActivity's list tab callbacks and registers itself with a BaseActivity2 host in
 * onAttach. View fields stay null until onCreateView assigns them, so methods that touch views
 * assume the view has been created.
 */
public class ChannelListFragment extends ListenerFragment implements MyMainActivity.ListTabCallback {

    /**
     * Starting value of scrollTo in scrollCategoryTo; every path that reaches the scroll call
     * overwrites it.
     */
    public static final int INITIAL_POSITION = 0;

    public SwipeRefreshLayout swipeRefresh;
    public RecyclerView categoryRecycler;
    public RecyclerView channelRecycler;
    public ImageButton closeCategoryButton;
    public GridLayoutManager gridLayoutManager;
    public View categorySelector;
    public TextView categoryNameText;
    public View emptyView;
    public RecyclerView.Adapter categoryAdapter;
    public RecyclerView.Adapter channelAdapter;
    public RecyclerView.OnScrollListener scrollListener;
    public LinearLayoutManager categoryLayoutManager;
    public Handler mainHandler;
    /**
     * Set when a non-empty category comes back from the filter activity; loadChannelList and
     * onSearchClosed then show the header and hide the strip.
     */
    public boolean categoryFilterActive = false;
    /**
     * Set in onSearchOpened and cleared in onSearchClosed; while it is set and the query is empty,
     * loadChannelList does nothing.
     */
    public boolean searchActive = false;
    /**
     * Passed to CategoryAdapter in onCreateView and afterwards only refilled in place (clear then
     * addAll) from app.getCategories(); the field itself is never reassigned.
     */
    public List<ChatCategory> categories = new ArrayList<>();
    public Handler loadHandler;
    public Runnable loadRunnable;
    /**
     * Null until onCreateView creates it. loadChannelList and onConnectionChanged replace it with
     * a new sorted list, and other methods clear or refill it in place; the adapter reads the
     * field on every call, so it sees a replacement.
     */
    public List<ChannelEntry> channelList;
    /**
     * Snapshot of app.currentCategory taken when the filter activity opens; the close button on
     * the category header restores it.
     */
    public String selectedCategory = "";
    public Handler retryHandler;
    public Runnable retryRunnable;
    /**
     * Increased on each retryRunnable run; loadChannelList stops scheduling retries once it
     * reaches 6.
     */
    public int retryCount = 0;
    /**
     * Read from the IS_FAVORITE argument; the only effect in this class is starting the swipe
     * spinner in onCreateView.
     */
    public boolean favoriteOnly = false;
    /**
     * Index of the last row that triggered the end-of-list step in onBindViewHolder. Resetting it
     * to 0 lets that same last row trigger the step again.
     */
    public int pagingPosition = 0;
    public Menu optionsMenu = null;
    /**
     * Holds the rows that were visible when search opened, so onSearchClosed can put them back
     * without reloading.
     */
    public List<ChannelEntry> channelListBackup = new ArrayList<>();
    /**
     * True when the category strip holds 3 or fewer entries; while it is set, showCategorySelector
     * does nothing.
     */
    public boolean fewChannels = false;
    /**
     * Number of grid columns, 1 or 2, set by updateSpanCount and also read by the span lookup and
     * the adapter.
     */
    public int spanCount = 1;
    public ProgressBar bottomProgress;
    public View categoryHeader;
    public ChannelListController channelListController;
    /**
     * Set when searchRunnable starts a search and cleared in onChannelListLoaded; while it is set,
     * binding the last row does not run the end-of-list step.
     */
    public boolean listLoading = false;
    /**
     * Pixel size of the featured image on card rows. It is computed in onCreateView and again
     * whenever updateSpanCount runs.
     */
    public int cardHeight;
    public int cardWidth;
    public String searchQuery = "";
    /**
     * Created during field initialisation, so it is bound to the looper of the thread that
     * constructs the fragment.
     */
    public Handler searchHandler = new Handler();
    /**
     * Posted by filter. It resets paging and, when app.needsSearch accepts the query, turns the
     * spinner on and rebuilds the list from controller state without scrolling
     * (onConnectionChanged(true, true, false)), then marks a load as running.
     */
    public Runnable searchRunnable = new Runnable() {
        @Override public void run() {
            pagingPosition = 0;
            if (app.needsSearch(searchQuery, "search")) {
                onConnectionChanged(true, true, false);
                listLoading = true;
            }
        }
    };

    /**
     * Registered in onCreate for the local OPEN_CHANNEL_CATEGORY_FILTER_ACTIVITY broadcast. It
     * remembers the current category, then opens the filter activity with request code 100, which
     * onActivityResult handles.
     */
    public BroadcastReceiver categoryReceiver = new BroadcastReceiver() {
        @Override public void onReceive(
            Context context,
            Intent intent
        ) {
            selectedCategory = app.currentCategory;
            final Intent activity =
                new Intent(getContext(), MyChannelCategoryFilterActivity.class);
            startActivityForResult(activity, 100, null);
        }
    };

    /**
     * Empties the query and the visible rows, then cancels a searchRunnable that was posted but
     * has not run yet.
     */
    @Override public void clearSearch() {
        searchQuery = "";
        channelList.clear();
        notifyAdapterWhenIdle(mainHandler, channelRecycler, channelAdapter);
        searchHandler.removeCallbacks(searchRunnable);
    }

    /**
     * Handles only request code 100 with RESULT_OK. resetCategoryView first clears the rows and
     * header; an empty app.currentCategory then means the filter was cleared, and anything else
     * shows the header with that category's name.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            resetCategoryView();
            if (!app.currentCategory.isEmpty()) {
                categoryHeader.setVisibility(View.VISIBLE);
                hideCategorySelector();
                categoryFilterActive = true;
                categoryNameText.setText(app.getCurrentCategory().getDisplayName(getContext()));
            } else {
                categoryHeader.setVisibility(View.GONE);
                if (categorySelector.isEnabled()) {
                    showCategorySelector();
                }
                categoryFilterActive = false;
            }
        }
    }

    /**
     * The host must be a BaseActivity2 to receive onChannelListAttached. Any other host only
     * prints the ClassCastException, and the fragment carries on unregistered.
     */
    @Override public void onAttach(Context context) {
        super.onAttach(context);
        if (AppContext.debugEnabled) {
            Log.d("ChannelListFragment", "onAttach");
        }
        try {
            final BaseActivity2 activity = (BaseActivity2) context;
            activity.onChannelListAttached(this);
        } catch (final ClassCastException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Moves the current rows into the backup and shows an empty list until results arrive. Setting
     * the category to "search" is what onResume checks to skip a refresh while the query is empty.
     */
    @Override public void onSearchOpened() {
        searchActive = true;
        channelListBackup.clear();
        channelListBackup.addAll(channelList);
        channelList.clear();
        notifyAdapterWhenIdle(mainHandler, channelRecycler, channelAdapter);
        hideCategorySelector();
        categoryHeader.setVisibility(View.GONE);
        app.setCategory("search");
    }

    /**
     * Creates the handlers and runnables that onResume and loadChannelList use later, so it must
     * run first. mainHandler is only created when an activity is present; without it,
     * notifyAdapterWhenIdle skips every adapter notification.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (AppContext.debugEnabled) {
            Log.d("ChannelListFragment", "onCreate");
        }
        final Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("IS_FAVORITE")) {
            favoriteOnly = arguments.getBoolean("IS_FAVORITE");
        } else {
            favoriteOnly = false;
        }
        channelListController = app.channelListController;
        LocalBroadcastManager
            .getInstance(getContext())
            .registerReceiver(categoryReceiver,
                new IntentFilter("OPEN_CHANNEL_CATEGORY_FILTER_ACTIVITY"));
        loadHandler = new Handler();
        // Polls every 300 ms until app reports more than 2 categories, then copies them and calls
        // reloadCategories. Each run also updates fewChannels: for example, 3 copied categories
        // hide the strip, and 5 show it again if it was hidden.
        loadRunnable = new Runnable() {
            @Override public void run() {
                // Drops any other pending run, so at most one poll is queued at a time.
                loadHandler.removeCallbacks(loadRunnable);
                if (app.getCategories().size() > 2) {
                    categories.clear();
                    categories.addAll(app.getCategories());
                    notifyAdapterWhenIdle(mainHandler, categoryRecycler, categoryAdapter);
                    app.reloadCategories();
                } else {
                    loadHandler.postDelayed(loadRunnable, 300);
                }
                if (categories.size() <= 3) {
                    fewChannels = true;
                    hideCategorySelector();
                } else if (fewChannels) {
                    fewChannels = false;
                    showCategorySelector();
                }
            }
        };
        if (getActivity() != null) {
            mainHandler = new Handler(getActivity().getMainLooper());
        }
        searchQuery = "";
        app.searchText = "";
        // Restores the saved category, falling back to defaultCategory when none is saved, the
        // name is unknown, or the category is not checked.
        String category = app.settings.lastCategory;
        if (category == null) {
            category = app.defaultCategory;
        } else {
            final ChatCategory chatCategory = app.getCategory(category);
            if (chatCategory == null || !chatCategory.checked) {
                category = app.defaultCategory;
            }
        }
        app.setCategory(category);
        // retryRunnable reloads categories and counts attempts; loadChannelList posts it 10 s
        // after finding the list empty.
        retryHandler = new Handler(app.context.getMainLooper());
        retryRunnable = new Runnable() {
            @Override public void run() {
                if (AppContext.debugEnabled) {
                    Log.d("CHANNELLISTLOG",
                        "retryLoadChannelRunnable.run - retryCount: " + retryCount);
                }
                app.reloadCategories();
                retryCount++;
            }
        };
    }

    /**
     * Scrolls back to the top only when there are rows and the recycler view exists.
     */
    @Override public void onTabShown() {
        AppLog.log("HANNELLISTLOG", "scrollTop");
        if (channelList != null && !channelList.isEmpty() && channelRecycler != null) {
            channelRecycler.scrollToPosition(0);
        }
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_channel_list_fragment, menu);
        // The refresh action is made visible only in sat-optimized mode.
        if (app.settings.isSatOptimized()) {
            menu.findItem(R.id.menu_refresh).setVisible(true);
        }
        if (app.settings.isTvTuner | true) {
            menu.findItem(R.id.menu_search).setVisible(false);
        }
        // Kept so onResume can toggle the refresh item. While it is still null, findItem throws,
        // and onResume's empty catch blocks absorb the exception.
        optionsMenu = menu;
    }

    /**
     * Clears listLoading so the end-of-list step can fire again, rebuilds the rows from controller
     * state, and scrolls to the top on request.
     */
    public final void onChannelListLoaded(boolean scrollTop) {
        AppLog.log("HANNELLISTLOG", "channelListLoaded: scrollTop: " + scrollTop);
        listLoading = false;
        loadChannelList();
        if (scrollTop && !channelList.isEmpty() && channelRecycler != null) {
            channelRecycler.scrollToPosition(0);
        }
    }

    /**
     * Creates all views and adapters, plus the scroll listener that onResume attaches. It also
     * sets the initial card size from the current spanCount.
     */
    @Override public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        if (AppContext.debugEnabled) {
            Log.d("ChannelListFragment", "onCreateView");
        }
        final View result =
            inflater.inflate(R.layout.fragment_channel_list, container, false);
        channelRecycler = result.findViewById(R.id.list_view);
        bottomProgress = result.findViewById(R.id.progress_bottom);
        swipeRefresh = result.findViewById(R.id.swipeContainer);
        // Pull-to-refresh resets paging and asks the controller to load the current category. The
        // spinner stops at once when app.requestRefresh returns false.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                pagingPosition = 0;
                app.channelListController.loadCategory(app.currentCategory);
                if (!app.requestRefresh(searchQuery)) {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
        categoryLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        categoryRecycler = result.findViewById(R.id.category_recycler);
        categoryAdapter = new CategoryAdapter(getContext(), categories);
        categoryRecycler.setAdapter(categoryAdapter);
        categoryRecycler.setLayoutManager(categoryLayoutManager);
        categoryHeader = result.findViewById(R.id.category_header);
        categorySelector = result.findViewById(R.id.category_selector);
        closeCategoryButton = result.findViewById(R.id.btn_category_close);
        categoryNameText = result.findViewById(R.id.txt_category_name);
        // Restores the category saved when the filter activity opened, scrolls the strip to it,
        // clears the rows and header, and shows the spinner if app.requestRefresh accepts the
        // refresh.
        closeCategoryButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                app.setCategory(selectedCategory);
                scrollCategoryTo(app.getCurrentIndex());
                resetCategoryView();
                if (app.requestRefresh(searchQuery)) {
                    swipeRefresh.setRefreshing(true);
                }
                notifyAdapterWhenIdle(mainHandler, categoryRecycler, categoryAdapter);
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.accentColor);
        channelList = new ArrayList<>();
        gridLayoutManager = new GridLayoutManager(getContext(), spanCount);
        // View type 0 (simple row) fills the whole row and type 1 (card) takes one column. With
        // spanCount 2, cards sit two per row while simple rows stay full width.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override public int getSpanSize(int position) {
                switch (channelAdapter.getItemViewType(position)) {
                    case 0:
                        return spanCount;
                    case 1:
                        return 1;
                    default:
                        return -1;
                }
            }
        });
        channelRecycler.setLayoutManager(gridLayoutManager);
        channelAdapter = new ChannelAdapter();
        channelRecycler.setAdapter(channelAdapter);
        channelRecycler.setNestedScrollingEnabled(false);
        // Saves the first visible position in controller state once scrolling stops. onResume
        // attaches it and onPause removes it; onConnectionChanged restores the saved position when
        // asked to scroll.
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    channelListController.getState().scrollPosition =
                        gridLayoutManager.findFirstVisibleItemPosition();
                }
            }
        };
        if (favoriteOnly) {
            swipeRefresh.setRefreshing(true);
        }
        // Card width is the screen width minus twice card_margin, split across the columns, and
        // height is width / 3.2143. Example: 1080 px wide with a 16 px margin gives 1048 x 326 for
        // one column and 524 x 163 for two.
        final Resources resources = getResources();
        float margin = resources.getDimension(R.dimen.card_margin);
        margin = margin * 2;
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        final float tentativeCardWidth = ((float) metrics.widthPixels - margin) / spanCount;
        cardHeight = Math.round(tentativeCardWidth / 3.2143f);
        cardWidth = Math.round(tentativeCardWidth);
        emptyView = result.findViewById(R.id.empty_channel_list);
        return result;
    }

    /**
     * Clears the rows, the bottom spinner and the header. The strip comes back only if it is
     * enabled (onResume disables it in sat-optimized mode) and fewChannels is false.
     */
    public void resetCategoryView() {
        channelList.clear();
        bottomProgress.setVisibility(View.GONE);
        categoryHeader.setVisibility(View.GONE);
        if (categorySelector.isEnabled()) {
            showCategorySelector();
        }
        categoryFilterActive = false;
        notifyAdapterWhenIdle(mainHandler, channelRecycler, channelAdapter);
    }

    /**
     * isLoading drives the swipe spinner. When changed is true, the rows are rebuilt from
     * controller state; scrollTop restores the saved state.scrollPosition, not position 0. Any
     * exception is printed and swallowed, leaving the previous rows in place.
     */
    @Override public void onConnectionChanged(boolean isLoading,
                                              boolean changed,
                                              boolean scrollTop) {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(isLoading);
        }
        if (changed) {
            final ChannelListState state = channelListController.getState();
            try {
                channelList = getSortedChannels();
                // Count the leading entries that carry a featured image
                int recentRecommended = 0;
                // Stops at the first untagged entry, so only a leading run counts: tags on entries
                // 0, 1 and 3 but not 2 give 2.
                for (final ChannelEntry entry : channelList) {
                    if (entry.tags == null || entry.tags.isEmpty()) {
                        break;
                    }
                    recentRecommended++;
                }
                updateSpanCount(recentRecommended);
                markSectionHeaders();
                notifyAdapterWhenIdle(mainHandler, channelRecycler, channelAdapter);
                if (scrollTop) {
                    AppLog.log("CHANNELLISTLOG",
                        "applyRefreshing: scrollToPosition->" + state.scrollPosition);
                    channelRecycler.scrollToPosition(state.scrollPosition);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sorts a copy, so the controller's own list keeps its order, and returns a further copy. The
     * order comes from ChannelEntry's natural ordering.
     */
    public final List<ChannelEntry> getSortedChannels() {
        final ChannelListState state = channelListController.getState();
        List<ChannelEntry> channels = new ArrayList<>(state.channels);
        Collections.sort(channels);
        return new ArrayList<>(channels);
    }

    public final void hideCategorySelector() {
        categorySelector.setVisibility(View.GONE);
    }

    /**
     * Returns early while search is open with no query, so the cleared search view stays empty.
     * Otherwise it rebuilds the rows, column count and section flags, stops the spinner, handles
     * an empty result and syncs the header with the category strip.
     */
    public final void loadChannelList() {
        if (searchActive && searchQuery.isEmpty()) {
            return;
        }
        try {
            channelList = getSortedChannels();
            int visibleItemsWithHeader = 0;
            for (ChannelEntry recentRecommended : channelList) {
                if (recentRecommended.tags != null &&
                    !recentRecommended.tags.isEmpty()) {
                    visibleItemsWithHeader++;
                } else {
                    break;
                }
            }
            updateSpanCount(visibleItemsWithHeader);
            markSectionHeaders();
            notifyAdapterWhenIdle(mainHandler, channelRecycler, channelAdapter);
            swipeRefresh.setRefreshing(false);
            // Any pending retry is removed before one may be posted again, so at most one retry is
            // queued.
            retryHandler.removeCallbacks(retryRunnable);
            if (AppContext.debugEnabled) {
                Log.d("CHANNELLISTLOG", "loadChannelList - retryCount: " + retryCount +
                    ", channelList.size(): " + channelList.size() +
                    ", channelListController.isChannelBackupEmpty(): " +
                    ChannelBackup.entries.isEmpty());
            }
            // An empty list shows the empty view and retries after 10 s, but only while fewer than
            // 6 retries have run and ChannelBackup.entries is empty. From the sixth retry on, an
            // empty list shows the empty swipe container instead.
            if (channelList.size() == 0 && retryCount < 6 &&
                ChannelBackup.entries.isEmpty()) {
                swipeRefresh.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                retryHandler.postDelayed(retryRunnable, 10000L);
            } else {
                swipeRefresh.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
            // Left unchanged in search mode, because onSearchOpened already hid both the header
            // and the strip.
            if (!searchActive) {
                if (categoryFilterActive) {
                    categoryHeader.setVisibility(View.VISIBLE);
                    hideCategorySelector();
                    categoryNameText.setText(app.getCurrentCategory().getDisplayName(getContext()));
                } else {
                    categoryHeader.setVisibility(View.GONE);
                    if (categorySelector.isEnabled()) {
                        showCategorySelector();
                    }
                }
            }
            bottomProgress.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Can be called from any thread. View work runs on the main thread, either directly or through
     * runOnUiThread, and nothing happens once the fragment is detached.
     */
    @Override public void onOnlineStateChanged(boolean scrollTop) {
        if (getActivity() == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            onChannelListLoaded(scrollTop);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                    onChannelListLoaded(scrollTop);
                }
            });
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Matches the registration made in onCreate.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(categoryReceiver);
    }

    /**
     * Chat, friend and CTCP notifications are not used by this list; these overrides do nothing.
     */
    @Override public void onChatNotification(Notification notification) {
    }

    @Override public void onFriendRelations(Notification notification) {
    }

    @Override public void onCtcpAck(Notification notification) {
    }

    // Re-posts itself until the recycler view has finished its layout pass
    public void notifyAdapterWhenIdle(
        final Handler handler,
        final RecyclerView recyclerView,
        final RecyclerView.Adapter adapter
    ) {
        // A null handler, which happens when no activity existed in onCreate, skips the
        // notification entirely.
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override public void run() {
                // RecyclerView throws IllegalStateException if notifyDataSetChanged is called
                // during a layout pass, so the call is re-posted until that pass ends.
                if (recyclerView.isComputingLayout()) {
                    notifyAdapterWhenIdle(handler, recyclerView, adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Scrolls the strip so the given index becomes visible, retrying every 100 ms while no item is
     * fully laid out (an edge of -1). Example with left 8, right 12 (4 visible) and 20 items:
     * position 10 is inside the range and does nothing, 5 scrolls to 3, 1 scrolls to 0, and 14
     * scrolls to 16.
     */
    public final void scrollCategoryTo(final int position) {
        if (categoryLayoutManager == null) {
            return;
        }
        final int left = categoryLayoutManager.findFirstCompletelyVisibleItemPosition();
        final int right = categoryLayoutManager.findLastCompletelyVisibleItemPosition();
        if (mainHandler != null && (left == -1 || right == -1)) {
            mainHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    scrollCategoryTo(position);
                }
            }, 100);
            return;
        }
        int visibleItems = right - left;
        final int totalItems = categoryLayoutManager.getItemCount();
        int scrollTo = INITIAL_POSITION;
        if (position > left && position < right) {
            return;
        } else {
            if (position < visibleItems) {
                scrollTo = 0;
            } else {
                if (position > totalItems - (visibleItems / 2)) {
                    scrollTo = totalItems;
                } else {
                    if (position <= left) {
                        scrollTo = position - (visibleItems / 2);
                    } else {
                        scrollTo = position + (visibleItems / 2);
                    }
                }
            }
        }
        // A layout pass is running, so the same decision is re-run later. Exceptions from the
        // smooth scroll are ignored.
        if (categoryRecycler != null && categoryRecycler.isComputingLayout()) {
            mainHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    scrollCategoryTo(position);
                }
            }, 100);
            return;
        }
        try {
            if (categoryRecycler != null) {
                categoryRecycler.smoothScrollToPosition(scrollTo);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Inside a specific category, the column count is the leading tagged-entry count clamped to
     * 1..2 (0 gives 1, 5 gives 2). The all-category views always use 1. The card size is then
     * recomputed with the same formula as onCreateView. Exceptions are swallowed, for example from
     * getResources while the fragment is detached.
     */
    public final void updateSpanCount(int visibleItemsWithHeader) {
        try {
            if (!app.currentCategory.equalsIgnoreCase(app.allCategory) &&
                !app.currentCategory.equalsIgnoreCase("all_cats")) {
                spanCount = Math.min(visibleItemsWithHeader, 2);
                spanCount = Math.max(spanCount, 1);
            } else {
                spanCount = 1;
            }
            gridLayoutManager.setSpanCount(spanCount);
            final Resources resources = getResources();
            float margin = resources.getDimension(R.dimen.card_margin);
            margin = margin * 2;
            final DisplayMetrics metrics = resources.getDisplayMetrics();
            final float tentativeCardWidth = ((float) metrics.widthPixels - margin) / spanCount;
            cardHeight = Math.round(tentativeCardWidth / 3.2143f);
            cardWidth = Math.round(tentativeCardWidth);
        } catch (Exception e) {
        }
    }

    /**
     * Callers also check categorySelector.isEnabled(); this method only adds the fewChannels
     * check.
     */
    public final void showCategorySelector() {
        if (!fewChannels) {
            categorySelector.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Flags an entry as active when its kind differs from the entry before it, and the adapter
     * draws a section header there. Kinds [1,1,0,0,2] give true, false, true, false, true; a kind
     * that appears in two separate runs gets two headers.
     */
    public final void markSectionHeaders() {
        if (channelList.size() > 0) {
            int lastKind = -1;
            for (int i = 0; i < channelList.size(); i++) {
                ChannelEntry channelEntry = channelList.get(i);
                int newKind = channelEntry.kind;
                if (newKind != lastKind) {
                    channelEntry.active = true;
                    lastKind = newKind;
                } else {
                    channelEntry.active = false;
                }
            }
        }
    }

    /**
     * Search broadcasts SEARCH_BAR_ACTIONS with EXTRA_ACTION 1; refresh behaves like
     * pull-to-refresh. Returns false for every item.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.menu_search) {
            final Intent intent = new Intent("SEARCH_BAR_ACTIONS");
            intent.putExtra("EXTRA_ACTION", 1);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        } else if (id == R.id.menu_refresh) {
            app.channelListController.loadCategory(app.currentCategory);
            if (!app.requestRefresh(searchQuery)) {
                swipeRefresh.setRefreshing(false);
            }
        }
        return false;
    }

    /**
     * Stops app callbacks, removes scroll listeners and records the first completely visible row.
     * onResume re-attaches the scroll listener.
     */
    @Override public void onPause() {
        super.onPause();
        app.removeListener(listener);
        channelRecycler.clearOnScrollListeners();
        channelListController.getState().scrollPosition = gridLayoutManager.findFirstCompletelyVisibleItemPosition();
    }

    /**
     * Resets paging only, so the last row can run the end-of-list step again.
     */
    @Override public void refresh() {
        pagingPosition = 0;
    }

    /**
     * Returns to the category that was current before search and puts back the rows saved in
     * onSearchOpened. The column count is recomputed, but the section flags are kept as they were.
     * The recycler is hidden, then shown again 50 ms later.
     */
    @Override public void onSearchClosed() {
        searchActive = false;
        searchQuery = "";
        app.searchText = "";
        app.currentCategory = app.previousCategory;
        if (categoryFilterActive) {
            hideCategorySelector();
            categoryHeader.setVisibility(View.VISIBLE);
        } else {
            if (categorySelector.isEnabled()) {
                showCategorySelector();
            }
            categoryHeader.setVisibility(View.GONE);
            scrollCategoryTo(app.getCurrentIndex());
        }
        channelList.clear();
        channelList.addAll(channelListBackup);
        int visibleItemsWithHeader = 0;
        for (final ChannelEntry entry : channelList) {
            if (entry.tags != null && !entry.tags.isEmpty()) {
                visibleItemsWithHeader++;
            } else {
                break;
            }
        }
        updateSpanCount(visibleItemsWithHeader);
        channelListBackup.clear();
        notifyAdapterWhenIdle(mainHandler, channelRecycler, channelAdapter);
        channelRecycler.setVisibility(View.GONE);
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                channelRecycler.setVisibility(View.VISIBLE);
            }
        }, 50);
    }

    /**
     * Order: attach the scroll listener, reset paging, rebuild rows, load the categories or start
     * polling for them, update fewChannels, request a refresh, then set the strip and refresh item
     * for the current mode. Sat-optimized mode disables the strip; otherwise the strip shows
     * unless search is open or the category header is visible.
     */
    @Override public void onResume() {
        super.onResume();
        if (AppContext.debugEnabled) {
            Log.d("ChannelListFragment", "onResume");
        }
        channelRecycler.addOnScrollListener(scrollListener);
        pagingPosition = 0;
        loadChannelList();
        if (app.getCategories().size() > 2) {
            if (categories.isEmpty()) {
                categories.addAll(app.getCategories());
                notifyAdapterWhenIdle(mainHandler, categoryRecycler, categoryAdapter);
            }
            scrollCategoryTo(app.getCurrentIndex());
        } else {
            loadHandler.removeCallbacks(loadRunnable);
            loadHandler.postDelayed(loadRunnable, 300);
        }
        if (categories.size() <= 3) {
            fewChannels = true;
            hideCategorySelector();
        } else if (fewChannels) {
            fewChannels = false;
            showCategorySelector();
        }
        // No refresh is requested while in the search category with an empty query.
        if (!(app.currentCategory.equalsIgnoreCase("search") && searchQuery.isEmpty())) {
            if (app.requestRefresh(searchQuery)) {
                swipeRefresh.setRefreshing(true);
            }
        }
        if (app.settings.isSatOptimized()) {
            categorySelector.setEnabled(false);
            hideCategorySelector();
            try {
                optionsMenu.findItem(R.id.menu_refresh).setVisible(true);
            } catch (Exception e) {
            }
        } else {
            if (searchActive) {
                hideCategorySelector();
            } else {
                if (categoryHeader.getVisibility() == View.VISIBLE) {
                    hideCategorySelector();
                } else {
                    showCategorySelector();
                }
            }
            categorySelector.setEnabled(true);
            try {
                optionsMenu.findItem(R.id.menu_refresh).setVisible(false);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Moves the category strip to the current category as the tab goes away.
     */
    @Override public void onTabHidden() {
        scrollCategoryTo(app.getCurrentIndex());
    }

    /**
     * Always stores the query and cancels any search not yet run. Only loadSearch true posts a new
     * search; false just records the text for later refreshes.
     */
    @Override public void filter(
        CharSequence s,
        boolean loadSearch
    ) {
        searchQuery = s.toString();
        searchHandler.removeCallbacks(searchRunnable);
        if (loadSearch) {
            searchHandler.post(searchRunnable);
        }
    }

    @Override public boolean canGoBack() {
        return false;
    }

    @Override public void updateMessageStatus(
        long clientSequence,
        int status,
        boolean success
    ) {
    }

    /**
     * Builds rows from the outer channelList, spanCount and card size fields, which it reads on
     * every call, so changes to them take effect on the next bind.
     */
    public class ChannelAdapter extends RecyclerView.Adapter {

        @Override public int getItemCount() {
            // Reports zero rows while channelList is still null.
            return channelList != null? channelList.size() : 0;
        }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent,
            int viewType
        ) {
            View view;
            // View type 1 uses the card layout; every other type uses the simple row layout.
            if (viewType != 1) {
                view = LayoutInflater
                    .from(getContext())
                    .inflate(R.layout.channel_list_simple_row, parent, false);
            } else {
                view = LayoutInflater
                    .from(getContext())
                    .inflate(R.layout.channel_list_card_row, parent, false);
            }
            return new ChannelViewHolder(view);
        }

        @Override public void onBindViewHolder(
            RecyclerView.ViewHolder holder,
            final int position
        ) {
            boolean fullRow = holder.getItemViewType() == 1;
            final ChannelViewHolder vh = (ChannelViewHolder) holder;

            // Out-of-range positions bind no content, but they still get a click listener and the
            // end-of-list check.
            if (position >= 0 && position < channelList.size()) {
                final ChannelEntry channelEntry = channelList.get(position);
                final String channelTitle = app.getChannelTitle(channelEntry.channelName);
                // When app has a non-empty highlight, the subtitle and title are highlighted in
                // the accent colour. In both cases a non-empty topic takes the place of the
                // channel title.
                if (app.getHighlight() != null && !app.getHighlight().isEmpty()) {
                    vh.subtitleText.setText(
                        ChatMediaUtils.highlight(app.getSubtitle(channelTitle), app.getHighlight(),
                            AppContext.resolveColor(getActivity(), R.color.accentColor))
                    );

                    if (!channelEntry.topic.isEmpty()) {
                        vh.titleText.setText(
                            ChatMediaUtils.highlight(channelEntry.topic, app.getHighlight(),
                                AppContext.resolveColor(getActivity(), R.color.accentColor))
                        );
                    } else {
                        vh.titleText.setText(
                            ChatMediaUtils.highlight(channelTitle, app.getHighlight(),
                                AppContext.resolveColor(getActivity(), R.color.accentColor))
                        );
                    }
                } else {
                    vh.subtitleText.setText(app.getSubtitle(channelTitle));
                    if (!channelEntry.topic.isEmpty()) {
                        vh.titleText.setText(channelEntry.topic);
                    } else {
                        vh.titleText.setText(channelTitle);
                    }
                }

                // Sat-optimized mode shows the sequence number with the count icon. Otherwise
                // flags of 10 or more are formatted and shown with the followers icon, and smaller
                // values hide both.
                if (app.settings.isSatOptimized()) {
                    vh.countIcon.setVisibility(View.VISIBLE);
                    vh.followersIcon.setVisibility(View.GONE);
                    vh.countText.setText(String.valueOf(channelEntry.sequence));
                } else {
                    vh.countIcon.setVisibility(View.GONE);
                    if (channelEntry.flags >= 10) {
                        vh.countText.setText(AppContext.formatCount(channelEntry.flags, true));
                        vh.countText.setVisibility(View.VISIBLE);
                        vh.followersIcon.setVisibility(View.VISIBLE);
                    } else {
                        vh.countText.setVisibility(View.GONE);
                        vh.followersIcon.setVisibility(View.GONE);
                    }
                }

                vh.footerContainer.setVisibility(View.GONE);

                // Headers appear only in the all-category views, on entries flagged by
                // markSectionHeaders, and only with one column. The spacing above a header is
                // hidden for the first row and for rows that follow a kind 1 entry.
                if ((app.currentCategory.equalsIgnoreCase(app.allCategory) ||
                    app.currentCategory.equalsIgnoreCase("all_cats")) &&
                    channelEntry.active && spanCount == 1) {
                    String stringDraw = "";
                    if (channelEntry.kind == 1) {
                        stringDraw = getString(R.string.recommended);
                    } else if (channelEntry.kind == 0) {
                        stringDraw = getString(R.string.recent);
                    } else if (channelEntry.kind == 2) {
                        stringDraw = getString(R.string.favorites);
                    } else if (channelEntry.kind == 3) {
                        stringDraw = getString(R.string.my_channel);
                    } else if (channelEntry.kind == 4) {
                        stringDraw = getString(R.string.others);
                    }

                    if (position == 0 ||
                        channelList.get(position - 1).kind == 1) {
                        vh.marginContainer.setVisibility(View.GONE);
                    } else {
                        vh.marginContainer.setVisibility(View.VISIBLE);
                    }

                    vh.sectionTitle.setText(stringDraw);
                    vh.headerContainer.setVisibility(View.VISIBLE);
                    vh.headerContainer.setClickable(true);
                } else {
                    vh.headerContainer.setVisibility(View.GONE);
                }

                // Image source order: the channel thumbnail in sat-optimized mode, then notes if
                // non-empty, then the user thumbnail for baseName, then the channel thumbnail.
                // Names are lowercased before lookup.
                String imageUrl;
                if (app.settings.isSatOptimized()) {
                    imageUrl = AppContext.instance.settings
                        .getChannelThumbUrl(channelEntry.channelName.toLowerCase());
                } else if (!channelEntry.notes.isEmpty()) {
                    imageUrl = channelEntry.notes;
                } else {
                    if (channelEntry.baseName != null) {
                        imageUrl = AppContext.instance.settings
                            .getUserThumbUrl(channelEntry.baseName.toLowerCase());
                    } else {
                        imageUrl = AppContext.instance.settings
                            .getChannelThumbUrl(channelEntry.channelName.toLowerCase());
                    }

                }

                vh.iconImage.setImageURI(Uri.parse(imageUrl));

                // INVISIBLE keeps the dot's space in the layout, so rows line up whether or not
                // the dot shows.
                if (channelEntry.isFresh()) {
                    vh.newsCircle.setVisibility(View.VISIBLE);
                } else {
                    vh.newsCircle.setVisibility(View.INVISIBLE);
                }

                if (app.settings.isSatOptimized()) {
                    vh.categoryRow.setVisibility(View.GONE);
                } else {
                    vh.categoryRow.setVisibility(View.VISIBLE);
                    // Defaults to the other_category text, replaced by the display name when
                    // displayName matches a known category.
                    vh.categoryText.setText(getString(R.string.other_category));

                    if (channelEntry.displayName != null) {
                        final ChatCategory category = app.getCategory(channelEntry.displayName);
                        if (category != null) {
                            vh.categoryText.setText(category.getDisplayName(getContext()));
                        }
                    }
                }

                // Card rows load the tags URI into the featured image, sized to cardWidth by
                // cardHeight. Only the first grid row shows the top separator: with 2 columns,
                // positions 0 and 1.
                if (fullRow) {
                    vh.featuredImage.setVisibility(View.VISIBLE);
                    vh.featuredImage.setImageURI(Uri.parse(channelEntry.tags));
                    ViewGroup.LayoutParams params = vh.featuredImage.getLayoutParams();
                    params.height = cardHeight;
                    params.width = cardWidth;
                    vh.featuredImage.setLayoutParams(params);
                    if (position < spanCount) {
                        vh.featuredSeparator.setVisibility(View.VISIBLE);
                    } else {
                        vh.featuredSeparator.setVisibility(View.GONE);
                    }
                } else {
                    vh.headerContainer.setBackgroundColor(AppContext.resolveColor(getContext(), R.color.white));
                }
            }

            // Reads the entry again at click time by the bound position, and any failure is
            // logged. For kind 4, every call invite of the channel is set to status 3 and its
            // notification is cancelled, using callId.hashCode() as the id. The row then asks to
            // enter the channel through a local broadcast.
            vh.clickView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try {
                        final ChannelEntry channelEntry = channelList.get(position);
                        if (channelEntry.kind == 4) {
                            final List<CallInvite> callInvites =
                                ChatDatabase.instance.getInvitesByChannel(channelEntry.channelName);
                            for (final CallInvite callInvite : callInvites) {
                                ChatDatabase.instance.updateInviteStatus(callInvite.callId, 3);
                                NotificationManager manager = (NotificationManager) getActivity()
                                    .getSystemService(Context.NOTIFICATION_SERVICE);
                                manager.cancel(callInvite.callId.hashCode());
                            }
                        }
                        final Intent intent = new Intent("REQUEST_ENTER_CHANNEL");
                        intent.putExtra("EXTRA_CHANNEL", channelEntry.channelName);
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    } catch (final Exception e) {
                        AppLog.logException(e);
                    }
                }
            });

            // Runs once per new last row, and not while a search load is running. It adds bottom
            // padding of 16 dp (32 px at density 2). Outside sat-optimized mode, the padding
            // becomes 120 px, and the bottom spinner shows when app.canLoadMore allows it.
            if (position == channelList.size() - 1) {
                if (pagingPosition != position && !listLoading) {
                    pagingPosition = position;
                    channelRecycler
                        .setPadding(0, 0, 0, (int) (16 * getResources()
                            .getDisplayMetrics().density));
                    if (!app.settings.isSatOptimized()) {
                        if (app.canLoadMore(searchQuery, app.currentCategory)) {
                            bottomProgress.setVisibility(View.VISIBLE);
                        }
                        channelRecycler
                            .setPadding(0, 0, 0, 120);
                    }
                }
            }
        }

        /**
         * Card type 1 only for kind 1 entries with non-empty tags, outside sat-optimized mode, in
         * a specific category; the all-category views always get type 0.
         */
        @Override public int getItemViewType(int position) {
            if (position >= 0 && position < channelList.size()) {
                final ChannelEntry channelEntry = channelList.get(position);
                if (channelEntry.kind == 1 &&
                    !app.settings.isSatOptimized() &&
                    channelEntry.tags != null && !channelEntry.tags.isEmpty() &&
                    !app.currentCategory.equalsIgnoreCase(app.allCategory) &&
                    !app.currentCategory.equalsIgnoreCase("all_cats")) {
                    return 1;
                }
            }
            return 0;
        }

        /**
         * Ids equal positions, so a row's id changes whenever rows shift.
         */
        @Override public long getItemId(int position) {
            return (long) position;
        }
    }

    /**
     * Looks up every row view once per inflated row. Both row layouts must contain
     * btn_all_favorites, because its listener is set without a null check.
     */
    public static class ChannelViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleText;
        public final TextView categoryText;
        public final TextView subtitleText;
        public final TextView countText;
        public final AppImageView featuredImage;
        public final View clickView;
        public final View featuredSeparator;
        public final AppImageView iconImage;
        public final ViewGroup marginContainer;
        public final TextView sectionTitle;
        public final ViewGroup headerContainer;
        public final ImageView newsCircle;
        public final ViewGroup footerContainer;
        public final ViewGroup categoryRow;
        public final ImageView countIcon;
        public final ImageView followersIcon;

        public ChannelViewHolder(View view) {
            super(view);
            clickView = view.findViewById(R.id.click_view);
            titleText = view.findViewById(R.id.listText);
            subtitleText = view.findViewById(R.id.listSubText);
            countText = view.findViewById(R.id.listCount);
            iconImage = view.findViewById(R.id.listIcon);
            featuredImage = view.findViewById(R.id.featured_image);
            headerContainer = view.findViewById(R.id.header);
            footerContainer = view.findViewById(R.id.footer);
            // Opens the favorites screen from the row's own context.
            Button allFavoritesButton = view.findViewById(R.id.btn_all_favorites);
            allFavoritesButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    v.getContext().startActivity(new Intent(v.getContext(), FavoriteChannelsActivity.class));
                }
            });
            marginContainer = view.findViewById(R.id.margin);
            // This id comes from the tv.ip.permission resource class rather than the app's own R.
            sectionTitle = view.findViewById(tv.ip.permission.R.id.title);
            newsCircle = view.findViewById(R.id.news_circle);
            categoryText = view.findViewById(R.id.listCat);
            categoryRow = view.findViewById(R.id.category_row);
            countIcon = view.findViewById(R.id.count_icon);
            followersIcon = view.findViewById(R.id.count_followers);
            featuredSeparator = view.findViewById(R.id.list_featured_top_separator);
        }
    }
}
