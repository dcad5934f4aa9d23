/*
 * Lists stored invites and notifications from the local chat database in a pull-to-refresh list
 * and routes each tap by the invite's callMode. onCreate moves status-1 invites to status 2, and
 * onResume reloads the list and shows a dialog for any pending invite held in AppContext.
 * loadInviteList queries the database by filterType after a 200 ms delay, sorts the rows, starts
 * name lookups through updateUserInfo, and copies the result into both visibleInvites and
 * allInvites, which the adapter and its text filter read. Name updates are batched by
 * notifyAdapterDataSetChanged through a one-second debounced runnable on the shared handler.
 */
package chat.fragment;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

import app.database.ChatDatabase;
import app.channel.model.CallInvite;
import app.channel.model.GroupInfo;
import app.channel.model.User;
import app.media.Notification.NotificationType;
import app.chat.AppContext;
import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import tv.ip.my.activities.MyNotificationListActivity;
import tv.ip.my.activities.MyPrivateMessageActivity;
import tv.ip.my.activities.NotificationActivity;
import tv.ip.my.activities.PermissionActivity;
import tv.ip.my.util.AppImageView;
import tv.ip.permission.Permission;
import tv.ip.permission.PermissionListener;
import tv.ip.school.box.R;

public class NotificationListFragment extends Fragment {

    private static final String TAG = "NotificationListFrag";
    public static final int defaultIndex = 0;

    /**
     * Kept so that a later showInviteDialog call can dismiss the previous dialog before building a
     * new one.
     */
    public AlertDialog inviteDialog;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * Rows the adapter draws; loadInviteList and the filter's publishResults each replace it with
     * a whole list object, so it may be a fresh database list or a filter result.
     */
    public List<CallInvite> visibleInvites;
    /**
     * Unfiltered copy of the last loaded list; the text filter searches this list, so
     * loadInviteList refills it after every query.
     */
    public List<CallInvite> allInvites;
    public InviteListAdapter adapter;
    /**
     * Selects which database query loadInviteList runs; applyFilter changes it and reloads.
     */
    public InviteFilter filterType = InviteFilter.ALL;
    /**
     * startInviteCall puts this user in the call's user list as its only entry.
     */
    public String targetUser;

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    public static class InviteViewHolder {
        public TextView titleText;
        public TextView subtitleText;
        public TextView timeText;
        public AppImageView avatar;
        public ImageView badgeImage;
        public View buttonContainer;
        public ImageButton confirmButton;
        public ImageButton deleteButton;
        public ProgressBar progressBar;
        public View subTextHolder;
        public ImageView videoIcon;
        public ImageView audioIcon;
    }

    /**
     * Bound to the looper of the thread that creates the fragment; the debounced refresher is both
     * posted and removed through this one instance.
     */
    public Handler handler = new Handler();
    /**
     * One shared instance is needed so removeCallbacks can cancel an earlier pending post of the
     * same runnable.
     */
    public Runnable adapterRefresher = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "adapterDataSetChangedRunnable run");
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Once the permissions are granted, this starts a call with isLive true; a denial does
     * nothing.
     */
    public PermissionListener permissionGrantedTrue = new PermissionListener() {

        @Override
        public void onPermissionGranted() {
            startInviteCall(NotificationListFragment.this, true);
        }
        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
        }
    };

    /**
     * Same as the listener above, but the call is started with isLive false.
     */
    public PermissionListener permissionGrantedFalse = new PermissionListener() {

        @Override
        public void onPermissionGranted() {
            startInviteCall(NotificationListFragment.this, false);
        }
        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
        }
    };

    /**
     * loadInviteList maps FRIEND to callMode 4, CALL to modes 2 and 3, and LIVE to mode 1; ALL
     * takes every invite.
     */
    public enum InviteFilter {
        ALL, CALL, LIVE, FRIEND
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        //move all invites with status 1 to status 2
        synchronized (ChatDatabase.instance) {

            // Locked on the database singleton, so this bulk update does not interleave with other
            // code that synchronizes on it.
            SQLiteDatabase db = ChatDatabase.instance.getWritableDatabase();
            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            // Each time the fragment is created, every invite at status 1 moves to status 2,
            // before any list is loaded.
            values.put("status", 2);

            String selection = "status=?";
            // The single selection argument is the digit 1 as text; Locale.ENGLISH keeps it an
            // ASCII digit whatever the device locale.
            String[] selectionArgs = {String.format(Locale.ENGLISH, "%d", 1)};

            db.update("my_invite", values, selection, selectionArgs);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_conversation_list, container, false);

        ListView listView = (ListView) rootView.findViewById(R.id.list_view);
        // Registers the fragment, so a long press on the list reaches onCreateContextMenu.
        listView.setOnCreateContextMenuListener(this);

        // Setup the swipe container
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        //setup callback
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reruns the query for the current filterType.
                loadInviteList();
            }
        });
        //setup color
        swipeRefresh.setColorSchemeResources(R.color.accentColor);

        // The lists and the adapter are created only here, so loadInviteList and the filter depend
        // on onCreateView having run.
        visibleInvites = new ArrayList<CallInvite>();
        allInvites = new ArrayList<CallInvite>();
        adapter = new InviteListAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes visibleInvites, which matches the adapter's getItem.
                final CallInvite invite = visibleInvites.get(position);

                //update db status
                ChatDatabase.instance.updateInviteStatus(invite.callId, 3);

                NotificationManager notificationManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

                //cancel the specific notification
                notificationManager.cancel(invite.callId.hashCode());

                // callMode picks the action: 2 and 3 open a private chat, 1 asks to enter a
                // channel, 4 opens a profile, and 5 and 6 open the notification screen; any other
                // value only updates the status and clears the notification.
                switch (invite.callMode) {
                    case 3:
                    case 2: {
                        Intent intent = new Intent(getContext(), MyPrivateMessageActivity.class);
                        // A group invite opens the chat with the group id, and any other invite
                        // opens it with the sender.
                        if (invite.isGroupCall) {
                            intent.putExtra("EXTRA_TARGET_USER", invite.group);
                        } else {
                            intent.putExtra("EXTRA_TARGET_USER", invite.source);
                        }

                        startActivity(intent);

                        break;
                    }
                    case 1: {

                        //save the last password
                        if (invite.password != null) {
                            // Only a non-null password is stored; otherwise the previously saved
                            // last_password stays as it was.
                            SharedPreferences prefs = getActivity().getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE);
                            SharedPreferences.Editor ed = prefs.edit();
                            ed.putString("last_password", invite.password);
                            ed.apply();
                        }

                        if (invite.callMode == 2) {
                            AppContext.instance.allowed = true;
                            AppContext.instance.denied = false;
                        } else {
                            AppContext.instance.allowed = false;
                            AppContext.instance.denied = true;
                        }

                        // The invite is stored before the broadcast, so the handler of
                        // REQUEST_ENTER_CHANNEL and the next onResume can read it;
                        // showInviteDialog clears it.
                        AppContext.instance.pendingInvite = invite;

                        //ask to enter the invite's channel
                        Intent intent = new Intent("REQUEST_ENTER_CHANNEL");
                        intent.putExtra("EXTRA_CHANNEL", invite.channel);
                        // Sent through LocalBroadcastManager, so only receivers inside this
                        // process see the request.
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                        break;
                    }
                    case 4: {
                        String user = invite.source;

                        // The cast requires the host to be MyNotificationListActivity; with any
                        // other host it throws ClassCastException.
                        MyNotificationListActivity activity = (MyNotificationListActivity)getActivity();

                        // A profile opens only for a logged-in user; otherwise the tap only
                        // updates the status and clears the notification.
                        if (activity.controller.isLoggedIn()) {
                            FragmentManager fm =  activity.getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.add(R.id.root, ProfileFragment.newInstance(user));

                            // The back stack entry lets Back remove the profile and return to this
                            // list.
                            ft.addToBackStack("profile_fragment");
                            ft.commit();

                            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            // Hides the soft keyboard using the decor view's window token, so it
                            // does not cover the profile.
                            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getRootView().getWindowToken(), 0);
                        }
                        break;
                    }
                    case 5:
                    case 6: {

                        Intent intent = new Intent(getContext(), NotificationActivity.class);
                        // The notification screen gets the invite's callId to identify the entry.
                        intent.putExtra("EXTRA_ID", invite.callId);
                        startActivity(intent);

                        break;
                    }
                    default:
                        break;
                }
            }
        });
        return rootView;
    }

    public class InviteListAdapter extends BaseAdapter implements Filterable {

        @Override
        public int getCount() {
            // The count comes from visibleInvites, so it follows the current query and text
            // filter.
            return visibleInvites.size();
        }

        @Override
        public Object getItem(int position) {
            return visibleInvites.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids do not stay attached to an invite across
            // reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final CallInvite invite = visibleInvites.get(position);

            final InviteViewHolder viewHolder;
            if (convertView == null) {
                // Inflated with a null parent, so the inflater applies no parent layout params to
                // the row root.
                convertView = getActivity().getLayoutInflater().inflate(R.layout.conversation_list_row, null);

                viewHolder = new InviteViewHolder();
                viewHolder.titleText = (TextView) convertView.findViewById(R.id.listText);
                viewHolder.subtitleText = (TextView) convertView.findViewById(R.id.listSubText);
                viewHolder.timeText = (TextView) convertView.findViewById(R.id.txt_time);
                viewHolder.avatar = (AppImageView) convertView.findViewById(R.id.listIcon);
                viewHolder.badgeImage = (ImageView) convertView.findViewById(R.id.icon_badge_image);
                viewHolder.buttonContainer = convertView.findViewById(R.id.btn_container);
                viewHolder.confirmButton = (ImageButton) convertView.findViewById(R.id.btn_confirm);
                viewHolder.deleteButton = (ImageButton) convertView.findViewById(R.id.btn_delete);
                viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
                viewHolder.subTextHolder = convertView.findViewById(R.id.listSubTextHolder);
                viewHolder.audioIcon = (ImageView) convertView.findViewById(R.id.img_audio);
                viewHolder.videoIcon = (ImageView) convertView.findViewById(R.id.img_video);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (InviteViewHolder) convertView.getTag();
            }

            // Each row, new or recycled, is first reset to these defaults, so state set for a
            // previous invite's mode does not carry over to this one.
            viewHolder.timeText.setVisibility(View.GONE);
            viewHolder.badgeImage.setVisibility(View.GONE);
            viewHolder.buttonContainer.setVisibility(View.GONE);
            viewHolder.confirmButton.setVisibility(View.VISIBLE);
            viewHolder.deleteButton.setVisibility(View.VISIBLE);
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.subTextHolder.setVisibility(View.VISIBLE);
            viewHolder.videoIcon.setVisibility(View.GONE);
            viewHolder.audioIcon.setVisibility(View.GONE);

            switch (invite.callMode) {
                // friend request
                case 4: {

                    viewHolder.buttonContainer.setVisibility(View.VISIBLE);

                    // The follow request targets the raw sender id, not the display name shown in
                    // the subtitle.
                    String name = invite.source;

                    viewHolder.titleText.setText(R.string.friend_request);
                    // The name falls back to the raw source when the resolved user name is null or
                    // empty; the same fallback is used in every mode below.
                    viewHolder.subtitleText.setText(String.format("%s %s", getString(R.string.of), (invite.user != null && !invite.user.isEmpty()) ? invite.user : invite.source));

                    // Making the buttons unfocusable lets the row itself still receive list item
                    // clicks.
                    viewHolder.confirmButton.setFocusable(false);
                    viewHolder.deleteButton.setFocusable(false);
                    viewHolder.confirmButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Callbacks may arrive off the UI thread, so every view change in them
                            // is posted through runOnUiThread.
                            JsonResponseCallback jsonResponse = new JsonResponseCallback() {
                                @Override
                                public void onRequestError(RequestException error, Object obj, NotificationType notification) {
                                    Log.d(TAG, "ResponseListener: onHttpError");

                                    // getActivity returns null once the fragment is detached; the
                                    // catch absorbs the resulting exception, and the error is
                                    // still passed on below.
                                    try {
                                        //re-init layout state
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Brings the buttons back and hides the spinner, so
                                                // the user can try again.
                                                viewHolder.confirmButton.setVisibility(View.VISIBLE);
                                                viewHolder.deleteButton.setVisibility(View.VISIBLE);
                                                viewHolder.progressBar.setVisibility(View.GONE);
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Error reporting goes to AppContext after the row has been
                                    // reset.
                                    AppContext.instance.handleRequestError(error, notification, null);
                                }

                                @Override
                                public void onResponseSuccess(Object jsonResp, NotificationType notification) throws JSONException {
                                    Log.d(TAG, "ResponseListener: onSuccess");

                                    // Only a follow response completes the accept; any other
                                    // notification type leaves the spinner showing and the buttons
                                    // hidden.
                                    if (notification == NotificationType.NOTIFICATION_SET_FOLLOW) {

                                        try {

                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    viewHolder.progressBar.setVisibility(View.GONE);
                                                    // After a successful follow the local invite is
                                                    // deleted and the list reloaded, so the row
                                                    // disappears.
                                                    ChatDatabase.instance.deleteInvite(invite.callId);
                                                    loadInviteList();
                                                }
                                            });
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            };

                            // The buttons are hidden and the spinner shown before the request, so
                            // a second tap cannot send it again.
                            viewHolder.confirmButton.setVisibility(View.GONE);
                            viewHolder.deleteButton.setVisibility(View.GONE);
                            viewHolder.progressBar.setVisibility(View.VISIBLE);

                            // Sends the follow request for the sender; the callback above handles
                            // both the error and the success outcome.
                            AppContext.instance.servicesController.setUserFollowed(name, true, false, jsonResponse);
                        }
                    });

                    viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Declining only deletes the local invite and reloads; no server
                            // request is made.
                            ChatDatabase.instance.deleteInvite(invite.callId);
                            loadInviteList();

                        }
                    });

                } break;

                case 1: {

                    // Live invites show the time and badge; the title reads as the invite label,
                    // then "of", then the sender's name.
                    viewHolder.timeText.setVisibility(View.VISIBLE);
                    viewHolder.badgeImage.setVisibility(View.VISIBLE);
                    viewHolder.titleText.setText(String.format("%s %s %s", getString(R.string.Invite), getString(R.string.of), (invite.user != null && !invite.user.isEmpty()) ? invite.user : invite.source));
                    // When the topic is empty the channel is shown with every "-p" stripped, for
                    // example "news-p" becomes "news".
                    viewHolder.subtitleText.setText(String.format("%s", invite.topic.isEmpty() ? invite.channel.replace("-p", "") : invite.topic));

                } break;

                case 2:
                case 3: {

                   viewHolder.timeText.setVisibility(View.VISIBLE);
                   viewHolder.badgeImage.setVisibility(View.VISIBLE);
                   // This inner switch shows the audio icon for mode 2 and the video icon for mode
                   // 3.
                   switch (invite.callMode) {

                       case 2:
                           viewHolder.audioIcon.setVisibility(View.VISIBLE);
                           break;

                       case 3:
                           viewHolder.videoIcon.setVisibility(View.VISIBLE);
                           break;
                   }

                    if (invite.isGroupCall) {

                        // With a stored group the title shows its ownerId, and the subtitle shows
                        // who sent the invite.
                        GroupInfo group = ChatDatabase.instance.getGroup(invite.group);
                        if (group != null) {
                            // When the group is not stored locally the group id is shown as the
                            // title instead.
                            viewHolder.titleText.setText(String.format("%s", group.ownerId));
                        } else {
                            viewHolder.titleText.setText(String.format("%s", invite.group));
                        }

                        viewHolder.subtitleText.setText(String.format("%s", (invite.user != null && !invite.user.isEmpty()) ? invite.user : invite.source));

                    } else {
                        viewHolder.titleText.setText(String.format("%s", (invite.user != null && !invite.user.isEmpty()) ? invite.user : invite.source));
                        // One-to-one calls hide the subtitle row, leaving only the caller's name.
                        viewHolder.subTextHolder.setVisibility(View.GONE);
                    }

               } break;

                case 6:
                case 5: {

                    viewHolder.timeText.setVisibility(View.VISIBLE);
                    viewHolder.badgeImage.setVisibility(View.VISIBLE);
                    // Modes 5 and 6 show the stored topic and message text as they are.
                    viewHolder.titleText.setText(invite.topic);
                    viewHolder.subtitleText.setText(invite.message);

                } break;
            }

            //time
            long serverNow = AppContext.toServerTime(System.currentTimeMillis());

            // Stamps before now show a short date; later stamps show a clock time, for example
            // 21:05 shows as "21:05" on a 24-hour device or "09:05 PM" otherwise.
            if (invite.getServerTime() < serverNow) {
                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                String time_str = dateFormat.format(invite.getServerTime());
                viewHolder.timeText.setText(time_str);

            } else {
                String pattern;
                if (android.text.format.DateFormat.is24HourFormat(getContext())) {
                    pattern = "HH:mm";
                } else {
                    pattern = "hh:mm a";
                }

                viewHolder.timeText.setText(android.text.format.DateFormat.format(pattern, invite.getServerTime()));

            }

            // This overrides the badge visibility set by mode above: only quality 1 or 2 shows the
            // badge.
            if (invite.quality == 1 || invite.quality == 2) {
                viewHolder.badgeImage.setVisibility(View.VISIBLE);

            } else {
                viewHolder.badgeImage.setVisibility(View.GONE);
            }

            if (invite.isGroupCall) {
                // A group invite uses the group's avatar URL, and any other invite uses the
                // sender's.
                viewHolder.avatar.setImageURI(Uri.parse(AppContext.instance.settings.getGroupAvatarUrl(invite.group)));
            } else {
                viewHolder.avatar.setImageURI(Uri.parse(AppContext.instance.settings.getUserAvatarUrl(invite.source)));
            }

            return convertView;
        }

        /**
         * Text filter over allInvites, matching a case-insensitive substring of source; Filter
         * runs performFiltering on a worker thread and publishResults on the UI thread.
         */
        public Filter filter = new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new Filter.FilterResults();
                ArrayList<CallInvite> filterList = new ArrayList<CallInvite>();
                // A null constraint returns allInvites itself as the result, not a copy of it.
                if (constraint != null && allInvites != null) {

                    int n = allInvites.size();
                    for (int i = 0; i < n; i++) {
                        CallInvite filterUser = allInvites.get(i);
                        // Example: the constraint "Ann" matches the source "joANNa", because both
                        // sides are lowercased first.
                        if (filterUser.source.toLowerCase().contains(constraint.toString().toLowerCase()) || filterUser.source.toLowerCase().contains(constraint.toString().toLowerCase()))
                            filterList.add(filterUser);
                    }

                    results.values = filterList;
                    results.count = filterList.size();

                } else {
                    results.values = allInvites;
                    results.count = allInvites.size();
                }

                return results;
            }

            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {

                // An empty result invalidates the data set, and a non-empty one only notifies a
                // change.
                visibleInvites = (ArrayList<CallInvite>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();

                } else {
                    notifyDataSetInvalidated();

                }
            }
        };

        @Override
        public Filter getFilter() {
            return filter;
        }
    };

    /**
     * The database query does the narrowing for the new type; the text filter is separate and is
     * not applied here.
     */
    public void applyFilter(InviteFilter filterType) {

        Log.d(TAG, "applyFilter");
        this.filterType = filterType;
        loadInviteList();
    }

    /**
     * Shows the refresh spinner, then after 200 ms on the calling thread's looper runs the query
     * for filterType and swaps in the result; each call makes a new Handler, so repeated calls
     * each run their own load.
     */
    public final void loadInviteList() {
        Log.d(TAG, "loadInviteList");

        try {
            swipeRefresh.setRefreshing(true);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                public void run()
                {
                    Log.d(TAG, "getInviteList");

                    List<CallInvite> invites;

                    if (filterType == InviteFilter.ALL) {

                        invites = ChatDatabase.instance.getInvites();

                    } else if (filterType == InviteFilter.FRIEND) {

                        invites = ChatDatabase.instance.getInvitesByType(4);

                    } else if (filterType == InviteFilter.CALL) {

                        // CALL merges audio (2) and video (3) invites, and the sort below then
                        // orders them as one list.
                        invites = ChatDatabase.instance.getInvitesByType(2);
                        invites.addAll(ChatDatabase.instance.getInvitesByType(3));

                    } else if (filterType == InviteFilter.LIVE) {

                        invites = ChatDatabase.instance.getInvitesByType(1);

                    } else {
                        //show all should never get here
                        invites = ChatDatabase.instance.getInvites();
                    }

                    // UserComparator receives the fragment and sets the display order before names
                    // are filled in.
                    Collections.sort(invites, new UserComparator(NotificationListFragment.this));

                    for (CallInvite invite : invites) {

                        // Only modes 1 to 4 have their sender's name resolved; modes 5 and 6 keep
                        // their stored text.
                        if (invite.callMode == 2 || invite.callMode == 4 || invite.callMode == 1 || invite.callMode == 3) {

                            //try to get updated user info
                            updateUserInfo(invite);
                        }
                    }

                    // visibleInvites takes the new list object while allInvites is refilled in
                    // place, so the adapter and the filter both see the new data.
                    visibleInvites = invites;

                    /* Update the array adapter. */
                    allInvites.clear();
                    allInvites.addAll(visibleInvites);
                    adapter.notifyDataSetChanged();

                    // The spinner stops only after the new data is in place.
                    swipeRefresh.setRefreshing(false);
                }
            }, 200);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets invite.user from local data when it is current; otherwise it asks the server for the
     * profile through UserInfoCallback and uses any local name until the reply comes.
     */
    private void updateUserInfo(CallInvite invite) {

        Log.d(TAG, "updateUserInfo");

        //get the local info
        User user = ChatDatabase.instance.getUser(invite.source);
        if (user == null) {
            // An unknown sender gets a new User built from the source, which then goes through the
            // same checks.
            user = new User(invite.source);
        }

        // For an isIrmUser entry the nick is used directly and no server request is made.
        if (user.isIrmUser) {

            Log.d(TAG, "updateUserInfo isIrmUser");
            invite.user = user.nick;
            notifyAdapterDataSetChanged();

        } else {
            Log.d(TAG, "updateUserInfo NOT isIrmUser");

            if (user.isStale()) {
                Log.d(TAG, "updateUserInfo NOT hasName or NOT has avatar");

                //try to pull info from server
                UserInfoCallback callback = new UserInfoCallback(this, user, invite);
                // The request is asynchronous; the callback holds this fragment, the user and the
                // invite so it can update them later.
                AppContext.instance.servicesController.getUserProfile(invite.source, callback);

                // Until the reply arrives, any non-empty local display name is used; this path
                // schedules no adapter refresh itself.
                if (user.getDisplayName() != null && !user.getDisplayName().isEmpty()) {
                    invite.user = user.getDisplayName();
                }

                if (user.avatarId != null && !user.avatarId.isEmpty()) {
                }

            } else {
                Log.d(TAG, "updateUserInfo hasName and has avatar");
                invite.user = user.getDisplayName();
                notifyAdapterDataSetChanged();
            }
        }
    }

    /**
     * Debounces refreshes: each call cancels the pending refresher and posts it again, so calls at
     * 0 ms, 300 ms and 800 ms give a single refresh at 1800 ms.
     */
    public final void notifyAdapterDataSetChanged() {

        Log.d(TAG, "notifyAdapterDataSetChanged");

        // unregister any previous (scheduled) runnable to avoid unnecessary redrawing
        handler.removeCallbacks(adapterRefresher);

        // all adapterUpdate requests that are scheduled during this delay end up being executed only once
        handler.postDelayed(adapterRefresher, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");
        // Reloading on every resume picks up database changes made while another screen was in
        // front.
        loadInviteList();

        // A pending invite left in AppContext, for example by a live-invite tap, is shown once;
        // showInviteDialog clears it.
        final CallInvite invite = AppContext.instance.pendingInvite;
        if (invite != null) {
            showInviteDialog(invite);
        }
    }

    /**
     * Live invites (mode 1) get the transmission-ended text and only a close button; other modes
     * get the call-ended text and a yes button handled by PermissionClickListener.
     */
    private void showInviteDialog(final CallInvite invite) {
        Log.d(TAG, "showInviteDialog");

        String title = getString(R.string.call_ended);
        String txtMessage = getString(R.string.call_ended_msg);
        if (invite.callMode == 1) {
            title = getString(R.string.trasmission_ended);
            txtMessage = getString(R.string.trasmission_ended_msg);
        }

        // Any earlier dialog is dismissed first, so only one is shown at a time.
        if (inviteDialog != null) {
            inviteDialog.dismiss();
            inviteDialog = null;
        }

        if (invite.callMode != 1) {
            inviteDialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(txtMessage)
                .setPositiveButton(R.string.yes, new PermissionClickListener(this, invite))
                .setNegativeButton(R.string.close, new DismissDialogListener2(this))
                .show();
        } else {
            inviteDialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(txtMessage)
                .setNegativeButton(R.string.close, new DialogDismissListener(this))
                .show();
        }

        // Clearing the pending invite keeps the next onResume from showing the same dialog again.
        AppContext.instance.pendingInvite = null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the invite list builds this menu; the ListView returns the adapter's item for the
        // long-pressed position.
        if (v.getId()==R.id.list_view) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            ListView lv = (ListView) v;
            final CallInvite invite = (CallInvite) lv.getItemAtPosition(info.position);

            final MenuItem delete = menu.add(R.string.delete);
            delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {


                    ChatDatabase.instance.deleteInvite(invite.callId);

                    NotificationManager n = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    // Cancels the same notification key used on tap: the hash of the callId.
                    n.cancel(invite.callId.hashCode());

                    loadInviteList();

                    // Returning false leaves the click unconsumed, so normal menu handling
                    // continues.
                    return false;
                }
            });

            final MenuItem deleteAll = menu.add(R.string.delete_all);
            deleteAll.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // Removes every stored invite and cancels every notification this app has
                    // posted, not only invite ones.
                    ChatDatabase.instance.deleteAllInvites();

                    NotificationManager n = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    n.cancelAll();

                    loadInviteList();

                    return false;
                }
            });
        }
    }

    /**
     * Sets the allowed/denied pair in AppContext from isLive, then starts a call to targetUser
     * from the fragment's activity.
     */
    public static void startInviteCall(NotificationListFragment fragment, final boolean isLive)
    {
        AppContext settings = AppContext.instance;
        settings.allowed = isLive;
        settings.denied = !isLive;

        FragmentActivity activity = fragment.getActivity();
        ArrayList<String> users = new ArrayList<String>();
        users.add(fragment.targetUser);
        settings.startCall(activity, users);
    }

    /**
     * Builds a permission check using this fragment's context, denial texts and a settings
     * shortcut; the listener chooses what runs on grant, for example permissionGrantedTrue starts
     * a live call.
     */
    public static void requestPermission(final NotificationListFragment fragment, final PermissionListener permissionListener, final String[] permissions) {
        new Permission(fragment.getContext()).setPermissionListener(permissionListener).setPermissions(permissions)
                .setGotoSettingButton(true).setDeniedMessage(fragment.getResources().getString(R.string.permission_denied)).setRationaleConfirmText(fragment.getResources().getString(R.string.permission_confirm_button_text)).setDeniedCloseButtonText(fragment.getResources().getString(R.string.permission_close_button_text))
                .setSettingMsgButton(fragment.getResources().getString(R.string.permission_setting_button_text)).setActivityClass(PermissionActivity.class).check();
    }

}
