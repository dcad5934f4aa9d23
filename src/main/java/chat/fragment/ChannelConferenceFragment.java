/*
 * Shows the channel's conference roster in a ListView: an optional "view all cameras" row, then
 * the active audience with an optional YouTube playlist row at its top, then pending collaboration
 * requests for owners and moderators, then operators or channel users. The first row of each group
 * carries a header note. updateMemberList rebuilds the shared items list from three input lists
 * and notifies the adapter. AudienceAdapter.getView turns each ChannelItem into a recycled row,
 * resetting its views before showing stream buttons, collaboration actions, volume sliders,
 * playlist controls, private chat and moderation menus. Row, title and stream-button taps go
 * through handleCameraClick and selectMember, which choose a stream index for the
 * ChatScreenContract host through showStream, while most other state comes from
 * AppContext.instance.
 */
package chat.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.chat.AppContext;
import app.channel.model.ChannelInfo;
import app.channel.model.ChannelItem;
import app.youtube.player.BackwardCommand;
import app.youtube.player.ForwardCommand;
import app.youtube.player.MuteTask;
import app.youtube.player.PlayerRedrawTask;
import app.youtube.player.PlayerRedrawTask;
import app.youtube.player.PlayerEventListener;
import app.youtube.player.PlayerFragment;
import app.youtube.player.PlayerView;
import app.youtube.player.PlaylistState;
import app.youtube.player.UnmuteTask;
import app.youtube.player.YouTubePlayer;
import app.ui.listeners.ChatScreenContract;
import app.ui.listeners.BaseActivity.ConferenceListListener;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import tv.ip.my.util.AppImageView;

/**
 * Registers with the host activity as its conference list listener and with the shared YouTube
 * player as its event listener, then renders the roster.
 */
public class ChannelConferenceFragment extends Fragment implements ConferenceListListener, PlayerEventListener {
	/**
	 * Caches the view lookups of one person_list_row layout. It is stored as the row's tag, so a
	 * recycled convertView reuses these references instead of calling findViewById again.
	 */
	public static class RowHolder {
		public View baseView;
        public View privateMessageBadge;
        public ProgressBar loadingIndicator;
		public ViewGroup headerLayout;
		public TextView headerTitle;
		public ImageView ownerBadge, adminBadge, chatAdminBadge;
		public AppImageView iconView;
		public TextView titleText;
		public TextView privateMessageCount;
		public ImageButton cameraButton;
		public ImageButton cameraActiveButton;
	    public ImageButton appSharingButton;
	    public ImageButton appSharingActiveButton;
	    public ImageButton privateChatButton;
	    public ImageButton optionsButton;
	    public ImageButton mediaRequestButton;
	    public ImageButton removeCollabButton;
        public ViewGroup marginLayout;
	    public SeekBar volumeBar;
	    public View volumeView;
	    public SeekBar micVolumeBar;
	    public View micVolumeView;
	    public View micOnView;
	    public View micOffView;
		public View playerView;
		public ImageButton playlistButton, playButton, nextButton, prevButton, pauseButton, muteButton, unmuteButton, forwardButton, backwardButton;

		public RowHolder() {}
	}
	/**
	 * Set in onAttach and cleared in onDetach; while it is false, updateMemberList returns without
	 * touching items.
	 */
	public boolean attached = false;
    public ListView listView;
    /**
     * The host activity cast to ChatScreenContract in onCreate; getView and every click handler
     * call through it, so they rely on onCreate having run.
     */
    public ChatScreenContract conferenceController;
    /**
     * When true, each row title also shows the item's unread value in parentheses, overriding the
     * plain channel key.
     */
    public boolean showMemberCount = false;
    /**
     * Consulted only when AppContext's own mic flag is false, to choose between the mic-on and
     * mic-off icons on the user's own row.
     */
    public boolean micMuted = false;
	/**
	 * Thumb tint for volume sliders at 80 or below; alertTint is used above 80.
	 */
	public ColorStateList accentTint;
	public ColorStateList alertTint;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
		((ChatScreenContract) activity).setConferenceListListener(this);
		attached = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Kept so click handlers and getView can query and switch the shown stream without
		// recasting the activity.
		conferenceController = (ChatScreenContract) getActivity();
		// Both tints are built once here, so applyVolumeTint needs onCreate to have run before any
		// row is drawn.
		accentTint = ColorStateList.valueOf(AppContext.resolveColor(getContext(), tv.ip.school.box.R.color.accentColor));
		alertTint = ColorStateList.valueOf(Color.RED);
		// Replaces any listener already set on the shared player, so only the most recently
		// created fragment receives player events.
		AppContext.instance.youtubePlayer.listener = this;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
		View view = inflater.inflate(tv.ip.school.box.R.layout.fragment_audience_list, container, false);

		// items and adapter are fields that outlive a recreated view, so clearing here keeps stale
		// rows off the new list until the next updateMemberList.
		items.clear();
		listView = (ListView) view.findViewById(tv.ip.school.box.R.id.list_view);
        listView.setAdapter(adapter);
		// A tap on the row itself counts as a plain click: not the app-sharing button and not the
		// camera button.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				handleCameraClick(ChannelConferenceFragment.this, position, false, false);
            }
        });
		return view;
    }

   	/**
   	 * Chooses what a tap does from the item's visible, starred, favorite and locked flags and from
   	 * the two source flags. It either switches the host to another stream index or hands off to
   	 * selectMember. Example: a tap on a starred, visible row whose count is 3, while stream 5 is
   	 * shown, calls showStream(3); a second tap, with 3 now shown, goes to selectMember.
   	 */
   	public static void handleCameraClick(ChannelConferenceFragment fragment, int position, boolean isApp, boolean fromCameraButton) {
		// Taps are ignored while a call change is pending or the player is still loading, so the
		// stream cannot be switched mid-transition.
		if (!AppContext.instance.callState.pending.isEmpty() || AppContext.instance.youtubePlayer.isLoading()) {
			return;
		}
		Log.d("ChannelConferenceFrag", "btnCameraClicked " + position);
		ChannelItem item = fragment.items.get(position);
		// Rows with none of the four flags are plain entries and the view-all row; for these, only
		// the view-all highlight is updated.
		if (!item.visible && !item.favorite && !item.starred && !item.locked) {
			// "view all cameras" pseudo-channel clicked
			if (item.channelKey.equalsIgnoreCase("**all-cam-id**")) {
                // Stream index 0 is the all-cameras view, matching the check in updateMemberList
                // that flags the view-all row when getShownStream() is 0.
                fragment.conferenceController.showStream(0);
                fragment.items.get(0).flagged = true;
                fragment.adapter.notifyDataSetChanged();
			}
			else if (fragment.items.get(0).channelKey.equalsIgnoreCase("**all-cam-id**")) {
                fragment.items.get(0).flagged = false;
                fragment.adapter.notifyDataSetChanged();
			}
			return;
		}
		// In audio-only mode no stream is switched for any row type.
		if (AppContext.instance.audioOnly) {
			return;
		}
        if (item.visible && item.starred && !isApp && !fromCameraButton) {
			if (fragment.conferenceController.getShownStream() != item.count) {
				fragment.conferenceController.showStream(item.count);
			}
			else {
				fragment.selectMember(item);
			}
        }
        else if (!item.visible && !isApp) {
			if (item.starred || fromCameraButton) {
				fragment.selectMember(item);
			}
		}
		else if (fragment.conferenceController.getShownStream() != item.count && !fromCameraButton) {
			fragment.conferenceController.showStream(item.count);
		}
		else if (fromCameraButton) {
			fragment.selectMember(item);
		}
    }
    
    /**
     * Picks the stream index to show for a member. The user's own nickname maps to -1. With a
     * single stream it maps to 0. Otherwise it maps to the item's unread value. Example: with 4
     * streams and an item whose unread is 2, showStream(2) is called.
     */
    public final void selectMember(ChannelItem item) {
		if (item.channelKey.equalsIgnoreCase(AppContext.instance.getNickname())) {
			conferenceController.showStream(-1);
		}
		else if (conferenceController.getStreamCount() == 1) {
			conferenceController.showStream(0);
		}
		else {
			conferenceController.showStream(item.unread);
		}
    }
    
    @Override
    public void onDetach() {
		try {
			// getContext() may already be null during teardown, and any exception is swallowed, so the
			// controller may keep its reference if detaching fails.
			if (getContext() != null) ((ChatScreenContract) getContext()).setConferenceListListener(null);
		} catch (Exception e) {}
		super.onDetach();
		attached = false;
	}
	
	/**
	 * Colours a slider thumb red above 80 and in the accent colour otherwise. For example,
	 * progress 81 gets alertTint and progress 80 gets accentTint.
	 */
	public static void applyVolumeTint(ChannelConferenceFragment fragment, SeekBar volumeBar, int progress) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (progress > 80) {
				volumeBar.setThumbTintList(fragment.alertTint);
			} else {
				volumeBar.setThumbTintList(fragment.accentTint);
			}
		}
		else {
			// Before Lollipop, setThumbTintList is not available, so the thumb is wrapped with
			// DrawableCompat, tinted, and set back on the bar.
			Drawable d = DrawableCompat.wrap(volumeBar.getThumb());
			if (progress > 80) {
				DrawableCompat.setTintList(d, fragment.alertTint);
			} else {
				DrawableCompat.setTintList(d, fragment.accentTint);
			}
			volumeBar.setThumb(d);
		}
	}

    /**
     * The adapter's backing list; its order fixes the positions that click handlers pass to
     * handleCameraClick and that getView reads.
     */
    public List<ChannelItem> items = new ArrayList<>();
    
    /**
     * Rebuilds items in display order: the audience (pinned member removed, playlist row possibly
     * prepended), then deduplicated requests for owners and moderators, then operators, then the
     * view-all row inserted at the top. Before each group is added, its rows get their selected
     * flags reset, and its first row gets a header note.
     */
    public void updateMemberList(List<ChannelItem> fullAudience, List<ChannelItem> pendingRequests, List<ChannelItem> allOperators) {
		// Updates arriving before the fragment is attached, or after onDetach has cleared the flag, are
		// dropped; the next update rebuilds everything.
		if (!attached) {
			return;
		}
		// Only the lists are copied, so removals and insertions stay local. The ChannelItem
		// objects are shared with the caller, and their selected and note fields are changed in
		// place.
		List<ChannelItem> audience = new ArrayList<>(fullAudience);
		List<ChannelItem> allRequests = new ArrayList<>(pendingRequests);
		List<ChannelItem> ops = new ArrayList<>(allOperators);

		/////////////////////
		//  Active audience
		/////////////////////
		if (!audience.isEmpty()) {
			// Only the first pinned member found is removed from the audience.
			ChannelItem pinned = null;
			for (ChannelItem audMem : audience) {
				if (audMem.pinned) {
					pinned = audMem;
					break;
				}
			}
			if (pinned != null) {
				audience.remove(pinned);
			}
		}
		items.clear();
		///////////////////////////
		//  Add YouTube playlist
		///////////////////////////
		if (AppContext.instance.channelState.playlistEnabled) {
			ChannelItem youtubeItem = null;
			YouTubePlayer player = AppContext.instance.youtubePlayer;
			// A playlist row is built only when the player is unlocked, has a cursor with current
			// media, and is set to show controls; its key is the media url.
			if (!player.locked && player.cursor != null && player.cursor.currentMedia() != null && player.cursor.showControls) {
				String url = player.cursor.currentMedia().url;
				youtubeItem = new ChannelItem(url);
				youtubeItem.sortName = url;
				youtubeItem.starred = true;
				// Marking it both starred and pinned is what getView uses to draw the player
				// controls instead of a volume slider.
				youtubeItem.pinned = true;
				// unread is the value getView compares against the shown stream and selectMember
				// passes to showStream, so this row carries -2 there.
				youtubeItem.unread = -2;
			}
			// The row is skipped if the audience already contains an equal item; otherwise it goes
			// to position 0 and becomes the group's header row.
			if (youtubeItem != null && !audience.contains(youtubeItem)) {
				audience.add(0, youtubeItem);
			}
		}
		// Every member's selected flag is cleared because the same items come back on later calls;
		// only the first row keeps it, and getView draws its note as the group header.
		if (audience.size() > 0) {
			for (ChannelItem audMem : audience) {
				audMem.selected = false;
			}
			audience.get(0).selected = true;
			audience.get(0).note = getString(tv.ip.school.box.R.string.transmitting);
		}
		items.addAll(audience);

		//find number of active cameras
		int cameraCount = 0;
		for (ChannelItem audMem : audience) {
			if (audMem.visible) {
				cameraCount++;
			}
			if (audMem.starred) {
				cameraCount++;
			}
		}

		///////////////////////////////
		//  Add pending requests
		///////////////////////////////
		if (AppContext.instance.isOwner() || AppContext.instance.isModerator()) {
			// The loop walks a copy while removing from allRequests, which avoids a
			// ConcurrentModificationException.
			List<ChannelItem> dedupeReqs = new ArrayList<>(allRequests);
			for (ChannelItem pendingReq : dedupeReqs) {
				String altName = pendingReq.channelKey;
				ChannelItem foundItem = null;
				for (ChannelItem item : items) {
					// A request is dropped when its key matches, ignoring case, any row already in
					// items, which at this point holds only the audience and the playlist row.
					if (item.channelKey.toLowerCase().equals(altName.toLowerCase())) {
						foundItem = item;
						break;
					}
				}
				if (foundItem != null) {
					allRequests.remove(pendingReq);
				}
			}
			// As with the audience, only the first remaining request carries the header note.
			if (allRequests.size() > 0) {
				for (ChannelItem audMem : allRequests) {
					audMem.selected = false;
				}
				allRequests.get(0).selected = true;
				allRequests.get(0).note = getString(tv.ip.school.box.R.string.requesting_collaboration);
			}
			items.addAll(allRequests);
		}
		
		///////////////////////////////////
		//  Add operators/channel users
		///////////////////////////////////
		try {
			if (ops.size() > 0) {
				for (ChannelItem op : ops) {
					op.selected = false;
				}
				ops.get(0).selected = true;
                // The header text is chosen by state in this order: in a call, then auto-voice
                // enabled, then plain admin listing.
                if (AppContext.instance.isInCall()) {
                    ops.get(0).note = getString(tv.ip.school.box.R.string.users_on_call);
                } else if (AppContext.instance.channelState.autoVoiceEnabled) {
                    ops.get(0).note = getString(tv.ip.school.box.R.string.users_on_channel);
                } else {
                    ops.get(0).note = getString(tv.ip.school.box.R.string.channel_admins);
                }
				items.addAll(ops);
			}
		} catch (Exception e) {}

		/////////////////////////////////
		//  Add 'view all cameras' item
		/////////////////////////////////
		if (cameraCount > 1 && !AppContext.instance.audioOnly) {
			ChannelItem viewAllCams = new ChannelItem("**all-cam-id**");
			viewAllCams.sortName = getString(tv.ip.school.box.R.string.view_all_cameras);
			// With no controller, the flag keeps the new item's default value.
			if (conferenceController != null) {
				if (conferenceController.getShownStream() == 0) {
					viewAllCams.flagged = true;
				}
				else {
					viewAllCams.flagged = false;
				}
			}
			items.add(0, viewAllCams);
		}
		
		// Positions captured by click listeners in getView refer to this rebuilt list once the
		// list redraws.
		adapter.notifyDataSetChanged();
	}
    
    /**
     * Created with the fragment rather than the view, so it survives view recreation together with
     * items.
     */
    public AudienceAdapter adapter = new AudienceAdapter();
    
	public class AudienceAdapter extends BaseAdapter {
		public AudienceAdapter() {}
		
		@Override
		public int getCount() {
			return items.size();
		}
		
		@Override
		public Object getItem(int position) {
			return items.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// The id is just the position, so ids change whenever items is rebuilt.
			return position;
		}
		
		/**
		 * Builds or recycles a row, then hides every optional control and shows only what the
		 * item's flags and the user's role allow. Because views are recycled, each visibility and
		 * listener set here must be reset for rows that do not need it.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			final RowHolder holder;
			final ChannelItem item = items.get(position);
			if (convertView == null) {
				holder = new RowHolder();
				view = getActivity().getLayoutInflater().inflate(tv.ip.school.box.R.layout.person_list_row, null);
				holder.titleText = (TextView) view.findViewById(tv.ip.school.box.R.id.listText);
				holder.iconView = (AppImageView) view.findViewById(tv.ip.school.box.R.id.listIcon);
				holder.cameraButton = (ImageButton) view.findViewById(tv.ip.school.box.R.id.btn_camera);
				holder.cameraActiveButton = (ImageButton) view.findViewById(tv.ip.school.box.R.id.btn_cameraactive);
				holder.appSharingButton = (ImageButton) view.findViewById(tv.ip.school.box.R.id.btn_appsharing);
				holder.appSharingActiveButton = (ImageButton) view.findViewById(tv.ip.school.box.R.id.btn_appsharingactive);
				holder.mediaRequestButton = (ImageButton) view.findViewById(tv.ip.school.box.R.id.btn_mediarequest);
				holder.removeCollabButton = (ImageButton) view.findViewById(tv.ip.school.box.R.id.btn_removecolaboration);
				holder.ownerBadge = (ImageView) view.findViewById(tv.ip.school.box.R.id.img_owner_badge);
				holder.adminBadge = (ImageView) view.findViewById(tv.ip.school.box.R.id.img_admin_badge);
				holder.chatAdminBadge = (ImageView) view.findViewById(tv.ip.school.box.R.id.img_chat_admin_badge);
				holder.baseView = view.findViewById(tv.ip.school.box.R.id.base_view);
		        holder.loadingIndicator = (ProgressBar) view.findViewById(tv.ip.school.box.R.id.loading_indicator);
				holder.volumeBar = (SeekBar) view.findViewById(tv.ip.school.box.R.id.volume);
				holder.volumeView = view.findViewById(tv.ip.school.box.R.id.volume_view);
				holder.micVolumeBar = (SeekBar) view.findViewById(tv.ip.school.box.R.id.mic_volume);
				holder.micVolumeView = view.findViewById(tv.ip.school.box.R.id.mic_volume_view);
				holder.micOnView = view.findViewById(tv.ip.school.box.R.id.mic_on);
                holder.micOffView = view.findViewById(tv.ip.school.box.R.id.mic_off);
				holder.playerView = view.findViewById(tv.ip.school.box.R.id.player_view);
				holder.playlistButton = (ImageButton) view.findViewById(tv.ip.school.box.R.id.player_btn_playlist);
				holder.playButton = (ImageButton) view.findViewById(tv.ip.school.box.R.id.player_btn_play);
				holder.nextButton = (ImageButton) view.findViewById(tv.ip.school.box.R.id.player_btn_next);
				holder.prevButton = (ImageButton) view.findViewById(tv.ip.school.box.R.id.player_btn_prev);
				holder.pauseButton = (ImageButton) view.findViewById(tv.ip.school.box.R.id.player_btn_pause);
				holder.muteButton = (ImageButton) view.findViewById(tv.ip.school.box.R.id.player_btn_mute);
				holder.unmuteButton = (ImageButton) view.findViewById(tv.ip.school.box.R.id.player_btn_unmute);
				holder.forwardButton = (ImageButton) view.findViewById(tv.ip.school.box.R.id.player_btn_forward);
				holder.backwardButton = (ImageButton) view.findViewById(tv.ip.school.box.R.id.player_btn_backward);
	            holder.privateMessageBadge = view.findViewById(tv.ip.school.box.R.id.badge_private_message);
				holder.privateMessageCount = (TextView) view.findViewById(tv.ip.school.box.R.id.txt_badge_private_message);
				holder.privateChatButton = (ImageButton) view.findViewById(tv.ip.school.box.R.id.btn_private_chat);
				holder.optionsButton = (ImageButton) view.findViewById(tv.ip.school.box.R.id.btn_options);
				holder.headerLayout = (ViewGroup) view.findViewById(tv.ip.school.box.R.id.header);
				holder.marginLayout = (ViewGroup) view.findViewById(tv.ip.school.box.R.id.margin);
				holder.headerTitle = (TextView) view.findViewById(tv.ip.permission.R.id.title);
				view.setTag(holder);
			}
			else {
				view = convertView;
				holder = (RowHolder) view.getTag();
			}
	        // Reset to transparent first, because a recycled view may still carry the selected-row
	        // highlight.
	        holder.baseView.setBackgroundColor(0x00FFFFFF);
	        holder.loadingIndicator.setVisibility(View.GONE);
			holder.titleText.setText(item.channelKey);			
			// For example, an item with key alice and unread 3 is titled "alice (3)".
			if (showMemberCount) holder.titleText.setText(String.format("%s (%d)", item.channelKey, item.unread));
			holder.cameraButton.setVisibility(View.GONE);
			holder.cameraActiveButton.setVisibility(View.GONE);
			holder.appSharingButton.setVisibility(View.GONE);
			holder.appSharingActiveButton.setVisibility(View.GONE);
			holder.mediaRequestButton.setVisibility(View.GONE);
			holder.removeCollabButton.setVisibility(View.GONE);
			holder.privateChatButton.setVisibility(View.GONE);
	        holder.privateMessageBadge.setVisibility(View.GONE);
			holder.optionsButton.setVisibility(View.GONE);

			//////////////////////////////////////
			//  Camera button or camera on screen
			//////////////////////////////////////
			if (!AppContext.instance.audioOnly) {
				//Camera shared to screen
				if (item.starred) {
					// The camera counts as on screen when all cameras are shown (stream 0), when
					// the shown stream equals item.unread and the host is not showing self, or
					// when the host shows self and this is the user's own row.
					if (conferenceController.getShownStream() == 0 || (conferenceController.getShownStream() == item.unread && !conferenceController.isShowingSelf())
						|| (conferenceController.isShowingSelf() && item.channelKey.equalsIgnoreCase(AppContext.instance.getNickname()))) {
						holder.cameraActiveButton.setVisibility(View.VISIBLE);
						// The selected highlight is drawn only when a single stream is shown, not
						// in the all-cameras view.
						if (conferenceController.getShownStream() != 0) holder.baseView.setBackgroundColor(AppContext.resolveColor(getContext(), tv.ip.school.box.R.color.cell_selected_bg));
						// Row buttons are made non-focusable so the ListView still receives taps
						// on the row itself.
						holder.cameraActiveButton.setFocusable(false);
						holder.cameraActiveButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
                                // Both camera buttons pass fromCameraButton=true, which in
                                // handleCameraClick routes to selectMember.
                                handleCameraClick(ChannelConferenceFragment.this, position, false, true);
							}
						});
					}
					else {
						holder.cameraButton.setVisibility(View.VISIBLE);
						holder.cameraButton.setFocusable(false);
						holder.cameraButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
                                handleCameraClick(ChannelConferenceFragment.this, position, false, true);
							}
						});
					}
				}
				//App sharing shared to screen
				if (item.visible) {
					// App sharing is matched against item.count, while the camera check above uses
					// item.unread.
					if (conferenceController.getShownStream() == 0 || (conferenceController.getShownStream() == item.count && !conferenceController.isShowingSelf())
						|| (conferenceController.isShowingSelf() && item.channelKey.equalsIgnoreCase(AppContext.instance.getNickname()))) {
						holder.appSharingActiveButton.setVisibility(View.VISIBLE);
						if (conferenceController.getShownStream() != 0) holder.baseView.setBackgroundColor(AppContext.resolveColor(getContext(), tv.ip.school.box.R.color.cell_selected_bg));
						holder.appSharingActiveButton.setFocusable(false);
						holder.appSharingActiveButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
                                // isApp=true keeps handleCameraClick from entering its camera-only
                                // branches.
                                handleCameraClick(ChannelConferenceFragment.this, position, true, false);
							}
						});
					}
					else {
						holder.appSharingButton.setVisibility(View.VISIBLE);
						holder.appSharingButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
                                handleCameraClick(ChannelConferenceFragment.this, position, true, false);
							}
						});
						holder.appSharingButton.setFocusable(false);
					}
				}
			}

			/////////////////////////////////////////////////
			//  Media request button or a remove collab btn
			/////////////////////////////////////////////////
			if (AppContext.instance.isOwner() || AppContext.instance.isModerator()) {
				// A starred row that is not pinned gets the remove-collaboration button; the
				// playlist row is pinned, so it never shows one.
				if (item.starred && !item.pinned) {
					holder.removeCollabButton.setVisibility(View.VISIBLE);
					holder.removeCollabButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
								// The button is swapped for the spinner and nothing here restores
								// it; the row returns to normal only when the list is rebuilt and
								// redrawn.
								holder.removeCollabButton.setVisibility(View.GONE);
								holder.loadingIndicator.setVisibility(View.VISIBLE);
								Log.d("ChannelConferenceFrag", "btnRemoveColaborationClicked " + position);
								// The third argument to setCollaboration follows hasRequestedMedia
								// for this member.
								if (AppContext.instance.hasRequestedMedia(item.channelKey)) {
									AppContext.instance.setCollaboration(item.channelKey, false, true);
								} else {
									AppContext.instance.setCollaboration(item.channelKey, false, false);
								}
							}
					});
					holder.removeCollabButton.setFocusable(false);
				}
				else if (item.locked) {
					holder.mediaRequestButton.setVisibility(View.VISIBLE);
					if (AppContext.instance.isRestrictedMode()) {
						holder.mediaRequestButton.setEnabled(AppContext.instance.canRequestMedia());
					}
					holder.mediaRequestButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
								holder.mediaRequestButton.setVisibility(View.GONE);
								holder.loadingIndicator.setVisibility(View.VISIBLE);
								Log.d("ChannelConferenceFrag", "btnMediaRequestClicked " + position);
								// The third argument is false when the channel requires approval
								// and true otherwise.
								if (AppContext.instance.requiresApproval()) {
									AppContext.instance.setCollaboration(item.channelKey, true, false);
								} else {
									AppContext.instance.setCollaboration(item.channelKey, true, true);
								}								
							}
					});
					holder.mediaRequestButton.setFocusable(false);
				}
			}
			// Volume, mic and player areas start hidden so a recycled row does not keep another
			// member's controls.
			holder.volumeView.setVisibility(View.GONE);
			holder.micVolumeView.setVisibility(View.GONE);
			holder.playerView.setVisibility(View.GONE);
			// Starred and pinned marks the playlist row built in updateMemberList; this branch
			// replaces the volume slider with the player controls.
			if (item.starred && item.pinned) {
				if (!AppContext.instance.youtubePlayer.locked && AppContext.instance.youtubePlayer.cursor!=null && AppContext.instance.youtubePlayer.cursor.showControls) holder.playerView.setVisibility(View.VISIBLE);
				holder.playlistButton.setVisibility(View.GONE);
				holder.playButton.setVisibility(View.GONE);
				holder.nextButton.setVisibility(View.GONE);
				holder.prevButton.setVisibility(View.GONE);
				holder.pauseButton.setVisibility(View.GONE);
				holder.muteButton.setVisibility(View.GONE);
				holder.unmuteButton.setVisibility(View.GONE);
				// Forward and backward start visible, and the TV-mode check below can hide them
				// again.
				holder.forwardButton.setVisibility(View.VISIBLE);
				holder.backwardButton.setVisibility(View.VISIBLE);
				// The mute button sets the player's muted flag to true and the unmute button sets
				// it to false, so when it is true the unmute button is shown.
				if (AppContext.instance.youtubePlayer.muted) {
					holder.unmuteButton.setVisibility(View.VISIBLE);
				}
				else {
					holder.muteButton.setVisibility(View.VISIBLE);
				}
				// Pause is offered only while the player state is PLAYING; any other state offers
				// play.
				if (AppContext.instance.youtubePlayer.state.equals(YouTubePlayer.PlayerState.PLAYING)) {
					holder.pauseButton.setVisibility(View.VISIBLE);
				}
				else {
					holder.playButton.setVisibility(View.VISIBLE);
				}
				// Next, previous and playlist buttons appear only when the playlist has more than
				// one entry, for example 2 or more media items.
				int playlistSize = 0;
				if (!AppContext.instance.youtubePlayer.locked && AppContext.instance.youtubePlayer.cursor!=null) playlistSize = AppContext.instance.youtubePlayer.cursor.mediaList.size();
				if (playlistSize > 1) {
					holder.nextButton.setVisibility(View.VISIBLE);
					holder.prevButton.setVisibility(View.VISIBLE);
					holder.playlistButton.setVisibility(View.VISIBLE);
				}
				// Next and previous stay clickable either way; only their colour shows whether a
				// move is possible.
				if (AppContext.instance.youtubePlayer.hasNext()) {
					holder.nextButton.setColorFilter(AppContext.resolveColor(getActivity(), tv.ip.school.box.R.color.accentColor));
				}
				else {
					holder.nextButton.setColorFilter(AppContext.resolveColor(getActivity(), tv.ip.school.box.R.color.light_grey));
				}
				// Previous is possible when the cursor index is above 0, the same test the
				// previous button's click handler repeats.
				boolean hasPrev = !AppContext.instance.youtubePlayer.locked && AppContext.instance.youtubePlayer.cursor!=null && AppContext.instance.youtubePlayer.cursor.currentIndex > 0;
				if (hasPrev) {
					holder.prevButton.setColorFilter(AppContext.resolveColor(getActivity(), tv.ip.school.box.R.color.accentColor));
				}
				else {
					holder.prevButton.setColorFilter(AppContext.resolveColor(getActivity(), tv.ip.school.box.R.color.light_grey));
				}
				// Opens a single-choice dialog of media titles; it does nothing when the player is
				// locked or the playlist is empty.
				holder.playlistButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						YouTubePlayer player = AppContext.instance.youtubePlayer;
						CharSequence[] playlist = null;
						if (!player.locked && player.cursor != null && player.cursor.mediaList != null && !player.cursor.mediaList.isEmpty()) {
							playlist = new CharSequence[player.cursor.mediaList.size()];
							for (int i = 0; i < player.cursor.mediaList.size(); i++) {
								playlist[i] = player.cursor.mediaList.get(i).title;
							}
						}
						if (playlist == null) {
							return;
						}
						// Preselects the current media so the dialog opens on what is playing.
						int currentIndex = (!player.locked && player.cursor != null) ? player.cursor.currentIndex : 0;
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setSingleChoiceItems(playlist, currentIndex, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									YouTubePlayer dialogPlayer = AppContext.instance.youtubePlayer;
									// The player is read again at choice time because its cursor
									// may have changed while the dialog was open.
									if (!dialogPlayer.locked && dialogPlayer.cursor != null && which < dialogPlayer.cursor.mediaList.size()) {
										PlaylistState playlistState = dialogPlayer.cursor;
										try {
											if (which < playlistState.mediaList.size()) {
												// The outgoing media's startSeconds is reset before
												// the index moves, so returning to it later starts
												// from 0. Any exception leaves the index unchanged.
												playlistState.currentMedia().startSeconds = 0;
												playlistState.currentIndex = which;
											}
										} catch (Exception e) {}
										// The redraw is posted to the main looper so the player
										// reloads the selected index after the dialog callback
										// returns.
										new Handler(Looper.getMainLooper()).post(new PlayerRedrawTask(dialogPlayer));
									}
									dialog.cancel();
								}
							});
						builder.setNegativeButton(tv.ip.school.box.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
						builder.create();
						builder.show();
					}
				});
				holder.playButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						PlayerView playerView = AppContext.instance.youtubePlayer.view;
						if (playerView != null) {
							// The player view is cast to VideoFragment, so a different PlayerView
							// implementation would throw a ClassCastException here.
							VideoFragment videoFragment = (VideoFragment) playerView;
							if (AppContext.debugEnabled) {
								Log.d("WYTPLAYERLOG", "playVideo()");
							}
							PlayerFragment playerFrag = videoFragment.youtubeFragment;
							if (playerFrag != null) {
								// Playback is toggled through the player fragment and not set
								// directly.
								playerFrag.togglePlayback();
							}
						}
					}
				});
				holder.nextButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AppContext.instance.youtubePlayer.playNext();
					}
				});
				holder.prevButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						YouTubePlayer player = AppContext.instance.youtubePlayer;
						// The index is checked again inside the try because cursor state is shared
						// with the player.
						if (!player.locked && player.cursor != null && player.cursor.currentIndex > 0) {
							PlaylistState playlistState = player.cursor;
							try {
								if (playlistState.currentIndex > 0) {
									playlistState.currentMedia().startSeconds = 0;
									playlistState.currentIndex--;
								}
							} catch (Exception e) {}
							new Handler(Looper.getMainLooper()).post(new PlayerRedrawTask(player));
						}
					}
				});
				holder.pauseButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AppContext.instance.youtubePlayer.pause();
					}
				});
				holder.muteButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						YouTubePlayer player = AppContext.instance.youtubePlayer;
						PlayerView playerView = player.view;
						if (playerView != null) {
							PlayerFragment playerFrag = ((VideoFragment) playerView).youtubeFragment;
							if (playerFrag != null && playerFrag.webView != null) {
								// The mute command is posted only when the web view exists, but
								// the flag changes either way, so the next render swaps the
								// buttons.
								new Handler(Looper.getMainLooper()).post(new MuteTask(playerFrag));
							}
						}
						player.muted = true;
					}
				});
				holder.unmuteButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						YouTubePlayer player = AppContext.instance.youtubePlayer;
						PlayerView playerView = player.view;
						if (playerView != null) {
							PlayerFragment playerFrag = ((VideoFragment) playerView).youtubeFragment;
							if (playerFrag != null && playerFrag.webView != null) {
								new Handler(Looper.getMainLooper()).post(new UnmuteTask(playerFrag));
							}
						}
						player.muted = false;
					}
				});
				holder.forwardButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						PlayerView playerView = AppContext.instance.youtubePlayer.view;
						if (playerView != null) {
							PlayerFragment playerFrag = ((VideoFragment) playerView).youtubeFragment;
							if (playerFrag != null && playerFrag.webView != null) {
								new Handler(Looper.getMainLooper()).post(new ForwardCommand(playerFrag));
							}
						}
					}
				});
				holder.backwardButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						PlayerView playerView = AppContext.instance.youtubePlayer.view;
						if (playerView != null) {
							PlayerFragment playerFrag = ((VideoFragment) playerView).youtubeFragment;
							if (playerFrag != null && playerFrag.webView != null) {
								new Handler(Looper.getMainLooper()).post(new BackwardCommand(playerFrag));
							}
						}
					}
				});
				// In TV mode only the mute and unmute controls stay visible.
				if (AppContext.instance.youtubePlayer.isTvMode()) {
					holder.playlistButton.setVisibility(View.GONE);
					holder.playButton.setVisibility(View.GONE);
					holder.nextButton.setVisibility(View.GONE);
					holder.prevButton.setVisibility(View.GONE);
					holder.pauseButton.setVisibility(View.GONE);
					holder.forwardButton.setVisibility(View.GONE);
					holder.backwardButton.setVisibility(View.GONE);
				}
			}
            else if (item.starred && !item.channelKey.equalsIgnoreCase(AppContext.instance.getNickname())) {
				holder.volumeView.setVisibility(View.VISIBLE);
                // The stored volume is used only when its id matches this item's unread; otherwise
                // the default outGain applies. For example, a stored entry with id 4 and volume 60
                // applies to an item whose unread is 4, while an item whose unread is 5 gets
                // outGain.
                holder.volumeBar.setProgress(AppContext.instance.userVolumes.containsKey(item.channelKey) ? (AppContext.instance.userVolumes.get(item.channelKey).id == item.unread ? AppContext.instance.userVolumes.get(item.channelKey).volume : AppContext.instance.settings.outGain) : AppContext.instance.settings.outGain);
                applyVolumeTint(ChannelConferenceFragment.this, holder.volumeBar, holder.volumeBar.getProgress());
            }
            else if (item.starred && item.channelKey.equalsIgnoreCase(AppContext.instance.getNickname())) {
				//our own mic controls
				holder.micVolumeView.setVisibility(View.VISIBLE);
				// When the app-wide mic is muted, the slider is pinned at 0 and disabled whatever
				// the saved micGain is.
				if (AppContext.instance.micMuted) {
					holder.micVolumeBar.setProgress(0);
					holder.micVolumeBar.setEnabled(false);
					holder.micOnView.setVisibility(View.GONE);
					holder.micOffView.setVisibility(View.VISIBLE);
				}
				else {
					holder.micVolumeBar.setEnabled(true);
					holder.micVolumeBar.setProgress(AppContext.instance.settings.micGain);
					applyVolumeTint(ChannelConferenceFragment.this, holder.micVolumeBar, holder.micVolumeBar.getProgress());
					if (micMuted) {
						holder.micOnView.setVisibility(View.GONE);
						holder.micOffView.setVisibility(View.VISIBLE);
					}
					else {
						holder.micOnView.setVisibility(View.VISIBLE);
						holder.micOffView.setVisibility(View.GONE);
					}
				}
            }
            // The listener is attached on every row, even where the slider is hidden. The fromUser
            // guard keeps programmatic setProgress calls from saving a volume; those calls only
            // retint.
            holder.volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// The volume is saved under the member's key together with item.unread,
						// the same id the restore logic above compares against.
						if (fromUser) AppContext.instance.setUserVolume(item.channelKey, progress, item.unread);
						applyVolumeTint(ChannelConferenceFragment.this, seekBar, progress);
					}
					public void onStartTrackingTouch(SeekBar seekBar) {}
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
			holder.volumeBar.setFocusable(false);
			holder.micVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Mic gain is saved only for user drags.
						if (fromUser) AppContext.instance.setMicVolume(progress);
						applyVolumeTint(ChannelConferenceFragment.this, seekBar, progress);
					}
					public void onStartTrackingTouch(SeekBar seekBar) {}
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
			holder.micVolumeBar.setFocusable(false);

			//////////////////
			//  Private chat
			//////////////////
			if (!item.visible && !item.favorite && !item.starred && !item.locked) {
				if (item.hidden && !item.channelKey.equalsIgnoreCase(AppContext.instance.getNickname())) {
					holder.privateChatButton.setVisibility(View.VISIBLE);
					holder.privateChatButton.setColorFilter(AppContext.resolveColor(getActivity(), tv.ip.school.box.R.color.editTextHintColorLight));
					holder.privateChatButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							conferenceController.openPrivateMessage(item.channelKey, false);
						}
					});
					holder.privateMessageBadge.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							conferenceController.openPrivateMessage(item.channelKey, false);
						}
					});
					// item.position is used as the count of unread private messages; the badge is
					// hidden when it is 0 or less.
					if (item.position > 0) {
						holder.privateMessageBadge.setVisibility(View.VISIBLE);
						int badgeValue = item.position;
						String superscript = "";
						// counts of 100 and more are shown as "99+"
						if (badgeValue >= 100) {
							badgeValue = 99;
							superscript = "+";
						}
						// Locale.ENGLISH keeps the digits ASCII whatever the device locale, for
						// example 42 shows as "42".
						holder.privateMessageCount.setText(String.format(Locale.ENGLISH,"%d%s", badgeValue, superscript));
					}
						
				}
                if ((AppContext.instance.isAdmin() || AppContext.instance.isOwner()) && !AppContext.instance.getNickname().equalsIgnoreCase(item.channelKey)) {
					holder.optionsButton.setVisibility(View.VISIBLE);
					// Here, this is the AudienceAdapter, which the listener keeps alongside the
					// row's item.
					holder.optionsButton.setOnClickListener(new RowMenuClickListener(this, item));
				}
			}
			//////////////////
			//  Mod/Op badge
			//////////////////
			holder.ownerBadge.setVisibility(View.GONE);
			holder.adminBadge.setVisibility(View.GONE);
			holder.chatAdminBadge.setVisibility(View.GONE);
			// Only one badge is shown, checked in order: owner, then operator, then chat admin,
			// then operator membership from the cached room in restricted mode.
			if (AppContext.instance.isOwner(item.channelKey)) {
                // User is owner
                holder.ownerBadge.setVisibility(View.VISIBLE);
            }
			else if (AppContext.instance.isOperator(item.channelKey)) {
                // User is operator
                holder.adminBadge.setVisibility(View.VISIBLE);
            }
            else if (AppContext.instance.isChatAdmin(item.channelKey)) {
                // User is chat admin
                holder.chatAdminBadge.setVisibility(View.VISIBLE);
            }
            else if (AppContext.instance.isRestrictedMode()) {
				// In restricted mode, operator status comes from the room cache entry for the
				// current channel, if one exists.
				ChannelInfo channelInfo = AppContext.instance.roomCache.getRoom(AppContext.instance.channelId);
				if (channelInfo != null && channelInfo.operators.contains(item.channelKey)) {
					holder.adminBadge.setVisibility(View.VISIBLE);
				}
            }
		
			///////////////////////
			//  Header with notes
			///////////////////////
			if (item.selected) {
                if (position ==0) {
                    holder.marginLayout.setVisibility(View.GONE);
                } else {
                    holder.marginLayout.setVisibility(View.VISIBLE);
                }
				holder.headerTitle.setText(item.note);
				holder.headerLayout.setVisibility(View.VISIBLE);
				holder.headerLayout.setClickable(true);
			}
			else {
				holder.headerLayout.setVisibility(View.GONE);
			}
			//Load the icon
			holder.iconView.setImageURI(Uri.EMPTY);
			//the 'view all cameras' row
			if (item.channelKey.equalsIgnoreCase("**all-cam-id**")) {
				holder.iconView.setImageResource(tv.ip.school.box.R.drawable.ic_video_on_36dp);
				// 12 density-independent pixels converted to pixels, for example 24 px at density
				// 2.0.
				int padding = (int) (getResources().getDisplayMetrics().density * 12.0F);
				holder.iconView.setPadding(padding, padding, padding, padding);
				holder.titleText.setText(item.sortName);
				// The view-all row hides any options button or badges set above, since its key
				// matches no real member.
				holder.optionsButton.setVisibility(View.GONE);
				holder.adminBadge.setVisibility(View.GONE);
				holder.chatAdminBadge.setVisibility(View.GONE);
				holder.ownerBadge.setVisibility(View.GONE);
				holder.privateMessageBadge.setVisibility(View.GONE);
				if (item.flagged) {
					holder.baseView.setBackgroundColor(AppContext.resolveColor(getContext(), tv.ip.school.box.R.color.cell_selected_bg));
				}
				else {
					holder.baseView.setBackgroundColor(0x00FFFFFF);
				}
			}
			else {
				// Padding is reset because a recycled view-all row leaves 12dp padding behind.
				holder.iconView.setPadding(0, 0, 0, 0);
				// The avatar URL is built from the normalised nickname in lower case.
				holder.iconView.setImageURI(Uri.parse(AppContext.instance.settings.getAvatarUrl(AppContext.instance.normalizeNick(item.channelKey).toLowerCase())));
			}
			// A title tap on a stream-capable row or the view-all row acts like a row tap; other
			// rows open private messages when there are unread ones and the profile otherwise.
			holder.titleText.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						if (item.channelKey.equalsIgnoreCase("**all-cam-id**") || item.favorite || item.visible || item.starred) {
							handleCameraClick(ChannelConferenceFragment.this, position, false, false);
						}
						else {
							if (item.position > 0) {
								conferenceController.openPrivateMessage(item.channelKey, false);
							}
							else {
								conferenceController.openProfile(AppContext.instance.normalizeNick(item.channelKey));
							}
						}
					}
				});
			holder.iconView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// Pinned rows, such as the playlist row, do not open a profile.
						if (!item.pinned) {
							conferenceController.openProfile(AppContext.instance.normalizeNick(item.channelKey));
						}
					}
				});
			holder.iconView.setFocusable(false);
			return view;
		}

        /**
         * Builds a fresh popup menu on each click, with entries chosen by the user's role and the
         * target member's status. Item ids 1 to 7 are decoded by RowMenuItemListener, and the
         * order argument sets their position in the menu.
         */
        public class RowMenuClickListener implements View.OnClickListener {
            public final AudienceAdapter adapter;
            public final ChannelItem item;

            public RowMenuClickListener(AudienceAdapter adapter, ChannelItem item) {
                this.adapter = adapter;
                this.item = item;
            }

            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(getActivity(), view);
                popupMenu.setOnMenuItemClickListener(new RowMenuItemListener(this));

                // Collaboration actions need moderator rights outside restricted mode, and exactly
                // one of give or remove is offered.
                if (!AppContext.instance.isRestrictedMode() && AppContext.instance.isModerator()) {
                    if (!AppContext.instance.isCollaborator(item.channelKey)) {
						popupMenu.getMenu().add(Menu.NONE, 1, 1, tv.ip.school.box.R.string.give_collaboration);
                    }
					else {
						popupMenu.getMenu().add(Menu.NONE, 2, 1, tv.ip.school.box.R.string.remove_collaboration);
                    }
                }

                // Admin, ban, mute and kick entries are hidden during a call and on the user's own
                // row.
                if (!AppContext.instance.isInCall() && !item.channelKey.equalsIgnoreCase(AppContext.instance.getNickname())) {
                    if (!AppContext.instance.isRestrictedMode() && AppContext.instance.isModerator()) {
                        if (!AppContext.instance.isOperator(item.channelKey)) {
							popupMenu.getMenu().add(Menu.NONE, 3, 2, tv.ip.school.box.R.string.promote_admin);
                        }
						else {
							popupMenu.getMenu().add(Menu.NONE, 4, 2, tv.ip.school.box.R.string.remove_admin);
                        }
						popupMenu.getMenu().add(Menu.NONE, 7, 5, tv.ip.school.box.R.string.ban);
                    }
                    // Mute is offered outside restricted mode even to users who are not
                    // moderators; kick has no role check here.
                    if (!AppContext.instance.isRestrictedMode()) {
						popupMenu.getMenu().add(Menu.NONE, 5, 3, tv.ip.school.box.R.string.mute);
                    }
					popupMenu.getMenu().add(Menu.NONE, 6, 4, tv.ip.school.box.R.string.kick);
                }
                popupMenu.show();
            }

            /**
             * Maps the chosen menu id to an AppContext, engine or host call for the member stored
             * in the enclosing click listener.
             */
            public class RowMenuItemListener implements PopupMenu.OnMenuItemClickListener {
				public final RowMenuClickListener clickListener;

                public RowMenuItemListener(RowMenuClickListener clickListener) {
                    this.clickListener = clickListener;
                }

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case 1:
                            // Giving collaboration mirrors the row's media request button: the
                            // third argument is false when approval is required.
                            if (AppContext.instance.requiresApproval()) {
                                AppContext.instance.setCollaboration(clickListener.item.channelKey, true, false);
                            } else {
                                AppContext.instance.setCollaboration(clickListener.item.channelKey, true, true);
                            }
                            break;
                        case 2:
                            if (AppContext.instance.hasRequestedMedia(clickListener.item.channelKey)) {
                                AppContext.instance.setCollaboration(clickListener.item.channelKey, false, true);
                            } else {
                                AppContext.instance.setCollaboration(clickListener.item.channelKey, false, false);
                            }
                            break;
                        case 3:
                            // Promotion and demotion send the channel mode strings "+o" and "-o"
                            // for the member through the heart engine.
                            AppContext.instance.heartEngine.engine.requestSetChannelMode(AppContext.instance.channelId, "+o", clickListener.item.channelKey);
                            break;
                        case 4:
                            AppContext.instance.heartEngine.engine.requestSetChannelMode(AppContext.instance.channelId, "-o", clickListener.item.channelKey);
                            break;
                        case 5:
                            AppContext.instance.setUserMuted(AppContext.instance.channelId, clickListener.item.channelKey, true);
                            break;
                        case 6:
                            conferenceController.kickUser(clickListener.item.channelKey, "");
                            break;
                        case 7:
                            AppContext.instance.banUser(clickListener.item.channelKey);
                            // A ban is followed by a kick with an empty reason, so the member is
                            // removed as well as banned.
                            conferenceController.kickUser(clickListener.item.channelKey, "");
                            break;
                        default:
                            break;
                    }
                    // false is returned for every id, including handled ones.
                    return false;
                }
            }
        }
	}
}
