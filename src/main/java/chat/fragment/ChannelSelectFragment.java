/*
 * Lets the user pick how often a channel sends activity notifications, from never through every 5
 * minutes to always, and submits that choice. onCreateView builds the option list from the
 * channel's current settings in AppContext, marks the matching row and binds the list to a
 * ListView through FilterAdapter. Row taps change the selection state shared in filters and
 * selectedFilter and show the send button. Send passes selectedFilter.minutes to the services
 * controller for the current channel and pops the fragment, as back does without sending.
 */
package chat.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.fragment.app.Fragment;

import app.chat.AppContext;
import app.ui.listeners.ChatScreenContract;
import tv.ip.school.box.R;

public class ChannelSelectFragment extends Fragment {

	/**
	 * One row of the period list: minutes is the value sent on submit, with -1 for never and 0 for
	 * always, and selected drives the row's check icon and text color.
	 */
	public class FilterOption {
		public String label;
		public long minutes;
		public boolean selected;

		public FilterOption(String label, long minutes, boolean selected) {
			this.label = label;
			this.minutes = minutes;
			this.selected = selected;
		}
	}

	/**
	 * Option whose minutes are sent when the send button is tapped; set from the current settings
	 * in onCreateView and replaced on row taps.
	 */
	public FilterOption selectedFilter = null;

	public List<FilterOption> filters = new ArrayList<FilterOption>();


	public ImageButton backButton;
	public ImageButton sendButton;
	public ListView listView;

	public FilterAdapter filterAdapter = new FilterAdapter();

	public class FilterAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return filters.size();
		}

		@Override
		public Object getItem(int position) {
			return filters.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FilterOption filter = (FilterOption)getItem(position);
			FilterViewHolder viewHolder;
			if (convertView == null) {
				// A row is inflated only when the ListView offers no recycled view; its children
				// are cached in a FilterViewHolder tag so recycled rows skip the lookups.
				convertView = getActivity().getLayoutInflater().inflate(R.layout.channel_category_filter_row, null);
				viewHolder = new FilterViewHolder();
				viewHolder.nameText = (TextView) convertView.findViewById(R.id.txt_name);
				viewHolder.checkIcon = (ImageView) convertView.findViewById(R.id.img_select);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (FilterViewHolder) convertView.getTag();
			}

			viewHolder.nameText.setText(filter.label);

			// Both branches set icon and color because a recycled row may still show the state of
			// another option.
			if (filter.selected) {
				viewHolder.checkIcon.setVisibility(View.VISIBLE);
				viewHolder.nameText.setTextColor(AppContext.resolveColor(getActivity(), R.color.mainColor));
			} else {
				viewHolder.checkIcon.setVisibility(View.INVISIBLE);
				viewHolder.nameText.setTextColor(AppContext.resolveColor(getActivity(), R.color.textColor));
			}

			return convertView;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_channel_select_activity_period, container, false);

		backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
		sendButton = (ImageButton) rootView.findViewById(R.id.btn_send);

		listView = (ListView) rootView.findViewById(R.id.listView);

		listView.setAdapter(filterAdapter);

		// Emptied first so that rebuilding the view, such as on return from the back stack, does
		// not append a second set of options.
		filters.clear();

		boolean enableNotification = AppContext.instance.channelState.notificationEnabled;
		int notificationMinutes = AppContext.instance.channelState.notificationPeriod;

		// Never is marked when notifications are disabled, whatever period is stored, or when the
		// period is -1; every other option also requires notifications to be enabled.
		filters.add(new FilterOption(getString(R.string.never_receive), -1,
				!enableNotification || notificationMinutes == -1));
		// The int setting is compared with long minute counts: 1440 for a day, 360, 60, 30 and 5.
		// A stored 360 with notifications on marks only the six-hour row.
		filters.add(new FilterOption(getString(R.string.once_a_day), TimeUnit.DAYS.toMinutes(1),
				enableNotification && notificationMinutes == TimeUnit.DAYS.toMinutes(1)));
		filters.add(new FilterOption(String.format("%s %d %s", getString(R.string.every), 6, getString(R.string.hours)),
				TimeUnit.HOURS.toMinutes(6), enableNotification && notificationMinutes == TimeUnit.HOURS.toMinutes(6)));
		filters.add(new FilterOption(String.format("%s %d %s", getString(R.string.every), 1, getString(R.string.hour)),
				TimeUnit.HOURS.toMinutes(1), enableNotification && notificationMinutes == TimeUnit.HOURS.toMinutes(1)));
		filters.add(new FilterOption(String.format("%s %d %s", getString(R.string.every), 30, getString(R.string.minutes)),
				TimeUnit.MINUTES.toMinutes(30), enableNotification && notificationMinutes == TimeUnit.MINUTES.toMinutes(30)));
		filters.add(new FilterOption(String.format("%s %d %s", getString(R.string.every), 5, getString(R.string.minutes)),
				TimeUnit.MINUTES.toMinutes(5), enableNotification && notificationMinutes == TimeUnit.MINUTES.toMinutes(5)));
		// A stored period matching none of the seven values, such as 15, leaves every row
		// unmarked.
		filters.add(new FilterOption(getString(R.string.allways_receive), 0,
				enableNotification && notificationMinutes == 0));


		// remember the option that matches the current setting
		Iterator<FilterOption> the_iterator = filters.iterator();
		// The conditions above exclude each other, so at most one option is marked and this loop
		// picks it; when none is, selectedFilter keeps its previous value.
		while (the_iterator.hasNext()) {
			FilterOption fo = the_iterator.next();
			if (fo.selected) {
				selectedFilter = fo;
			}
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FilterOption filter = (FilterOption) filterAdapter.getItem(position);

				if (selectedFilter == null) {
					selectedFilter = filter;
					sendButton.setVisibility(View.VISIBLE);
				} else {
					// Tapping the row that is already checked hides the send button and leaves the
					// selection as it was.
					if (filter.selected == true) {
						sendButton.setVisibility(View.GONE);
					} else {
						Iterator<FilterOption> the_iterator = filters.iterator();
						while (the_iterator.hasNext()) {
							FilterOption fo = the_iterator.next();
							fo.selected = false;
						}
						filter.selected = true;
						selectedFilter = filter;

						sendButton.setVisibility(View.VISIBLE);
					}
				}



				filterAdapter.notifyDataSetChanged();
			}
		});

		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		sendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				// The hosting activity must implement ChatScreenContract to supply the response
				// callback, or the cast throws.
				AppContext.instance.servicesController.setChannelActivity(AppContext.instance.channelId,
						selectedFilter.minutes, ((ChatScreenContract)getActivity()).getResponseCallback());
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});


		return rootView;
	}


	public static class FilterViewHolder {
		public TextView nameText;
		public ImageView checkIcon;
	}
}
