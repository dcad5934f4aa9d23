/*
 * Shows a channel's chat as a list fragment on top of BaseChatFragment and takes channel events as
 * a ChannelListener. Outgoing text passes through sendTextMessage's local flood, length,
 * blacklist, repetition and link checks before the base class sends it. A rejected message is only
 * shown locally, marked with a failure status. Incoming and history rows enter through
 * addToHistory: history rows go into sequence order by binary search, and live rows are appended
 * after a duplicate check against loadedIds. onLoadGetMessages ends each history batch by fixing
 * gaps, date headers and scroll position, then resets the per-batch counters that addToHistory
 * raised.
 */
package chat.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ui.listeners.ChatScreenContract;
import app.chat.AppContext;
import app.channel.model.ChannelListener;
import app.channel.model.ChannelState;
import app.channel.model.ChatMessage;
import app.chat.attachment.ChatAttachment;
import app.media.AppLog;
import app.media.Notification;
import app.media.UserFilter;
import app.media.WordFilter;
import app.chat.protocol.ChatMessageMode;

import shared.chat.util.media.ChatMediaUtils;

import tv.ip.school.box.R;

public class ChannelChatFragment extends BaseChatFragment implements ChannelListener
{
    /**
     * sendPanel and moderatedPanel are shown one at a time by setReady and setChatInputVisible;
     * moderatedText explains why sending is blocked.
     */
    public View sendPanel;
    public View moderatedPanel;
    public TextView moderatedText;

    /**
     * The hosting activity, cast in onCreate, so that activity must implement ChatScreenContract
     * or onCreate throws ClassCastException.
     */
    public ChatScreenContract chatHost;

    /**
     * Per-batch history counters raised by addToHistory and reset to zero at the end of
     * onLoadGetMessages: discardedCount counts rows dropped as duplicates, fetchedCount counts
     * rows inserted.
     */
    public int discardedCount = 0;
    public int fetchedCount = 0;

    /**
     * Set when a history reply returns fewer than 50 rows or nothing; while true, swipe and scroll
     * stop asking for older messages.
     */
    public boolean noMoreHistory = false;

    // Flood control infra - record last sent messages
    public List<FloodRecord> recentMessages = new ArrayList<FloodRecord>();

    /**
     * Sequences already placed in the list, used by the live path of addToHistory to skip a
     * positive sequence seen twice.
     */
    public Set<Long> loadedIds = new HashSet<Long>();
    /**
     * Send time of the last message that passed the checks; the throttle window is measured from
     * here.
     */
    public long lastSentTime = 0;

    /**
     * Send time of the last accepted message of 10 or more chars; repetition is only checked
     * within repeatWindowMillis of this.
     */
    public long lastRepeatCheckTime = 0;

    /**
     * Lower bound of the per-message throttle, 1000 ms, used whenever the computed channel
     * throttle is smaller.
     */
    public final long floodIntervalMillis = TimeUnit.SECONDS.toMillis(1);
    /**
     * How long a FloodRecord counts for repetition, 60000 ms; older records are pruned during the
     * check.
     */
    public final long repeatWindowMillis = TimeUnit.SECONDS.toMillis(60);

    /**
     * One accepted outgoing text and its send time, kept in recentMessages for repeat detection.
     */
    public class FloodRecord {
        public long sentAt;
        public String text;

        public FloodRecord(String text, long sentAt) {
            this.sentAt = sentAt;
            this.text = text;
        }
    }

    /**
     * Last value from onScrollStateChanged; 0 equals
     * AbsListView.OnScrollListener.SCROLL_STATE_IDLE, so the list starts as idle.
     */
    public int scrollState = 0;
    /**
     * True until the first onLoadGetMessages finishes; only that first batch gets today's
     * duplicate header trimmed.
     */
    public boolean firstLoad = true;

    /**
     * Default path, replaced in onCreate by the host's channel path and passed with each request
     * for older messages.
     */
    public String channelPath = "ppcs/channel";

    /**
     * Last message given to addToHistory; sendPendingMessage hands this one to the session for
     * media download.
     */
    public ChatMessage pendingMessage;
    /**
     * While true, setReady returns at once, so the muted panel set by setChatInputVisible is never
     * replaced.
     */
    public boolean chatLockedByAdmin = false;

    /**
     * Binds the fragment to the current channel before any view exists, and registers it with the
     * host so channel events arrive here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        if (AppContext.debugEnabled)
        {
            Log.d("CHANNELCONTROLLER", "ChannelChatFragment()");
        }
        super.onCreate(savedInstanceState);

        // chatId must be set before onCreateView, because the support-chat and admin checks there
        // read it.
        chatHost = (ChatScreenContract) this.getActivity();
        chatId = getChannelName();

        // A channel chat is never treated as a group, and is always a restricted chat.
        isGroup = false;
        restrictedChat = true;

        channelPath = chatHost.getChannelPath();

        // An exception from the host during registration is logged and creation continues without
        // the listener.
        if (!registered) {
            try {
                ((ChatScreenContract) this.getActivity()).setChannelListener(this);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    @Override
    public void setOpen(boolean open)
    {
        super.setOpen(open);
    }

    /**
     * Builds the base view, then adds history paging by swipe and by scrolling to the top, the
     * delete and moderation buttons, the optional proposal button and a 350-char input limit.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // Setup SwipeRefreshLayout
        swipeRefresh.setEnabled(true);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The top row's sequence is the anchor for the next older page; a sequence of 1 or
                // less, or exhausted history, ends paging and shows the top row's date header.
                if(messages.size() > 0) {
                    final long probe = messages.get(0).sequence;
                    if(probe > 1 && !noMoreHistory) {
                        loadMessagesBefore(probe);
                    } else {
                        swipeRefresh.setRefreshing(false);
                        swipeRefresh.setEnabled(false);

                        messages.get(0).showDateHeader = true;
                    }
                } else {
                    // With an empty list there is nothing to page from, so only the spinner is
                    // stopped.
                    swipeRefresh.setRefreshing(false);
                }
            }
        });

        swipeRefresh.setColorSchemeResources(R.color.accentColor);

        // The subclass below adds sender names, colors and row grouping to the base rows.
        messageAdapter = new MessageAdapter();
        chatListView.setAdapter(messageAdapter);

        chatListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            public void onScrollStateChanged(AbsListView loFunAbsListViewew, int i) {
                scrollState = i;
            }

            // The jump button shows when more than three rows lie below the visible window, e.g.
            // total 100, first 90, visible 5 gives 95 < 97, so it shows.
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                if(totalItemCount > visibleItemCount && firstVisibleItem + visibleItemCount < (totalItemCount - 3)){
                    scrollBottomButton.show(true);
                } else {
                    scrollBottomButton.hide(true);
                }
                // Older messages are only requested while the list is being scrolled
                if(scrollState == SCROLL_STATE_IDLE) {
                    return;
                }
                // The list counts as at its top only when row 0 is visible and its top edge is
                // exactly at 0.
                if(firstVisibleItem == 0) {
                    int topRowVerticalPosition = 0;
                    View topChild = chatListView.getChildAt(0);
                    if(topChild != null) {
                        topRowVerticalPosition = topChild.getTop();
                    }
                    if(topRowVerticalPosition == 0 && totalItemCount != 0) {

                        if (AppContext.debugEnabled)
                        {
                            Log.d("CHATLOG", "firsonScroll");
                        }

                        if(messages.size() > 0) {
                            final long probe = messages.get(0).sequence;
                            if(probe > 1 && !noMoreHistory) {
                                loadMessagesBefore(probe);
                                // Unlike the swipe path, a scroll-triggered load has to turn the
                                // spinner on itself.
                                swipeRefresh.setEnabled(true);
                                swipeRefresh.setRefreshing(true);
                            } else {
                                swipeRefresh.setRefreshing(false);
                                swipeRefresh.setEnabled(false);

                                messages.get(0).showDateHeader = true;
                            }
                        }
                    }
                }

                // Runs on every non-idle scroll, including when a page load was just started.
                updateDateHeader(firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });

        // These views may be absent from the layout; setReady and setChatInputVisible check
        // sendPanel for null.
        sendPanel = view.findViewById(R.id.send_message_panel);
        moderatedPanel  = view.findViewById(R.id.chat_moderated);
        moderatedText = ((TextView)view.findViewById(R.id.chat_moderated_txt));

        // Asks for confirmation, then deletes each selected message's local media, asks the server
        // to delete the rows and drops them from the list.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String dialogMessage;
                String dialogTitle;

                // The wording switches to plural only when more than one message is selected.
                if(selectedMessages.size() > 1) {
                    dialogMessage = String.format("Deseja realmente excluir as %d mensagens selecionadas?", selectedMessages.size());
                    dialogTitle = "Excluir mensagens";
                } else {
                    dialogMessage = "Deseja realmente excluir a mensagem selecionada?";
                    dialogTitle = "Excluir mensagem";
                }

                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(dialogTitle)
                        .setMessage(dialogMessage)
                        .setPositiveButton("Excluir",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        List<Long> sequences = new ArrayList();
                                        for(ChatMessage message : selectedMessages) {
                                            // local file deletion
                                            // if message is outgoing, or was downloaded (its media belongs to the app), try to delete
                                            if(message.isOutgoing() || message.mediaDownloaded) {
                                                // Only media types whose enum ordinal is 1, 2, 3 or
                                                // 5 have a local file deleted.
                                                int ordinal = Notification.NotificationMediaType.fromCode(message.mediaType).ordinal();
                                                if (ordinal == 1 || ordinal == 2 || ordinal == 3 || ordinal == 5) {
                                                    ChatMediaUtils.deleteMediaFile(getActivity(), message.mediaUri);
                                                }
                                            }
                                            // add sequence for deletion
                                            sequences.add(message.sequence);
                                        }
                                        // The server request is sent first; then the rows leave
                                        // the local list and the selection is cleared so the
                                        // action bar matches.
                                        deleteMessages(sequences);
                                        messages.removeAll(selectedMessages);
                                        messageAdapter.notifyDataSetChanged();
                                        clearSelection();
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton("Cancelar",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                })
                        .show();
            }
        });

        // Builds a moderation menu for the sender of the single selected message; with zero or
        // several selected, nothing happens.
        admButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Menu item ids 1 to 7 below match the ids given to getMenu().add, and each picks one
            // moderation action for the selected sender.
            if(selectedMessages.size() == 1){
                final ChatMessage selected = selectedMessages.get(0);
                PopupMenu popup = new PopupMenu(getActivity(), v);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case 1:
                                // Granting collaboration passes true as the third flag only when
                                // no transmission is running.
                                if (session.isTxRunning()) {
                                    session.setCollaboration(selected.sender, true, false);
                                } else {
                                    session.setCollaboration(selected.sender, true, true);
                                }
                                break;
                            case 2:
                                // Removing collaboration passes whether the collaborator is live
                                // as the third flag.
                                if (session.isCollaboratorLive(selected.sender)) {
                                    session.setCollaboration(selected.sender, false, true);
                                } else {
                                    session.setCollaboration(selected.sender, false, false);
                                }
                                break;
                            case 3:
                                // Ids 3 and 4 send the channel modes "+o" and "-o" for the sender
                                // through the engine.
                                session.heartEngine.engine.requestSetChannelMode(getChannelName(), "+o", selected.sender);
                                break;
                            case 4:
                                session.heartEngine.engine.requestSetChannelMode(getChannelName(), "-o", selected.sender);
                                break;
                            case 5:
                                // Mute goes through setModeForUser with mute set to true.
                                setModeForUser(chatId, selected.sender, true);
                                break;
                            case 6:
                                // Kick is sendRaw with an empty payload, i.e. the host's kickUser.
                                sendRaw(selected.sender, "");
                                break;
                            case 7:
                                // Ban is followed by a kick, so the sender is also removed from
                                // the channel.
                                banUser(selected.sender);
                                sendRaw(selected.sender, "");
                                break;
                        }

                        clearSelection();
                        // Returning false after clearing the selection marks the click as not
                        // consumed.
                        return false;
                    }
                });

                // o usmario nao eh suporte
                if (!session.isSupportChat(chatId)) {
                    // verifica se sou admin
                    if (session.isAdmin()) {

                        // Collaboration items are offered to admins outside support chats, for any
                        // sender including oneself.
                        if (!session.isCollaborator(selected.sender)) {
                            //você é o admin
                            popup.getMenu().add(0, 1, 1, R.string.give_collaboration);
                        } else {
                            //removera colab
                            popup.getMenu().add(0, 2, 1, R.string.remove_collaboration);
                        }
                    }
                }

                // The remaining items never appear for one's own messages; mute and kick are added
                // for any other sender, with no admin check here.
                if (!selected.sender.equalsIgnoreCase(session.getNickname())) {

                    // o usmario nao eh suporte
                    if (!session.isSupportChat(chatId)) {
                        // verifica se sou admin
                        if (session.isAdmin()) {

                            if (!session.isChatAdmin(selected.sender)) {
                                //você é o admin
                                popup.getMenu().add(0, 3, 2, R.string.promote_admin);
                            } else {
                                //removera adm
                                popup.getMenu().add(0, 4, 2, R.string.remove_admin);
                            }

                            //ban user
                            popup.getMenu().add(0, 7, 5, R.string.ban);

                        }
                    }
                    //mute user
                    popup.getMenu().add(0, 5, 3, R.string.mute);

                    //kick user
                    popup.getMenu().add(0, 6, 4, R.string.kick);
                }
                // An empty menu can still be shown, e.g. when a non-admin selects their own
                // message.
                popup.show();
            }
            }
        });

        // The proposal button exists only in TRANSMISSION mode on a proposal channel, and it takes
        // the close-attachments button's place.
        if(session.channelMode == AppContext.ChannelMode.TRANSMISSION && session.isProposalChannel(getChannelName()))
        {
            proposalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The web view opens only while input is enabled, but the attachments panel is
                    // hidden either way.
                    if( inputEnabled ) {
                        onWebViewUrl("https://admin.streamhub.example/webview/proposals/");
                    }
                    attachmentsPanel.setVisibility(View.GONE);
                }
            });
            closeAttachButton.setVisibility(View.GONE);
            proposalButton.setVisibility(View.VISIBLE);
            proposalLabel.setVisibility(View.VISIBLE);
        }

        // Input is capped at 350 chars, which is more than the 80-char channel limit that
        // sendTextMessage enforces for regular users.
        if(messageInput != null)
            messageInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(350)});

        // The fragment starts with input off and the send panel hidden until the host enables
        // them.
        setInputEnabled(false);
        setReady(false);

        return view;
    }

    @Override
    public void onDestroy()
    {
        // A pending delayed refresh is cancelled so notifyRunnable does not touch the adapter
        // after destruction.
        super.onDestroy();
        notifyHandler.removeCallbacks(notifyRunnable);
    }

    // Ids of flagged notifications that were already shown
    public final Set sentIds = Collections.synchronizedSet(new HashSet());

    /**
     * A notification flagged for deduplication is shown only once per id; the contains check and
     * add happen under one lock, so two threads cannot both pass.
     */
    public void onMessageReceived(Notification message)
    {
        if(message.deduplicate) {
            synchronized (sentIds) {
                if (sentIds.contains(message.id)) {
                    return;
                }
                sentIds.add(message.id);
            }
        }
        // Every notification that passes is wrapped in a ChatMessage and goes through the same
        // path as history rows.
        addToHistory(new ChatMessage(message));
    }

    /**
     * The channel name is read from the session each time, so it follows the session's current
     * channel.
     */
    public String getChannelName() {
        return session.channelId;
    }

    @Override
    public void close() {

    }

    /**
     * With isSend false and sending allowed, the capture and attach buttons come back and the link
     * preview is cleared; support chats get the send button instead of camera and recorder.
     */
    @Override
    public void updateSendState(boolean isSend) {
        if (!isSend && sendEnabled)
        {
            if(AppContext.instance.isSupportChat(chatId))
            {
                takePhotoButton.setVisibility(View.GONE);
                recordButton.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
            }
            else
            {
                takePhotoButton.setVisibility(View.VISIBLE);
                recordButton.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.GONE);
            }

            // The attach button is shown in both chat kinds in this branch.
            attachFileButton.setVisibility(View.VISIBLE);
            openGraphPanel.setVisibility(View.GONE);
            openGraphUrl = null;
            openGraphVisible = false;
        }
        else {
            // Every other case leaves only the send button and closes the attachments panel.
            takePhotoButton.setVisibility(View.GONE);
            attachFileButton.setVisibility(View.GONE);
            recordButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
            hideAttachments();

        }
        if (!isSend)
        {
            AppContext.instance.isSupportChat(chatId);
        }

    }

    @Override
    public void notifyTyping() {

    }

    /**
     * Toggles the attachments panel; support chats skip the panel and open the file picker
     * directly.
     */
    @Override
    public void showAttachMenu() {
        if(attachmentsPanel.getVisibility() == View.VISIBLE) {
            hideAttachments();
        } else if(!inputEnabled) {
            return;
        } else {
            if(AppContext.instance.isSupportChat(chatId))
            {
                hideAttachments();

                if (!inputEnabled)
                {
                    return;
                }
                // attachSource must be set before pickMedia so the picked media is handled as a
                // file.
                this.attachSource = AttachSource.FILE;

                pickMedia();
            }
            else
            {
                attachmentsPanel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Regular users' texts go through local checks; a failing text is shown only locally and never
     * reaches super.sendTextMessage. Moderators and collaborators skip all checks.
     */
    @Override
    public boolean sendTextMessage() {
        // Disabled input clears the whole compose state, text, link preview and reply, and reports
        // that nothing was sent.
        if (!inputEnabled)
        {
            messageInput.setText(null);
            openGraphPanel.setVisibility(View.GONE);

            openGraphVisible = false;
            openGraphUrl = null;
            openGraphTitleValue = null;
            openGraphDescription = null;
            openGraphImageUrl = null;

            replyPanel.setVisibility(View.GONE);
            replying = false;
            replyText = "";
            replyAuthor = "";
            hideKeyboard();

            return false;
        }

        // The same reset applies when the fragment is not allowed to reply.
        if (!canReply)
        {
            messageInput.setText(null);
            openGraphPanel.setVisibility(View.GONE);

            openGraphVisible = false;
            openGraphUrl = null;
            openGraphTitleValue = null;
            openGraphDescription = null;
            openGraphImageUrl = null;

            replyPanel.setVisibility(View.GONE);
            replying = false;
            replyText = "";
            replyAuthor = "";
            hideKeyboard();

            return false;
        }

        // Don't allow sending empty messages
        String text = messageInput.getText().toString();
        // An empty input returns false without clearing anything.
        if(text.length() == 0) {
            return false;
        }

        // strippedText is kept separately because some debug drop notes are built from it rather
        // than from the reply-prefixed text.
        String strippedText = stripMediaPrefixes(text);
        text = strippedText;

        boolean isSupport = session.isSupportChat(chatId);
        // In support chats moderator rights come from that chat's entry; otherwise from the
        // session.
        boolean isModerator = isSupport ? session.supportChats.get(chatId).canModerate : session.isModerator();

        long sentTime = System.currentTimeMillis();

        // Only users who are neither moderators nor collaborators pass through the checks below.
        if(!isModerator && !session.isCollaborator(session.getNickname())) {

            // The quote is wrapped in char 2 markers and is part of the text from here on, so it
            // counts toward the 80-char limit and the repeat check.
            if (replying)
                text = String.format("%c[@%s: %s]%c \n\n%s", (char) 2, replyAuthor, replyText, (char) 2,  text);

            boolean floodDrop = false;

            // Throttle = maxUsers / messageRate seconds, at least 1000 ms, e.g. 200 users at 4/s
            // gives 50000 ms; 3 users at 10/s gives 0 s, raised to 1000 ms; a zero or negative
            // setting gives 0 ms.
            int maxUsers = getChannelSettings().maxUsers;
            int ratePerSecond = session.settings.messageRate;
            long halfChannelThrottleTime = (maxUsers > 0 && ratePerSecond > 0) ?
                    Math.max(TimeUnit.SECONDS.toMillis(maxUsers / ratePerSecond), floodIntervalMillis) : 0;

            // Support chats skip the timing, length and repetition checks
            // First, simply check for referer message timestamp
            if(!isSupport && sentTime <= (lastSentTime + halfChannelThrottleTime)) {
                // In debug the dropped text gets the remaining wait, e.g. 3723456 ms formats as
                // 01:02:03.456.
                floodDrop = true;
                if(AppContext.debugEnabled) {
                    long wait = (lastSentTime + halfChannelThrottleTime) - sentTime;
                    text = text.concat("\n\nDROPPED by flood control" + " - next message in: " +
                            String.format(Locale.ENGLISH, "%02d:%02d:%02d.%03d", TimeUnit.MILLISECONDS.toHours(wait),
                                    TimeUnit.MILLISECONDS.toMinutes(wait) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(wait)),
                                    TimeUnit.MILLISECONDS.toSeconds(wait) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(wait)),
                                    TimeUnit.MILLISECONDS.toMillis(wait) - TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(wait))));
                }
                // Second, check the message length limit
            } else if (!isSupport && text.length() > 80) {
                // Texts over 80 chars are dropped outside support chats.
                floodDrop = true;
                if(AppContext.debugEnabled){
                    text = strippedText.concat("\n\nDROPPED by channel size limit exceeded - current limit: " + 80 + " chars");
                }
            } else {

                // Check for black list words
                boolean containsBlackListedWords = false;
                // Words are split on single spaces, so a blacklisted word joined to punctuation is
                // tested with it.
                for (String word : text.split(" ")) {
                    if (WordFilter.isBlacklisted(word)) {
                        containsBlackListedWords = true;
                        break;
                    }
                }

                if(containsBlackListedWords){
                    floodDrop = true;
                    if(AppContext.debugEnabled){
                        String blackListedWord = "";
                        // The debug note searches the text without the reply prefix for the word
                        // it names.
                        for(String word : strippedText.split(" ")) {
                            if (WordFilter.isBlacklisted(word)) {
                                blackListedWord = word;
                                break;
                            }
                        }
                        text = text.concat("\n\nDROPPED by contains black listed word: " + blackListedWord);
                    }
                } else {
                    // Third, and only if the length time is ok, do complex repetition checking
                    if(!isSupport && text.length() >= 10 && sentTime <= (lastRepeatCheckTime + repeatWindowMillis)) {
                        // Runs only for texts of 10 or more chars sent within 60 s of the last
                        // recorded long text; records older than 60 s are pruned, and a
                        // case-insensitive match drops the text.
                        List<FloodRecord> dropList = new ArrayList<FloodRecord>();
                        for (FloodRecord fr : recentMessages) {
                            if (sentTime > (fr.sentAt + repeatWindowMillis)) {
                                dropList.add(fr);
                            } else if (text.equalsIgnoreCase(fr.text)) {
                                floodDrop = true;

                                if (AppContext.debugEnabled) {
                                    text = text.concat("\n\nDROPPED by contains repeated sentence");
                                }
                            }
                        }
                        // Stale records are removed after the loop, because removing during the
                        // for-each loop would throw ConcurrentModificationException.
                        if (!dropList.isEmpty()) {
                            recentMessages.removeAll(dropList);
                        }
                    }
                }
            }

            // Check for links
            if (!floodDrop && getChannelSettings().textOnlyEnabled)
            {
                // In text-only channels any link preview is cleared first, and then a link found
                // by either pattern drops the text.
                openGraphPanel.setVisibility(View.GONE);
                openGraphVisible = false;
                openGraphUrl = null;
                openGraphTitleValue = null;
                openGraphDescription = null;
                openGraphImageUrl = null;

                try
                {
                    // Android's WEB_URL pattern is tried first; the hand-written pattern below
                    // only runs when that one finds nothing.
                    Matcher m = Patterns.WEB_URL.matcher(text);
                    if (m.find())
                    {
                        floodDrop = true;
                        if(AppContext.debugEnabled)
                        {
                            text = text.concat("\n\nDROPPED by contains link");
                        }
                    }
                    else
                        {
                        String url = ("(?:https?:\\/\\/|www\\.)[^\\/$.?#\\r\\n\\s][^\\r\\n\\s]*[.][^\\r\\n\\s]+");
                        Pattern p = Pattern.compile(url, Pattern.CASE_INSENSITIVE);
                        Matcher m2 = p.matcher(text);
                        if (m2.find())
                        {
                            floodDrop = true;
                            if (AppContext.debugEnabled)
                            {
                                text = text.concat("\n\nDROPPED by contains link");
                            }
                        }
                    }
                }
                catch (Exception ex)
                {

                }
            }

            // A dropped text becomes a local outgoing row marked as a notification, and the
            // compose state is cleared as if it had been sent.
            if(floodDrop){
                ChatMessage m = new ChatMessage();
                m.timestamp = AppContext.instance.getServerTime();
                m.direction = 1;
                m.message = text;
                m.targetUser = chatId;
                m.fromNotification = true;
                m.sender = session.getNickname();
                // Status 3 is the same value onMessageFailed sets; debug builds use 5 instead.
                m.status = 3;

                if(AppContext.debugEnabled) {
                    m.status = 5;
                }

                messageInput.setText(null);
                openGraphPanel.setVisibility(View.GONE);
                openGraphVisible = false;
                openGraphUrl = null;
                openGraphTitleValue = null;
                openGraphDescription = null;
                openGraphImageUrl = null;
                replyPanel.setVisibility(View.GONE);
                replying = false;
                replyText = "";
                replyAuthor = "";
                addToHistory(m);
                return false;
            } else {
                // Only accepted texts move the throttle window.
                lastSentTime = sentTime;

                // Short texts are never recorded, so they never trigger or suffer a repeat drop.
                if(text.length() >= 10) {
                    recentMessages.add(new FloodRecord(text, sentTime));
                    lastRepeatCheckTime = sentTime;
                }
                // One removal after each add keeps at most 3 records, the oldest first in the
                // list.
                if (recentMessages.size() > 3) {
                    recentMessages.remove(0); // removed oldest
                }
            }
        }

        // Moderators, collaborators and accepted texts all reach the base send; the list is then
        // scrolled to the new row.
        boolean ret = super.sendTextMessage();

        scrollToBottom();

        return ret;
    }

    @Override
    public void onResume()
    {
        // chatId is refreshed before the base resume in case the session's channel changed while
        // paused.
        chatId = getChannelName();
        super.onResume();
    }

    /**
     * Passes the flag straight to the session for the given channel and user.
     */
    public void setModeForUser(String channel, String username, boolean mute) {
        session.setUserMuted(channel, username, mute);
    }

    public boolean registered = false;

    /**
     * Clears the visible messages only when the channel state has closure enabled, and always
     * clears the notification dedup ids; failures in either step are ignored.
     */
    public void resetMessages()
    {
        try
        {
            ChannelState state = getChannelSettings();
            if (state.closureEnabled)
            {
                messages.clear();
                if(messageAdapter != null)
                    messageAdapter.notifyDataSetChanged();


                if (AppContext.debugEnabled)
                {
                    Log.e("CHANNELCHATLOG", "willLoadGetMessages -> CLEAR CHAT");
                }
            }
        }
        catch (Exception ex)
        {

        }

        try
        {
            synchronized (sentIds)
            {
                sentIds.clear();
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Delegates to the host's kickUser with the given arguments.
     */
    public void sendRaw(String tag, String payload)
    {
        chatHost.kickUser(tag, payload);
    }

    /**
     * Builds one request such as "DELMESSAGES #chan 12 15" from [12, -1, 15]; negative sequences
     * are skipped, and an empty result sends nothing.
     */
    public void deleteMessages(List<Long> sequences) {

        // Send submit packet
        String dltstr = "";
        for(long s : sequences)
            if(s >= 0)
                dltstr += s + " ";

        if(!dltstr.isEmpty()) {
            dltstr = String.format("%s #%s %s", "DELMESSAGES", session.channelId, dltstr.trim());

            String from = session.getNickname();
            // The request is sent under the secondary nickname when the session uses one.
            if(session.usesSecondaryNick()){
                from = session.settings.getSecondaryNickname();
            }

            session.heartEngine.connection.sendMessage(dltstr, from, ChatMessageMode.CHAT_MSG_MODE_PRIVMSG);
        }
    }

    /**
     * Batches adapter refreshes from delivery callbacks into at most one per second.
     */
    public Handler notifyHandler = new Handler();
    public boolean notifyScheduled = false;

    /**
     * Clears notifyScheduled after refreshing, so the next scheduleNotify can post again.
     */
    public Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            if (AppContext.debugEnabled) { Log.d("NOTIFYCHANGEVIEW", "notifyAdapterDataSetChanged RUN"); }

            notifyHandler.removeCallbacks(notifyRunnable);

            if (messageAdapter != null)
            {
                messageAdapter.notifyDataSetChanged();
            }
            notifyScheduled = false;
        }
    };

    /**
     * Calls arriving while a refresh is pending are ignored; the first call posts notifyRunnable
     * 1000 ms later.
     */
    public final void scheduleNotify()
    {
        if (AppContext.debugEnabled) { Log.d("NOTIFYCHANGEVIEW", "notifyAdapterDataSetChanged"); }

        if (notifyScheduled)
        {
            if (AppContext.debugEnabled) { Log.d("NOTIFYCHANGEVIEW", "notifyAdapterDataSetChanged IGNORED"); }
            return;
        }

        notifyScheduled = true;

        notifyHandler.removeCallbacks(notifyRunnable);
        notifyHandler.postDelayed(notifyRunnable, 1000);
    }

    /**
     * Matches the local row by its client id, stores the server sequence and marks it delivered;
     * an unknown id is ignored.
     */
    public void onMessageDelivered(long srvSeq, final long cliSeq) {

        ChatMessage message = findMessageById(cliSeq);

        if (message != null)
        {
            message.sequence = srvSeq;
            message.status = 1;
            scheduleNotify();
        }
    }

    /**
     * Same lookup as onMessageDelivered, but status 3 marks the row failed.
     */
    public void onMessageFailed(long srvSeq, final long cliSeq)
    {
        ChatMessage message = findMessageById(cliSeq);

        if (message != null)
        {
            message.sequence = srvSeq;
            message.status = 3;
            scheduleNotify();
        }
    }

    /**
     * Searches from the newest row backwards, matching sourceId rather than sequence; returns null
     * when nothing matches.
     */
    public final ChatMessage findMessageById(long id)
    {
        for(int i = messages.size() - 1; i >= 0; --i)
        {
            ChatMessage m = messages.get(i);

            if (m.sourceId == id)
            {
                return m;
            }
        }

        return null;
    }

    /**
     * For each sequence, removes the newest row holding it; a sequence not found in the list is
     * skipped, and one refresh runs at the end.
     */
    public void onRemoveMessages(List<Long> sequences) {
        for(Long s : sequences) {
            ChatMessage message = null;
            for(int i = messages.size(); i-- > 0;) {
                message = messages.get(i);
                if(message.sequence == s) {
                    break;
                } else {
                    message = null;
                }
            }

            if(message != null && messages.contains(message)) {
                messages.remove(message);
            }

        }

        messageAdapter.notifyDataSetChanged();
    }

    /**
     * Delegates the ban to the session.
     */
    public void banUser(String username) {
        session.banUser(username);
    }

    /**
     * Only rows flagged fromNotification or notice are added; others are ignored. History rows are
     * inserted in sequence order, live rows appended.
     */
    @Override
    public void addToHistory(ChatMessage message)
    {
        // Nothing is added once the activity is gone or finishing, since the header strings below
        // need it.
        if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed())
        {
            return;
        }

        // Recorded before any filtering, so it may point to a row that is then discarded.
        pendingMessage = message;

        if (message.fromNotification || message.notice)
        {
            if (message.fromHistory) {
                int insertPos = -1;

                // Binary search over ascending sequences, with sequence 0 read as Long.MAX_VALUE
                // so such rows stay at the end; e.g. [10, 20, 30] and 25 ends with low 2, so the
                // row goes before 30.
                int low = 0;
                int high = messages.size() - 1;

                while (low <= high) {

                    int mid = (low + high) / 2;

                    long midId = messages.get(mid).sequence;
                    if (midId == 0) {
                        midId = Long.MAX_VALUE;
                    }

                    int compare = ((Long) midId).compareTo(message.sequence);

                    if (compare < 0) {
                        // key maior que registro do meio
                        low = mid + 1;
                        continue;
                    } else if (compare > 0) {
                        // key menor que registro do meio
                        high = mid - 1;
                        continue;
                    }

                    // msg ja existente
                    low = -1;
                    break;
                }

                // An exact sequence match sets low to -1; that row is counted in discardedCount
                // and skipped.
                insertPos = low;

                if (insertPos == -1) {
                    discardedCount += 1;
                    return;
                }

                // Each new sender gets the next color once, so the same sender keeps one color.
                if (nameColorMap.containsKey(message.sender) == false)
                {
                    nameColorMap.put(message.sender, nextNameColor());
                }

                // fetchedCount counts this batch's inserts; selecting that index keeps the
                // previously top row in place while rows are added above it.
                fetchedCount += 1;
                messages.add(insertPos, message);

                loadedIds.add(message.sequence);
                messageAdapter.notifyDataSetChanged();

                chatListView.setSelection(fetchedCount);

                // Auto-download only starts for valid rows not yet downloaded, allowed by
                // settings, with at most 25 downloads pending.
                if (!message.mediaDownloaded && message.isValid() && session.settings.canAutoDownload(getContext(), message) && session.pendingDownloads.size() <= 25)
                {
                    sendPendingMessage();
                }

                // Days are compared by their start time, so "today" and "yesterday" follow the
                // server clock.
                long timestamp = AppContext.startOfDay(message.timestamp);
                long oneDayInMillis = TimeUnit.DAYS.toMillis(1);
                long today = AppContext.startOfDay(session.getServerTime());
                long yesterday = today - oneDayInMillis;

                // A date header goes on the inserted message only when its day differs from the
                // row above; at position 0 the subtitle is always set and showDateHeader is left
                // false, because onLoadGetMessages sets the flag on the first row once history
                // ends.
                if (insertPos > 0)
                {
                    if (timestamp != AppContext.startOfDay(messages.get(insertPos - 1).timestamp))
                    {
                        // New date header needed
                        message.showDateHeader = true;
                        if (timestamp == today) {
                            message.subtitle = getActivity().getResources().getString(R.string.today).toUpperCase();
                            todayHeaderAdded = true;
                        } else if (timestamp == yesterday) {
                            message.subtitle = getActivity().getResources().getString(R.string.yesterday).toUpperCase();
                        } else {
                            // Older days use the default locale's short date format.
                            message.subtitle = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(timestamp);
                        }
                    }
                }
                else
                {
                    message.showDateHeader = false;

                    // Set date header
                    if (timestamp == today) {
                        message.subtitle = getActivity().getResources().getString(R.string.today).toUpperCase();
                        todayHeaderAdded = true;
                    } else if (timestamp == yesterday) {
                        message.subtitle = getActivity().getResources().getString(R.string.yesterday).toUpperCase();
                    } else {
                        message.subtitle = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(timestamp);
                    }
                }

                // The row below gets a header if its day differs from the inserted row, since it
                // may now follow a new day.
                int nextIndex = insertPos + 1;
                if (messages.size() > nextIndex)
                {
                    ChatMessage nextMessage = messages.get(nextIndex);

                    if (timestamp != AppContext.startOfDay(nextMessage.timestamp))
                    {
                        nextMessage.showDateHeader = true;
                    }
                }

                return;
            }

            // The first live row since the last header gets the "today" header.
            if (!todayHeaderAdded)
            {
                message.showDateHeader = true;
                message.subtitle = getActivity().getResources().getString(R.string.today).toUpperCase();
                todayHeaderAdded = true;
            }

            // Live rows use their source id as sequence; a positive id already in loadedIds is
            // dropped as a duplicate.
            message.sequence = message.sourceId;

            if (message.sequence > 0)
            {
                if (loadedIds.contains(message.sequence))
                    return;
                loadedIds.add(message.sequence);
            }

            if (nameColorMap.containsKey(message.sender) == false)
            {
                nameColorMap.put(message.sender, nextNameColor());
            }

            if(AppContext.debugEnabled)
                Log.d("CHANNELCHATLOG", "convList size: " + messages.size());

            // Live rows always go to the end, without the ordering used for history.
            messages.add(message);
            if(messageAdapter != null)
                messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Downloads the media of the row last passed to addToHistory.
     */
    public void sendPendingMessage() {
        session.downloadMedia(pendingMessage);
    }

    /**
     * Both input and send button follow the flag, each only if its view exists.
     */
    public void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
        if (messageInput != null)
        {
            messageInput.setEnabled(inputEnabled);
            messageInput.setClickable(inputEnabled);
        }

        if (sendButton != null)
        {
            sendButton.setEnabled(inputEnabled);
            sendButton.setClickable(inputEnabled);
        }
    }

    /**
     * The flag is stored as chatLockedByAdmin; when true, the muted panel replaces the send panel,
     * and the setReady call below then returns early.
     */
    public void setChatInputVisible(boolean visible) {
        AppLog.log("ChannelChatFragment", "setChatInputVisibility: " + chatId);
        chatLockedByAdmin = visible;
        if(sendPanel != null) {
            try {

                if (chatLockedByAdmin) {
                    sendPanel.setVisibility(View.GONE);
                    moderatedPanel.setVisibility(View.VISIBLE);
                    moderatedText.setText(getString(R.string.chat_muted_by_admin));
                }

                setReady(canReply);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Shows the send panel or the locked panel and stores the flag as canReply; does nothing while
     * chatLockedByAdmin is set or before views exist.
     */
    @Override
    public void setReady(boolean ready) {

        if(chatLockedByAdmin) return;

        if(sendPanel != null) {

            try {
                if (ready) {
                    sendPanel.setVisibility(View.VISIBLE);
                    moderatedPanel.setVisibility(View.GONE);
                }else {
                    sendPanel.setVisibility(View.GONE);
                    moderatedPanel.setVisibility(View.VISIBLE);
                    moderatedText.setText(getString(R.string.chat_locked_by_admin));
                }
                super.canReply = ready;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Ends a history batch: marks whether more history exists, fixes the list when a full reload
     * is out of step, trims today's extra header on the first load, then restores scroll position.
     */
    public void onLoadGetMessages(final int length, final long maxId) {

        if(AppContext.debugEnabled){
            Log.d("CHANNELCHATLOG", "onLoadGetMessages: length: " + length + " - maxId: " + maxId +
                                        " - discardedMessagesCount: " + discardedCount +
                                              " - getMessagesCount: " + fetchedCount);
        }

        // A reply shorter than 50 rows means nothing older remains, so the top row shows its date
        // header.
        if(length < 50)
        {
            noMoreHistory = true;

            if (messages.size() > 0)
            {
                messages.get(0).showDateHeader = true;
            }
        }

        // maxId 0 marks a reply without an upper bound; the three checks below only apply to it.
        if(maxId == 0) {
            // If every returned row was a duplicate, nothing changed and the position is left
            // alone.
            if(length > 0 && length == discardedCount){
                if(AppContext.debugEnabled){
                    Log.e("CHANNELCHATLOG", "onLoadGetMessages -> SEM MUDANÇA");
                }
                discardedCount = 0;
                fetchedCount = 0;
                swipeRefresh.setRefreshing(false);
                return;
            }
            // With no duplicates but more local rows than returned, the oldest rows are cut so
            // only length remain, e.g. 80 local and 50 returned drops the first 30.
            if(discardedCount == 0 && messages.size() > length){
                if(AppContext.debugEnabled){
                    Log.e("CHANNELCHATLOG", "onLoadGetMessages -> BURACO NAS MENSAGENS");
                }
                try {
                    List<ChatMessage> toRemove = messages.subList(0, messages.size() - length);
                    messages.removeAll(toRemove);
                    noMoreHistory = false;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // An empty reply clears the list and stops paging.
            if(length == 0) {
                if(AppContext.debugEnabled){
                    Log.e("CHANNELCHATLOG", "onLoadGetMessages -> VAZIO");
                }
                try {
                    messages.clear();
                    noMoreHistory = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // From the newest row back over today's rows: the first one with a header loses it if the
        // row above is also from today; the walk stops at the first older day.
        if (firstLoad && messages.size() > 0) {

            final long today = AppContext.startOfDay(session.getServerTime());
            for(int i = messages.size() - 1; i >= 0; --i) {
                final ChatMessage msg = messages.get(i);
                final long messageDate = AppContext.startOfDay(msg.timestamp);
                if(messageDate != today) {
                    break;
                }
                else if(!msg.showDateHeader) {
                    continue;
                }
                else if(i > 0) {
                    final ChatMessage aboveMessage = messages.get(i - 1);
                    if (AppContext.startOfDay(aboveMessage.timestamp) == today) {
                        msg.showDateHeader = false;
                        break;
                    }
                }
            }

        }

        firstLoad = false;

        messageAdapter.notifyDataSetChanged();
        // The first new-row count becomes the selection, keeping the old top row in view.
        chatListView.setSelection(length - discardedCount);

        // The same selection is posted at the front of the queue so it is applied again after the
        // adapter change.
        final Handler handler = new Handler();
        handler.postAtFrontOfQueue(new Runnable() {
            public void run() {
                chatListView.setSelection(length - discardedCount);
            }
        });

        // Counters are reset so the next batch starts from zero.
        discardedCount = 0;
        fetchedCount = 0;
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Asks the session for messages older than the given sequence on this chat and channelPath.
     */
    public void loadMessagesBefore(long sequence) {
        session.requestMessagesBefore(chatId, sequence, channelPath);
    }

    /**
     * Adds a colored, clickable sender name to incoming rows and joins consecutive rows from the
     * same sender into one group.
     */
    public class MessageAdapter extends BaseChatFragment.MessageAdapter
    {
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final View root = super.getView(position, convertView, parent);
            final ChatMessage.MessageViewHolder holder = (ChatMessage.MessageViewHolder) root.getTag();
            final ChatMessage message = messages.get(position);

            // A row joins the one above when it has no date header, has the same sender (ignoring
            // case) and the row above is not of media type 9 or 12.
            boolean isGlue = !message.showDateHeader && getCount() > 1 && position > 0 && getMessage(position - 1).mediaType != 9 && getMessage(position - 1).mediaType != 12 && (message.sender.equalsIgnoreCase(getMessage(position - 1).sender));

            // Sender labels are hidden for notices from the session's acsNick and for rows
            // UserFilter blocks.
            final boolean hideText = (message.notice && message.sender.equalsIgnoreCase(session.settings.acsNick)) || UserFilter.isBlocked(message.lastUpdated);
            if (!message.isOutgoing())
            {
                // Senders missing from nameColorMap are drawn in black.
                final int color = nameColorMap.containsKey(message.sender) ? nameColorMap.get(message.sender) : Color.BLACK; //COR

                // For text rows the name is placed before the text the base adapter set, as "ana:
                // hi".
                if(message.mediaType==0){
                    holder.dateText.setVisibility(View.GONE);

                    if(!hideText) {

                        final String senderName = String.format("%s: %s", message.sender, holder.senderText.getText());
                        final Spanned formattedName = new SpannableString(senderName);

                        ClickableSpan clickableSpan = new ClickableSpan()
                        {
                            @Override
                            public void onClick(View textView)
                            {
                                onNickClicked(message.sender);
                            }

                            @Override
                            public void updateDrawState(TextPaint ds)
                            {
                                super.updateDrawState(ds);
                                ds.setUnderlineText(false);
                                ds.setColor(color);
                            }
                        };
                        holder.senderText.setText(formattedName);

                        // The span covers the name plus its colon, e.g. 0 to 4 in "ana: hi"; an
                        // empty sender gets no span.
                        if(message.sender.length() > 0){
                            ((Spannable)formattedName).setSpan(clickableSpan, 0, message.sender.length() + 1,  Spannable.SPAN_INCLUSIVE_INCLUSIVE); //COR
                        }
                        holder.senderText.setText(formattedName);
                        holder.senderText.setMovementMethod(LinkMovementMethod.getInstance());
                        holder.senderText.setHighlightColor(Color.TRANSPARENT);
                    }

                    // URL and mention links run even when the name is hidden.
                    ChatAttachment.linkifyUrls(holder.senderText, ChannelChatFragment.this);
                    ChatAttachment.linkifyMentions(holder.senderText, ChannelChatFragment.this);
                }
                else{
                    // Media rows show the sender in dateText, colored and clickable, unless
                    // hidden.
                    if(hideText) {
                        holder.dateText.setVisibility(View.GONE);
                    } else {
                        holder.dateText.setVisibility(View.VISIBLE);
                        holder.dateText.setText(message.sender);
                        holder.dateText.setOnClickListener(new View.OnClickListener()
                        {
                            public void onClick(View view)
                            {
                                onNickClicked(message.sender);
                            }
                        });
                        holder.dateText.setTextColor(color);
                    }
                }
            }

            holder.separatorView.setPadding(0,0,0,0);

            if (holder != null && holder.senderText != null) holder.senderText.setFocusable(false);
            if (holder != null && holder.dateText != null) holder.dateText.setFocusable(false);

            if (holder != null && holder.separatorView != null) {
                // Joined rows get no top gap; others get 2 dp, e.g. 6 px at density 3.0.
                if(isGlue)
                    holder.separatorView.setPadding(0,0,0,0);
                else {
                    float density = ChannelChatFragment.this.getResources().getDisplayMetrics().density;
                    holder.separatorView.setPadding(0, (int)(2 * density),0,0);
                }
            }

            // The bubble is told whether it joins the previous one.
            if (holder != null && holder.bubble != null)
                holder.bubble.setIsGlue(isGlue);

            return root;
        }
    }

    /**
     * Returns the session's current channel state, read again on each call.
     */
    public ChannelState getChannelSettings()
    {
        return session.channelState;
    }

}
