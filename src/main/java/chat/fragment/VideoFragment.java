/*
 * Shows a call or channel's live video as a grid of tiles inside one FrameLayout, with an optional
 * picture-in-picture tile, a channel avatar overlay, a local camera stream fragment and an
 * embedded YouTube player fragment. onMediaStateChange tears down and rebuilds the per-media views
 * and labels from the channel items, keyed by media id in three shared maps. Size changes,
 * listener registration, drags and selection all call scheduleLayout, which posts
 * calculateViewTask on the main looper so that onCalculateView sizes and positions every tile.
 * onFrameUpdate routes each frame to the listener registered under its key and restarts the
 * no-video timer that decides whether the avatar comes back. Fragment transactions requested while
 * the fragment is not added are recorded in pending flags and replayed in onResume.
 */
package chat.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import app.channel.model.ChannelEntry;
import app.channel.model.ChannelItem;
import app.chat.AppContext;
import app.engine.MediaEngine;
import app.video.VideoFrame;
import app.media.AppLog;
import app.ui.listeners.BaseActivity;
import app.ui.listeners.BaseActivity2;
import app.ui.listeners.ChatScreenContract;
import app.ui.listeners.PlayerController;
import app.video.texture.AvatarVideoView;
import app.youtube.player.PlayerFragment;
import app.youtube.player.PlayerView;
import app.youtube.player.StopPlayerRunnable;
import app.youtube.player.YouTubePlayer;
import tv.ip.my.util.AppImageView;
import tv.ip.school.box.R;

/**
 * Receives engine frames, media list changes, tile touches and drags, and start and stop requests
 * for local camera transmission, all through the interfaces it implements.
 */
public class VideoFragment extends Fragment implements
        ProgressDialogFragment.Listener,
        View.OnClickListener,
        PlayerController,
        PlayerView {
    private static final String TAG = "VideoFragment";
    public AppContext session;
    public FrameLayout rootView;
    public ChannelEntry channelInfo;
    public PlayerFragment youtubeFragment = null;
    public RelativeLayout avatarContainer;
    public AppImageView avatarImage;
    public AvatarVideoView cameraPlayerView = null;
    public AvatarVideoView youtubePlayerView = null;
    public ChannelItem cameraMediaItem;
    public ChannelItem youtubeMediaItem;
    /**
     * The local camera and local YouTube tiles use the negative keys -1 and -2, so they cannot
     * clash with the positive ids read from channel items, and in the sorted maps they come first
     * ascending and last descending.
     */
    public Long cameraMediaId = -1L;
    public Long youtubeMediaId = -2L;
    /**
     * All three maps are synchronized TreeMaps, so their key sets iterate in ascending media id
     * order, and the grid layout relies on that order.
     */
    public Map<Long, AvatarVideoView> mediaViews;
    public Map<Long, TextView> mediaLabels;
    /**
     * Listeners come from registerStateListener, and onFrameUpdate looks them up by the frame's
     * timestamp field.
     */
    public Map<Long, PlayerStateListener> mediaStates;
    public int viewWidth;
    public int viewHeight;
    public DisplayMetrics displayMetrics;
    /**
     * Non-null while the local camera is transmitting; the avatar logic, the camera tile and the
     * audio-only flag of remote tiles all check it.
     */
    public ProgressDialogFragment streamFragment = null;
    /**
     * Set on each layout pass when the local camera is shrunk out of the grid because several
     * media are shown.
     */
    public boolean isPipActive = false;
    /**
     * True when some tile is drawn as a floating PIP over the grid; onSizeChanged and both shift
     * animations ignore calls while it is false.
     */
    public boolean isPipLayout = false;
    public boolean isMediaSelected = false;
    public Long selectedMediaId = null;
    public Long pipMediaId = null;
    /**
     * Geometry of the PIP tile, set by updatePipSize and updatePipMargins; it stays 0 until a
     * video with known dimensions has been measured.
     */
    public int pipTopMargin = 0;
    public int pipLeftMargin = 0;
    public int pipWidth = 0;
    public int pipHeight = 0;
    /**
     * Changed only by onTextureViewMove; decides which view edges updatePipMargins snaps the PIP
     * against.
     */
    public PipCorner pipCorner = PipCorner.BOTTOM_RIGHT;
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Snapshot of the last item list given to onMediaStateChange, read later by
     * noVideoTimeoutTask.
     */
    public List<ChannelItem> mediaList = new ArrayList<>();
    /**
     * These flags hold fragment transactions requested while the fragment was not added; onResume
     * replays them and clears each once it succeeds.
     */
    public boolean pendingRemoveStream = false;
    public boolean pendingAddStream = false;
    private ProgressDialogFragment pendingRemovedStream = null;
    public boolean pendingLoadYoutube = false;
    public boolean pendingUnloadYoutube = false;
    public boolean isAvatarShown = false;
    /**
     * Hides the avatar; it is posted with a delay, and showChannelAvatar removes it so an older
     * delayed hide cannot undo a later show.
     */
    public Runnable hideAvatarTask = new Runnable() {
        @Override
        public void run() {
            avatarContainer.setVisibility(View.GONE);
            isAvatarShown = false;
        }
    };
    /**
     * Built in onCreate; it shows the avatar when there is no media, or a single media and no
     * local stream, at the time it fires.
     */
    public Runnable noVideoTimeoutTask;
    public Handler avatarHandler = new Handler();
    public Handler noVideoHandler;
    /**
     * onFrameUpdate re-arms noVideoTimeoutTask with this delay on every frame, so the task runs
     * only after 7000 ms without a frame.
     */
    public int noVideoTimeoutMs = 7000;
    /**
     * Set in onCreateView when the channel's tags field is non-empty; the layout listener then
     * sizes the avatar as a full-width banner instead of a square.
     */
    public boolean isAvatarWide = false;

    public Runnable calculateViewTask;
    public Handler layoutHandler;
    /**
     * True only while animatePipShift runs; in a call, onTextureViewTouch ignores touches while it
     * is set.
     */
    public boolean isAnimating = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            BaseActivity2 activity = (BaseActivity2) getActivity();
            if (!activity.items.contains(this)) {
                activity.items.add(this);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The shared session is bound first, because every later step and the global layout
        // listener read settings and state from it.
        session = AppContext.instance;
        mediaViews = Collections.synchronizedMap(new TreeMap<>());
        mediaLabels = Collections.synchronizedMap(new TreeMap<>());
        mediaStates = Collections.synchronizedMap(new TreeMap<>());
        // Registers this fragment with the session's media registry and YouTube player so they can
        // call back into it.
        session.mediaRegistry.owner = this;
        session.youtubePlayer.view = this;

        // Global layout fires on every layout pass; the size comparison limits the work to real
        // changes, so the avatar's requestLayout and the scheduled relayout do not loop forever.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (viewWidth != rootView.getWidth() || viewHeight != rootView.getHeight()) {
                    Log.d("RESIZELOG", "onGlobalLayout");
                    Log.d("RESIZELOG", "viewWidth: " + viewWidth + " - viewHeight: " + viewHeight);
                    Log.d("RESIZELOG", "rootView.getWidth(): " + rootView.getWidth() + " - rootView.getHeight(): " + rootView.getHeight());

                    viewHeight = rootView.getHeight();
                    viewWidth = rootView.getWidth();

                    float avatarHeight = 0.0f;
                    float avatarWidth = 0.0f;

                    // Wide banner: with a width of 1080 px the height is 1080 / 3.2143, about 336
                    // px.
                    if (isAvatarWide) {
                        avatarWidth = (float) viewWidth;
                        avatarHeight = avatarWidth / 3.2143f;

                    } else {
                        // Square avatar of half the shorter side: a 1920x1080 view gives 540x540,
                        // and a 1080x1920 view gives the same.
                        if (viewWidth > viewHeight) {
                            avatarHeight = ((float) viewHeight) / 2f;

                            avatarWidth = avatarHeight;

                        } else {
                            avatarWidth = ((float) viewWidth) / 2f;

                            avatarHeight = avatarWidth;
                        }
                    }

                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) avatarImage.getLayoutParams();
                    p.width = (int) avatarWidth;
                    p.height = (int) avatarHeight;
                    avatarImage.requestLayout();

                    // Tiles are repositioned against the new view size on the next main-loop turn.
                    scheduleLayout();
                }
            }
        };

        // Synthetic item for the local camera: starred with unread -1, which onMediaStateChange
        // reads as camera media id -1 and maps onto the reusable cameraPlayerView.
        cameraMediaItem = new ChannelItem("#camera#");
        cameraMediaItem.starred = true;
        cameraMediaItem.unread = cameraMediaId.intValue();
        cameraPlayerView = new AvatarVideoView(this, getActivity(), cameraMediaId, session.getNickname(), false, false);

        // Synthetic item for the local YouTube player: also starred, with unread -2, so
        // onMediaStateChange takes its starred path and matches it to youtubePlayerView.
        youtubeMediaItem = new ChannelItem("#youtube#");
        youtubeMediaItem.starred = true;
        youtubeMediaItem.unread = youtubeMediaId.intValue();
        youtubePlayerView = new AvatarVideoView(this, getActivity(), youtubeMediaId, session.getNickname(), false, false);

        channelInfo = session.channelListController.getState().findChannelEntry(session.channelId);
        noVideoHandler = new Handler();
        // A single media with no local stream is treated like no media, so the avatar covers a
        // lone tile that is not sending frames.
        noVideoTimeoutTask = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "noVideoTimerRunnable");
                if (mediaList.size() <= 0) {
                    showChannelAvatar();

                } else if (mediaList.size() == 1) {
                    if (streamFragment == null) {
                        showChannelAvatar();
                    }
                }
            }
        };
        // Bound to the main looper so layout always runs on the UI thread, whichever thread calls
        // scheduleLayout.
        layoutHandler = new Handler(Looper.getMainLooper());
        calculateViewTask = new Runnable() {
            @Override
            public void run() {
                // Drops any duplicate run still queued, so bursts of triggers end in one layout
                // pass.
                layoutHandler.removeCallbacks(calculateViewTask);

                onCalculateView();
            }
        };
    }

    /**
     * Places every tile on the shared view size; one selected media fills the view, otherwise
     * tiles fill a grid in descending id order with optional PIP tiles on top. Does nothing when
     * no media views exist.
     */
    private void onCalculateView() {
        Log.d("RESIZELOG", "onCalculateView");

        int width = 0;
        int height = 0;
        int mediasCount = mediaViews.size();

        if (mediasCount > 0) {
            // Shrinking the local camera out of the grid needs all five: the camera preview hidden
            // by settings, more than one media, multi-PIP enabled, a ready stream, and the user's
            // own nick not blocked.
            boolean showPip = (session.settings.hideCameraPreview
                    && mediaViews.size() > 1
                    && session.layoutSettings.multiPipEnabled
                    && isStreamReady()
                    && !session.isBlockedNick(session.getNickname()));

            isPipActive = showPip;
            isPipLayout = false;

            // Selected mode: width and height -1 equal MATCH_PARENT, so the chosen tile and its
            // label cover the whole view from the top-left corner.
            if (isMediaSelected) {
                if (selectedMediaId != null) {
                    layoutMediaView(
                            selectedMediaId,
                            mediaViews.get(selectedMediaId),
                            -1,
                            -1,
                            0,
                            0,
                            Gravity.TOP | Gravity.LEFT,
                            false
                    );

                    layoutLabel(
                            mediaLabels.get(selectedMediaId),
                            -1,
                            0,
                            0
                    );

                    // In a call with exactly two media, the other media becomes the PIP; the
                    // ascending TreeSet makes the first id that differs the one chosen.
                    if (mediasCount == 2 && session.isInCall()) {
                        isPipLayout = true;

                        Set<Long> keySet = new TreeSet(mediaViews.keySet());

                        for (Long mediaId2 : keySet) {
                            if (!selectedMediaId.equals(mediaId2)) {
                                showPip(mediaId2);
                                break;
                            }
                        }
                    }
                }

            } else {
                // The local camera will not take a grid cell, so it is not counted.
                if (showPip) {
                    mediasCount--;
                }

                Set<Long> keySet = new TreeSet(mediaViews.keySet());
                // A descending view of keySet, so the highest ids fill the first cells and the
                // negative local ids come last; removals through it also remove from keySet.
                Set<Long> keySet2 = ((TreeSet) keySet).descendingSet();

                if (isPipActive) {
                    keySet2.remove(cameraMediaId);
                }

                Long mediaId = 0L;
                // The main focused window's item, when its unread field is positive, is taken out
                // of the grid and drawn later as the PIP; the count drops only if its id was
                // really in the grid.
                String primaryNick = session.focusedWindowInfo.mainWindow;

                if (!primaryNick.isEmpty()) {
                    ChannelItem primaryChannel = session.findChannelItem(primaryNick);
                    if (primaryChannel != null) {
                        if (primaryChannel.unread > 0) {
                            mediaId = (long) primaryChannel.unread;

                            if (keySet2.remove(mediaId)) {
                                mediasCount--;
                            }
                            isPipLayout = true;
                        }
                    }
                }

                if (mediasCount > 0) {
                    int itemWidth;
                    int itemHeight;
                    int horizontalCount;
                    int verticalCount;

                    width = viewWidth;
                    height = viewHeight;
                    // Columns by tile count: 1 to 2 give 1, 3 to 10 give 2, 11 to 24 give 3, more
                    // give 4; rows are the ceiling, so 5 tiles give 2 columns and 3 rows.
                    horizontalCount = mediasCount <= 24 ? mediasCount <= 10 ? mediasCount <= 2 ? 1 : 2 : 3 : 4;
                    verticalCount = (int) Math.ceil(((float) mediasCount) / horizontalCount);

                    // Copied into a list so the secondary window can be moved to the front.
                    ArrayList<Long> playerKeys = new ArrayList(keySet2);
                    String secondaryNick = session.focusedWindowInfo.pipWindow;

                    // The PIP window's media goes to index 0, the top-left cell, but only when it
                    // is already among the grid keys.
                    if (!secondaryNick.isEmpty()) {
                        ChannelItem secondaryChannel = session.findChannelItem(secondaryNick);
                        if (secondaryChannel != null && secondaryChannel.unread > 0) {
                            if (playerKeys.remove(Long.valueOf(secondaryChannel.unread))) {
                                playerKeys.add(0, Long.valueOf(secondaryChannel.unread));
                            }
                        }
                    }

                    // Portrait means taller than three quarters of the width; 1920x1080 is
                    // landscape, since 1080 is not above 1440.
                    boolean isPortrait = height > (int) (width * 0.75) || height > width;

                    // In landscape the row and column counts swap, so 5 tiles become 3 columns by
                    // 2 rows.
                    if (!isPortrait) {
                        int aux = verticalCount;
                        verticalCount = horizontalCount;
                        horizontalCount = aux;
                    }

                    // Integer division leaves any remainder pixels unused; on 1920x1080 with 3x2
                    // every cell is 640x540.
                    itemWidth = width/horizontalCount;
                    itemHeight = height/verticalCount;
                    int row = 0;

                    for (Long mediaId2 : playerKeys) {
                        AvatarVideoView mediaView = mediaViews.get(mediaId2);
                        // Cells fill row by row: the fifth key (row 4) with 3 columns lands at x =
                        // 640, y = 540.
                        int x = (row%horizontalCount)*itemWidth;
                        int y = (row/horizontalCount)*itemHeight;

                            layoutMediaView(
                                    mediaId2,
                                    mediaView,
                                    itemWidth,
                                    itemHeight,
                                    x,
                                    y,
                                    Gravity.TOP | Gravity.LEFT,
                                    false
                            );

                            layoutLabel(
                                    mediaLabels.get(mediaId2),
                                    itemWidth,
                                    x,
                                    y
                            );

                        row++;
                    }
                }

                // The primary window tile is placed after the grid so showPip can bring it to the
                // front over the cells.
                if (isPipLayout && mediaId > 0) {
                    showPip(mediaId);
                }

                // The shrunk camera becomes a 2 dp square in the top-left corner (6 px at density
                // 3), still visible and in front, with a zero-width label.
                if (isPipActive) {
                    float dp = 2 * displayMetrics.density;
                    FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                            (int) dp,
                            (int) dp);
                    p.gravity = Gravity.TOP | Gravity.LEFT;

                    try {
                        mediaViews.get(cameraMediaId).setLayoutParams(p);
                        mediaViews.get(cameraMediaId).setVisibility(View.VISIBLE);
                        mediaViews.get(cameraMediaId).bringToFront();
                        mediaViews.get(cameraMediaId).setInPipMode(true);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    layoutLabel(
                            mediaLabels.get(cameraMediaId),
                            0,
                            0,
                            0
                    );
                }
            }
        }
    }

    /**
     * Applies one set of FrameLayout params to a tile and sets its PIP mode; a failure is logged
     * and the YouTube step below still runs.
     */
    public final void layoutMediaView(Long mediaId, AvatarVideoView mediaView, int width, int height, int x, int y, int gravity, boolean isPip) {
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(width, height);
        p.gravity = gravity;
        p.topMargin = y;
        p.leftMargin =  x;

        try {
            mediaView.setInPipMode(isPip);
            mediaView.setLayoutParams(p);

        } catch (Exception e) {
            e.printStackTrace();
        }

        /*
         * resize the youtube player's root view as well
         */
        if (youtubeFragment != null && mediaId.equals(youtubeMediaId)) {
            ViewGroup ytRootView = youtubeFragment.rootView;

            if (ytRootView != null) {
                ytRootView.setLayoutParams(p);
            }
        }
    }

    /**
     * Positions a label at the top of its tile at the tile's width; a null label is ignored, and
     * width 0, as used for PIP tiles, leaves it with no width.
     */
    public final void layoutLabel(View label, int width, int x, int y) {
        if (label == null) {
            return;
        }

        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                width,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.TOP | Gravity.LEFT;
        p.leftMargin = x;
        p.topMargin = y;

        // Labels appear only once settings report ready; otherwise they are GONE whatever their
        // position.
        if (session.settings.isReady) {
            label.setVisibility(View.VISIBLE);

        } else {
            label.setVisibility(View.GONE);
        }

        try {
            label.setLayoutParams(p);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the white 14 dp name strip at the top of a tile; the local camera placeholder key is
     * replaced by the user's own nickname.
     */
    public final TextView createLabel(String nick) {
        if (nick.equalsIgnoreCase("#camera#")) {
            nick = session.getNickname();
        }
        TextView label = new TextView(getContext());
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        label.setTextColor(Color.WHITE);
        label.setText(nick);
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        label.setBackgroundResource(R.drawable.gradient_black_transp_top_bottom);
        // 4 dp of vertical padding, converted with the display density, which must already be set
        // by onCreateView.
        label.setPadding(0, (int) (4*displayMetrics.density), 0, (int) (4*displayMetrics.density));

        return label;
    }

    /**
     * Floats a media tile as the PIP at the current corner and records its id in pipMediaId for
     * onSizeChanged and the shift animations.
     */
    public final void showPip(Long mediaId) {
        Log.d("RESIZELOG", "displayPip");

        pipMediaId = mediaId;
        AvatarVideoView mediaView = mediaViews.get(mediaId);

        if (mediaView != null) {
            int width = mediaView.getVideoWidth();
            int height = mediaView.getVideoHeight();

            Log.d("RESIZELOG", "displayPip: w=" + width + ", h=" + height);

            // The size is recomputed only once the video reports both dimensions; before that the
            // last pipWidth and pipHeight are reused, which stay 0 until a first measurement.
            if (width > 0 && height > 0) {
                updatePipSize(width, height);
            }
        }

        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                pipWidth,
                pipHeight);
        p.gravity = Gravity.LEFT | Gravity.TOP;
        p.topMargin = pipTopMargin;

        // In fullscreen during a call, a PIP in the top half moves down 56 dp and one in the
        // bottom half moves up 72 dp; at density 2 that is +112 px or -144 px.
        if (getActivity() != null && ((ChatScreenContract) getActivity()).isFullscreen() && session.isInCall()) {
            if (pipTopMargin < viewHeight / 2) {
                p.topMargin = (int) (56 * displayMetrics.density + pipTopMargin);

            } else {
                p.topMargin = (int) (-72 * displayMetrics.density + pipTopMargin);
            }
        }

        p.leftMargin = pipLeftMargin;
        try {
            mediaViews.get(mediaId).setLayoutParams(p);

            // The tile stays GONE while focused-window display is disabled, though it is still
            // laid out.
            if (session.focusedWindowInfo.enabled) {
                mediaViews.get(mediaId).setVisibility(View.VISIBLE);
            } else {
                mediaViews.get(mediaId).setVisibility(View.GONE);
            }

            mediaViews.get(mediaId).bringToFront();
            mediaViews.get(mediaId).setInPipMode(true);

        } catch (Exception e) {
            e.printStackTrace();
        }

        layoutLabel(mediaLabels.get(mediaId), 0, 0, 0);
    }

    /**
     * Sizes the PIP to keep the video's aspect ratio, with its longer side set to half of the
     * view's shorter side, then recomputes the margins.
     */
    private void updatePipSize(int width, int height) {
        int preferredPipSize = 0;
        Log.d("RESIZELOG", "updatePipSize: w=" + width + ", h=" + height);

        if (!(viewWidth >= viewHeight)) {
            preferredPipSize = viewWidth/2;

        } else {
            preferredPipSize = viewHeight/2;
        }

        float ratio = ((float) width)/((float) height);

        // On a 1080x1920 view the preferred size is 540: a 1280x720 video gives 540x303, and a
        // 720x1280 video gives 303x540.
        if (!(width >= height)) {
            pipHeight = preferredPipSize;
            pipWidth = (int) (((float) pipHeight)*ratio);

        } else {
            pipWidth = preferredPipSize;
            pipHeight = (int) (((float) pipWidth)/ratio);
        }

        Log.d("RESIZELOG", "updatePipSize: pipWidth=" + pipWidth + ", pipHeight=" + pipHeight);
        updatePipMargins();
    }

    /**
     * Pins the PIP to the chosen corner; bottom-right with view 1080x1920 and PIP 540x303 gives
     * top 1617 and left 540.
     */
    private void updatePipMargins() {
        switch (pipCorner) {
            case TOP_LEFT:
                pipTopMargin = 0;
                pipLeftMargin = 0;
                break;

            case TOP_RIGHT:
                pipTopMargin = 0;
                pipLeftMargin = viewWidth - pipWidth;
                break;

            case BOTTOM_LEFT:
                pipTopMargin = viewHeight - pipHeight;
                pipLeftMargin = 0;
                break;

            case BOTTOM_RIGHT:
                pipTopMargin = viewHeight - pipHeight;
                pipLeftMargin = viewWidth - pipWidth;
                break;

            default:
                break;

        }
        Log.d("RESIZELOG", "updatePipMargins: pipTopMargin=" + pipTopMargin + ", pipLeftMargin=" + pipLeftMargin);
    }

    /**
     * Drops any queued run before posting, so repeated calls within one main-loop turn lead to a
     * single onCalculateView.
     */
    public final void scheduleLayout() {
        layoutHandler.removeCallbacks(calculateViewTask);
        layoutHandler.post(calculateViewTask);
    }

    @Override
    public void onSizeChanged(Long mediaId, int width, int height) {
        if (isPipLayout && pipMediaId != null) {
            if (pipMediaId.equals(mediaId)) {
                Log.d("RESIZELOG", "onSizeChanged: w=" + width + ", h=" + height);
                scheduleLayout();
            }
        }
    }

    @Override
    public void onEngineEvent(MediaEngine.Event event) {
        if (streamFragment != null) {
            streamFragment.onEngineEvent(event);
        }
    }

    /**
     * False whenever nothing is transmitting; onCalculateView uses it to decide whether the camera
     * shrinks.
     */
    public boolean isStreamReady() {
        if (streamFragment != null) {
            return streamFragment.isReady();

        } else {
            return false;
        }
    }

    @Override
    public void onRefresh() {
        if (streamFragment != null) {
            streamFragment.onRefresh();
        }
    }

    @Override
    public void startTx() {
        Log.d("CAMERALOG", "VideoFragment: startTx");

        if (session.settings.camera2Enabled) {
            streamFragment = new Camera2VideoFragment();

        } else {
            streamFragment = new LegacyStreamFragment();
        }
        streamFragment.listener = this;
        // The stream fragment receives cameraPlayerView before it is attached.
        streamFragment.showError(cameraPlayerView);

        try {
            if (isAdded()) {
                // The stream fragment goes into R.id.cameraview through the activity's support
                // FragmentManager; when this fragment is not added, onResume does the add.
                FragmentManager childFragMan = getActivity().getSupportFragmentManager();
                FragmentTransaction childFragTrans = childFragMan.beginTransaction();
                childFragTrans.add(R.id.cameraview, streamFragment);
                childFragTrans.commit();

            } else {
                pendingAddStream = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopTx() {
        Log.d("CAMERALOG", "VideoFragment: stopTx");

        try {
            if (isAdded()) {
                if (this.streamFragment != null) {
                    FragmentManager childFragMan = getActivity().getSupportFragmentManager();
                    FragmentTransaction childFragTrans = childFragMan.beginTransaction();
                    childFragTrans.remove(this.streamFragment);
                    childFragTrans.commit();
                }

            } else {
                if (this.streamFragment != null) {
                    pendingRemovedStream = this.streamFragment;
                }
                pendingRemoveStream = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        this.streamFragment = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_video_channel, container, false);
        rootView = v.findViewById(R.id.fragment_video);
        avatarContainer = v.findViewById(R.id.avatar_container);
        avatarImage = v.findViewById(R.id.img_avatar);

        // Avatar source, first match wins: background call icon, room mode image, channel tags as
        // a wide banner, channel notes, then a user or channel thumbnail.
        if (session.isInCall() && session.inBackground) {
            avatarImage.setImageId(R.drawable.ic_screen_avatar_call_big);

        } else if (session.isRoomMode()) {
            avatarImage.setImageId(R.drawable.classes_avatar);

        } else if (channelInfo != null && !channelInfo.tags.isEmpty()) {
            isAvatarWide = true;
            avatarImage.setCircle(false);
            avatarImage.setImageStringUri(channelInfo.tags);

        } else if (channelInfo != null && !channelInfo.notes.isEmpty()) {
            avatarImage.setImageStringUri(channelInfo.notes);

        } else {
            // Channel ids ending in "-c" or "-p" show the user's own thumbnail, and any other id
            // shows the channel thumbnail.
            if (session.channelId != null &&
                    (session.channelId.endsWith("-c") || session.channelId.endsWith("-p"))) {
                avatarImage.setImageStringUri(AppContext.instance.settings.getUserThumbUrl(session.getNickname()));

            } else {
                avatarImage.setImageStringUri(AppContext.instance.settings.getChannelThumbUrl(session.channelId));
            }
        }

        ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();

        // A dead observer throws on registration, so the listener is added only while it is alive.
        if (viewTreeObserver.isAlive()) {
            Log.d("RESIZELOG", "calculateView - viewTreeObserver.isAlive()");
            viewTreeObserver.addOnGlobalLayoutListener(layoutListener);
        }
        avatarContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ((ChatScreenContract) getActivity()).onVideoTap();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        showChannelAvatar();
        // displayMetrics must be set before animateAvatarShift, createLabel and the PIP code use
        // the density.
        displayMetrics = getResources().getDisplayMetrics();

        // Returns at once on a fresh view, since no PIP layout exists yet.
        animateAvatarShift(0);
        rootView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps on the video area reach the activity only outside fullscreen.
                        if (!((ChatScreenContract) getActivity()).isFullscreen()) {
                            ((ChatScreenContract) getActivity()).onVideoTap();
                        }
                    }
                }
        );

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (pendingAddStream) {
            try {
                FragmentManager childFragMan = getActivity().getSupportFragmentManager();
                FragmentTransaction childFragTrans = childFragMan.beginTransaction();
                childFragTrans.add(R.id.cameraview, this.streamFragment);
                childFragTrans.commit();
                pendingAddStream = false;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (pendingRemoveStream) {
            try {
                if (this.pendingRemovedStream != null) {
                    FragmentManager childFragMan = getActivity().getSupportFragmentManager();
                    FragmentTransaction childFragTrans = childFragMan.beginTransaction();
                    childFragTrans.remove(this.pendingRemovedStream);
                    childFragTrans.commit();
                }
                pendingRemovedStream = null;
                pendingRemoveStream = false;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (pendingLoadYoutube) {
            // YouTube flags stay set when the add or remove fails, so a later resume tries again.
            pendingLoadYoutube = !addYoutubeFragment();
        }
        if (pendingUnloadYoutube) {
            pendingUnloadYoutube = !removeYoutubeFragment();
        }
    }

    @Override
    public void onDestroy() {
        // Clears the registry's listener field when the fragment is destroyed.
        super.onDestroy();
        session.mediaRegistry.listener = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        try {
            BaseActivity2 activity = (BaseActivity2) getActivity();
            if (activity.items.contains(this)) {
                activity.items.remove(this);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        for (Long deviceId : mediaViews.keySet()) {
            AvatarVideoView mediaView = mediaViews.get(deviceId);
            mediaView.destroy();
            rootView.removeView(mediaView);

            TextView label = mediaLabels.get(deviceId);
            rootView.removeView(label);
        }
        rootView.removeAllViews();
        mediaStates.clear();
        mediaViews.clear();
        mediaLabels.clear();
        super.onDestroyView();
    }

    @Override
    public void registerStateListener(PlayerStateListener listener, Long playerKey) {
        if (playerKey != 0L) {
            mediaStates.put(playerKey, listener);
        }
        if (playerKey.equals(cameraMediaId)) {
            if (streamFragment != null) {
                streamFragment.refresh();
            }
        }
        scheduleLayout();
    }

    /**
     * Shows the avatar at once and cancels any delayed hide still pending.
     */
    public void showChannelAvatar() {
        Log.d(TAG, "showChannelAvatar");

        avatarHandler.removeCallbacks(hideAvatarTask);
        avatarContainer.setVisibility(View.VISIBLE);
        isAvatarShown = true;
    }

    @Override
    public void animateAvatarShift(int duration) {
        if (!isPipLayout || pipMediaId == null) {
            return;
        }

        View target = mediaViews.get(pipMediaId);
        if (target == null) {
            return;
        }

        final int currentTop = ((FrameLayout.LayoutParams) target.getLayoutParams()).topMargin;
        // Same offsets as showPip, so calling this after a fullscreen change matches what showPip
        // would place.
        final int targetTop = (int) ((currentTop < viewHeight / 2 ? 56 : -72) * displayMetrics.density + pipTopMargin);

        Animation animation = new Animation() {
            @Override
            public void applyTransformation(float interpolatedTime, Transformation t) {
                // Each animation frame interpolates linearly from the start to the target top
                // margin and writes it into the tile's layout params.
                int newTop = (int) ((targetTop - currentTop) * interpolatedTime + currentTop);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) target.getLayoutParams();
                params.topMargin = newTop;
                target.setLayoutParams(params);
            }
        };

        animation.setDuration(duration);
        target.startAnimation(animation);
    }

    @Override
    public void animatePipShift(int duration) {
        if (!isPipLayout || pipMediaId == null) {
            return;
        }

        View target = mediaViews.get(pipMediaId);
        if (target == null) {
            return;
        }
        isAnimating = true;

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) target.getLayoutParams();

        final int pipTopMarginCurr = params.topMargin;

        final int pipTopMarginTgt = pipTopMargin;

        Animation animation = new Animation() {
            @Override
            public void applyTransformation(float interpolatedTime, Transformation t) {
                int newTop = (int) ((pipTopMarginTgt - pipTopMarginCurr) * interpolatedTime + pipTopMarginCurr);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) target.getLayoutParams();
                params.topMargin = newTop;
                target.setLayoutParams(params);
            }
        };

        animation.setDuration(duration);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        target.startAnimation(animation);
    }

    @Override
    public void onFrameUpdate(VideoFrame frame) {
        PlayerStateListener stateListener = this.mediaStates.get(frame.timestamp);
        if (stateListener != null) {
            stateListener.onStateUpdate(frame);
            this.noVideoHandler.removeCallbacks(this.noVideoTimeoutTask);
            this.noVideoHandler.postDelayed(this.noVideoTimeoutTask, (long) this.noVideoTimeoutMs);
            if (this.isAvatarShown) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        VideoFragment.this.avatarHandler.removeCallbacks(VideoFragment.this.hideAvatarTask);
                        VideoFragment.this.avatarContainer.setVisibility(View.GONE);
                        VideoFragment.this.isAvatarShown = false;
                    }
                });
            }
        }
    }

    @Override
    public void onMediaStateChange(List<ChannelItem> items) {
        Log.d(TAG, "onMediaStateChange: " + items.size());
        if (session.inBackground) {
            return;
        }
        // Matching is case-insensitive and keeps the window order, taking the first item for each
        // name; if nothing matches the full list is kept.
        List activeNicks = session.focusedWindowInfo.windowNames;
        if (!activeNicks.isEmpty()) {
            List activeItems = new ArrayList();
            for (Iterator it = activeNicks.iterator(); it.hasNext(); ) {
                String nick = (String) it.next();
                Iterator it2 = items.iterator();
                while (true) {
                    if (!it2.hasNext()) {
                        break;
                    }
                    ChannelItem item = (ChannelItem) it2.next();
                    if (item.channelKey.equalsIgnoreCase(nick)) {
                        activeItems.add(item);
                        break;
                    }
                }
            }
            if (!activeItems.isEmpty()) {
                items = new ArrayList<>(activeItems);
            }
        }
        // No items shows the avatar, several items or a local stream hide it after 1500 ms, and
        // one item alone waits 1000 ms for noVideoTimeoutTask to decide.
        if (items.size() <= 0) {
            showChannelAvatar();

        } else if (items.size() != 1 || this.streamFragment != null) {
            Log.d(TAG, "hideChannelAvatar");
            this.avatarHandler.postDelayed(this.hideAvatarTask, 1500);

        } else {
            this.noVideoHandler.removeCallbacks(this.noVideoTimeoutTask);
            this.noVideoHandler.postDelayed(this.noVideoTimeoutTask, 1000);
        }
        // With a YouTube player loaded the avatar is hidden at once, whatever was decided above.
        if (this.youtubeFragment != null) {
            this.avatarHandler.removeCallbacks(this.hideAvatarTask);
            this.avatarHandler.post(this.hideAvatarTask);
        }
        // Synthetic local items are appended after the avatar decision, so they never count toward
        // it; this changes the list object being processed.
        if (this.streamFragment != null) {
            items.add(this.cameraMediaItem);
        }
        if (this.youtubeFragment != null) {
            items.add(this.youtubeMediaItem);
        }
        // Every existing tile is destroyed and removed before the rebuild, so views not in the new
        // list disappear.
        for (Long deviceId : this.mediaViews.keySet()) {
            AvatarVideoView mediaView = this.mediaViews.get(deviceId);
            mediaView.destroy();
            this.rootView.removeView(mediaView);
            this.rootView.removeView(this.mediaLabels.get(deviceId));
        }
        this.rootView.removeAllViews();
        this.mediaStates.clear();
        this.mediaViews.clear();
        this.mediaLabels.clear();
        if (items.size() > 0) {
            Iterator it3 = items.iterator();
            while (true) {
                if (it3.hasNext()) {
                    ChannelItem mediaPlayer = (ChannelItem) it3.next();
                    // The user's own nickname is skipped, since the local camera is shown through
                    // the synthetic item.
                    if (!mediaPlayer.channelKey.equalsIgnoreCase(this.session.getNickname())) {
                        Log.d("CAMERALOG", "onMediaStateChange: nick: " + mediaPlayer.channelKey);
                        Log.d("CAMERALOG", "onMediaStateChange: mediaId: " + mediaPlayer.unread);
                        Log.d("CAMERALOG", "onMediaStateChange: sharingId: " + mediaPlayer.count);
                        Long cameraPlayerId = null;
                        Long youtubePlayerId = null;
                        // A starred item's unread field becomes its camera media id, and a
                        // favorite item's count field becomes its YouTube media id; one item can
                        // produce two tiles.
                        if (mediaPlayer.starred) {
                            cameraPlayerId = (long) mediaPlayer.unread;
                        }
                        if (mediaPlayer.favorite) {
                            youtubePlayerId = (long) mediaPlayer.count;
                        }
                        // Id -1 reuses the persistent local camera view, then the activity is told
                        // the selected id if it is still present, or 0.
                        if (cameraPlayerId != null && cameraPlayerId.equals(this.cameraMediaId)) {
                            try {
                                this.rootView.addView(this.cameraPlayerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                this.cameraPlayerView.init();
                                this.mediaViews.put(cameraPlayerId, this.cameraPlayerView);
                                TextView playerLabel = createLabel(mediaPlayer.channelKey);
                                this.rootView.addView(playerLabel);
                                this.mediaLabels.put(cameraPlayerId, playerLabel);
                                ((ChatScreenContract) this.getActivity()).onMediaSelected(this.isMediaSelected && this.selectedMediaId != null && this.mediaViews.containsKey(this.selectedMediaId) ? this.selectedMediaId.intValue() : 0);
                            } catch (Exception e) {
                            }
                        } else if (cameraPlayerId != null && cameraPlayerId.equals(this.youtubeMediaId)) {
                            // Id -2 reuses the persistent local YouTube view in the same way.
                            try {
                                this.rootView.addView(this.youtubePlayerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                this.youtubePlayerView.init();
                                this.mediaViews.put(cameraPlayerId, this.youtubePlayerView);
                                TextView playerLabel2 = createLabel(mediaPlayer.channelKey);
                                this.rootView.addView(playerLabel2);
                                this.mediaLabels.put(cameraPlayerId, playerLabel2);
                                ((ChatScreenContract) this.getActivity()).onMediaSelected(this.isMediaSelected && this.selectedMediaId != null && this.mediaViews.containsKey(this.selectedMediaId) ? this.selectedMediaId.intValue() : 0);
                            } catch (Exception e2) {
                            }
                        } else {
                            // Remote items get new views; the last constructor argument is true
                            // only for a visible item while nothing is transmitting locally.
                            if (cameraPlayerId != null) {
                                AvatarVideoView cameraPlayerView = new AvatarVideoView(
                                        this,
                                        this.getActivity(),
                                        cameraPlayerId,
                                        mediaPlayer.channelKey,
                                        false,
                                        mediaPlayer.visible && this.streamFragment == null
                                );
                                cameraPlayerView.init();
                                this.rootView.addView(cameraPlayerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                this.mediaViews.put(cameraPlayerId, cameraPlayerView);
                                TextView cameraLabel = createLabel(mediaPlayer.channelKey);
                                this.rootView.addView(cameraLabel);
                                this.mediaLabels.put(cameraPlayerId, cameraLabel);
                            }
                            // A shared YouTube stream gets its own view with the YouTube flag set,
                            // labelled with the same nick.
                            if (youtubePlayerId != null) {
                                AvatarVideoView ytPlayerView = new AvatarVideoView(
                                        this,
                                        this.getActivity(),
                                        youtubePlayerId,
                                        mediaPlayer.channelKey,
                                        true,
                                        false);
                                ytPlayerView.init();
                                this.rootView.addView(ytPlayerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                this.mediaViews.put(youtubePlayerId, ytPlayerView);
                                TextView ytLabel = createLabel(mediaPlayer.channelKey);
                                this.rootView.addView(ytLabel);
                                this.mediaLabels.put(youtubePlayerId, ytLabel);
                            }
                        }
                    }
                } else {
                    break;
                }
            }
        }
        // mediaList keeps a copy for noVideoTimeoutTask, after which the processed list is
        // emptied.
        this.mediaList.clear();
        this.mediaList.addAll(items);
        items.clear();
        ((ChatScreenContract) this.getActivity()).onMediaSelected(this.isMediaSelected && this.selectedMediaId != null && this.mediaViews.containsKey(this.selectedMediaId) ? this.selectedMediaId.intValue() : 0);
    }

    @Override
    public void onTextureViewMove(Long mediaId, int x, int y) {
        Log.d("CAMERALOG", "VideoFragment: onTextureViewMove - mediaId: " + mediaId + ", x : " + x  + ", y: " + y);
        // With view 1080x1920 and PIP 540x303, top means y < 809 and left means x < 270, so a drop
        // at (100, 1500) gives BOTTOM_LEFT.
        boolean isTop = y < (this.viewHeight/2) - this.pipHeight/2;
        boolean isBottom = !isTop;
        boolean isLeft = x < (this.viewWidth/2) - this.pipWidth/2;
        boolean isRight = !isLeft;

        if (isLeft && isTop) {
            pipCorner = PipCorner.TOP_LEFT;

        } else if (isLeft && isBottom) {
            pipCorner = PipCorner.BOTTOM_LEFT;

        } else if (isRight && isTop) {
            pipCorner = PipCorner.TOP_RIGHT;

        } else {
            pipCorner = PipCorner.BOTTOM_RIGHT;
        }
        this.scheduleLayout();
    }

    @Override
    public void replaceMediaView(final Long deviceId, final String nick, final boolean isYoutube, final boolean isAudioOnly) {
        if (deviceId != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // If no view exists for the id, destroy throws and the catch ends the
                        // replacement with nothing changed.
                        AvatarVideoView mediaView = VideoFragment.this.mediaViews.get(deviceId);
                        mediaView.destroy();
                        VideoFragment.this.rootView.removeView(mediaView);
                        VideoFragment.this.mediaStates.remove(deviceId);
                        VideoFragment.this.mediaViews.remove(deviceId);

                        mediaView = new AvatarVideoView(
                                VideoFragment.this,
                                VideoFragment.this.getActivity(),
                                deviceId,
                                nick,
                                isYoutube,
                                isAudioOnly && VideoFragment.this.streamFragment == null);
                        mediaView.init();

                        // The new view starts at MATCH_PARENT and keeps it until the next layout
                        // pass places it.
                        VideoFragment.this.rootView.addView(mediaView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        VideoFragment.this.mediaViews.put(deviceId, mediaView);

                        TextView label = VideoFragment.this.mediaLabels.get(deviceId);
                        VideoFragment.this.rootView.removeView(label);
                        VideoFragment.this.mediaLabels.remove(deviceId);

                        label = VideoFragment.this.createLabel(nick);

                        VideoFragment.this.rootView.addView(label);
                        VideoFragment.this.mediaLabels.put(deviceId, label);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Each call creates a new player fragment; the add runs now if possible, otherwise onResume
     * retries it.
     */
    public void loadPlayer() {
        if (AppContext.debugEnabled) Log.d("WYTPLAYERLOG", "loadPlayer()");
        this.youtubeFragment = new PlayerFragment();

        if (isAdded()) {
            if (!addYoutubeFragment()) {
                pendingLoadYoutube = true;
            }

        } else {
            pendingLoadYoutube = true;
        }
    }

    /**
     * Loads into the existing player, or creates the player first, in which case
     * addYoutubeFragment starts the load.
     */
    public void loadVideo() {
        if (AppContext.debugEnabled) Log.d("WYTPLAYERLOG", "loadVideo()");
        if (this.youtubeFragment != null) {
            this.youtubeFragment.loadVideo();

        } else {
            loadPlayer();
        }
    }

    /**
     * Removes the player now, or defers to onResume when not added or the removal fails.
     */
    public void unloadPlayer() {
        if (AppContext.debugEnabled) Log.d("WYTPLAYERLOG", "unloadPlayer()");

        if (isAdded()) {
            if (!removeYoutubeFragment()) {
                pendingUnloadYoutube = true;
            }

        } else {
            pendingUnloadYoutube = true;
        }
    }

    /**
     * Marks the player unstarted and, if its web view exists, posts the stop to the main looper.
     */
    public void stopVideo() {
        if (AppContext.debugEnabled) Log.d("WYTPLAYERLOG", "stopVideo()");
        if (this.youtubeFragment != null) {
            youtubeFragment.lastPlayingState = YouTubePlayer.PlayerState.UNSTARTED;

            if (youtubeFragment.webView != null) {
                new Handler(Looper.getMainLooper()).post(new StopPlayerRunnable(youtubeFragment));
            }
        }
    }

    /**
     * Returns false on any exception so callers can defer; the transaction commit is queued, and
     * the player is wired to context and view and starts loading right after.
     */
    public final boolean addYoutubeFragment() {
        if (AppContext.debugEnabled) Log.d(TAG, "addYtFragmentToView");

        try {
            FragmentManager childFragMan = getActivity().getSupportFragmentManager();
            FragmentTransaction childFragTrans = childFragMan.beginTransaction();
            childFragTrans.add(R.id.yt_content_frame, this.youtubeFragment);
            childFragTrans.commit();
            youtubeFragment.setContext(getContext());
            youtubeFragment.setView(this);
            youtubeFragment.loadVideo();

            if (AppContext.debugEnabled) Log.d(TAG, "addYtFragmentToView success");
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true even when no player exists; the field is cleared only when no exception occurs.
     */
    public final boolean removeYoutubeFragment() {
        if (AppContext.debugEnabled) Log.d(TAG, "removeYtFragmentFromView");

        try {
            if (this.youtubeFragment != null) {
                FragmentManager childFragMan = getActivity().getSupportFragmentManager();
                FragmentTransaction childFragTrans = childFragMan.beginTransaction();
                childFragTrans.remove(this.youtubeFragment);
                childFragTrans.commit();
            }
            this.youtubeFragment = null;

            if (AppContext.debugEnabled) Log.d(TAG, "removeYtFragmentFromView success");

            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    @Override
    public void hideProgress() {
        if (streamFragment != null) {
            streamFragment.hideProgress();
            cameraPlayerView.showAvatar();
        }
    }

    @Override
    public void showProgress() {
        if (streamFragment != null) {
            streamFragment.showProgress();
            cameraPlayerView.hideAvatar();
        }
    }

    /**
     * Switches between one selected media (selectAll false) and all media, updates tile and label
     * visibility, relays out, and asks the engine for the matching streams.
     */
    public void selectMedia(Long mediaId, boolean selectAll) {
        Log.d("WINDOWFOCUSLOG", "VideoFragment: selectMedia - mediaId: " + mediaId + " - displayAllMedia: " + selectAll);
        this.isMediaSelected = !selectAll;
        this.selectedMediaId = null;

        // An id without a tile leaves no selection, even in selected mode.
        if (mediaId != null && mediaViews.containsKey(mediaId)) {
            this.selectedMediaId = mediaId;
        }

        // With a single tile, selected mode returns early: no visibility change, relayout or
        // stream request.
        if (this.isMediaSelected && mediaViews.size() == 1) {
            return;
        }
        Set<Long> mediaIds = this.mediaViews.keySet();
        // Selected mode first hides everything, and the chosen tile and label are then shown again
        // below.
        int visibility = this.isMediaSelected ? View.GONE : View.VISIBLE;

        for (Long deviceId : mediaIds) {
            this.mediaViews.get(deviceId).setVisibility(visibility);

            if (this.youtubeFragment != null && deviceId.equals(this.youtubeMediaId)) {
                youtubeFragment.setVisibility(visibility);
            }
            this.mediaLabels.get(deviceId).setVisibility((!this.isMediaSelected && session.settings.isReady) ? View.VISIBLE : View.GONE);
        }
        if (mediaId != null && mediaViews.containsKey(mediaId)) {
            mediaViews.get(mediaId).setVisibility(View.VISIBLE);

            if (this.youtubeFragment != null && mediaId.equals(this.youtubeMediaId)) {
                youtubeFragment.setVisibility(View.VISIBLE);
            }
        }

        if (mediaId != null && mediaLabels.containsKey(mediaId)) {
            mediaLabels.get(mediaId).setVisibility(session.settings.isReady ? View.VISIBLE : View.GONE);

            if (this.youtubeFragment != null && mediaId.equals(this.youtubeMediaId)) {
                youtubeFragment.setVisibility(View.VISIBLE);
            }
        }
        scheduleLayout();

        try {
            getActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (VideoFragment.this.isMediaSelected && VideoFragment.this.selectedMediaId != null) {
                                int selectedId = VideoFragment.this.selectedMediaId.intValue();
                                AppLog.logDebug("WINDOWFOCUSLOG", "requestMediaIdStream: " + selectedId);
                                // Stream request priority: only the selected id, else every
                                // current tile id while focused windows exist, else all media.
                                session.heartEngine.engine.requestSelectMediaIdRx(selectedId);

                            } else if (!VideoFragment.this.session.focusedWindowInfo.windowNames.isEmpty()) {
                                Set<Long> mediaIds = VideoFragment.this.mediaViews.keySet();
                                // The array is sized from the key set, and the bound check keeps
                                // writes inside it if the set grows during the loop.
                                int[] deviceIds = new int[mediaIds.size()];
                                int i = 0;

                                for (Long deviceId : mediaIds) {
                                    if (i < deviceIds.length) {
                                        deviceIds[i] = deviceId.intValue();
                                    }
                                    i++;
                                }
                                VideoFragment.this.session.heartEngine.engine.requestSelectMediaIdRxSet(deviceIds, true, false);

                            } else {
                                AppLog.logDebug("WINDOWFOCUSLOG", "requestSelectMediaIdRxAll");
                                session.heartEngine.engine.requestSelectMediaIdRxAll();
                            }
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onTextureViewTouch(Long mediaId, MotionEvent event) {
        Log.d("CAMERALOG", "VideoFragment: onTextureViewTouch - mediaId: " + mediaId);

        try {
            if (session.isInCall()) {
                if (!isAnimating) {
                    if (mediaId.equals(pipMediaId) && mediaViews.size() == 2) {
                        selectMedia(mediaId, isMediaSelected);

                    } else {
                        ((ChatScreenContract) getActivity()).onVideoTap();
                    }
                }

            } else if (!isPipActive) {
                // Outside a call and without a shrunk camera, taps select only when no focused
                // windows or registry selection exist; a locked selection flips first, so
                // selectMedia's inversion keeps the mode unchanged.
                if (session.focusedWindowInfo.windowNames.isEmpty() && !session.mediaRegistry.hasSelection()) {
                    if (((BaseActivity) getActivity()).isSelectionLocked()) {
                        isMediaSelected = !isMediaSelected;
                    }
                    selectMedia(mediaId, isMediaSelected);
                }

                if (!((ChatScreenContract) getActivity()).isFullscreen()) {
                    ((ChatScreenContract) getActivity()).onVideoTap();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        try {
            ((ChatScreenContract) getActivity()).onVideoTap();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Corners the PIP can snap to; updatePipMargins turns each into margins.
     */
    public enum PipCorner {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }

    /**
     * Implemented by each tile to receive the frames routed by onFrameUpdate.
     */
    public interface PlayerStateListener {
        void onStateUpdate(VideoFrame frame);
    }
}
