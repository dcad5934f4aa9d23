/*
 * Drives the channel video screen on top of BaseActivity. It picks the fragment for each tab,
 * decorates the tabs with icons and badges, and reacts to tab selection and channel state changes.
 * Tabs are told apart by TabType ordinal in createTabFragment, in the badge lookup and in
 * onTabSelected, so those three switches must stay in step. A ChatMarker passed to onChatMarker is
 * kept in playerController and later cast to ClassesListFragment to control the classes list and
 * its close button. Channel joins and session length are reported to the analytics tracker.
 */
package tv.ip.my.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import app.media.AnalyticsTracker;
import app.chat.AppContext;
import app.chat.AppSettings;
import chat.fragment.BaseChatFragment;
import chat.fragment.ChannelChatFragment;
import chat.fragment.ChannelChatLimitedFragment;
import chat.fragment.ChannelConferenceFragment;
import chat.fragment.ChannelOptionsFragment;
import chat.fragment.ClassesListFragment;
import chat.fragment.RoomFragment;
import chat.fragment.WebViewFragment;
import app.channel.model.ChatMarker;
import app.client.core.model.ClassItem;
import app.ui.listeners.BaseActivity;

import tv.ip.school.box.R;

public class VideoActivity2 extends BaseActivity {
	/**
	 * Set through onChatMarker. It is cast to ClassesListFragment wherever it is used, so any
	 * other ChatMarker type would throw ClassCastException.
	 */
	public ChatMarker playerController;
	
	@Override
	public void onChannelStateChanged(String channelName, int status, int flags, int receiveBitrate) {
		super.onChannelStateChanged(channelName, status, flags, receiveBitrate);

		// Without glass privileges, every state change clears the chat messages and joins the
		// current channel again on the UI thread.
		if (appContext.settings.hasGlassPrivileges) {
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (channelListener != null) {
						((ChannelChatFragment) channelListener).resetMessages();
					}

					appContext.joinChannel(appContext.channelId, 0L, "ppcs/channel");
				}
			});
		}

		// Status 0 and status 100 are handled alike. For a logged-in user or a guest they switch
		// on the connection UI and refresh the connection.
		final boolean isOfflineLike = status == 0 || status == 100;

		if (isOfflineLike && (appContext.isLoggedIn() || appContext.isGuest())) {
			setConnectionUi(true);
			refreshConnection();
		}

		// A join event is logged only when a channel name is given. The name goes into the bundle
		// under the key "channel".
		if (channelName != null) {
			AnalyticsTracker analytics = appContext.getAnalytics();
			Bundle bundle = new Bundle();
			bundle.putString("channel", channelName);
			analytics.logEvent(AnalyticsTracker.AnalyticsEvent.CHANNEL_JOIN, bundle);
		}
	}

	@Override
	public int mapTabIndex(int tabIndex) {
		int index = tabIndex;
		index++;
		index++;
		return index;
	}

	@Override
	public Fragment createTabFragment(TabType tabType) {
		Fragment tabFragment;

		// Tab types are matched by their enum position
		switch (tabType.ordinal()) {
			case 1:
				// A messagesPerDay of zero or more picks the limited chat fragment. Only a
				// negative value gives the unlimited one.
				if (AppContext.instance.settings.messagesPerDay >= 0) {
					tabFragment = new ChannelChatLimitedFragment();
				} else {
					tabFragment = new ChannelChatFragment();
				}
				break;
			case 2:
				tabFragment = new ChannelConferenceFragment();
				break;
			case 3:
				tabFragment = new ChannelOptionsFragment();
				break;
			case 4:
				tabFragment = WebViewFragment.newInstance(appContext.settings.getWebViewUrl(), true, true);
				break;
			case 5:
				tabFragment = new RoomFragment();
				break;
			// Any ordinal not listed gets an empty Fragment, so the pager always receives a
			// non-null page.
			default:
				tabFragment = new Fragment();
				break;
		}

		return tabFragment;
	}

	@Override
	public void setupViews() {
		super.setupViews();

		extraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		roomButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// Opens the class list screen as a new activity on top of this one.
		classesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(VideoActivity2.this, MyClassesListActivity.class);
				startActivity(intent);
			}
		});

		// TV tuner builds and standalone mode both hide the room and extra buttons; either
		// condition is enough.
		if (appContext.settings.isTvTuner) {
			roomButton.setVisibility(View.GONE);
			extraButton.setVisibility(View.GONE);
		}

		if (appContext.isStandalone()) {
			roomButton.setVisibility(View.GONE);
			extraButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void setupTabs() {
		List<TabItem> icons = new ArrayList<>();

		icons.add(new TabItem(R.drawable.ic_chat_public_white_24px, TabType.CHAT));

		icons.add(new TabItem(R.drawable.ic_person_cam_white_24dp, TabType.CONFERENCE));

		icons.add(new TabItem(R.drawable.ic_baseline_more_horiz_24, TabType.SETTINGS));

		if (true) {
			AppSettings st = appContext.settings;

			// Both inserts go in at index 1, so ROOM ends up before EXTRA. The final order is
			// CHAT, ROOM, EXTRA, CONFERENCE, SETTINGS.
			icons.add(1, new TabItem(st.getOutrosOffIcon(this), TabType.EXTRA));
			icons.add(1, new TabItem(st.getTurmasOffIcon(this), TabType.ROOM));
		}

		// The tabs are read back by position below, so icon i decorates tab i of tabLayout. A
		// position with no tab is skipped.
		prepareTabs();

		for (int i = 0; i < icons.size(); i++) {
			TabItem iconItem = icons.get(i);
			FrameLayout frame =
				(FrameLayout)(LayoutInflater.from(this).inflate(R.layout.video_tab_view, null));
			ImageView icon = frame.findViewById(R.id.tabIcon);

			icon.setImageDrawable(ContextCompat.getDrawable(this, iconItem.iconRes));
			icon.setColorFilter(ContextCompat.getColor(this, R.color.tool_bar_button_color));

			TabLayout.Tab tab = tabLayout.getTabAt(i);

			if (tab != null) {
				tab.setTag(iconItem.tabType);
				tab.setCustomView(frame);

				// Only the tab selected at setup time gets the accent tint. The others keep the
				// toolbar color until a selection event changes them.
				if (tab.isSelected()) {
					icon.setColorFilter(ContextCompat.getColor(this, R.color.accentColor));
				}

				// Holds on to the badge view of the tabs at ordinals 1 and 2, so their counters
				// can be updated later without searching the tab views again.
				switch (iconItem.tabType.ordinal()) {
					case 1:
						chatTabBadge = frame.findViewById(R.id.tabBadge);
						break;
					case 2:
						conferenceTabBadge = frame.findViewById(R.id.tabBadge);
						break;
				}
			}
		}

		TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				// Puts the icon of the tab being left back to the toolbar color, reversing the
				// accent tint set in onTabSelected.
				if (tab.getCustomView() != null) {
					final int INACTIVE_TAB_ALPHA = getResources().getInteger(R.integer.tab_alpha);
					ImageView imageView = tab.getCustomView().findViewById(R.id.tabIcon);

					imageView.setColorFilter(ContextCompat.getColor(
						VideoActivity2.this,
						R.color.tool_bar_button_color));
				}
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				if (tab == null) {
					return;
				}

				tab.select();

				// Before switching pages, the keyboard is hidden and media playback in the chat
				// fragment is stopped.
				if (channelListener != null) {
					((BaseChatFragment) channelListener).hideKeyboard();
					((BaseChatFragment) channelListener).stopMediaPlayer(false);	
				}

				if (viewPager != null) {
					viewPager.setCurrentItem(tab.getPosition(), true);
				}

				if (AppContext.debugEnabled)
				Log.d("VideoActivity2", "onTabSelected: " + tab.getPosition());

				prepareTabs();

				// The secondary view is hidden on every selection and shown again only for the
				// ordinal 1 tab in the switch below.
				if (hasSecondaryView && secondaryView != null) {
					secondaryView.setVisibility(View.GONE);
				}

				switch (TabType.fromTab(tab.getTag()).ordinal()) {
					case 1:
						tabState1 = 0;
						updateTabState();

						if (hasSecondaryView && secondaryView != null) {
							secondaryView.setVisibility(View.VISIBLE);
						}
						break;
					case 2:
						// Clears tabState3 and tabState2 and calls updateTabState after each. A
						// room is opened only for a user who may see rooms, is logged in or a
						// guest, and has no glass privileges. A second open is tried for owners,
						// guests or unsubscribed users.
						tabState3 = 0;

						if (appContext.canShowRoom()) {
							if (appContext.isLoggedIn() || appContext.isGuest()) {
								if (!appContext.settings.hasGlassPrivileges) {
									openChannelRoom();
								}
							}
						}

						updateTabState();

						tabState2 = 0;

						if (appContext.isOwner() || appContext.isGuest() || !appContext.isSubscribedFlag) {
							if (!appContext.settings.hasGlassPrivileges) {
								openChannelRoom();
							}
						}

						updateTabState();
						break;
					case 4: {
						// Reads the field once into a local, so the null check and the reload call
						// use the same listener.
						PageReloadListener reloadListener = pageReloadListener;

						if (reloadListener != null) {
							reloadListener.reloadPage();
						}
						break;
					}
					case 5: {
						ChatMarker controller = playerController;

						if (controller != null) {
							ClassesListFragment classesFragment = (ClassesListFragment) controller;

							// Select the only available class automatically once
							if (3 == classesFragment.listType && !classesFragment.openSingleClass
									&& classesFragment.chatRoomFragment == null && classesFragment.classes.size() == 1) {
								classesFragment.showChatRoom(classesFragment.app.roomCache.getRooms().get(0));
							}

							// Set even when the auto-select test fails. After the first visit the
							// single class is never opened automatically again.
							classesFragment.openSingleClass = true;
						}
						break;
					}
				}

				// Gives the newly selected tab's icon the accent tint.
				View tabView = tab.getCustomView();

				if (tabView != null) {
					ImageView imageView = tabView.findViewById(R.id.tabIcon);

					imageView.setColorFilter(
						ContextCompat.getColor(
							VideoActivity2.this, R.color.accentColor));
				}
			}
		};

		tabLayout.addOnTabSelectedListener(tabSelectedListener);
	}

	@Override
	public void hideTabBar() {
		super.hideTabBar();

		if (playerController != null) {
			((ClassesListFragment) playerController).closeChatRoomButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void updateTabBarVisibility() {
		super.updateTabBarVisibility();

		// The close button is shown only when there is more than one class; with one or none it is
		// hidden.
		if (playerController != null) {
			ClassesListFragment fragment = (ClassesListFragment) playerController;

			if (fragment.classes.size() > 1) {
				fragment.closeChatRoomButton.setVisibility(View.VISIBLE);
			} else {
				fragment.closeChatRoomButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		long startTime = startTimeMillis;
		long endTime = System.currentTimeMillis();
		// startTimeMillis comes from BaseActivity. The difference is in milliseconds and is logged
		// in whole seconds, for example 125400 ms becomes 125.
		long duration = endTime - startTime;

		AnalyticsTracker analytics = appContext.getAnalytics();
		String channelName = appContext.channelId;

		Bundle bundle = new Bundle();
		bundle.putString("channel", channelName);
		bundle.putLong("duration", duration / 1000L);
		analytics.logEvent(AnalyticsTracker.AnalyticsEvent.CHANNEL_SESSION, bundle);
	}

	@Override
	public void onChatMarker(ChatMarker playerController) {
		this.playerController = playerController;
	}	
}
