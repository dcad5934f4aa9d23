/*
 * Shows who received and who read one group message. onCreate takes the group id and message
 * sequence from the intent extras, loads the message and renders it at the top through its own
 * handler. onResume and refresh requests call loadStatuses, which reads the receipt rows, flags
 * the first read row and the first other row as section headers, resolves display names and
 * resizes the list to fit every row. MessageStatusAdapter draws each receipt with an avatar and
 * dates shown as Today, Yesterday or a short date. As ChatCallback and PlaybackCallback, the
 * activity also owns the AudioPlayer and audio focus for the rendered message.
 */
package tv.ip.my.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.chat.AppContext;
import app.chat.ContextEventListener;
import app.database.ChatDatabase;
import chat.fragment.ProfileFragment;
import app.media.AudioPlayer;
import app.channel.model.BaseChat;
import app.channel.model.ChatCallback;
import app.channel.model.ChatMessage;
import app.channel.model.ReadReceipt;
import app.chat.attachment.ChatAttachment;
import app.ui.listeners.BaseActivity2;

import tv.ip.my.util.AppImageView;
import tv.ip.school.box.R;

public class MyGroupMessageStatusActivity extends BaseActivity2 implements ChatCallback, AudioPlayer.PlaybackCallback
{
    /**
     * Routes context events to this screen: player requests open the player fragment, and refresh
     * requests reload the receipts.
     */
    @Override
    public ContextEventListener createListener() {
        return new ContextEventListener(this) {
            @Override
            public void onShowPlayer(boolean audio, boolean ringtone, boolean notification, String name) {
                showPlayerFragment(audio, ringtone, notification, name, true);
            }

            @Override
            public void onRefreshRequested() {
                loadStatuses();
            }
        };
    }

    public static final int DEFAULT_POSITION = 0;

    public List<ReadReceipt> statuses = new ArrayList<ReadReceipt>();
    public MessageStatusAdapter adapter;
    public ListView listView;

    /**
     * groupId and messageSeq come from the groupid and seq extras; without both, onCreate finishes
     * at once.
     */
    public String groupId;
    public long messageSeq;
    public ChatMessage message;
    public Toolbar toolbar;
    public ChatAttachment messageView;

    /**
     * Start of today and of yesterday in server time, fixed in onCreate. getView compares each
     * timestamp's start of day against them to pick the Today or Yesterday label.
     */
    public long todayMillis;
    public long yesterdayMillis;

    /**
     * player holds the AudioPlayer for the rendered message, or null when none is loaded.
     * focusListener ignores focus changes; it exists so focus is requested and abandoned with the
     * same object.
     */
    public AudioPlayer player;
    public AudioManager audioManager;
    public AudioManager.OnAudioFocusChangeListener focusListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_group_message_status);

        Bundle bundle = getIntent().getExtras();

        if (bundle == null || !bundle.containsKey("groupid") || !bundle.containsKey("seq")) {
            finish();
            return;
        }

        groupId = bundle.getString("groupid");
        messageSeq = bundle.getLong("seq");

        ChatDatabase db = ChatDatabase.instance;
        // The message is looked up by sequence alone; if none is found, the screen closes before
        // any view is built.
        message = db.getPrivateMessageBySeq(messageSeq);

        if (message == null) {
            finish();
            return;
        }

        ViewGroup messageBox = (ViewGroup) findViewById(R.id.message_box);

        // The message's own handler renders it at position 0 with this activity as both callbacks,
        // so its audio controls reach the playback methods below.
        messageView = message.createHandler(this, this);
        if (messageBox != null) {
            messageBox.addView(messageView.getView(0, null, null));
        }

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.message_status);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_main_24dp);

            setSupportActionBar(toolbar);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        listView = (ListView) findViewById(R.id.listView);
        adapter = new MessageStatusAdapter(this, statuses);
        listView.setAdapter(adapter);
        listView.setFocusable(false);
        // Tapping a receipt opens that member's profile; rows without a nick do nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ReadReceipt status = adapter.getItem(position);

                if (status != null && status.nick != null) {
                    onNickClicked(status.nick);
                }
            }
        });

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        focusListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {}
        };

        todayMillis = AppContext.startOfDay(AppContext.instance.getServerTime());
        // Example: if today starts at T, yesterday is taken to start at T minus 86,400,000 ms.
        yesterdayMillis = todayMillis - TimeUnit.DAYS.toMillis(1);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen stops any playback and sets the item's playbackState to 0.
        // onPlaybackFinished then resets the player and releases audio focus.
        if (player != null) {
            player.mediaItem.playbackState = 0;
            player.stop();
        }

        onPlaybackFinished();
    }

    @Override
    public void onResume() {
        super.onResume();

        loadStatuses();
    }

    /**
     * Runs on every onResume and refresh; clearing first keeps repeated calls from duplicating
     * rows. statuses is the adapter's own list, so it is refilled in place.
     */
    public final void loadStatuses() {
        statuses.clear();

        List<ReadReceipt> loaded = new ArrayList<ReadReceipt>();
        SQLiteOpenHelper db = ChatDatabase.instance;
        // Locks on the shared database helper so this read does not interleave with other code
        // that synchronizes on it. The message sequence is formatted into the SQL as a number,
        // while the group id is bound as a parameter. Rows come back by status descending, then by
        // receive time ascending.
        synchronized (db) {
            String query = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s = ? AND %s = %d ORDER BY %s DESC, %s ASC",
                    "my_group_message_status", "group_id", "message_id", Long.valueOf(messageSeq), "status",
                    "ts_received");
            SQLiteDatabase readableDatabase = db.getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = readableDatabase.rawQuery(query, new String[]{groupId});
                if (cursor.moveToFirst()) {
                    do {
                        loaded.add(ReadReceipt.fromCursor(cursor));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        statuses.addAll(loaded);

        boolean hasDelivered = false;
        boolean hasRead = false;

        // The first row of each group (read / received) carries the section header
        for (ReadReceipt status : statuses) {
            // Status 5 counts as read; every other value falls in the received group. Here isSent
            // and errorText act as the header flag and header text that getView reads, and only
            // the first row met in each group gets them.
            if (status.status == 5) {
                if (!hasRead) {
                    hasRead = true;
                    status.isSent = true;
                    status.errorText = getString(R.string.read_by);
                }
            }
            else {
                if (!hasDelivered) {
                    hasDelivered = true;
                    status.isSent = true;
                    status.errorText = getString(R.string.received_to);
                }
            }

            // Uses the display name from the local user record when there is one, otherwise the
            // nick itself; getView then shows that text above the nick.
            BaseChat chat = ChatDatabase.instance.getUser(status.nick);

            if (chat != null && chat.getDisplayName() != null) {
                status.text = chat.getDisplayName();
            }
            else {
                status.text = status.nick;
            }
        }

        // Size the list so that every row is shown without scrolling
        int totalHeight = (int) (getResources().getDisplayMetrics().density * 60.0f);

        // Each row is built and measured unconstrained, and the heights are summed on top of a 60
        // dp base. Example: at density 2.0 the base is 120 px, so three 150 px rows with 2 px
        // dividers give 120 + 450 + 2 × 2 = 574 px.
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        int dividerHeight = listView.getDividerHeight();
        params.height = totalHeight + dividerHeight * (adapter.getCount() - 1);
        listView.setLayoutParams(params);
        listView.requestLayout();

        // Notifying last redraws the rows with the header and name fields set above.
        adapter.notifyDataSetChanged();
    }

    /**
     * Caches one row's views in its tag so recycled rows skip the lookups.
     */
    public static class ViewHolder {
        public AppImageView icon;
        public TextView statusText;
        public TextView subText;
        public TextView receivedAt;
        public TextView readAt;
        public TextView title;
        public View header;
    }

    public class MessageStatusAdapter extends ArrayAdapter<ReadReceipt> {
        public MessageStatusAdapter(Context context, List<ReadReceipt> statuses) {
            super(context, 0, statuses);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;

            ReadReceipt dm = getItem(position);
            MyGroupMessageStatusActivity.ViewHolder viewHolder;

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                v = inflater.inflate(R.layout.group_message_status_list_row, parent, false);

                viewHolder = new MyGroupMessageStatusActivity.ViewHolder();
                viewHolder.statusText = (TextView) v.findViewById(R.id.listText);
                viewHolder.subText = (TextView) v.findViewById(R.id.listSubText);
                viewHolder.receivedAt = v.findViewById(R.id.txt_received_at);
                viewHolder.readAt = v.findViewById(R.id.txt_read_at);
                viewHolder.icon = (AppImageView) v.findViewById(R.id.listIcon);
                viewHolder.header = v.findViewById(R.id.header);
                viewHolder.title = v.findViewById(tv.ip.permission.R.id.title);

                v.setTag(viewHolder);
            } else {
                v = convertView;
                viewHolder = (MyGroupMessageStatusActivity.ViewHolder) v.getTag();
            }

            // isSent marks the first row of a group, which shows the header with errorText as its
            // title. Every other row hides it, because a recycled view may still carry a visible
            // header.
            if (dm.isSent) {
                viewHolder.header.setVisibility(View.VISIBLE);
                viewHolder.title.setText(dm.errorText);
            }
            else {
                viewHolder.header.setVisibility(View.GONE);
            }

            if (dm.text != null) {
                viewHolder.statusText.setText(dm.text);
                viewHolder.subText.setText(dm.nick);
                viewHolder.subText.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.statusText.setText(dm.nick);
                viewHolder.subText.setVisibility(View.GONE);
            }

            viewHolder.icon.setImageURI(Uri.parse(AppContext.instance.settings.getUserAvatarUrl(dm.nick)));

            // The date part cuts receivedAt to its start of day and compares that with the stored
            // days. Example: a receipt at 09:30 today maps to todayMillis and gets the Today
            // string; one from two days ago falls through to the short locale date.
            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
            long millis = AppContext.startOfDay(dm.receivedAt);
            String dateFormat = df.format(millis);

            if (millis == todayMillis) {
                dateFormat = getResources().getString(R.string.today);
            }
            else if (millis == yesterdayMillis) {
                dateFormat = getResources().getString(R.string.yesterday);
            }

            // The time pattern follows the device's 12/24-hour setting, so 14:05 prints as "14:05"
            // or "02:05 PM". If the check throws, the 12-hour pattern stays.
            String timeFormat = "hh:mm a";

            try {
                timeFormat = android.text.format.DateFormat.is24HourFormat(getContext()) ? "HH:mm" : "hh:mm a";
            } catch (Exception e) {}

            try {
                viewHolder.receivedAt.setText(String.format(Locale.getDefault(), "%s %s, %s", getString(R.string.received), dateFormat, android.text.format.DateFormat.format(timeFormat, dm.receivedAt)));
            } catch (Exception e) {}

            // Only read receipts (status 5) show the read line, built the same way from readAt.
            // Other rows hide it, so a recycled row does not keep an old read time.
            if (dm.status == 5) {
                millis = AppContext.startOfDay(dm.readAt);
                dateFormat = df.format(millis);

                if (millis == todayMillis) {
                    dateFormat = getResources().getString(R.string.today);
                }
                else if (millis == yesterdayMillis) {
                    dateFormat = getResources().getString(R.string.yesterday);
                }

                try {
                    viewHolder.readAt.setText(String.format(Locale.getDefault(), "%s %s, %s", getString(R.string.read), dateFormat, android.text.format.DateFormat.format(timeFormat, dm.readAt)));
                } catch (Exception e) {}

                viewHolder.readAt.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.readAt.setVisibility(View.GONE);
            }

            return v;
        }
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onWebViewUrl(String url) {
    }

    /**
     * Only logged-in users can open profiles. The profile fragment is added over R.id.root and
     * pushed on the back stack, so Back removes it and returns to this list.
     */
    @Override
    public void onNickClicked(String nick) {
        if (!controller.isLoggedIn()) {
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tr = fm.beginTransaction();
        tr.add(R.id.root, ProfileFragment.newInstanceWithChat(nick, true));
        tr.addToBackStack("profile_fragment");
        tr.commit();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromInputMethod(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    @Override
    public boolean onItemSelected(ChatMessage chatMessage) {
        return false;
    }

    @Override
    public void onItemChecked(int position, boolean checked) {
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public AudioPlayer.PlaybackCallback getPlayerView() {
        return this;
    }

    @Override
    public AudioPlayer getPlayer() {
        return player;
    }

    /**
     * Opens the given url in MyWebViewActivity with its chat and invite features turned off.
     */
    @Override
    public void onTitleChanged(String url) {
        Intent _intent = new Intent(this, MyWebViewActivity.class);
        _intent.putExtra("HREF", url);
        _intent.putExtra("ENABLE_CHAT", false);
        _intent.putExtra("ENABLE_INVITE", false);
        startActivity(_intent);
    }

    /**
     * Pauses the current player, if any, and gives up audio focus.
     */
    @Override
    public void onItemPrepared(ChatMessage chatMessage, ChatMessage.MessageViewHolder messageViewHolder) {
        Log.d("LOGAUDIOPLAYER2", "pauseMediaPlayer");
        if (player != null) {
            player.pause();
        }
        audioManager.abandonAudioFocus(focusListener);
    }

    /**
     * Requests transient focus on the music stream, then resets and drops any existing player. It
     * builds a new AudioPlayer bound to this message's seek bar, retry button and duration text,
     * on the voice-call stream when earpiece mode is on.
     */
    @Override
    public void onItemStopped(ChatMessage chatMessage, ChatMessage.MessageViewHolder messageViewHolder) {
        Log.d("LOGAUDIOPLAYER2", "startMediaPlayer");
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        int streamMode = (controller.isEarpieceMode()) ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;

        if (player != null) {
            player.reset();
            player = null;
        }

        player = new AudioPlayer(this, this, streamMode, chatMessage, messageViewHolder.seekBar, messageViewHolder.retryButton, messageViewHolder.durationText);
    }

    /**
     * Requests focus on the same stream the player uses, then resumes the player if one exists.
     */
    @Override
    public void onItemUpdated(ChatMessage chatMessage, ChatMessage.MessageViewHolder messageViewHolder) {
        Log.d("LOGAUDIOPLAYER2", "resumeMediaPlayer");
        int streamMode = (controller.isEarpieceMode()) ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
        audioManager.requestAudioFocus(focusListener, streamMode, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        if (player != null) {
            player.resume();
        }
    }

    /**
     * Resets the player but keeps the reference; audio focus is released even when there is no
     * player.
     */
    @Override
    public void onPlaybackFinished() {
        Log.d("LOGAUDIOPLAYER2", "stopMediaPlayer");
        if (player != null) {
            player.reset();
        }
        audioManager.abandonAudioFocus(focusListener);
    }

    /**
     * Drops the reference, so getPlayer returns null until the next onItemStopped builds a fresh
     * player.
     */
    @Override
    public void onPlaybackStopped() {
        player = null;
    }
}
