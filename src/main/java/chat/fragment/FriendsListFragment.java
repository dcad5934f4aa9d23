/*
 * Shows a scrollable list of users, made of the database's mutual follows plus phone contacts,
 * grouped into labelled sections and searchable by name. loadFriends rebuilds allUsers and
 * visibleUsers after a short delay. sortAndRefresh orders visibleUsers and marks section headers
 * through each User's isPrivate flag, and FriendsAdapter draws rows from visibleUsers. A non-empty
 * query swaps visibleUsers for the adapter filter's result, while an empty query reloads the full
 * list. When scrolling stops, visible contacts not yet known as app users are sent for phone
 * lookup; matches are flagged, resorted and may receive a one-time hello message, and a stored
 * setting decides whether the contacts permission panel is shown.
 */
package chat.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.activities.MyPrivateMessageActivity;
import tv.ip.my.util.AppImageView;
import tv.ip.permission.PermissionListener;

import app.chat.AppContext;
import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.channel.model.User;
import app.database.ChatDatabase;
import app.media.Notification;
import shared.chat.util.media.ChatMediaUtils;

/**
 * Tab fragment driven by MyMainActivity through the ListTabCallback methods for search, tab
 * visibility and notifications; several of those callbacks have empty bodies here.
 */
public class FriendsListFragment
        extends androidx.fragment.app.Fragment
        implements MyMainActivity.ListTabCallback, PermissionListener {

    /**
     * Created once in onCreate and attached to listView in onCreateView, so the same adapter
     * survives view recreation.
     */
    public FriendsAdapter adapter;
    public ListView listView;
    public SwipeRefreshLayout swipeRefresh;

    /**
     * Current search text. It is null before any search and empty once search is cleared; getView
     * and loadFriends treat both as "not searching".
     */
    public String searchQuery;
    /**
     * True while a non-empty query is active. It blocks friend-relation reloads and enables the
     * paging check in onScroll.
     */
    public boolean isSearching = false;

    /**
     * Inclusive range of rows on screen, written by onScroll and read by onScrollStateChanged to
     * pick rows for phone lookup. For example, firstVisibleItem 5 with 4 visible items gives 5 and
     * 8.
     */
    public int firstVisible = 0;
    public int lastVisible = 0;

    public Handler handler = new Handler();

    public Button permissionButton;
    public View permissionView;

    /**
     * Backing list of the adapter. loadFriends and the search filter both replace it with a new
     * list instance, so code elsewhere must not hold on to an older reference.
     */
    public List<User> visibleUsers;
    /**
     * Unfiltered list that the search filter scans; loadFriends refills it from the same data as
     * visibleUsers.
     */
    public List<User> allUsers;
    /**
     * Phone contacts appended after the mutual follows on every load. Phone lookups search this
     * list and change its User objects in place.
     */
    public List<User> contactUsers;

    public static final int NO_POSITION = 0;
    /**
     * Receives phone lookup results for requests started in onScrollStateChanged. It is built in
     * onCreate because it uses the adapter and the fragment's resources.
     */
    public JsonResponseCallback apiCallback;

    /**
     * Counts search pages reached by scrolling to the bottom; clearSearchRunnable resets it.
     */
    public int pageCount = 0;

    // Prevents multiple # of pages from registering if scroll bounces @ the bottom a couple times without scrolling up
    public int lastPageEnd = 0;
    /**
     * Set to false when a search starts. The bottom-of-list check in onScroll only runs while it
     * is false.
     */
    public boolean canLoadMore = true;

    public ProgressBar progressBar;
    /**
     * Used only for the debounced refresh that onTabHidden posts, so removing that runnable does
     * not touch anything posted on handler.
     */
    public Handler delayHandler = new Handler();
    /**
     * Resorts visibleUsers, recomputes headers and redraws. The adapter check makes a run before
     * onCreate has created the adapter do nothing.
     */
    public Runnable notifyAdapterRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if ( AppContext.debugEnabled)
            {
                Log.d( "FriendsListFragment", "adapterDataSetChangedRunnable run");
            }

            if (adapter != null) {
                sortAndRefresh();
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * firstVisibleItem from the previous onScroll call.
     */
    public int lastFirstVisible;

    /**
     * Resets search paging state: the page counter and the unsorted buffer.
     */
    public Runnable clearSearchRunnable = new Runnable()
    {
        @Override
        public void run() {
            pageCount = 0;
            unsortedUsers.clear();
        }
    };

    @Override
    public void onSearchClosed() {
        // Closing the search bar is handled as an empty query, which re-enables pull-to-refresh
        // and reloads the full list.
        applySearchQuery("");
    }

    @Override
    public void onChatNotification(Notification notification) {
    }

    @Override
    public void onCtcpAck(Notification notification) {
    }

    @Override
    public void refresh() {
    }

    @Override
    public void clearSearch() {
        // Empties the displayed rows without reloading. allUsers is left intact, so a later query
        // or loadFriends can restore the content.
        searchQuery = "";
        this.visibleUsers.clear();
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The search item opens nothing here. It broadcasts a local SEARCH_BAR_ACTIONS intent with
        // action 1 for a receiver elsewhere in the app, and returning false leaves the selection
        // unconsumed.
        if( item.getItemId() == tv.ip.school.box.R.id.menu_search)
        {
            Intent myIntent = new Intent( "SEARCH_BAR_ACTIONS");
            myIntent.putExtra( "EXTRA_ACTION", 1);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast( myIntent);
        }
        return false;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater )
    {
        inflater.inflate(tv.ip.school.box.R.menu.menu_friends_list_fragment, menu);
    }

    @Override
    public void onConnectionChanged(boolean view, boolean sort, boolean delete) {
    }

    @Override
    public void onOnlineStateChanged(boolean view) {
    }

    @Override
    public void updateMessageStatus(long value, int position, boolean flag) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast fails when the host is not MyMainActivity. The exception is printed and the
        // fragment stays unregistered instead of crashing.
        try {
            ((MyMainActivity) context).friendsList = this;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFriendRelations(Notification notification) {
        // Skipped during search because loadFriends would replace the filtered rows on screen with
        // the full list.
        if ( isSearching)
        {
            // skip update if searching
            return;
        }
        loadFriends();
    }

    @Override
    public boolean canGoBack() {
        return false;
    }

    @Override
    public void onSearchOpened() {
        // Blanks the list when search opens, so only filter results appear once a query is typed.
        this.visibleUsers.clear();
        this.adapter.notifyDataSetChanged();
        return;
    }

    @Override
    public void onTabShown() {
        // Scrolls back to the top only when there are phone contacts; with none, the current
        // scroll position is kept.
        if( this.contactUsers.isEmpty())
        {
            return;
        }
        if( listView != null)
        {
            listView.setSelection( 0);
        }
        return;
    }



    /**
     * Reads the enclosing fragment's visibleUsers field on every call, so reassigning that field
     * takes effect at the next notify.
     */
    public class FriendsAdapter extends BaseAdapter implements Filterable {

        @Override
        public int getCount() {
            // The null check lets the list lay out before visibleUsers exists.
            return (visibleUsers != null) ? visibleUsers.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return visibleUsers.get(position);
        }

        public User getUserAt(int position) {
            return visibleUsers.get(position);
        }


        @Override
        public long getItemId(int position) {
            // Ids are positions, so an id changes whenever the list is resorted or filtered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FriendRowHolder holder = null;
            final User user = visibleUsers.get(position);

            // Row recycling: a row is inflated and its subviews are cached in a FriendRowHolder
            // only once, and later binds reuse the holder stored in the view tag.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(tv.ip.school.box.R.layout.person_list_row, null);
                holder = new FriendRowHolder();
                holder.titleView = convertView.findViewById(tv.ip.school.box.R.id.listText);
                holder.subtitleView = convertView.findViewById(tv.ip.school.box.R.id.listSubText);
                holder.avatarView = convertView.findViewById(tv.ip.school.box.R.id.listIcon);
                holder.onlineBadge = convertView.findViewById(tv.ip.school.box.R.id.img_online_badge);
                holder.headerLayout = convertView.findViewById(tv.ip.school.box.R.id.header);
                holder.marginLayout = convertView.findViewById(tv.ip.school.box.R.id.margin);
                holder.sectionTitleView = convertView.findViewById(tv.ip.permission.R.id.title);
                holder.inviteButton = convertView.findViewById(tv.ip.school.box.R.id.btn_invite);
                holder.contactIcon = convertView.findViewById(tv.ip.school.box.R.id.icon_my_contact);
                ViewGroup parentView = convertView.findViewById(tv.ip.school.box.R.id.parent_view);
                convertView.setTag(holder);
            } else {
                holder = (FriendRowHolder) convertView.getTag();
            }

            // Bind Text Views
            if( searchQuery != null && searchQuery.isEmpty() == false)
            {
                holder.titleView.setText( ChatMediaUtils.highlight( user.getDisplayName(), searchQuery, AppContext.resolveColor( FriendsListFragment.this.getActivity(), tv.ip.school.box.R.color.accentColor)));
                holder.subtitleView.setText( ChatMediaUtils.highlight( user.nick, searchQuery, AppContext.resolveColor( FriendsListFragment.this.getActivity(), tv.ip.school.box.R.color.accentColor)));
            }
            else
            {
                holder.titleView.setText(user.getDisplayName());
                holder.subtitleView.setText(user.nick);
            }

            // Visibility, line count and badge are reset on every bind because a recycled row can
            // carry state from another user, such as a bot contact's two-line subtitle.
            holder.subtitleView.setVisibility(View.VISIBLE);
            holder.subtitleView.setLines(1);

            holder.onlineBadge.setVisibility( View.GONE);
            // The badge is shown only when the app context reports this nick as online.
            if( AppContext.instance.isOnline( user.nick) == true)
            {
                holder.onlineBadge.setVisibility( View.VISIBLE);
            }

            // check if is first element of the section and show header
            if (user.isPrivate) {
                String section = getString(tv.ip.school.box.R.string.friends);

                if (user.kind == 3 && user.isBot) {
                    section = getString(tv.ip.school.box.R.string.contacts_app_name);
                } else if (user.kind == 3 && !user.isBot) {
                    section = getString(tv.ip.school.box.R.string.other_contacts);
                } else if (user.kind == 4) {
                    section = getString(tv.ip.school.box.R.string.other_users);
                }

                // The margin separates a header from the previous section, so the list's first row
                // leaves it out.
                if (position == 0) {
                    holder.marginLayout.setVisibility(View.GONE);
                } else {
                    holder.marginLayout.setVisibility(View.VISIBLE);
                }

                holder.sectionTitleView.setText(section);
                holder.headerLayout.setVisibility(View.VISIBLE);
                holder.headerLayout.setClickable(true);
            } else {
                holder.headerLayout.setVisibility(View.GONE);
            }

            // For kind 3, the subtitle shows the phone number. Bot rows keep the nick and add the
            // number on a second line. Other rows show only the number, highlighted when a search
            // is active.
            if (user.kind == 3) {
                // append keeps the nick set above and adds the phone number on a second line.
                if (user.isBot) {
                    holder.subtitleView.setLines(2);
                    holder.subtitleView.append("\n" +user.phoneNumber);
                } else {

                    holder.subtitleView.setText(user.phoneNumber);

                    if( searchQuery != null && searchQuery.isEmpty() == false)
                    {
                        holder.subtitleView.setText( ChatMediaUtils.highlight( user.phoneNumber, searchQuery, AppContext.resolveColor( FriendsListFragment.this.getActivity(), tv.ip.school.box.R.color.accentColor)));
                    }
                    else
                    {
                        holder.subtitleView.setText(user.phoneNumber);
                    }
                }

                // Without an avatarId an empty URI is set, so a recycled row does not keep showing
                // the previous user's picture.
                if( user.avatarId != null)
                {
                    holder.avatarView.setImageURI( Uri.parse( user.avatarId));
                }
                else
                {
                    holder.avatarView.setImageURI( Uri.EMPTY);
                }
                // Clears any listener left by a recycled row. A non-focusable child keeps the
                // ListView row itself clickable.
                holder.avatarView.setOnClickListener(null);
                holder.avatarView.setFocusable(false);

                if (user.isBot) {

                    // For bot contacts the server avatar for the nick replaces the local contact
                    // picture, and tapping it opens their profile.
                    holder.avatarView.setImageURI( Uri.parse( AppContext.instance.settings.getAvatarUrl( user.nick)));

                    holder.inviteButton.setVisibility(View.GONE);

                    holder.avatarView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MyMainActivity) getActivity()).showProfileFragment(user.nick);
                        }
                    });
                } else {

                    holder.contactIcon.setVisibility(View.GONE);

                    holder.inviteButton.setVisibility(View.VISIBLE);
                    // Opens an SMS compose intent. Its body is the invite message with the
                    // $LINK_INVITE_FRIEND$ placeholder replaced by the invite URL followed by the
                    // stored invite token.
                    holder.inviteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Uri smsUri = Uri.parse("smsto:" + user.nick);
                            // setup your message content
                            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
                            smsIntent.putExtra("sms_body", getString(tv.ip.school.box.R.string.invite_friend_msg).replace("$LINK_INVITE_FRIEND$", getString(tv.ip.school.box.R.string.invite_url) + ChatDatabase.instance.getStringSetting("invite_token")));

                            // Without an app to handle the SMS intent, startActivity throws
                            // ActivityNotFoundException and a toast is shown instead.
                            try {
                                startActivity(smsIntent);
                            } catch (ActivityNotFoundException anfe) {
                                Toast.makeText(getContext(), tv.ip.school.box.R.string.sms_app_not_found, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            } else {


                // Non-contact rows get the server avatar and a profile click. The invite button is
                // hidden and its listener cleared, so a recycled row drops any invite action.
                holder.avatarView.setImageURI( Uri.parse( AppContext.instance.settings.getAvatarUrl( user.nick)));
                holder.avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MyMainActivity) getActivity()).showProfileFragment(user.nick);
                    }
                });

                holder.contactIcon.setVisibility(View.GONE);
                holder.inviteButton.setVisibility(View.GONE);
                holder.inviteButton.setOnClickListener(null);
                holder.inviteButton.setFocusable(false);
            }

            return convertView;
        }

        /**
         * Matches the constraint case-insensitively against nick and display name. Matches are
         * sorted into three lists by kind and isBot, but only friend and bot-contact matches go
         * into the result. A null constraint, or a null allUsers, returns allUsers unfiltered.
         */
        public Filter searchFilter = new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                // performFiltering runs on the Filter's worker thread and publishResults on the UI
                // thread. This method only reads allUsers and writes the match lists and isPrivate
                // flags.
                FilterResults filterResults = new FilterResults();
                if (constraint != null && allUsers != null) {
                    searchFriendMatches.clear();
                    searchContactMatches.clear();
                    searchOtherMatches.clear();

                    int count = allUsers.size();
                    for (int i = 0; i < count; ++i) {
                        User user = allUsers.get(i);
                        boolean name = false;
                        boolean display = false;

                        // Both sides are lowercased for a substring match, so the query "an"
                        // matches nick "Anna" and display name "Dan".
                        if (user.nick != null && user.nick.toLowerCase().contains(constraint.toString().toLowerCase())) {
                            name = true;
                        }
                        if (user.getDisplayName() != null && user.getDisplayName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            display = true;
                        }

                        // A user matching on both nick and display name is still added once.
                        if ( name || display) {
                            if( user.kind == 3 )
                            {
                                if( user.isBot == true )
                                {
                                    searchContactMatches.add(user);
                                }
                                else
                                {
                                    searchOtherMatches.add(user);
                                }
                            }
                            else
                            {
                                searchFriendMatches.add(user);
                            }
                        }
                    }

                    // mark the first match of each section as its header, add friends and contacts matches
                    List<User> filteredList = new ArrayList<>();
                    // Friends come first, then bot contacts; matches in searchOtherMatches are
                    // collected but left out. For example, "an" matching kind 1 "anna", kind 3 bot
                    // "dan" and kind 3 non-bot "ann" yields [anna, dan], each marked as a header.
                    if( searchFriendMatches.size() > 0 )
                    {
                        searchFriendMatches.get(0).isPrivate = true;
                        filteredList.addAll(searchFriendMatches);
                    }
                    if( searchContactMatches.size() > 0 )
                    {
                        searchContactMatches.get(0).isPrivate = true;
                        filteredList.addAll(searchContactMatches);
                    }

                    filterResults.values = filteredList;
                    filterResults.count = filteredList.size();
                } else {
                    filterResults.values = allUsers;
                    filterResults.count = allUsers.size();
                }
                return filterResults;
            }

            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {

                FriendsListFragment owner = getOwner();
                owner.visibleUsers = (ArrayList<User>) results.values;

                // An empty result invalidates the adapter. Otherwise headers are recomputed over
                // the new list before it is redrawn.
                if (results.count > 0) {
                    updateSectionHeaders();
                    FriendsAdapter.this.notifyDataSetChanged();
                } else {
                    FriendsAdapter.this.notifyDataSetInvalidated();
                }
            }
        };

        @Override
        public Filter getFilter() {
            return searchFilter;
        }

        /**
         * Lets inner listeners reach the enclosing fragment's fields.
         */
        final FriendsListFragment getOwner() {
            return FriendsListFragment.this;
        }
    }

    /**
     * Scratch lists reused by every filter pass. They are cleared at the start of each pass and
     * again when search ends.
     */
    public ArrayList<User> searchFriendMatches;
    public ArrayList<User> searchContactMatches;
    public ArrayList<User> searchOtherMatches;
    public ArrayList<User> unsortedUsers;

    /**
     * Set in onCreate and in the permission callbacks, and compared with the stored setting in
     * onResume. It is true after a denial or when the setting is missing, and false after a grant.
     */
    public boolean hasContactsPermission;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu( true);
        // Lists and adapter are created here, before onCreateView, because getView, the filter and
        // onScroll all read them.
        this.visibleUsers = new ArrayList<>();
        this.allUsers = new ArrayList<>();
        this.contactUsers = new ArrayList<>();

        searchFriendMatches = new ArrayList<>();
        searchContactMatches = new ArrayList<>();
        searchOtherMatches = new ArrayList<>();
        unsortedUsers = new ArrayList<>();

        adapter = new FriendsAdapter();

        apiCallback = new JsonResponseCallback() {
            @Override
            public void onResponseSuccess(Object o, Notification.NotificationType requestType) throws JSONException {
                // Expects a JSON object whose body is an array of entries with phoneInput and
                // nick; any other body type is ignored. Any exception thrown while handling is
                // printed and the rest of the response is dropped.
                try {
                    // Mark contacts found by the phone lookup as app users
                    JSONObject response = (JSONObject) o;

                    if( response.get( "body").getClass() ==JSONArray.class)
                    {
                        JSONArray nickList = response.getJSONArray("body");
                        JSONArray targets = new JSONArray();
                        boolean found = false;

                        // An entry whose phoneInput matches a contact turns that contact into a
                        // bot with the server nick, and the phone is stored for that nick. Entries
                        // without phoneInput or without a matching contact are skipped, while a
                        // missing nick throws and ends the loop through the outer catch.
                        for( int i = 0; i < nickList.length(); i++ ) {
                            JSONObject current = nickList.getJSONObject(i);

                            // Ignore missing
                            if (current.has("phoneInput") == false) {
                                continue;
                            }
                            String phone = current.getString("phoneInput");

                            User user = findUserByPhoneNumber( contactUsers, phone);
                            if( user == null )
                            {
                                continue;
                            }
                            user.isBot = true;

                            String nick = current.getString( "nick");
                            user.nick = nick;

                            // Update bot contact info in local DB
                            ChatDatabase.instance.setPhoneNumber( nick, phone);
                            if( found == false)
                            {
                                found = true;
                            }
                            targets.put( nick );
                        }

                        if( found )
                        {
                            // Resorting is needed because flagged contacts now belong to the bot
                            // section. getActivity returns null once the fragment is detached, and
                            // the resulting exception is caught.
                            Runnable refresh = new Runnable() {
                                @Override
                                public void run() {
                                    sortAndRefresh();
                                    adapter.notifyDataSetChanged();
                                }
                            };
                            try {
                                getActivity().runOnUiThread(refresh);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            AppContext.instance.startSync();

                            // found new bot, send hello message
                            Boolean sendHello =  ChatDatabase.instance.getBoolSetting( "send_hello_to_contacts_key");
                            // One hello request goes to every nick found in this response, marked
                            // read_once and no_confirm. The setting is cleared only when the send
                            // succeeds, so after a failure a later lookup that finds users tries
                            // again.
                            if( sendHello != null && sendHello == true)
                            {
                                JSONObject request = new JSONObject();

                                request.put( "type", "text");
                                request.put( "sent", AppContext.instance.getServerTime());
                                request.put( "text", getResources().getString( tv.ip.school.box.R.string.hello_message));
                                request.put( "targets", targets);
                                request.put("read_once", true);
                                request.put("no_confirm", true);

                                // clear the flag once the hello message was sent
                                AppContext.instance.servicesController.sendChatMessage( request, String.valueOf(AppContext.instance.getServerTime()), new JsonResponseCallback() {
                                    @Override
                                    public void onResponseSuccess(Object o, Notification.NotificationType request) throws JSONException {
                                        ChatDatabase.instance.setBoolSetting( "send_hello_to_contacts_key", false);
                                    }
                                });
                            }
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestError(RequestException error, Object o, Notification.NotificationType request) {
                // Errors are passed to the app-wide handler with no extra context.
                AppContext.instance.handleRequestError( error, request, null);
            }
        };

        // load contacts only if the permission was not denied
        Boolean permissionDenied =  ChatDatabase.instance.getBoolSetting( "contacts_permission_denied_key");

        // A missing setting is treated the same as a stored denial.
        if( permissionDenied == null || permissionDenied)
        {
            hasContactsPermission = true;
        }
        else
        {
            requestContactsPermission();
            hasContactsPermission = false;
        }
    }

    public final void requestContactsPermission() {
        Objects.requireNonNull(AppContext.instance.settings);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(tv.ip.school.box.R.layout.fragment_friends_list, container, false);

        progressBar = rootView.findViewById(tv.ip.school.box.R.id.progress_bottom);
        listView = rootView.findViewById(tv.ip.school.box.R.id.list_view);
        // The fragment itself supplies the list's context menu.
        listView.setOnCreateContextMenuListener(this);
        listView.setAdapter(adapter);

        listView.setOnScrollListener( new android.widget.AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount )
            {
                firstVisible = firstVisibleItem;
                lastVisible = firstVisibleItem + visibleItemCount - 1;

                // lastItem is one past the last visible index, so it equals totalItemCount once
                // the bottom row is on screen.
                int lastItem = firstVisibleItem + visibleItemCount;
                int lastFirst = lastFirstVisible;
                lastFirstVisible = firstVisibleItem;

                // Paging is counted only during search, with at least 30 rows, at the very bottom.
                // For example, 30 rows with rows 20 to 29 visible gives lastItem 30, which equals
                // the total.
                if( canLoadMore == false && isSearching == true && lastItem == totalItemCount && totalItemCount >= 30)
                {
                    if ( AppContext.debugEnabled)
                    {
                        Log.d("FriendsListFragment", "onScroll: bottom");
                    }
                    // Guards against bounces: a second bounce with lastItem still 30 matches
                    // lastPageEnd and counts nothing, and only a longer list can advance the page.
                    if( lastPageEnd != lastItem )
                    {
                        if ( AppContext.debugEnabled)
                        {
                            Log.d("FriendsListFragment", "onScroll: last");
                        }
                        lastPageEnd = lastItem;
                        // density converts dp to pixels, for example 60 dp at density 2.0 gives
                        // 120 px. Padding is first set to 16 dp and raised to 60 dp when a query
                        // is present.
                        listView.setPadding(0, 0, 0, (int) (16 * getResources().getDisplayMetrics().density));

                        if( searchQuery.length() > 0 )
                        {
                            if ( AppContext.debugEnabled)
                            {
                                Log.d("FriendsListFragment", "onScroll: length > 0");
                            }
                            pageCount++;
                            listView.setPadding(0, 0, 0, (int) (60 * getResources().getDisplayMetrics().density));
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState )
            {
                // When scrolling stops, only the visible kind 3 rows that are not yet bots are
                // sent for phone lookup. This keeps each request limited to what is on screen.
                if (scrollState == SCROLL_STATE_IDLE)
                {
                    // look up the visible contacts that are not yet known as app users
                    ArrayList<String> usersToLookup = new ArrayList<>();
                    // Uses the range stored by the last onScroll. getUserAt reads visibleUsers
                    // directly, so the range must still fit the current list.
                    for (int i = firstVisible; i <= lastVisible; i++)
                    {
                        User user = adapter.getUserAt( i );
                        if ((user.kind == 3) && (user.isBot == false))
                        {
                            usersToLookup.add(user.phoneNumber );
                        }
                    }

                    if (usersToLookup.isEmpty() == false)
                    {
                        // All collected numbers go out in one request, and the result arrives in
                        // apiCallback.
                        AppContext.instance.servicesController.getContacts(usersToLookup, apiCallback);
                    }
                }
            }
        });

        swipeRefresh = rootView.findViewById(tv.ip.school.box.R.id.swipeContainer);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh spinner is stopped inside loadFriends' delayed runnable, not here.
                loadFriends();
                AppContext.instance.startSync();
            }
        });
        swipeRefresh.setColorSchemeResources(tv.ip.school.box.R.color.accentColor);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                User user = adapter.getOwner().visibleUsers.get(position);
                // Rows with kind 1 open a private message. Bot contacts and kind 4 rows open a
                // profile. Other kind 3 rows do nothing when clicked.
                if (user.kind == 1) {
                    // Friend: Open Private Message
                    Intent myIntent = new Intent(getContext(), MyPrivateMessageActivity.class);
                    // The extra carries the friend's nick as the conversation target.
                    myIntent.putExtra("EXTRA_TARGET_USER", user.nick);
                    startActivity(myIntent);

                } else if (user.kind == 3 && user.isBot) {
                    ((MyMainActivity) getActivity()).showProfileFragment( user.nick);
                } else if (user.kind == 4) {
                    ((MyMainActivity) getActivity()).showProfileFragment( user.nick);
                }
            }
        });

        // Bind permission view interactions
        permissionButton = rootView.findViewById(tv.ip.school.box.R.id.btn_contacts_permission);
        permissionView = rootView.findViewById(tv.ip.school.box.R.id.contacts_permission_view);

        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog builder needs a context, so nothing is shown once the fragment is
                // detached.
                if( getContext() == null)
                {
                    return;
                }
                AlertDialog permissionDialog = new AlertDialog.Builder(getContext())
                        .setTitle(tv.ip.school.box.R.string.read_contect_dialog_title)
                        .setMessage(tv.ip.school.box.R.string.read_contect_dialog_message)
                        .setPositiveButton( tv.ip.school.box.R.string.allow, new RetryDialogListener(FriendsListFragment.this))
                        .setNegativeButton( tv.ip.school.box.R.string.cancel, new DismissDialogListener(FriendsListFragment.this))
                        .create();
                // The dialog is shown only while the activity is not finishing.
                if( getActivity() != null && ( ! getActivity().isFinishing() ) ) {
                    permissionDialog.show();
                }
            }
        });

        return rootView;
    }

    public void applySearchQuery( CharSequence query) {

        // query must be non-null, since toString is called before any check.
        searchQuery = query.toString();

        if( query.length() > 0)
        {
            // Pull-to-refresh is disabled during search because a reload would replace the
            // filtered rows.
            swipeRefresh.setEnabled( false);
            isSearching = true;
            canLoadMore = false;

            if( adapter != null)
            {
                // Filtering is asynchronous, and its result arrives in publishResults.
                adapter.searchFilter.filter( query);
            }

            handler.removeCallbacks(clearSearchRunnable);
        }
        else
        {
            swipeRefresh.setEnabled( true);
            isSearching = false;
            progressBar.setVisibility(View.GONE);
            // reload the full list when leaving search
            loadFriends();
            // loadFriends runs its work 250 ms later and does not read these lists, so clearing
            // them right away does not affect the reload.
            searchFriendMatches.clear();
            searchContactMatches.clear();
            searchOtherMatches.clear();
            unsortedUsers.clear();
        }
    }

    @Override
    public void filter( CharSequence arg1, boolean arg2) {
        // The second argument is ignored.
        applySearchQuery( arg1 );
    }

    /**
     * Caches a row's subviews so findViewById runs once per inflated row.
     */
    public static class FriendRowHolder {

        public TextView titleView;
        public TextView subtitleView;
        public AppImageView avatarView;
        public ImageView onlineBadge;
        public ViewGroup headerLayout;
        public ViewGroup marginLayout;
        public TextView sectionTitleView;
        public Button inviteButton;
        public ImageView contactIcon;
    }

    public final void loadFriends() {

        try {
            // The Handler binds to the calling thread's looper, so loadFriends must be called from
            // a looper thread such as the main thread. Each call posts its own runnable, so two
            // quick calls reload twice.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Contacts are appended after the mutual follows, and sorting then settles
                        // their final order.
                        visibleUsers = ChatDatabase.instance.getMutualFollows();

                        if( contactUsers != null)
                        {
                            visibleUsers.addAll( contactUsers);
                        }

                        allUsers.clear();
                        // Copying into allUsers keeps the search base in step with the displayed
                        // data.
                        allUsers.addAll(visibleUsers);
                        // Sort list and refresh UI
                        sortAndRefresh();
                        adapter.notifyDataSetChanged();
                        swipeRefresh.setRefreshing(false);

                        // Re-apply the current search query, if any
                        if( searchQuery != null && searchQuery.isEmpty() == false )
                        {
                            // Re-runs the active search so a reload does not drop the filtered
                            // view. Only a non-empty query reaches this point, and that branch of
                            // applySearchQuery never calls loadFriends again.
                            applySearchQuery( searchQuery);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }, 250);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks visibleUsers in its current order and sets isPrivate on the first user of each of four
     * groups: kind not 3 or 4, kind 3 with isBot, kind 3 without isBot, and kind 4. Every
     * other user is cleared. getView draws a section header exactly where isPrivate is true, so
     * this must run after any reorder of visibleUsers. For example, with kind [1, 1, 3 bot, 3, 3]
     * the headers land on positions 0, 2 and 3.
     */
    public final void updateSectionHeaders() {

        boolean commonSet = false;
        boolean acquaintSet = false;
        boolean subSet = false;
        boolean adminSet = false;

        // mark the first user of each section as the section header
        for (User user : this.visibleUsers) {
            if( commonSet == false && user.kind != 3 && user.kind != 4 )
            {
                user.isPrivate = true;
                commonSet = true;
            }
            else if ( acquaintSet == false && user.kind == 3 && user.isBot == true )
            {
                // set section title to bot/contact
                user.isPrivate = true;
                acquaintSet = true;
            }
            else if ( subSet == false && user.kind == 3 && user.isBot == false )
            {
                // set section title to Other Contacts
                user.isPrivate = true;
                subSet = true;
            }
            else if (adminSet == false && user.kind == 4 )
            {
                // set section title to Other Users
                user.isPrivate = true;
                adminSet = true;
            }
            else
            {
                // Clearing matters because isPrivate stays set on shared User objects from earlier
                // passes, including those made by the search filter.
                user.isPrivate = false;
            }
        }
    }

    /**
     * Compares phoneNumber case-insensitively and returns the first match, or null when none
     * matches.
     */
    public User findUserByPhoneNumber( List<User> list, String input) {

        User person = null;

        for (User user : list )
        {
            // Each user in the list must have a non-null phoneNumber; a null input simply never
            // matches.
            if( user.phoneNumber.equalsIgnoreCase( input))
            {
                person = user;
                break;
            }
        }

        return person;
    }

    /**
     * Callers must notify the adapter themselves after this returns.
     */
    public void sortAndRefresh() {
        Collections.sort( this.visibleUsers, new FriendComparator( this));
        updateSectionHeaders();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list reloads on every resume before the permission state is checked.
        loadFriends();
        // Check permission status, initially or after user permission change
        Boolean permissionDenied =  ChatDatabase.instance.getBoolSetting( "contacts_permission_denied_key");

        // The setting is stored as false on grant, so this branch means access is allowed: the
        // panel is hidden, and requestContactsPermission runs only when hasContactsPermission is
        // true.
        if( permissionDenied != null && permissionDenied == false )
        {
            // Access allowed, hide view and perform regular logic
            permissionView.setVisibility( View.GONE);
            if( hasContactsPermission)
            {
                requestContactsPermission();
            }
        }
        else
        {
            permissionView.setVisibility( View.VISIBLE);

            // Contacts are cleared and reloaded only when the flag is false, and the flag is then
            // set to true, so this reset happens once until the next grant.
            if( hasContactsPermission == false )
            {
                // clear out contact list, reset UI
                contactUsers.clear();
                loadFriends();
            }
            hasContactsPermission = true;
        }
    }

    @Override
    public void onTabHidden() {
        if ( AppContext.debugEnabled)
        {
            Log.d( "FriendsListFragment", "notifyAdapterDataSetChanged");
        }

        // remove posted runnable from handler
        delayHandler.removeCallbacks(notifyAdapterRunnable);
        // Setup delayed refresh request
        delayHandler.postDelayed(notifyAdapterRunnable, 1000);
    }

    /**
     * The permission result is saved to the database so that onCreate and onResume can read it later.
     */
    @Override
    public void onPermissionGranted() {
        // save permission status locally
        ChatDatabase.instance.setBoolSetting( "contacts_permission_denied_key", false);
        // The flag is reset on grant, so the next onResume with access allowed skips
        // requestContactsPermission.
        hasContactsPermission = false;

        if( getActivity() != null && (!getActivity().isFinishing()) && (!getActivity().isDestroyed() ) )
        {
            Objects.requireNonNull( AppContext.instance.settings);
        }

        // The empty catch covers a null permissionView before onCreateView has run.
        try {
            permissionView.setVisibility( View.GONE);
        }catch( Exception e ) {
        }
    }

    @Override
    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
        // save permission status locally
        ChatDatabase.instance.setBoolSetting( "contacts_permission_denied_key", true);
        // With the flag true, the next onResume shows the panel without clearing contacts.
        hasContactsPermission = true;

        // show the permission view
        try {
            permissionView.setVisibility( View.VISIBLE);
        }catch( Exception e ) {
        }
    }
}
