package app.ui.listeners;

import app.channel.model.ChannelListener;
import app.channel.model.ChatMarker;
import app.chat.JsonResponseCallback;
import app.client.media.ProfileManager;

/**
 * Operations the chat screen exposes to its fragments and helpers: call control, camera and audio
 * toggles, connection lifecycle, channel state and UI chrome.
 */
public interface ChatScreenContract {
	BaseActivity.VideoSource getVideoSource();
	void endCall();
	void showProgress();
	void toggleCamera();
	void onBackRequested();
	void switchCamera();
	void start();
	void disconnect();
	void pause();
	void connect();
	void stop();
	void closeChat();
	void sendTyping();
	void scrollToBottom();
	String getChannelId();
	boolean isVideoStreamReady();
	void hideMenu();
	void updateTitle();
	void clearInput();
	boolean isRecording();
	boolean isMuted();
	void toggleMute();
	/**
	 * Only one conference list listener is held at a time, unlike user list listeners which are
	 * added and removed.
	 */
	void setConferenceListListener(BaseActivity.ConferenceListListener listener);
	void onChatMarker(ChatMarker chatMarker);
	void addUserListListener(BaseActivity.UserListListener listener);
	void removeUserListListener(BaseActivity.UserListListener listener);	
	void showParticipants();
	void showMenu();
	void hideProgress();
	/**
	 * The isPublic flag decides whether the provider or source applies to the public stream or the
	 * private one.
	 */
	void setCaptureSizeProvider(ProfileManager.CaptureSizeProvider provider, boolean isPublic);
	void setVideoSource(BaseActivity.VideoSource videoSource, boolean isPublic);
	String getChannelName();
	int getUserCount();
	JsonResponseCallback getResponseCallback();
	void openSettings();
	int getCameraId();
	String getUserNick();
	void setChannelListener(ChannelListener channelListener);
	void closeSession(String sessionId, String reason);
	void hideKeyboard();
	boolean isFullscreen();
	void setChatEnabled(boolean enabled);
	/**
	 * The editable flag tells whether the user may change the shown pin.
	 */
	void setPin(String pin, boolean editable);
	void updateMos(int mos);
	boolean isConnected();
	void setChannelOptionsCallback(BaseActivity.ChannelOptionsCallback callback);
	void setAudioEnabled(boolean enable);
	void setMode(String mode);
	void reconnect();
	void refreshMessages();
	void startCall();
	void resume();
	void onRecordStart();
	void onRecordEnd();
	String getChannelPath();
	void reloadBanList();
	void openProfile(String nick);
	// The conference list picks which stream the video area shows.
	void showStream(int stream);
	int getShownStream();
	int getStreamCount();
	boolean isShowingSelf();
	void openPrivateMessage(String name, boolean isGroup);
	void kickUser(String nick, String reason);
	// The channel options (owner and moderators) open their panels and act on the screen.
	void setChatActivity();
	void toggleSelfCollaboration();
	void openChannelEvent();
	void openAudioSettings();
	void sendNotification();
	void editWelcomeMessage();
	void editYoutubePlaylist();
	void editWindowFocus();
	void editBanner();
	void showBanList();
	void showMutedList();
	void editTopic();
	void saveStatsVisibility(boolean visible);
	void exitChannel(boolean flag);
	/** The channel's event (its banner, countdown and alarm) changed. */
	void updateChannelEventViews();
	// The video area: what it shows, how it is laid out, what the user transmits.
	/** A tap on the video: the screen shows or hides its controls. */
	void onVideoTap();
	void onMediaSelected(int mediaId);
	void applyPipLayout();
	boolean isShareWithAudio();
	void pauseVideo();
	void resumeVideo();
	void refreshAudio();
	/** Shows the screen's state (title, topic, tabs) anew. */
	void refresh();
	String getScreenTitle();
}
