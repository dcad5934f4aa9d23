/*
 * Shows the current channel's muted users in a list that the host activity keeps up to date
 * through the UserListListener callback. onAttach registers the fragment with the activity,
 * onCreateView sends the request for the channel's muted users, and each onUsersChanged refills
 * the shared users list and tells the adapter to redraw. The adapter reads that same list: it
 * shows each user's key and avatar and opens the profile on a tap. For admins or moderators it
 * adds a menu that unmutes the user and asks for the list again. A scroll listener records the
 * first and last visible rows, and onDetach unregisters the fragment.
 */
package chat.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.chat.AppContext;
import app.channel.model.ChannelItem;
import app.ui.listeners.ChatScreenContract;
import app.ui.listeners.BaseActivity.UserListListener;

import tv.ip.my.util.AppImageView;

public class MutedUsersFragment extends androidx.fragment.app.Fragment implements UserListListener
{

	/**
	 * Starting value of both visible-row indices, used until the first scroll event arrives.
	 */
	public static final int DEFAULT_INDEX = 0;

	/**
	 * Set by the scroll listener, with lastVisible inclusive.
	 */
	public int firstVisible = DEFAULT_INDEX;
	public int lastVisible = DEFAULT_INDEX;

	/**
	 * Kept in each row's tag so a recycled row reuses its looked-up views.
	 */
	public static class RowHolder
	{
		public TextView text;
		public AppImageView icon;
		public ImageButton optionsButton;
	}

	/**
	 * Filled in place and never swapped for another list, so the adapter always reads the same
	 * object.
	 */
	public List<ChannelItem> users = new ArrayList<>();

	/**
	 * Taken from the activity in onCreate; the row click handlers use it to open profiles.
	 */
	public ChatScreenContract host;

	public ListView listView;

	public ImageButton backButton;

	/**
	 * Copies the entries instead of keeping newUsers. Because clear runs first, passing users
	 * itself would leave the list empty.
	 */
	@Override
	public void onUsersChanged(List<ChannelItem> newUsers)
	{
		users.clear();
		users.addAll(newUsers);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// If the activity does not implement ChatScreenContract, the cast throws and the catch
		// ignores it, so attaching still succeeds but nothing is registered.
		try
		{
			((ChatScreenContract) getActivity()).addUserListListener(this);
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Unlike in onAttach, this cast is not guarded, so an activity without the contract throws
		// ClassCastException here.
		host = (ChatScreenContract) getActivity();
	}

	/**
	 * Created with the fragment, so onUsersChanged can notify it before any view exists.
	 */
	public MutedUsersAdapter adapter = new MutedUsersAdapter();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(tv.ip.school.box.R.layout.fragment_channel_ban_list, container, false);

		TextView txt_title = (TextView) view.findViewById(tv.ip.school.box.R.id.txt_title);
		txt_title.setText("Usuários silenciados");

		backButton = (ImageButton)view.findViewById(tv.ip.school.box.R.id.btn_back);

		listView = view.findViewById(tv.ip.school.box.R.id.list_view);

		listView.setAdapter(adapter);

		listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// For example, firstVisibleItem 4 with 3 rows visible gives lastVisible 6. With no
				// rows visible, lastVisible is one below firstVisible.
				firstVisible = firstVisibleItem;
				lastVisible = firstVisibleItem + visibleItemCount - 1;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// once scrolling stops, visit the rows now on screen
				if (scrollState == SCROLL_STATE_IDLE)
				{
					// The range is inclusive, and it is empty when lastVisible is below
					// firstVisible.
					for (int i = firstVisible; i <= lastVisible; i++)
					{
						if (!adapter.getUser(i).loaded)
						{
							Objects.requireNonNull(AppContext.instance.settings);
						}
					}
				}
			}
		});

		// Drops users left from an earlier view, so only data that arrives after the request below
		// fills the list.
		users.clear();

		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		// The list stays empty until onUsersChanged delivers users for this channel.
		AppContext.instance.requestMutedUsers(AppContext.instance.channelId);

		return view;
	}

	@Override
	public void onDetach()
	{
		// marks the lifecycle callback as handled
		super.onDetach();

		// Mirrors onAttach, and ignores failures the same way.
		try
		{
			((ChatScreenContract) getActivity()).removeUserListListener(this);
		}
		catch (Exception e)
		{
		}
	}

	public class MutedUsersAdapter extends BaseAdapter
	{
		/**
		 * Typed form of getItem for the scroll listener. A position outside the list throws
		 * IndexOutOfBoundsException.
		 */
		public ChannelItem getUser(int position)
		{
			return users.get(position);
		}

		@Override
		public int getCount()
		{
			return users.size();
		}

		@Override
		public Object getItem(int position)
		{
			return users.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The position serves as the id, so ids move when the list changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			RowHolder holder;

			final ChannelItem item = users.get(position);

			if (convertView == null)
			{
				convertView = getActivity().getLayoutInflater().inflate(tv.ip.school.box.R.layout.person_list_row, null);

				holder = new RowHolder();
				holder.text = (TextView) convertView.findViewById(tv.ip.school.box.R.id.listText);
				holder.icon = (AppImageView) convertView.findViewById(tv.ip.school.box.R.id.listIcon);
				holder.optionsButton = (ImageButton) convertView.findViewById(tv.ip.school.box.R.id.btn_options);
				convertView.setTag(holder);
			}
			else
			{
				holder = (RowHolder) convertView.getTag();
			}
			holder.text.setText(item.channelKey);

			// Listeners are set again on every bind so they capture this row's item and not the
			// item of a recycled row.
			holder.text.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					host.openProfile(AppContext.instance.normalizeNick(item.channelKey));
				}
			});

			holder.icon.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					host.openProfile(AppContext.instance.normalizeNick(item.channelKey));
				}
			});

			// The options button is made visible and wired only for admins or moderators.
			if (AppContext.instance.isAdmin() || AppContext.instance.isModerator())
			{
				holder.optionsButton.setVisibility(View.VISIBLE);
				holder.optionsButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						PopupMenu popupMenu = new PopupMenu(getActivity(), v);

						popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
						{
							@Override
							public boolean onMenuItemClick(MenuItem item1)
							{
								// Id 6 matches the single menu item added below.
								if (item1.getItemId() == 6)
								{
									// After unmuting, the list is requested again so the removed
									// user drops out.
									AppContext.instance.setUserMuted(AppContext.instance.channelId, item.channelKey, false);
									AppContext.instance.requestMutedUsers(AppContext.instance.channelId);
								}
								// Returning false leaves the click unconsumed.
								return false;
							}
						});

						popupMenu.getMenu().add(0, 6, 1, "Remover");

						popupMenu.show();
					}
				});
			}

			holder.icon.setImageURI(Uri.EMPTY);
			// The avatar URL is built from the normalized nick in lower case.
			holder.icon.setImageURI(Uri.parse(AppContext.instance.settings.getAvatarUrl(AppContext.instance.normalizeNick(item.channelKey).toLowerCase())));

			return convertView;
		}
	}

}
