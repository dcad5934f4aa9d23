/*
 * Plays one chat audio message and mirrors its position onto a list row's seek bar, time label and
 * play button. The constructor starts at once from a local file, or first checks the remote URL on
 * a background task; when the audio is missing a dialog appears, and dismissing it reports
 * onPlaybackFinished. During playback progressRunnable reposts itself every 100 ms to refresh the
 * views and notice the end. onScroll detaches or reattaches the views as rows are recycled. stop
 * releases the player, and reset also restores the idle row.
 */
package app.media;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

import app.channel.model.ChatMessage;
import app.chat.AppContext;
import tv.ip.school.box.R;

/**
 * Plays one chat audio message and keeps its seek bar, time label and play button in step;
 * mediaItem.playbackState holds state (1 playing, 2 paused, 0 stopped) and playbackProgress
 * holds percent progress.
 */
public class AudioPlayer {

	public MediaPlayer player;
	public PlaybackCallback listener;
	public int progress = 0;
	public Handler handler = new Handler();
	public int streamType = AudioManager.STREAM_MUSIC;
	public AppCompatSeekBar seekBar;
	public TextView timeLabel;
	public ImageButton playButton;
	public boolean seeking = false;
	public ChatMessage mediaItem;
	public Context context;

	/**
	 * The percent is an integer: 15000 ms into 60000 ms gives 25. While the player is playing in
	 * state 1, the runnable reposts itself and updates the views. Once the player stops with a
	 * state other than paused, the run counts as finished: progress goes to 0 and
	 * onPlaybackFinished is reported. Any exception ends the loop silently.
	 */
	public Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				Log.d("LOGAUDIOPLAYER", "playerRunnable: run");
				int currentPos = player.getCurrentPosition();
				int duration = player.getDuration();
				// Guards the division when getDuration returns 0 or a negative value.
				int max = Math.max(duration, 1);
				progress = currentPos * 100 / max;
				if(player.isPlaying() && mediaItem.playbackState == 1) {
					handler.postDelayed(progressRunnable, 100);
					if(seekBar != null) {
						seekBar.setProgress(progress);
					}
					if(timeLabel != null) {
						// Shows minutes and leftover seconds: 75000 ms shows as "01:15".
						timeLabel.setText(String.format("%02d:%02d",
								TimeUnit.MILLISECONDS.toMinutes(currentPos),
								TimeUnit.MILLISECONDS.toSeconds(currentPos) -
										TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentPos))
						));
					}
					if(mediaItem != null) {
						mediaItem.playbackProgress = progress;
					}
				}else if(mediaItem.playbackState != 2){
					if(seekBar != null) {
						seekBar.setProgress(0);
					}
					if(mediaItem != null) {
						mediaItem.playbackProgress = 0;
					}
					listener.onPlaybackFinished();
				}
			}catch(Exception e) {

			}
		}
	};

	public AudioPlayer(Context context, PlaybackCallback listener, int streamType, ChatMessage item,
					   AppCompatSeekBar seekBar, ImageButton playButton, TextView timeLabel) {
		Log.d("LOGAUDIOPLAYER2", "AudioPlayer");
		this.mediaItem = item;
		this.seekBar = seekBar;
		this.playButton = playButton;
		this.timeLabel = timeLabel;
		this.context = context;
		this.listener = listener;
		this.streamType = streamType;
		this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
				// Programmatic setProgress calls arrive with fromUser false and are ignored, so
				// only drags seek.
				if (!fromUser) {
					return;
				}
				if(seek == AudioPlayer.this.seekBar && player != null) {
					try {
						int duration = player.getDuration();
						// Maps percent to milliseconds: 40 percent of 60000 ms seeks to 24000.
						player.seekTo(duration * progress / 100);
						if(mediaItem != null) {
							mediaItem.playbackProgress = progress;
						}
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seek) {
				Log.d("SEEKBARLOG", "onStartTrackingTouch");
				if(seek == AudioPlayer.this.seekBar) {
					// Only a playing player is paused and flagged, so releasing the bar resumes
					// only what the drag interrupted.
					if(isPlaying()) {
						seeking = true;
						pause();
					}
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seek) {
				Log.d("SEEKBARLOG", "onStopTrackingTouch");
				if(seek == AudioPlayer.this.seekBar && seeking) {
					seeking = false;
					resume();
				}
			}
		});
		if(player != null) {
			try {
				player.release();
			}catch(Exception ignore) {}
			player = null;
		}
		// The button stays half-transparent and disabled until startPlayback runs or the remote
		// check fails.
		playButton.setEnabled(false);
		playButton.setAlpha(0.5f);
		playButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pause_36dp));
		// Outgoing or downloaded messages keep a local file path in mediaUri; others are fetched
		// by resolved URL.
		if(item.isOutgoing() || item.mediaDownloaded) {
			if(new File(item.mediaUri).exists()) {
				startPlayback();
			}else {
				AlertDialog dialog = new AlertDialog.Builder(context)
						.setTitle(R.string.audio_missing_dialog_title)
						.setMessage(R.string.audio_missing_dialog_text)
						.setPositiveButton(R.string.close,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
						.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						listener.onPlaybackFinished();
					}
				});
				dialog.show();
			}
		}else {
			// A positive Content-Length counts as available, while an unknown length (-1), zero or
			// any error counts as missing. The returned string only signals success as non-null,
			// since startPlayback resolves the URL itself.
			new AsyncTask<String, Void, String>() {
				@Override
				public String doInBackground(String... params) {
					try {
						URL url = new URL(AppContext.instance.resolveUrl(mediaItem.mediaUri));
						URLConnection connection = url.openConnection();
						connection.connect();
						if(connection.getContentLength() > 0) {
							return mediaItem.mediaUri;
						}
					}catch(Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				public void onPostExecute(String uri) {
					if(uri != null) {
						startPlayback();
					}else {
						AudioPlayer.this.playButton.setEnabled(true);
						AudioPlayer.this.playButton.setAlpha(1f);
						AlertDialog dialog = new AlertDialog.Builder(AudioPlayer.this.context)
								.setTitle(R.string.audio_missing_dialog_title)
								.setMessage(R.string.audio_missing_dialog_text)
								.setPositiveButton(R.string.close,
										new DismissOnClickListener(AudioPlayer.this))
								.create();
						dialog.setOnDismissListener(new DismissListener(AudioPlayer.this));
						dialog.show();
					}
				}
			}.execute();
		}
	}

	public void reset() {
		Log.d("LOGAUDIOPLAYER2", "clear");
		stop();
		if(timeLabel != null) {
			// mediaDuration is in seconds here, unlike the millisecond positions elsewhere: 95
			// shows as "01:35".
			int duration = mediaItem.mediaDuration;
			timeLabel.setText(String.format("%02d:%02d",
					TimeUnit.SECONDS.toMinutes(duration),
					TimeUnit.SECONDS.toSeconds(duration) -
							TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(duration))
			));
		}
		if(seekBar != null) {
			// Shows the saved progress, then drops the listener and the reference so later ticks
			// leave this bar alone.
			seekBar.setProgress(mediaItem.playbackProgress);
			seekBar.setOnSeekBarChangeListener(null);
			seekBar = null;
		}
		if(playButton != null) {
			playButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_play_36dp));
		}
		if(mediaItem != null) {
			mediaItem.playbackState = 0;
		}
	}

	/**
	 * prepare() blocks the calling thread until the source is ready, including over the network.
	 * Playback starts from the seek bar's percent: 50 of an 80000 ms clip seeks to 40000 ms. On
	 * any failure, reset() returns the row to idle and the progress loop is never posted.
	 */
	public final void startPlayback() {
		playButton.setEnabled(true);
		playButton.setAlpha(1f);
		Uri uri;
		if(mediaItem.isOutgoing() || mediaItem.mediaDownloaded) {
			uri = Uri.parse(new StringBuilder("file://")
					.append(mediaItem.mediaUri)
					.toString());
		}else {
			uri = Uri.parse(AppContext.instance.resolveUrl(mediaItem.mediaUri));
		}
		player = new MediaPlayer();
		try {
			player.setAudioStreamType(streamType);
			player.setDataSource(context, uri);
			player.prepare();
			int progress = seekBar.getProgress();
			int duration = player.getDuration();
			player.seekTo(progress * duration / 100);
			player.start();
		}catch(Exception e) {
			e.printStackTrace();
			reset();
			return;
		}
		handler.post(progressRunnable);
		mediaItem.playbackState = 1;
		playButton.setEnabled(true);
		playButton.setAlpha(1f);
		playButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pause_36dp));
	}

	/**
	 * Returns false when there is no player or the player throws, for example after stop has
	 * released it.
	 */
	public boolean isPlaying() {
		if(player != null) {
			try {
				if(player.isPlaying()) {
					return true;
				}
			}catch (Exception e) {

			}
		}
		return false;
	}

	/**
	 * Handles three cases. If this player's bar has been rebound to another message, all three
	 * views are detached and that message is drawn idle. If a detached player sees its own message
	 * again, the views are reattached and icon and progress are restored from the message's state.
	 * Any other row not bound here is drawn idle from its saved progress and duration. The same
	 * bar with the same message changes nothing.
	 */
	public void onScroll(ChatMessage item, AppCompatSeekBar seekBar, ImageButton playButton,
						 TextView timeLabel) {
		// sequence identifies the message; the same seek bar now showing a different one means the
		// row was recycled.
		if(this.seekBar == seekBar && this.mediaItem.sequence != item.sequence) {
			Log.d("LOGAUDIOPLAYER2", "onScroll 1");
			this.seekBar = null;
			this.playButton = null;
			this.timeLabel = null;
			seekBar.setProgress(item.playbackProgress);
			playButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_play_36dp));
			int duration = item.mediaDuration;
			timeLabel.setText(String.format("%02d:%02d",
					TimeUnit.SECONDS.toMinutes(duration),
					TimeUnit.SECONDS.toSeconds(duration) -
							TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(duration))
			));
		}else if(this.seekBar == null && this.mediaItem.sequence == item.sequence) {
			Log.d("LOGAUDIOPLAYER2", "onScroll 2");
			this.seekBar = seekBar;
			this.playButton = playButton;
			this.timeLabel = timeLabel;
			seekBar.setProgress(mediaItem.playbackProgress);
			if(mediaItem.playbackState == 1) {
				this.playButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pause_36dp));
			}else {
				this.playButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_play_36dp));
			}
		}else if(this.seekBar != seekBar) {
			Log.d("LOGAUDIOPLAYER2", "onScroll 3");
			seekBar.setProgress(item.playbackProgress);
			playButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_play_36dp));
			int duration = item.mediaDuration;
			timeLabel.setText(String.format("%02d:%02d",
					TimeUnit.SECONDS.toMinutes(duration),
					TimeUnit.SECONDS.toSeconds(duration) -
							TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(duration))
			));
		}
	}

	public void pause() {
		Log.d("LOGAUDIOPLAYER2", "pause");
		try {
			playButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_play_36dp));
			// State 2 makes progressRunnable stop quietly instead of reporting the end.
			mediaItem.playbackState = 2;
			handler.removeCallbacks(progressRunnable);
			player.pause();
		}catch(Exception e) {
		}
	}

	public void resume() {
		Log.d("LOGAUDIOPLAYER2", "resume");
		try {
			playButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pause_36dp));
			mediaItem.playbackState = 1;
			player.start();
		}catch (Exception e) {
		}
		handler.postDelayed(progressRunnable, 100);
	}

	/**
	 * pos is in milliseconds, unlike the seek bar's percent: pos 30000 in a 120000 ms clip shows
	 * 25.
	 */
	public void seekTo(int pos) {
		if(player != null) {
			try {
				player.seekTo(pos);
				int pos2 = player.getCurrentPosition();
				progress = pos2 * 100 / Math.max(player.getDuration(), 1);
				if(seekBar != null) {
					seekBar.setProgress(progress);
				}
				if(timeLabel != null) {
					timeLabel.setText(String.format("%02d:%02d",
							TimeUnit.MILLISECONDS.toMinutes(pos2),
							TimeUnit.MILLISECONDS.toSeconds(pos2) -
									TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(pos2))
					));
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void stop() {
		Log.d("LOGAUDIOPLAYER2", "stop");
		// Removing the callback first means no pending tick runs against the released player.
		handler.removeCallbacks(progressRunnable);
		if(player != null) {
			try {
				// The reference is kept after release, so isPlaying then reports false through its
				// catch.
				player.release();
			}catch(Exception ignore) {}
		}
		listener.onPlaybackStopped();
	}

	/**
	 * Of these methods, this class calls only onPlaybackStopped and onPlaybackFinished.
	 */
	public interface PlaybackCallback {
		void onItemPrepared(ChatMessage item, ChatMessage.MessageViewHolder holder);
		void onItemUpdated(ChatMessage item, ChatMessage.MessageViewHolder holder);
		void onItemStopped(ChatMessage item, ChatMessage.MessageViewHolder holder);
		void onPlaybackStopped();
		void onPlaybackFinished();
		AudioPlayer getPlayer();
	}

}
