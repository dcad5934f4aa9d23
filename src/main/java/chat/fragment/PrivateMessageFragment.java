/*
 * Runs a chat screen for one peer or one group on top of BaseChatFragment. It loads messages from
 * ChatDatabase in pages that are prepended to the front of the list, and gives each row its day
 * header. It sends typing and recording events in one-to-one chats that are not bots, polls online
 * state while resumed, and marks incoming messages read when they are shown. In bot chats
 * (hasAudioHistory), incoming media type 10 messages open a choice fragment in the input area, and
 * type 11 messages reopen text input. Text sent while a type 11 question exists goes out as a type
 * 11 reply that replaces the question. onCreate reads the arguments, onCreateView sets the adapter
 * and loads the first page, onResume starts the polling and onPause stops it.
 */
package chat.fragment;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.chat.AppContext;
import app.database.ChatDatabase;
import app.channel.model.ChatMessage;
import app.channel.model.User;
import app.media.Notification;

public class PrivateMessageFragment extends BaseChatFragment {
    /**
     * Holds the delayed stopTypingRunnable. Each notifyTyping call removes it and posts it again,
     * so the stop event fires 3000 ms after the last keystroke.
     */
    public Handler typingHandler = new Handler();
    /**
     * Stays true until a TYPING START event is sent, and stopTypingRunnable sets it back, so each
     * burst of typing sends only one START.
     */
    public boolean needSendStartTyping = true;
    /**
     * Runs onlineCheckRunnable, which is built in onCreate.
     */
    public Handler onlineHandler;
    public Runnable onlineCheckRunnable;
    /**
     * Put into the input box by the first onCreateView, then cleared.
     */
    public String initialMessage;
    public String initialSendMessage;

    /**
     * The first page takes max(pending count, 50) rows, and each later non-reload page takes 50.
     */
    public int queryLimit = 0;
    /**
     * Adds up the rows fetched by non-reload refreshes. refreshMessages takes its real offset from
     * messages.size().
     */
    public int queryOffset = 0;
    /**
     * Set when a query returns nothing or the first page has fewer than 50 rows. After that, only
     * reloads query again.
     */
    public boolean allMessagesLoaded = false;
    public boolean isTyping = false;
    /**
     * The last state reported by onScrollStateChanged. onScroll uses it to skip paging while the
     * list is idle.
     */
    public int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    /**
     * True when ChatDatabase reports the peer as a bot. It turns on type 10/11 input handling and
     * turns off typing and recording events.
     */
    public boolean hasAudioHistory = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        chatId = getArguments().getString("nick", null);
        isGroup = getArguments().getBoolean("is_group", false);
        initialMessage = getArguments().getString("initial_message", null);
        initialSendMessage = getArguments().getString("initial_send_message", null);
        restrictedChat = false;

        // Without a chat id the hosting activity is finished.
        if (chatId == null) {
            getActivity().finish();
        }

        // Only one-to-one chats are loaded into the session here.
        if (!isGroup) {
            session.loadChat(chatId);
        }

        // Every known group member gets a name color up front, so each nick keeps one color. The
        // adapter adds colors for senders not seen here.
        if (isGroup) {
            List<User> allUsers = ChatDatabase.instance.getGroupMembers(chatId);
            for (User u : allUsers) {
                if (!nameColorMap.containsKey(u.nick)) {
                    nameColorMap.put(u.nick, nextNameColor());
                }
            }
        }

        onlineHandler = new Handler();
        // Each run asks for the peer's online state and removes any queued copy of itself before
        // posting again, so at most one copy waits. It repeats every 5000 ms for as long as
        // isIrmUser holds, and onPause removes it.
        onlineCheckRunnable = new Runnable() {
            @Override
            public void run() {
                session.heartEngine.engine.requestCheckOnlineUsers(new String[]{ chatId });
                onlineHandler.removeCallbacks(this);
                if (ChatDatabase.instance.isIrmUser(chatId)) {
                    onlineHandler.postDelayed(this, 5000);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        messageAdapter = new PrivateMessageAdapter();
        chatListView.setAdapter(messageAdapter);

        long today = AppContext.startOfDay(AppContext.instance.getServerTime());
        long yesterday = today - TimeUnit.DAYS.toMillis(1);

        chatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Shows the jump-to-bottom button when the list is longer than the screen and more
                // than three rows lie below the last visible one. For example, with 20 rows, first
                // 5 and 10 visible, 15 < 17 shows it; with first 8, 18 is not < 17, so it is
                // hidden.
                if (totalItemCount > visibleItemCount && (firstVisibleItem + visibleItemCount) < (totalItemCount - 3)) {
                    scrollBottomButton.show(true);
                } else {
                    scrollBottomButton.hide(true);
                }

                // While idle, no older page is loaded unless the controller allows loading on idle
                // scroll.
                if (scrollState == SCROLL_STATE_IDLE && !session.controller.loadOnIdleScroll) {
                    return;
                }

                // An older page is loaded only when row 0 is visible and its top sits at 0, or
                // when no child is laid out yet. The empty list is skipped.
                if (firstVisibleItem == 0) {
                    View firstChild = chatListView.getChildAt(0);
                    int topY = 0;
                    if (firstChild != null) {
                        topY = firstChild.getTop();
                    }

                    if (topY == 0) {
                        if (totalItemCount != 0) {
                            // Passing true keeps the view on the message that was first before the
                            // new rows were prepended.
                            refreshMessages(true, false);
                        }
                    }
                }

                updateDateHeader(firstVisibleItem, visibleItemCount, totalItemCount);
            }
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                scrollState = i;
            }
        });

        // In transmission mode, when the room is available, the proposal button takes the place of
        // the close-attachment button.
        if (session.channelMode == AppContext.ChannelMode.TRANSMISSION &&
                session.isChannelAvailable(session.roomCache.getRoom(session.channelId))) {

            proposalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The web page opens only when input is enabled, but the attachment panel
                    // closes either way.
                    if (inputEnabled) {
                        onWebViewUrl("https://admin.chat.example/webview/proposals/");
                    }

                    attachmentsPanel.setVisibility(View.GONE);
                }
            });

            closeAttachButton.setVisibility(View.GONE);
            proposalButton.setVisibility(View.VISIBLE);
            proposalLabel.setVisibility(View.VISIBLE);
        }

        // The first page is at least 50 rows, and larger when more messages are pending. For
        // example, 80 pending gives a limit of 80.
        queryLimit = Math.max(ChatDatabase.instance.countPendingMessagesForUser(chatId), 50);
        queryOffset = 0;

        // Clearing first makes the first refresh start at offset 0.
        messages.clear();
        Log.d("CHATLOG", "PrivateMessageFragonCreateView");
        hasAudioHistory = ChatDatabase.instance.isBot(chatId);
        // Bot chats start in voice mode, which hides the text panel and sets inputEnabled to
        // false.
        if(hasAudioHistory)
            setVoiceInputVisible(true);
        refreshMessages(false, false);

        // The initial message (a text shared into the app) waits in the input box.
        if (initialMessage != null) messageInput.setText(initialMessage);
        // Cleared so that a recreated view does not insert the text again.
        initialMessage = null;

        return v;
    }

    @Override
    public void refreshMessages(boolean scrollToBottom, boolean reload) {
        // Once everything is loaded, only a reload passes this point.
        if (allMessagesLoaded && !reload) {
            return;
        }

        int limit = queryLimit;
        // Older pages start after the rows shown, which include messages that came in live.
        int offset = messages.size();
        // For example, with 73 rows shown a reload asks for 73 rows from offset 0. With 20 shown
        // it asks for 50.
        if (reload) {
            limit = Math.max(messages.size(), 50);
            messages.clear();
            offset = 0;
        }

        List<ChatMessage> list = ChatDatabase.instance.getPrivateMessages(chatId, limit, offset);
        if (list.size() == 0) {
            allMessagesLoaded = true;
        }

        // A first page under 50 rows means the whole history fit. A first page of 60 against a
        // limit of 80 does not set the flag.
        if (messages.isEmpty() && list.size() < 50) {
            allMessagesLoaded = true;
        }

        // After the first page the limit falls back to 50. Reloads leave both counters alone.
        if (!reload) {
            queryOffset += list.size();
            queryLimit = 50;
        }

        // The old first row loses its forced header. The loop below decides again whether it still
        // needs one.
        if (messages.size() > 0) {
            messages.get(0).showDateHeader = false;
        }

        messages.addAll(0, list);

        if (messages.size() > 0) {
            long today = AppContext.startOfDay(AppContext.instance.getServerTime());
            long yesterday = today - TimeUnit.DAYS.toMillis(1);

            ChatMessage firstMessage = messages.get(0);
            // The top row always shows its date.
            firstMessage.showDateHeader = true;

            // Date labels are worked out only for the new messages at the front. The loop stops at
            // the first message that already has its day (dayStart != 0), which marks where the
            // earlier pages begin.
            for (int i = 0; i < messages.size(); i++) {
                ChatMessage m = messages.get(i);
                if (m.dayStart != 0) {
                    // Boundary check: if the last new row and the first old row fall on the same
                    // day, the old row's header is hidden.
                    m.showDateHeader = i == 0 || m.dayStart != messages.get(i - 1).dayStart;
                    break;
                }

                // Today and yesterday get upper-cased labels, and other days get the locale's
                // short date format.
                m.dayStart = AppContext.startOfDay(m.getAdjustedTimestamp());
                if (m.dayStart == today) {
                    m.subtitle = getString(tv.ip.school.box.R.string.today).toUpperCase();
                    todayHeaderAdded = true;
                } else if (m.dayStart == yesterday) {
                    m.subtitle = getString(tv.ip.school.box.R.string.yesterday).toUpperCase();
                } else {
                    m.subtitle = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(m.dayStart);
                }

                // A header shows only where the day changes from the row above.
                if (i > 0 && m.dayStart == messages.get(i - 1).dayStart) {
                    m.showDateHeader = false;
                } else {
                    m.showDateHeader = true;
                }
            }
        }

        messageAdapter.notifyDataSetChanged();

        if (scrollToBottom) {
            // After a prepend, index list.size() is the row that was first before it, so the user
            // stays on the same message. The selection is set now and again from a runnable posted
            // at the front of the queue.
            int selection = list.size();
            chatListView.setSelection(selection);
            new Handler().postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    chatListView.setSelection(selection);
                }
            });
        }

        if (autoScroll) {
            // autoScroll is used once and then cleared.
            chatListView.post(new ScrollToLastRunnable(this));
            autoScroll = false;
        }

        // Bot chats restore the input mode from the newest incoming type 10 or 11 message. Only
        // the first row of the descending query is read. Nothing is handled if no row is found or
        // the query fails.
        if(hasAudioHistory && messages.size() > 0 && ChatDatabase.instance.hasMediaTypeRange(chatId)){
            // Locked on the helper, as sendTextMessage does for its question lookup.
            SQLiteOpenHelper database = ChatDatabase.instance;
            ChatMessage message = null;
            synchronized (database) {
                // latest incoming message with media type 10 or 11
                String query = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s = ? AND %s >= %d AND %s <= %d AND %s = %d ORDER BY %s DESC",
                        "my_private_message", "target_user", "media_type", 10, "media_type", 11, "direction", 2, "seq");
                SQLiteDatabase readableDatabase = database.getReadableDatabase();
                Cursor cursor = null;
                try {
                    cursor = readableDatabase.rawQuery(query, new String[]{ chatId });
                    if (cursor != null) {
                        // The cursor is moved to its first row before reading, and the count check
                        // stops a read from an empty result.
                        cursor.moveToFirst();
                    }
                    if (cursor != null && cursor.getCount() > 0) {
                        message = ChatMessage.fromCursor(cursor);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            // Handled after the lock is released.
            if (message != null)
                handleMessageType(message);
        }
    }

    @Override
    public void showAttachMenu() {
        // Acts as a toggle: an open panel is closed. Otherwise, when input is enabled, the panel
        // is closed and the file picker opens.
        if (attachmentsPanel.getVisibility() == View.VISIBLE) { {
            hideAttachments();
        }
        } else {
            if (inputEnabled) {
                hideAttachments();
                if (!inputEnabled) {
                    return;
                }
                attachSource = AttachSource.FILE;
                pickMedia();
            }
        }

    }

    @Override
    public void onPause() {
        // Stops the online polling loop started in onResume.
        super.onPause();
        onlineHandler.removeCallbacks(onlineCheckRunnable);
    }

    @Override
    public boolean sendTextMessage() {
        boolean result = false;
        SQLiteOpenHelper database = ChatDatabase.instance;
        // number of incoming messages with media type 11 in this chat
        String countQuery = String.format(Locale.ENGLISH, "SELECT COUNT(%s) AS total FROM %s WHERE %s = ? AND %s=%d AND %s=%d",
                "seq", "my_private_message", "target_user", "media_type", 11, "direction", 2);
        SQLiteDatabase readableDatabase = database.getReadableDatabase();
        Cursor countCursor = null;
        int countLastQuestions;
        try {
            countCursor = readableDatabase.rawQuery(countQuery, new String[]{ chatId });
            if (countCursor != null) {
                countCursor.moveToFirst();
            }
            // A failed or empty count query counts as zero questions, so the text goes through the
            // normal send.
            countLastQuestions = countCursor != null && countCursor.getCount() > 0
                    ? countCursor.getInt(countCursor.getColumnIndex("total")) : 0;
        } catch (Exception e) {
            e.printStackTrace();
            countLastQuestions = 0;
        } finally {
            if (countCursor != null) {
                countCursor.close();
            }
        }

        if (countLastQuestions > 0 ){
            String sendText = messageInput.getText().toString();
            // Empty input returns early, before the typing stop and the scroll.
            if(sendText.length() == 0)
                return false;

            ChatMessage message;
            synchronized (database) {
                // Newest incoming type 11 question by seq.
                String query = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s = ? AND %s = %d AND %s = %d ORDER BY %s DESC",
                        "my_private_message", "target_user", "media_type", 11, "direction", 2, "seq");
                SQLiteDatabase lastReadableDatabase = database.getReadableDatabase();
                Cursor cursor = null;
                try {
                    cursor = lastReadableDatabase.rawQuery(query, new String[]{ chatId });
                    if (cursor != null) {
                        cursor.moveToFirst();
                    }
                    if (cursor != null && cursor.getCount() > 0) {
                        message = ChatMessage.fromCursor(cursor);
                    } else {
                        message = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    message = null;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            if (message == null)
                return false;

            // The question's context is copied into the reply so the reply is tied to it.
            String context = message.optionalText3;

            // The reply is outgoing (direction 1) and type 11, with the text in both message and
            // optionalText1.
            ChatMessage responseMessage = new ChatMessage();
            responseMessage.timestamp = AppContext.instance.getServerTime();
            responseMessage.direction = 1;
            responseMessage.message = sendText;
            responseMessage.optionalText1 = sendText;
            responseMessage.optionalText3 = context;
            responseMessage.targetUser = chatId;
            responseMessage.isGroup = isGroup;
            responseMessage.fromNotification = restrictedChat;
            responseMessage.mediaType = 11;
            enqueueMessage(responseMessage);
            messageInput.setText(null);
            // The answered question is deleted and the list is fully reloaded without it. With two
            // questions left, the next send answers the remaining one, and once none are left,
            // text goes through the base class.
            ChatDatabase.instance.deletePrivateMessage(message.sequence);
            refreshMessages(false, true);
            setVoiceInputVisible(true);
        }else{
            result = super.sendTextMessage();
        }
        // Sends TYPING STOP now instead of waiting for the 3000 ms delay.
        if (!isGroup) {
            typingHandler.removeCallbacks(stopTypingRunnable);
            typingHandler.post(stopTypingRunnable);
        }
        scrollToBottom();
        return  result;

    }

    @Override
    public void onResume() {
        super.onResume();

        if (!isGroup) {
            // Polling starts 250 ms after resume, and only for peers for which isIrmUser holds.
            if (ChatDatabase.instance.isIrmUser(chatId)) {
                onlineHandler.postDelayed(onlineCheckRunnable, 250);
            }
        }

        session.openChat(chatId);

        // The incoming messages shown on opening (those the unread counts count) are read, as
        // addToHistory reads those that arrive.
        ArrayList<ChatMessage> readMessages = new ArrayList<>();
        for (ChatMessage message : messages) {
            // Status below 5 counts as unread. Read receipts go only to one-to-one chats with
            // receipts enabled, and all unread rows are marked in one call.
            if (message.direction == 2 && message.status < 5) {
                if (!message.isGroup && session.isReadReceiptEnabled(message.targetUser)) {
                    session.sendMessageStatus(message.targetUser, message.sourceId, Notification.NotificationStatus.NOTIFICATION_STATUS_READ, false);
                }
                readMessages.add(message);
            }
        }
        if (!readMessages.isEmpty()) session.markMessagesRead(readMessages, true);

        // A locked controller keeps the input closed.
        if (session.controller.isChatLocked()) {
            setOpen(false);
        } else {
            setOpen(true);
        }
    }

    @Override
    public void addToHistory(ChatMessage message) {
        if(isVisible()){
            if (!message.isOutgoing()) {
                int status = message.status;
                Notification.NotificationStatus readStatus = Notification.NotificationStatus.NOTIFICATION_STATUS_READ;
                if (status < 5) {
                    if (!message.isGroup && session.isReadReceiptEnabled(message.targetUser)) {
                        session.sendMessageStatus(message.targetUser, message.sourceId, readStatus, false);
                    }
                    ArrayList<ChatMessage> readMessages = new ArrayList<>();
                    readMessages.add(message);
                    session.markMessagesRead(readMessages, true);
                }
            }
        }

        super.addToHistory(message);

        if(hasAudioHistory)
            handleMessageType(message);

        // Live messages get their day start, and their label is set to today.
        message.dayStart = AppContext.startOfDay(message.getAdjustedTimestamp());
        message.subtitle = getString(tv.ip.school.box.R.string.today).toUpperCase();
    }

    @Override
    public void updateSendState(boolean state) {
        if (!state && sendEnabled) {
            takePhotoButton.setVisibility(View.GONE);
            recordButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
            attachFileButton.setVisibility(View.VISIBLE);
            openGraphPanel.setVisibility(View.GONE);
            openGraphUrl = null;
            openGraphVisible = false;
        } else {
            takePhotoButton.setVisibility(View.GONE);
            attachFileButton.setVisibility(View.GONE);
            recordButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
            hideAttachments();
        }
    }

    @Override
    public void startRecord() {
        super.startRecord();
        // One-to-one chats that are not bots tell the peer that recording started. stopRecord
        // sends the matching STOP.
        if (!isGroup && !hasAudioHistory) {
            session.sendChatEvent(String.format("%s START", "RECORDING"), chatId, false);
        }
    }

    @Override
    public void notifyTyping() {
        if (!isGroup && !hasAudioHistory) {
            Log.d("TYPINGLOG", "startTyping: needSendStartTyping: " + needSendStartTyping);

            typingHandler.removeCallbacks(stopTypingRunnable);
            typingHandler.postDelayed(stopTypingRunnable, 3000);

            isTyping = true;

            if (needSendStartTyping) {
                session.sendChatEvent(String.format("%s START", "TYPING"), chatId, false);
                needSendStartTyping = false;
            }
        }
    }

    @Override
    public synchronized void stopRecord(){
        super.stopRecord();
        if (!isGroup && !hasAudioHistory) {
            session.sendChatEvent(String.format("%s STOP", "RECORDING"), chatId, false);
        }
    }

    /**
     * Posted with a delay by notifyTyping, and posted at once by sendTextMessage. It re-arms START
     * for the next burst.
     */
    public Runnable stopTypingRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isGroup && !hasAudioHistory) {
                Log.d("TYPINGLOG", "stopTyping run");
                session.sendChatEvent(String.format("%s STOP", "TYPING"), chatId, false);

                needSendStartTyping = true;
                isTyping = false;
            }
        }
    };

    /**
     * Voice mode hides the text panel and keyboard and sets inputEnabled to false. Text mode shows
     * the panel and sets it to true. Exceptions are caught and printed.
     */
    public void setVoiceInputVisible(boolean isVoice){
        try {
            inputEnabled = !isVoice;
            if (!isVoice) {
                sendMessagePanel.setVisibility(View.VISIBLE);
            }else{
                sendMessagePanel.setVisibility(View.GONE);
                hideKeyboard();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The child fragment shown in the input choice area. handleMessageType sets it and
     * closeAudioFragment removes it.
     */
    public androidx.fragment.app.Fragment audioFragment = null;

    /**
     * A reload keeps the same number of rows so the downloaded audio shows up.
     */
    public void onAudioDownloadCompleted(){
        Log.d("CHATLOG","onAudioDownloadCompleted");
        refreshMessages(false,true);
    }

    /**
     * Removes the child fragment if there is one and hides its area. The height of -1 equals the
     * MATCH_PARENT constant.
     */
    public void closeAudioFragment(){
        if(audioFragment != null) {
            androidx.fragment.app.FragmentManager fm = getChildFragmentManager();
            androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
            ft.remove(audioFragment);
            ft.commit();
        }

        audioFragment = null;
        setAudioPanelHeight(-1);
        inputChoseView.setVisibility(View.GONE);
    }

    /**
     * The panel height and the bottom margin of the list's container get the same value, so the
     * list sits above the panel. For example, 300 gives a 300 px panel and a 300 px margin. It
     * always switches to voice mode.
     */
    public void setAudioPanelHeight(int height){
        ViewGroup.LayoutParams layoutParams = inputChoseView.getLayoutParams();
        layoutParams.height = height;
        inputChoseView.setLayoutParams(layoutParams);

        setVoiceInputVisible(true);
        try {
            LinearLayout.LayoutParams chatListParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            chatListParams.setMargins(0, 0, 0, height);
            ((ViewGroup)chatListView.getParent()).setLayoutParams(chatListParams);
        }catch (Exception x){
            x.printStackTrace();
        }
    }

    /**
     * The input and send button are toggled only for chats where isIrmUser or isGroupLocked holds.
     * In any other chat the flag is forced back to true.
     */
    public void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;

        if (ChatDatabase.instance.isIrmUser(chatId) || ChatDatabase.instance.isGroupLocked(chatId)) {
            if (messageInput != null) {
                messageInput.setEnabled(inputEnabled);
                messageInput.setClickable(inputEnabled);
            }
            if (sendButton != null) {
                sendButton.setEnabled(inputEnabled);
                sendButton.setClickable(inputEnabled);
            }
        } else {
            inputEnabled = true;
        }
    }

    public void onNotification(Notification n){
        // A notification whose sequence is already in the list is ignored. A new one is added, and
        // the bot flag is read again, so a chat can become a bot chat after its first message
        // arrives.
        long seq = n.sequence;
        ChatMessage item = null;
        for (ChatMessage msg : messages) {
            if (msg.sequence == seq) {
                item = msg;
                break;
            }
        }
        if(item == null){
            addToHistory(new ChatMessage(n));
            hasAudioHistory = ChatDatabase.instance.isBot(chatId);
        }
    }

    public final void handleMessageType(ChatMessage message){
        // media type 10: incoming choice prompt, 11: incoming question
        if(!message.isOutgoing() && message.mediaType == 10) {
            // Type 10: the keyboard and attachment panel are hidden, and a choice fragment fills
            // the input choice area with seq, target and any body, options and context texts.
            hideKeyboard();
            attachmentsPanel.setVisibility(View.GONE);
            inputChoseView.setVisibility(View.VISIBLE);
            androidx.fragment.app.FragmentManager fm = getChildFragmentManager();
            androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
            audioFragment = new ChatInputChoiceFragment();
            Bundle args = new Bundle();
            args.putLong("seq", message.sequence);
            args.putString("target", chatId);

            if (message.optionalText1 != null)
                args.putString("body", message.optionalText1);
            if (message.optionalText2 != null)
                args.putString("options", message.optionalText2);
            if (message.optionalText3 != null)
                args.putString("context", message.optionalText3);
            audioFragment.setArguments(args);
            try {
                ft.replace(tv.ip.school.box.R.id.input_chose_view, audioFragment);
                ft.commit();
            } catch (Exception x) {
                x.printStackTrace();
            }
        }else if(!message.isOutgoing() && message.mediaType == 11){
            // Type 11: text input comes back and the keyboard opens for the answer.
            setVoiceInputVisible(false);
            setOpen(false);
            showKeyboard();
        }
    }

    /**
     * Sets the status on outgoing messages only. With upTo, every outgoing message with sequence
     * <= target is updated; for example, target 40 updates 38 and 40 but not 41. Otherwise only
     * the exact match is updated, and the loop stops there.
     */
    public void updateMessageStatus(Long target, int status, boolean upTo) {
        for (ChatMessage m : this.messages) {
            if (!m.isOutgoing()) {
                continue;
            }

            if (upTo) {
                if (m.sequence <= target) {
                    m.status = status;
                    // Valid messages also get their media URI, file id, online URL and thumbnail
                    // copied again from the stored row.
                    if (m.isValid()) {
                        ChatMessage mx = ChatDatabase.instance.getPrivateMessageBySeq(m.sequence);
                        m.setMediaUri(mx.mediaUri, false);
                        m.fileId = mx.fileId;
                        m.setMediaOnlineUrl(mx.mediaOnlineUrl, false);
                        m.setThumbUri(mx.thumbUri, false);
                    }
                }
            } else if (m.sequence == target) {
                m.status = status;
                if (m.isValid()) {
                    ChatMessage mx = ChatDatabase.instance.getPrivateMessageBySeq(m.sequence);
                    m.setMediaUri(mx.mediaUri, false);
                    m.fileId = mx.fileId;
                    m.setMediaOnlineUrl(mx.mediaOnlineUrl, false);
                    m.setThumbUri(mx.thumbUri, false);
                }

                break;
            }
        }
        messageAdapter.notifyDataSetChanged();
    }

    public class PrivateMessageAdapter extends MessageAdapter {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);

            ChatMessage message = messages.get(position);
            View view = super.getView(position, convertView, parent);

            final ChatMessage.MessageViewHolder holder = (ChatMessage.MessageViewHolder) view.getTag();

            // Types 99, 9 and 12 keep the base rendering, with no grouping or name.
            if (message.mediaType == 99 || message.mediaType == 9 || message.mediaType == 12) {
                return view;
            }

            boolean isGlue = false;
            boolean hideUser = false;
            // A row is glued to the row above when it has no date header and the same sender
            // (ignoring case), and the row above is not type 9 or 12. The name is hidden only for
            // glued rows with media type 0.
            if (!message.showDateHeader && getCount() > 1) {
                if (position > 0) {
                    ChatMessage previous = getMessage(position - 1);
                    if (previous.mediaType != 9 && previous.mediaType != 12 &&
                            message.sender.equalsIgnoreCase(previous.sender)) {
                        isGlue = true;
                        hideUser = true;
                        if (message.mediaType != 0) {
                            hideUser = false;
                        }
                    }
                }
            }

            if (!message.isOutgoing()) {
                if (holder.dateText != null) {
                    // Groups show the sender's stored name, or the nick if there is none, and a
                    // click opens that nick. One-to-one chats hide the name.
                    if (isGroup) {
                        if (hideUser) {
                            holder.dateText.setVisibility(View.GONE);
                        } else {
                            String userName = ChatDatabase.instance.getUserName(message.sender);
                            holder.dateText.setVisibility(View.VISIBLE);
                            holder.dateText.setText(userName == null ? message.sender : userName);
                            holder.dateText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    onNickClicked(message.sender);
                                }
                            });
                        }

                        // A sender not seen before gets the next color when first drawn.
                        if (!nameColorMap.containsKey(message.sender)) {
                            nameColorMap.put(message.sender, nextNameColor());
                            holder.dateText.setTextColor(nameColorMap.get(message.sender));
                        } else {
                            holder.dateText.setTextColor(nameColorMap.get(message.sender));
                        }
                    } else {
                        holder.dateText.setVisibility(View.GONE);
                    }
                }
            }

            if (holder.separatorView != null) {
                if (isGlue) {
                    holder.separatorView.setPadding(0, 0, 0, 0);
                } else {
                    // Glued rows sit flush, and others get 4 dp of top padding. At density 2.0
                    // that is 8 px.
                    float densetyValue = getResources().getDisplayMetrics().density;
                    holder.separatorView.setPadding(0, (int)(4 * densetyValue), 0, 0);
                }
            }

            if (holder.bubble != null) {
                holder.bubble.setIsGlue(isGlue);
            }

            return view;
        }
    }
}
