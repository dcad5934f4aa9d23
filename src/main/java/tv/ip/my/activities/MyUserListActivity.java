/*
 * Shows a searchable list of conversations and mutual follows and returns the user's pick to the
 * caller as an activity result. onCreate reads the intent extras and wires row taps, the confirm
 * button and the search box. setupAdapter then builds allUsers as the master list and listItems as
 * the copy the adapter displays and rewrites. Typing runs the adapter's Filter, which always
 * matches against allUsers and refills the adapter, while getView highlights the search text,
 * shades picked rows and draws a section header on flagged rows. Listener events either rebuild
 * the lists or schedule a debounced redraw.
 */
package tv.ip.my.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import shared.chat.util.media.ChatMediaUtils;
import app.ui.listeners.BaseActivity2;
import app.chat.AppContext;
import app.chat.ContextEventListener;
import app.channel.model.BaseChat;
import app.channel.model.Conversation;
import app.channel.model.User;
import app.database.ChatDatabase;
import app.media.Notification;

import tv.ip.my.util.AppImageView;

public class MyUserListActivity extends BaseActivity2
{
	//region LOCAL VARS
    public int sortMode = 0;

    /**
     * Backed by listItems, so the clear and addAll calls made while filtering rewrite that list in
     * place.
     */
    public UserListAdapter adapter;
    public ListView listView;
	/**
	 * Master list built by setupAdapter; the filter always reads this one and never listItems, so
	 * a search that narrows the rows can widen them again.
	 */
	public ArrayList<User> allUsers;
	public ArrayList<User> listItems;

	public static final int LIST_DEFAULT = 0;
	public int listMode = LIST_DEFAULT;

	/**
	 * Last search box text, null until the first keystroke; getView highlights it and setupAdapter
	 * reapplies it after a rebuild.
	 */
	public String filterText;

	public Handler handler = new Handler();
	public Runnable notifyAdapterRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			Log.d("MyUserListActivity", "adapterDataSetChangedRunnable run");
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	};

    public int pageIndex = 0;
    public String searchQuery = "";

    /**
     * Nicks picked so far, seeded from the USERLIST extra; it drives row shading and becomes the
     * JSON result. contains and remove compare nicks exactly, so the same nick in another case
     * counts as a different pick.
     */
    public List<String> pendingUserIds = new ArrayList<>();

    /**
     * True when the caller asked for several picks; it decides both what a tap does and whether
     * the confirm button shows.
     */
    public boolean selectionEnabled = false;

//endregion

    //region ACTIVITY
    // activity control functions
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(tv.ip.school.box.R.layout.activity_user_list);
        listView = (ListView) findViewById(tv.ip.school.box.R.id.listView);
        // several picks are toggled and confirmed; one pick (ACTION_CHOSE, the drawer's lists) answers at once
        selectionEnabled = getIntent().getBooleanExtra("ACTION_CHOSE_MULTIPLE", false);
        if (getIntent().getStringArrayListExtra("USERLIST") != null)
            pendingUserIds.addAll(getIntent().getStringArrayListExtra("USERLIST"));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                User user = adapter.getItem(position);
                if (!selectionEnabled)
                {
                    setResult(RESULT_OK, new Intent().putExtra("nick", user.nick).putExtra("name", user.getDisplayName()).putExtra("IS_GROUP", user.isGroup));
                    finish();
                    return;
                }
                // Tapping a picked row always unpicks it, even at the limit, and a new pick is
                // added only while below ACTION_CHOSE_MULTIPLE_LIMIT, which defaults to
                // Integer.MAX_VALUE. With a limit of 3 and three picks, a fourth tap only shows
                // the limit message toast.
                if (pendingUserIds.contains(user.nick))
                    pendingUserIds.remove(user.nick);
                else if (pendingUserIds.size() < getIntent().getIntExtra("ACTION_CHOSE_MULTIPLE_LIMIT", Integer.MAX_VALUE))
                    pendingUserIds.add(user.nick);
                else
                    Toast.makeText(MyUserListActivity.this, getIntent().getStringExtra("ACTION_CHOSE_MULTIPLE_LIMIT_REACHED_MESSAGE"), Toast.LENGTH_SHORT).show();
                adapter.notifyDataSetChanged();
            }
        });

        View confirm = findViewById(tv.ip.school.box.R.id.btn_ok);
        confirm.setVisibility(selectionEnabled ? View.VISIBLE : View.GONE);
        confirm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Every pending nick goes into the result, including preselected ones that never
                // appeared in the list, as a JSON array string such as ["ana","bob"]; with nothing
                // picked it is [].
                setResult(RESULT_OK, new Intent().putExtra("users", new JSONArray(pendingUserIds).toString()));
                finish();
            }
        });

        ((EditText) findViewById(tv.ip.school.box.R.id.search_input)).addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                filterText = s.toString();
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        setupAdapter();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Log.d("MyUserListActivity", "MyUserListActivity: onResume");
        // Closes the picker when a channel is set but the controller is no longer connected.
        if (controller.channelId != null && !controller.connected)
        {
            Log.d("MyUserListActivity", "MyUserListActivity: onResume: mAppController.getChannel() != null");
            finish();
        }
    }

    @Override
    public void onSessionReady()
    {
    }

	@Override
	public void onBackPressed()
	{
		if (getSupportFragmentManager().getBackStackEntryCount() > 0)
			getSupportFragmentManager().popBackStack();
		else
			finish();
	}



    /**
     * Rebuilds both lists from the database and installs a fresh adapter; it runs from onCreate
     * and again on a user-relations notification, and reapplying filterText keeps the current
     * search across a rebuild.
     */
    public final void setupAdapter()
	{
        // create the list data and its adapter
		listItems = new ArrayList<>();

		allUsers = new ArrayList<>();


		// conversations first (groups only for a share target, EXTRA_TYPE 5), then the mutual follows not among them;
		// the first row of each section carries its header
		List<String> listed = new ArrayList<>();
		for (Conversation chat : ChatDatabase.instance.getChatList())
		{
			if (chat.isGroup && getIntent().getIntExtra("EXTRA_TYPE", 0) != 5)
				continue;
			User user = new User(chat.targetId);
			user.name = chat.name;
			user.isGroup = chat.isGroup;
			user.isPrivate = allUsers.isEmpty();
			allUsers.add(user);
			// Lowercased so that a follow is skipped whatever the case of its nick.
			listed.add(chat.targetId.toLowerCase());
		}
		int conversations = allUsers.size();
		for (User user : ChatDatabase.instance.getMutualFollows())
		{
			if (listed.contains(user.nick.toLowerCase()))
				continue;
			// True only for the first follow added, while the list still holds exactly the
			// conversation rows: with 3 conversations that is the follow at index 3, and with none
			// it is index 0.
			user.isPrivate = allUsers.size() == conversations;
			allUsers.add(user);
		}
		// The adapter gets a separate list because its clear and addAll change listItems and must
		// leave allUsers whole.
		listItems.addAll(allUsers);

		adapter = new UserListAdapter(this, listItems);
		listView.setAdapter(adapter);
		if (filterText != null)
			adapter.getFilter().filter(filterText);
	}

	public class UserListAdapter extends ArrayAdapter<User> implements Filterable
	{
		/**
		 * Per android.widget.Filter, performFiltering runs on a worker thread and publishResults
		 * back on the main thread, and only publishResults touches the adapter.
		 */
		public Filter filter = new Filter()
		{
			@Override
			public FilterResults performFiltering(CharSequence constraint)
			{
				Log.d("MyUserListActivity", "performFiltering: " + constraint);
				FilterResults filterResults = new FilterResults();
				ArrayList<User> tempList = new ArrayList<>();

				Log.d("MyUserListActivity", "performFiltering: listItems.size(): " + listItems.size());

				//If no constraint represents no filter, adds all items.
				if (constraint == null || allUsers == null) {
					filterResults.values = allUsers;
					filterResults.count = allUsers.size();
					Log.d("MyUserListActivity", "performFiltering: filterResults.count 2: " + filterResults.count);
					return filterResults;
				}

				//If constraint has value, allows items whose nick or display name contains the constraint
				else {
					//goes through array and compares its item to the constraint
					// case-insensitive search
					int arraySize = allUsers.size();
					for (int i = 0; i < arraySize; i++) {
						User user = allUsers.get(i);
						// Nick, display name and constraint are all lowercased, so "an" matches
						// nick "Ana" or display name "Joana"; an empty constraint matches every
						// row with a non-null nick or name.
						boolean nickMatch = user.nick != null && user.nick.toLowerCase().contains(constraint.toString().toLowerCase());
						boolean displayNameMatch = user.getDisplayName() != null && user.getDisplayName().toLowerCase().contains(constraint.toString().toLowerCase());
						//matching item found
						if (nickMatch || displayNameMatch) {
							tempList.add(user);
						}
					}

					filterResults.values = tempList;
					filterResults.count = tempList.size();
					Log.d("MyUserListActivity", "performFiltering: filterResults.count 1: " + filterResults.count);
					return filterResults;
				}
			}

			@Override
			public void publishResults(CharSequence constraint, FilterResults results)
			{
				//Publish the found result to the listView, result.values gives the matched items

				//UPDATE the adapter with the filtered list items
				try
				{
					// Clearing and refilling the adapter writes through to listItems and, by
					// ArrayAdapter default, notifies the list view; any exception here is
					// swallowed.
					ArrayList<User> listItems = (ArrayList<User>) results.values;

					MyUserListActivity.this.adapter.clear();

					MyUserListActivity.this.adapter.addAll(listItems);

					Log.d("MyUserListActivity", "performFiltering: results.values.count 2: " + ((ArrayList<User>) results.values).size());
				}
				catch(Exception e)
				{

				}
			}
		};

		public UserListAdapter(Context context, ArrayList<User> listItems)
		{
			// A resource id of 0 is enough because getView always inflates its own row layout.
			super(context, 0, listItems);
		}

		@Override
		public Filter getFilter()
		{
			return filter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final int index = position;
			final BaseChat user = getItem(position);

			if (user == null)
				return convertView;

			ViewHolder holder;
			// Rows are recycled: a new row is inflated and its child views cached in a ViewHolder
			// tag, and a reused row brings its holder back.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(getContext()).inflate(tv.ip.school.box.R.layout.person_list_row, parent, false);

				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(tv.ip.school.box.R.id.listText);
				holder.subtitle = (TextView) convertView.findViewById(tv.ip.school.box.R.id.listSubText);
				holder.icon = (AppImageView) convertView.findViewById(tv.ip.school.box.R.id.listIcon);
				holder.mediaRequestButton = (ImageButton) convertView.findViewById(tv.ip.school.box.R.id.btn_mediarequest);
                holder.removeCollaborationButton = (ImageButton) convertView.findViewById(tv.ip.school.box.R.id.btn_removecolaboration);
				holder.onlineBadge = (ImageView) convertView.findViewById(tv.ip.school.box.R.id.img_online_badge);
				holder.headerView = (ViewGroup) convertView.findViewById(tv.ip.school.box.R.id.header);
				holder.marginView = (ViewGroup) convertView.findViewById(tv.ip.school.box.R.id.margin);
				holder.sectionTitle = (TextView) convertView.findViewById(tv.ip.permission.R.id.title);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			if (filterText != null && !filterText.isEmpty())
			{
				if (user.getDisplayName() != null)
					holder.title.setText(ChatMediaUtils.highlight(user.getDisplayName(), filterText, AppContext.resolveColor(getContext(), tv.ip.school.box.R.color.accentColor)));

				holder.subtitle.setText(ChatMediaUtils.highlight(user.nick, filterText, AppContext.resolveColor(getContext(), tv.ip.school.box.R.color.accentColor)));
			}
			else
			{
				if (user.getDisplayName() != null)
					holder.title.setText(user.getDisplayName());

				holder.subtitle.setText(user.nick);
			}

			holder.subtitle.setVisibility(View.VISIBLE);
			// Set on every bind, 0 meaning no background, so a recycled row never keeps the
			// shading of a user picked earlier.
			convertView.setBackgroundResource(pendingUserIds.contains(user.nick) ? tv.ip.school.box.R.color.cell_selected_bg : 0);

            holder.onlineBadge.setVisibility(View.GONE);

            if(AppContext.instance.isOnline(user.nick))
			    holder.onlineBadge.setVisibility(View.VISIBLE);


			// Groups hide the nick subtitle and load a group thumbnail; other rows load the user
			// thumbnail, both from URLs the shared settings build.
			if (user.isGroup)
			{
				holder.subtitle.setVisibility(View.GONE);
				holder.icon.setImageURI(Uri.parse(AppContext.instance.settings.getGroupThumbUrl(user.nick)));
			}
			else
			{
				holder.icon.setImageURI(Uri.parse(AppContext.instance.settings.getUserThumbUrl(user.nick)));
			}


			// The header follows the flagged object, not a position: after filtering it shows only
			// if that user still matches, and its top margin is hidden only when the row lands at
			// position 0. The title turns to the second label only when the row's kind is 1,
			// whichever loop in setupAdapter added it.
			if (user.isPrivate)
			{
				String title = "Conversas";

				if (user.kind == 1)
				{
					title = "Outros contatos";
				}

				if (index == 0)
				{
					holder.marginView.setVisibility(View.GONE);
				}
				else
				{
					holder.marginView.setVisibility(View.VISIBLE);
				}

				holder.sectionTitle.setText(title);
				holder.headerView.setVisibility(View.VISIBLE);
				holder.headerView.setClickable(true);
			}
			else
			{
				holder.headerView.setVisibility(View.GONE);
			}


			return convertView;
		}
	}

	public static class ViewHolder
	{
		public AppImageView icon;
		public TextView title;
		public TextView sectionTitle;
		public TextView subtitle;
		public ImageButton mediaRequestButton;
        public ImageButton removeCollaborationButton;
		public ImageView onlineBadge;
		public ViewGroup headerView;
		public ViewGroup marginView;
	}

	//endregion

	//region EVENT HANDLERS
	@Override
	public ContextEventListener createListener()
	{
		// New messages and errors only schedule a debounced redraw, a user-relations notification
		// rebuilds the lists from the database, and the other events go to the activity's own
		// handlers.
		return new ContextEventListener(this)
        {
            @Override
            public void onMessage(String loaderId) //new message
            {
                notifyAdapterDataSetChanged();
            }

            @Override
            public void onMasAuthMissing()
            {
                MyUserListActivity.this.onMasAuthMissing();
            }

            @Override
            public void onError(String errorData)
            {
                notifyAdapterDataSetChanged();
            }

            @Override
            public void onShowPlayer(boolean unmuting, boolean demand, boolean isOrientationPortrait, String url)
            {
                showPlayerFragment(unmuting, demand, isOrientationPortrait, url, true);
            }

            @Override
            public void onNotification(Notification notification)
            {
                if (notification.type == Notification.NotificationType.NOTIFICATION_GET_USER_RELATIONS_FROM)
                {
                    setupAdapter();
                }
            }

            @Override
            public void onMasRequestCompleted(Notification notification)
            {
                MyUserListActivity.this.onMasRequestCompleted(notification);
            }
        };
	}

	/**
	 * A pending refresh is cancelled before a new one is posted, so ten events arriving within a
	 * second give a single redraw one second after the last of them.
	 */
	public final void notifyAdapterDataSetChanged()
	{
		// debounce adapter refreshes by one second
		Log.d("MyUserListActivity", "notifyAdapterDataSetChanged");
		handler.removeCallbacks(notifyAdapterRunnable);
		handler.postDelayed(notifyAdapterRunnable, 1*1000);
	}

	//endregion

}
