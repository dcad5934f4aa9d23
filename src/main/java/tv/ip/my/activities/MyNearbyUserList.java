/*
 * Shows users near this device in a paged list. loadUsers asks the services controller for 30
 * users at a time, skipping page*30, and appends each parsed entry to users, which is the same
 * list the UserAdapter shows. refreshList resets page and lastLoadedCount, empties the list and
 * reloads from page 0; it runs on create and on every swipe. Reaching the end of a list of at
 * least 30 rows bumps page and loads the next batch. Tapping a row, a name or an avatar opens a
 * ProfileFragment over the root view on the back stack, and back pops it before finishing.
 */
package tv.ip.my.activities;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Locale;

import app.ui.listeners.BaseActivity2;
import app.chat.AppContext;
import app.chat.ContextEventListener;
import app.chat.JsonResponseCallback;
import app.chat.ServicesController;
import chat.fragment.ProfileFragment;
import app.channel.model.User;
import app.media.Notification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.util.AppImageView;
import tv.ip.school.box.R;

public class MyNearbyUserList extends BaseActivity2  {

    /**
     * Wraps the users list, so rows appended to users appear after notifyDataSetChanged.
     */
    public UserAdapter adapter;
    public ListView listView;
    public ProgressBar progressBar;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * Backs the adapter and is assigned only in onCreate. refreshList clears it and each query
     * response appends to it.
     */
    public ArrayList<User> users;

    /**
     * Zero-based index of the next batch to request. loadUsers turns it into skip = page * 30, so
     * page 2 skips 60 users.
     */
    public int page = 0;
    /**
     * Row count at which the last scroll-triggered load started. onScroll fires repeatedly while
     * the end stays visible, and this limits loading to once per end position. refreshList resets
     * it to 0.
     */
    public int lastLoadedCount = 0;

    /**
     * Does nothing unless logged in. The profile is added over R.id.root rather than replacing it,
     * so the list stays beneath, and the back-stack entry lets onBackPressed remove it again.
     */
    public void openProfile(String nick) {
        if (!AppContext.instance.isLoggedIn()) {
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment item = ProfileFragment.newInstance(nick);
        ft.add(R.id.root, item);

        ft.addToBackStack("profile_fragment");
        ft.commit();
    }

    @Override
    public void onSessionReady() {
    }

    @Override
    public ContextEventListener createListener() {
        return new ContextEventListener(this) {
            @Override
            public void onNotification(Notification type) {
                // Forwards to the activity's own onMasRequestCompleted, not to the listener
                // override below.
                MyNearbyUserList.this.onMasRequestCompleted(type);
            }

            @Override
            public void onMasRequestCompleted(Notification type) {
                if (type.type == Notification.NotificationType.NOTIFICATION_QUERY_USER) {
                }
            }

            @Override
            public void onMasAuthMissing(){
                MyNearbyUserList.this.onMasAuthMissing();
            }

            @Override
            public void onShowPlayer(boolean show, boolean lyrics, boolean videocall, String streamName) {
                MyNearbyUserList.this.showPlayerFragment(show, lyrics, videocall, streamName, true);
            }
        };
    }


    @Override
    public void onBackPressed() {
        // Profiles opened by openProfile sit on the back stack. The top one is popped first, and
        // the activity finishes only once none remain.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nearby_user_list);

        this.listView = findViewById(R.id.listView);
        this.progressBar = findViewById(R.id.progress_bottom);

        this.swipeRefresh = findViewById(R.id.swipeContainer);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.accentColor);

        Toolbar toolbar = findViewById(R.id.app_bar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.look_around);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_main_24dp);
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }



        Log.d("EARCHLOG", "initList");

        // The list and adapter must exist before refreshList runs, because it clears users and
        // notifies the adapter. swipeRefresh and progressBar, which it also uses, are already
        // bound above.
        this.users = new ArrayList<>();

        this.adapter = new UserAdapter(MyNearbyUserList.this, users);
        this.listView.setAdapter(adapter);

        refreshList();

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v2, int position, long arg3) {
                // Same action as tapping the name or avatar inside the row.
                User item = MyNearbyUserList.this.adapter.getItem(position);
                openProfile(item.nick);
            }
        });

        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Fires only when the last row is visible, at least one full batch of 30 rows
                // exists, and this end position has not fired before. With 30 rows, first visible
                // 22 and 8 visible, 22 + 8 = 30 matches; lastLoadedCount becomes 30 and page 1 is
                // requested with skip 30. A list of fewer than 30 rows never pages further.
                if ((firstVisibleItem + visibleItemCount == totalItemCount) && 30 <= totalItemCount && lastLoadedCount != firstVisibleItem + visibleItemCount) {
                    lastLoadedCount = firstVisibleItem + visibleItemCount;

                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    listView.setPadding(0, 0, 0, (int) (16f * metrics.density));

                    page++;

                    loadUsers();
                    progressBar.setVisibility(View.VISIBLE);

                    // Leaves 60dp of bottom padding while the progress bar shows. The response
                    // handler drops it to 16dp only when a batch comes back empty.
                    listView.setPadding(0, 0, 0, (int) (60f * metrics.density));
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("CALLLOG", "MyUserListActivity: onResume");

        // Closes the screen when the controller holds a channelId but reports that it is not
        // connected.
        if (controller.channelId != null && !controller.connected) {
            Log.d("CALLLOG", "MyUserListActivity: onResume: mAppController.getChannel() != null");
            finish();
        }
    }

    public final void loadUsers() {

        Log.d("EARCHLOG", "requestUserQuery");

        ServicesController mAppController = controller.servicesController;

        // Runs when the query answers. A missing body array throws JSONException out of this
        // method, while a bad entry is only logged and skipped.
        JsonResponseCallback queryResult = new JsonResponseCallback() {
            @Override
            public void onResponseSuccess(Object response, Notification.NotificationType type) throws JSONException {
                Log.d("EARCHLOG", "requestUserQuery: onSuccess");

                JSONArray list = ((JSONObject)response).getJSONArray("body");

                if (list != null) {

                    for (int i = 0; i<list.length(); i++) {
                        JSONObject jsonObject;
                        try {
                            jsonObject = list.getJSONObject(i);

                            if (jsonObject!=null) {

                                // nick is required: getString throws when it is absent, and the
                                // catch below drops just that entry.
                                User user = new User(jsonObject.getString("nick"));

                                if (jsonObject.has("name")) {
                                    user.name = jsonObject.getString("name");
                                } else {
                                    // Without a name, the nick is used as the display name.
                                    user.name = user.nick;
                                }

                                if (jsonObject.has("distance")) {
                                    // The distance is stored in score, which getView formats as
                                    // metres or kilometres.
                                    user.score = jsonObject.getDouble("distance");
                                }

                                if (jsonObject.has("avatar_id")) {
                                    user.avatarId = jsonObject.getString("avatar_id");
                                }

                                users.add(user);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    Log.d("EARCHLOG", "requestUserQuery: onSuccess: response != null");

                    // Parsed users are already in the list at this point; the adapter notify and
                    // the view changes are posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty batch removes the extra bottom padding set for the progress
                            // bar. lastLoadedCount still equals the row count, so scrolling to the
                            // same end does not request again.
                            if (list.length() == 0) {
                                Log.d("EARCHLOG", "requestUserQuery: onSuccess: length == 0");


                                DisplayMetrics metrics = getResources().getDisplayMetrics();
                                listView.setPadding(0, 0, 0, (int) (16f * metrics.density));
                            }

                            adapter.notifyDataSetChanged();


                            // Both the pull-to-refresh indicator and the bottom progress bar are
                            // cleared, whichever one started the load.
                            showRefreshing(false);
                            progressBar.setVisibility(View.GONE);
                        }
                    });

                }
            }
        };

        // Batch size matches the 30-row threshold in onScroll.
        int limit = 30;
        int skip = page*limit;

        String deviceId = mAppController.deviceId;
        // A request needs both a device id and a session token. Otherwise nothing is sent and the
        // controller's callback gets onCancelled instead.
        if (deviceId != null && mAppController.sessionToken != null) {
            mAppController.sendRequestWithSequence(String.format(Locale.ENGLISH, "/device/%s/user?near=true&limit=%d&skip=%d", deviceId, limit, skip),
                    Notification.NotificationType.NOTIFICATION_QUERY_USER, queryResult);
        } else {
            // no device or session yet
            mAppController.callback.onCancelled();
        }
    }

    public void refreshList() {

        Log.d("EARCHLOG", "clearSearch");

        // Resetting lastLoadedCount lets onScroll fire again once the new first batch fills the
        // list.
        page = 0;
        lastLoadedCount = 0;
        users.clear();
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);

        loadUsers();


        // The indicator is switched on after the request is sent. The response handler or the
        // 30-second timeout in showRefreshing switches it off.
        showRefreshing(true);
    }

    /**
     * Switching on is posted to the view's message queue rather than applied at once. Each such
     * call schedules its own 30-second stop, which runs even if a response stopped the indicator
     * earlier.
     */
    public final void showRefreshing(boolean state){
        if (state) {
            swipeRefresh.postInvalidate();

            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);

                    // stop the indicator after 30 seconds at the latest
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefresh.postInvalidate();

                            // Stopping swipe refresh
                            swipeRefresh.setRefreshing(false);
                        }
                    }, 30000);
                }
            });
        } else {
            swipeRefresh.postInvalidate();

            // Stopping swipe refresh
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Row subviews are found once per inflated row and kept in the row's tag, so recycled rows
     * skip findViewById.
     */
    public static class ViewHolder {
        public TextView nameView;
        public TextView subTextView;
        public TextView infoView;
        public AppImageView iconView;
    }

    public class UserAdapter  extends ArrayAdapter<User> implements Filterable {

        public UserAdapter(Context context, ArrayList<User> users) {
            // Resource 0 is not used because getView inflates person_list_row itself. The given
            // list is the activity's users list.
            super(context, 0, users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            final User user = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            ViewHolder viewHolder; // view lookup cache stored in tag

            if (convertView == null) {
                viewHolder = new ViewHolder();

                // If there's no view to re-use, inflate a brand new view for row
                LayoutInflater inflater = LayoutInflater.from(getContext());

                convertView = inflater.inflate(R.layout.person_list_row, parent, false);

                viewHolder.nameView = convertView.findViewById(R.id.listText);
                viewHolder.subTextView = convertView.findViewById(R.id.listSubText);
                viewHolder.infoView = convertView.findViewById(R.id.txt_info);

                viewHolder.iconView = convertView.findViewById(R.id.listIcon);

                // Cache the viewHolder object inside the fresh view
                convertView.setTag(viewHolder);
            } else {
                // For a recycled row, the holder cached when the row was inflated is reused.
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.nameView.setText(user.getDisplayName());

            viewHolder.subTextView.setText(user.nick);
            viewHolder.subTextView.setVisibility(View.VISIBLE);

            // Listeners are set on every bind because a recycled row may now show a different
            // user.
            viewHolder.nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProfile(user.nick);
                }
            });

            viewHolder.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProfile(user.nick);
                }
            });

            // The avatar URL is built from the nick; the avatarId parsed from the response is not
            // read here.
            viewHolder.iconView.setImageURI(Uri.parse(AppContext.instance.settings.getUserAvatarUrl(user.nick)));

            viewHolder.infoView.setVisibility(View.VISIBLE);

            double distance = user.score;

            String km;
            int dist;

            // Values below 1 are shown in metres, rounded up to the next 100; 0 itself shows 100.
            // For example, 0.35 gives ceil(3.5) * 100 = 400, which shows "a 400 m".
            if (distance<1) {
                km = "m";

                if (distance!=0) {
                    dist = (int)Math.ceil(distance * 10d)*100;
                } else {
                    dist = 100;
                }
            } else {
                // Distances of 1 and above are truncated, not rounded: 2.9 shows "a 2 km".
                km = "km";
                dist = (int)distance;
            }

            viewHolder.infoView.setText(String.format("a %d %s",dist,km));

            return convertView;
        }
    }
}
