/*
 * Searches users by free text and shows the matches in a paged list. Typing schedules
 * `queryRunnable` on `handler`, and the keyboard action posts it at once. The runnable resets
 * `page`, sends the query through `requestUserQuery` and empties the list. Scrolling to the bottom
 * of a list of at least 30 rows raises `page` and asks for the next 30. `clearSearch` returns the
 * screen to its empty placeholder state. Tapping a row, its title or its icon opens a
 * `ProfileFragment` on the back stack, and Back removes it first.
 */
package tv.ip.my.activities;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import app.ui.listeners.BaseActivity2;
import app.ui.listeners.SearchUserResponseHandler;
import app.chat.AppContext;
import app.chat.ContextEventListener;
import app.chat.ServicesController;
import chat.fragment.ProfileFragment;
import app.channel.model.User;
import app.media.Notification;

import tv.ip.my.util.AppImageView;

public class MySearchUserList extends BaseActivity2
{
    /**
     * Shows `searchResults` through `adapter`; item clicks and scroll paging are wired in
     * `onCreate`.
     */
    public ListView listView;
    public UserListAdapter adapter;
    public EditText searchInput;
    /**
     * The adapter's backing list, so clearing it and calling `notifyDataSetChanged` empties the
     * visible list.
     */
    public ArrayList<User> searchResults;
    /**
     * Centre spinner, shown when a fresh query starts; `progressBottom` is shown while a further
     * page is requested.
     */
    public ProgressBar progress;
    public ProgressBar progressBottom;
    /**
     * Placeholder view with text and image, shown by `clearSearch` and hidden by every
     * `requestUserQuery` call.
     */
    public View searchBg;
    public TextView searchBgText;
    public ImageView searchBgImage;
    
    /**
     * Built in a field initializer, so it uses the looper of the thread that creates the activity,
     * the main thread, and `queryRunnable` runs there.
     */
    public Handler handler = new Handler();
    /**
     * Zero-based result page; `requestUserQuery` turns it into the `skip` offset.
     */
    public int page = 0;
    
    /**
     * Holds the last row count at which scroll paging fired, so repeated `onScroll` calls at the
     * same bottom send one request only.
     */
    public int lastScrollEnd = 0;
    
    /**
     * Set true by `clearSearch` and false when a query is sent.
     */
    public boolean searchIdle = false;
    
    public Runnable queryRunnable = new Runnable()
    {
        public void run()
        {
            Log.d("EARCHLOG", "sendQuery");
            searchIdle = false;
            
            // Reset before the request so the query is built with skip 0 and starts a new result
            // set.
            page = 0;
            // Cleared so scroll paging can fire again for the new list, even at the same row count
            // as before.
            lastScrollEnd = 0;
            
            requestUserQuery(MySearchUserList.this, searchInput.getText().toString());
            
            // Old rows are dropped so the list shows only results for the current text.
            searchResults.clear();
            adapter.notifyDataSetChanged();
            
            progress.setVisibility(View.VISIBLE);
        }
    };
    
    @Override
    public void onSessionReady()
    {
    }
    
    @Override
    public ContextEventListener createListener()
    {
        // Forwards request completion and missing-auth events to this activity's methods, and
        // player events to `showPlayerFragment` with a final `true`.
        return new ContextEventListener(this)
        {
            @Override
            public void onMasRequestCompleted(Notification notification)
            {
                MySearchUserList.this.onMasRequestCompleted(notification);
            }
            
            @Override
            public void onShowPlayer(boolean movingToFullScreen, boolean isFullScreen, boolean isSameChannel, String errorMessage)
            {
                showPlayerFragment(movingToFullScreen, isFullScreen, isSameChannel, errorMessage, true);
            }
            
            @Override
            public void onMasAuthMissing()
            {
                MySearchUserList.this.onMasAuthMissing();
            }
            
            @Override
            public void onNotification(Notification notification)
            {
                if(notification.type == Notification.NotificationType.NOTIFICATION_QUERY_USER)
                {
                
                }
            }
        };
    }
    
    @Override
    public void onBackPressed()
    {
        // A profile opened from the list is on the fragment back stack, so Back closes it before
        // it closes the activity.
        if(getSupportFragmentManager().getBackStackEntryCount() > 0)
        {
            getSupportFragmentManager().popBackStackImmediate();
            return;
        }
        finish();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(tv.ip.school.box.R.layout.activity_search_user_list);
        
        listView = (ListView) findViewById(tv.ip.school.box.R.id.listView);
        progress = (ProgressBar) findViewById(tv.ip.school.box.R.id.progress);
        progressBottom = (ProgressBar) findViewById(tv.ip.school.box.R.id.progress_bottom);
        searchBg = findViewById(tv.ip.school.box.R.id.search_bg);
        searchBgText = (TextView) findViewById(tv.ip.school.box.R.id.txt_search_bg);
        searchBgImage = (ImageView) findViewById(tv.ip.school.box.R.id.img_search_bg);
        ImageButton btnClearSearch = (ImageButton) findViewById(tv.ip.school.box.R.id.btn_clear_search);
        ImageButton btnCloseSearch = (ImageButton) findViewById(tv.ip.school.box.R.id.btn_close_search);
        
        // Close ends the activity without clearing the search.
        if(btnCloseSearch != null)
        {
            btnCloseSearch.setOnClickListener(new View.OnClickListener()
            {
                
                @Override
                public void onClick(View view)
                {
                    finish();
                }
            });
        }
        
        if(btnClearSearch != null)
        {
            btnClearSearch.setOnClickListener(new View.OnClickListener()
            {
                
                @Override
                public void onClick(View view)
                {
                    Log.d("EARCHLOG", "btnClearSearch: onClick");
                    clearSearch();
                }
            });
        }
        
        Log.d("EARCHLOG", "initList");
        searchResults = new ArrayList<User>();
        // The adapter wraps the same `searchResults` instance that `queryRunnable` and
        // `clearSearch` clear.
        adapter = new UserListAdapter(this, searchResults);
        listView.setAdapter(adapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // The row's user nick is the key passed to the profile screen.
                User item = adapter.getItem(position);
                openProfile(item.nick);
            }
        });
        
        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Load the next page once the bottom of a full result list is reached
                boolean scrollEnd = firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount >= 30;
                if(scrollEnd)
                {
                    Log.d("EARCHLOG", "onScroll: bottom");
                    // Example: 22 visible from row 0 plus 8 more equals 30 rows, so the first
                    // bottom hit sets `lastScrollEnd` to 30 and fires. Later calls at 30 are
                    // ignored. Only when a new page grows the list to 60 and the user reaches that
                    // bottom does it fire again.
                    if(lastScrollEnd != firstVisibleItem + visibleItemCount)
                    {
                        Log.d("EARCHLOG", "onScroll: last");
                        lastScrollEnd = firstVisibleItem + visibleItemCount;
                        
                        // Padding is given in dp and scaled by screen density: 16dp is 32px at
                        // density 2.0. It rises to 60dp while a next page is being requested.
                        float scale = getResources().getDisplayMetrics().density;
                        int paddingBottom = (int)( scale * 16.0f );
                        listView.setPadding(0, 0, 0, paddingBottom);
                        
                        // An empty box gets no page request; the padding change above still
                        // applies.
                        if(searchInput.length() > 0)
                        {
                            Log.d("EARCHLOG", "onScroll: length > 0");
                            // Raised before the request so the offset moves forward by one page,
                            // e.g. page 1 gives skip 30.
                            page++;

                            requestUserQuery(MySearchUserList.this, searchInput.getText().toString());
                            progressBottom.setVisibility(View.VISIBLE);
    
                            float scale2 = getResources().getDisplayMetrics().density;
                            int paddingBottom2 = (int)( scale2 * 60.0f );
                            listView.setPadding(0, 0, 0, paddingBottom2);
                        }
                    }
                }
            }
        });
        
        searchInput = (EditText) findViewById(tv.ip.school.box.R.id.search_input);
        if(searchInput != null)
        {
            searchInput.setHint(tv.ip.school.box.R.string.find_people);
            searchInput.setImeActionLabel("Buscar", 84);
        }
        // `searchInput` is dereferenced here regardless of the null check above, so the layout
        // must contain `search_input`.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent)
            {
                Log.d("EARCHLOG", "onEditorAction");
                // Drops any delayed query so the immediate post below is the only one that runs.
                handler.removeCallbacks(queryRunnable);
                if(searchInput.length() > 0)
                {
                    Log.d("EARCHLOG", "onEditorAction: length > 0");
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                    handler.removeCallbacks(queryRunnable);
                    handler.post(queryRunnable);
                    // Returns true so the key action is consumed once a query is sent. With empty
                    // text it returns false and the default action runs.
                    return true;
                }
                return false;
            }
        });
        searchInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                Log.d("EARCHLOG", "onTextChanged");
                // Debounce: each edit cancels the pending query and reschedules it, so it runs
                // 2200 ms after the last keystroke.
                handler.removeCallbacks(queryRunnable);
                if(s.length() > 0)
                {
                    Log.d("EARCHLOG", "onTextChanged: length > 0");
                    handler.postDelayed(queryRunnable, 2200);
                }
                else
                {
                    Log.d("EARCHLOG", "onTextChanged: length == 0");
                    // Erasing all text cancels the pending query and resets the screen.
                    clearSearch();
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            
            }
            
            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
    }
    
    public void openProfile(final String user)
    {
        // Opening a profile is skipped while the activity is finishing or the user is not logged
        // in.
        if(isFinishing())
        {
            return;
        }
        
        if(!controller.isLoggedIn())
        {
            return;
        }
        
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // The fragment is added over the `root` container, not swapped in, and the back-stack
        // entry lets Back remove it.
        transaction.add(tv.ip.school.box.R.id.root, ProfileFragment.newInstance(user));
        transaction.addToBackStack("profile_fragment");
        transaction.commit();
        
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        Log.d("CALLLOG", "MyUserListActivity: onResume");
        // Leaves the search when `controller` has a channel id but is not connected.
        if(controller.channelId != null && !controller.connected)
        {
            Log.d("CALLLOG", "MyUserListActivity: onResume: mAppController.getChannel() != null");
            finish();
        }
    }
    
    public void clearSearch()
    {
        Log.d("EARCHLOG", "clearSearch");
        // `setText("")` triggers `onTextChanged`, which calls this method again. The length guard
        // makes that nested call skip `setText`, so the recursion stops after one level.
        if(searchInput.getText().length() > 0)
        {
            Log.d("EARCHLOG", "clearSearch: length > 0");
            searchInput.setText("");
        }
        page = 0;
        searchIdle = true;
        searchResults.clear();
        adapter.notifyDataSetChanged();
        searchBg.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        progressBottom.setVisibility(View.GONE);
        searchBgText.setText(getResources().getString(tv.ip.school.box.R.string.search_view_bg));
        searchBgImage.setImageDrawable(ContextCompat.getDrawable(this, tv.ip.school.box.R.drawable.ic_search_80dp));
        
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown again so the user can type a new search.
        imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
    }
    
    /**
     * Builds the paged user-search request for the activity's current `page` and hands the reply
     * to a new `SearchUserResponseHandler` bound to that activity. Without a device id and session
     * token, no request is sent and the services callback's `onCancelled` runs. A null text sends
     * nothing and cancels nothing.
     */
    public static void requestUserQuery(MySearchUserList activity, String text)
    {
        Log.d("EARCHLOG", "requestUserQuery");
        final SearchUserResponseHandler handler = new SearchUserResponseHandler(activity);
        activity.searchBg.setVisibility(View.GONE);
        ServicesController services = activity.controller.servicesController;
        // Pages hold 30 users each
        int skip = activity.page * 30;
        if(services.deviceId != null && services.sessionToken != null)
        {
            if(text != null)
            {
                try
                {
                    // Percent-encodes the text so spaces, `&` and `=` cannot break the query
                    // string. If the encoding throws, the raw text is used.
                    text = URLEncoder.encode(text, "UTF-8");
                }
                catch(UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
                // `Locale.ENGLISH` keeps the `%d` limit and skip as ASCII digits whatever the
                // device locale.
                services.sendRequestWithSequence(String.format(Locale.ENGLISH, "/device/%s/user?q=%s&limit=%d&skip=%d", services.deviceId, text,
                        Integer.valueOf(30), Integer.valueOf(skip)), Notification.NotificationType.NOTIFICATION_QUERY_USER, handler);
            }
        }
        else
        {
            services.callback.onCancelled();
        }
    }
    
    /**
     * Keeps a row's child views so recycled rows skip `findViewById`; stored as the row view's
     * tag.
     */
    public static class UserRowHolder
    {
        public AppImageView icon;
        public TextView title;
        public TextView subtitle;
    }
    
    /**
     * An inner class, so row clicks can call the enclosing activity's `openProfile`.
     */
    public class UserListAdapter extends ArrayAdapter<User> implements Filterable
    {
        
        public UserListAdapter(Context context, ArrayList<User> users)
        {
            // Layout resource 0 is passed because `getView` inflates `person_list_row` itself.
            super(context, 0, users);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Get the data item for this position
            final User user = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            UserRowHolder holder;
            if(convertView == null)
            {
                holder = new UserRowHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(tv.ip.school.box.R.layout.person_list_row, parent, false);
                holder.title = (TextView) convertView.findViewById(tv.ip.school.box.R.id.listText);
                holder.subtitle = (TextView) convertView.findViewById(tv.ip.school.box.R.id.listSubText);
                holder.icon = (AppImageView) convertView.findViewById(tv.ip.school.box.R.id.listIcon);
                convertView.setTag(holder);
            }
            else
            {
                holder = (UserRowHolder) convertView.getTag();
            }
            
            try
            {
                holder.title.setText(user.getDisplayName());
                holder.subtitle.setText(user.nick);
                holder.subtitle.setVisibility(View.VISIBLE);
                
                // Listeners are set on each bind so a recycled row opens the user now shown in it,
                // not the one it first showed.
                holder.title.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        openProfile(user.nick);
                    }
                });
    
                holder.icon.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        openProfile(user.nick);
                    }
                });
                
                // The avatar address comes from app settings keyed by nick and is passed to the
                // image view as a URI.
                holder.icon.setImageURI(Uri.parse(AppContext.instance.settings.getAvatarUrl(user.nick)));
            }
            catch(Exception e)
            {
            }
            
            // Return the completed view to render on screen
            return convertView;
        }
    }
}
