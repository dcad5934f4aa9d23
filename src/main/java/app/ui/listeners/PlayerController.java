/*
 * Declares the calls between the activity, the media views and the media screen part. Views
 * identify themselves by a Long media id or device id, and the activity pushes frames, engine
 * events and item lists through the same interface.
 */
package app.ui.listeners;

import android.view.MotionEvent;

import java.util.List;

import app.channel.model.ChannelItem;
import app.engine.MediaEngine;
import app.video.VideoFrame;
import chat.fragment.VideoFragment;

/**
 * The screen part that shows a channel's media (VideoFragment): the media views (AvatarVideoView)
 * register with it and report their size, drags and taps; the activity hands it frames, media
 * state and the camera (transmit) commands.
 */
public interface PlayerController {

    /** A media view's video size changed. */
    void onSizeChanged(Long mediaId, int width, int height);

    /**
     * Receives the media engine's events as the activity forwards them.
     */
    void onEngineEvent(MediaEngine.Event event);

    void onRefresh();

    /**
     * Starts sending from the camera; stopTx ends it.
     */
    void startTx();

    void stopTx();

    /** A media view is ready to receive the frames of playerKey. */
    void registerStateListener(VideoFragment.PlayerStateListener listener, Long playerKey);

    /**
     * Both animate methods take only a duration and leave it to the implementation how the views
     * move.
     */
    void animateAvatarShift(int duration);

    void animatePipShift(int duration);

    void onFrameUpdate(VideoFrame frame);

    /**
     * Receives the channel items whose media state changed.
     */
    void onMediaStateChange(List<ChannelItem> items);

    /** A media view was dragged to x, y. */
    void onTextureViewMove(Long mediaId, int x, int y);

    /** Builds the media view of deviceId anew. */
    void replaceMediaView(Long deviceId, String nick, boolean isYoutube, boolean isAudioOnly);

    void hideProgress();

    void showProgress();

    /** A media view was tapped (event may be null). */
    void onTextureViewTouch(Long mediaId, MotionEvent event);
}
