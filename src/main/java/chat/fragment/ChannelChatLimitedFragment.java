/*
 * Adds a daily sending limit, counted per channel, to the channel chat for users who cannot
 * moderate. onCreate zeroes the stored sent-message count on the first visit of a new day. After
 * each kind of send, non-moderators refresh the chat, and every send calls setReady(true) to
 * re-evaluate the limit. setReady defers to the base class for moderators and for a negative
 * limit, and locks the chat for a limit of zero. Otherwise it compares the stored count with the
 * limit and shows either a counter button or the locked panel. Tapping the button opens the send
 * panel and allows one reply.
 */
package chat.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.chat.AppContext;
import app.database.ChatDatabase;
import shared.chat.util.media.ChatMediaUtils;

/**
 * Fragmento de chat de canal com limite de mensagens enviadas por dia
 */
public class ChannelChatLimitedFragment extends ChannelChatFragment {

    public static final int defaultCount = 0;


    public ChannelChatLimitedFragment() {
    }

    @Override
    public void onCreate(Bundle bundle) {
        if (AppContext.debugEnabled) {
            Log.d("CHANNELCONTROLLER", "ChannelChatLimitedFragment()");
        }

        super.onCreate(bundle);

        // ID do chat
        chatId = chatHost.getChannelId();

        // The current time comes from getServerTime, while the day's start is taken from the
        // device clock through startOfDay.
        long curTime = AppContext.instance.getServerTime();
        long startTimeOfDay = AppContext.startOfDay(System.currentTimeMillis());
        long lastSentMessageTs = ChatDatabase.instance.getLastSentMessageTs(chatId);

        if (AppContext.debugEnabled) {
            Log.d("CHANNELCONTROLLER", "checkResetCount: " + chatId + " - startTimeOfDa: " + startTimeOfDay + " - curTime: " + curTime + " - lastResetTs: " + lastSentMessageTs);
        }

        // Zera a contagem de mensagens no primeiro acesso do dia
        if ((curTime > startTimeOfDay) && lastSentMessageTs <= startTimeOfDay) {
            if (AppContext.debugEnabled) {
                Log.e("CHANNELCONTROLLER", "checkResetCount: RESET MSG COUNT");
            }
            // Example: with the day starting at S, a last send at or before S and curTime after S,
            // the count is reset. Storing curTime as the last timestamp stops a second reset on
            // the same day.
            ChatDatabase.instance.resetSentMessagesCount(chatId);
            ChatDatabase.instance.setLastSentMessageTs(chatId, curTime);
        }

    }

    /**
     * Only delegates; the limit is applied through setReady.
     */
    @Override
    public void setOpen(boolean open) {
        super.setOpen(open);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Botão para enviar mensagem no modo limitado
        limitedMessagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap swaps the counter button for the normal send panel and permits a reply
                // until setReady clears canReply again.
                limitedMessagesView.setVisibility(View.GONE);
                moderatedPanel.setVisibility(View.GONE);
                sendPanel.setVisibility(View.VISIBLE);
                canReply = true;
            }
        });

        // Recarrega comentários
        chatHost.refreshMessages();

        // Fragment view
        return rootView;
    }

    @Override
    public void sendLocalFile(String filePath, boolean flag) {
        super.sendLocalFile(filePath, flag);

        // Users who can moderate skip the refresh; every sender still goes through setReady(true)
        // so the counter or lock is recomputed.
        if (!this.session.canModerate()) {
            ChatMediaUtils.refreshChat(chatId);
        }

        setReady(true);
    }

    @Override
    public void sendContact(String vcardFile) {
        super.sendContact(vcardFile);

        if (!this.session.canModerate()) {
            ChatMediaUtils.refreshChat(chatId);
        }

        setReady(true);
    }

    @Override
    public void sendDocumentFile(String filePath) {
        super.sendDocumentFile(filePath);

        if (!this.session.canModerate()) {
            ChatMediaUtils.refreshChat(chatId);
        }

        setReady(true);
    }

    @Override
    public void sendImageFile(String imageId, String localId) {
        super.sendImageFile(imageId, localId);

        if (!this.session.canModerate()) {
            ChatMediaUtils.refreshChat(chatId);
        }

        setReady(true);
    }

    @Override
    public boolean sendTextMessage() {
        // The base result is returned unchanged, whatever the limit check below decides.
        boolean result = super.sendTextMessage();

        if (!this.session.canModerate()) {
            ChatMediaUtils.refreshChat(chatId);
        }

        setReady(true);

        // Oculta o teclado após o envio se o usuário não for do tipo privilegiado
        if (!this.session.canModerate()) {
            hideKeyboard();
        }

        // Retorno esperado
        return result;
    }

    @Override
    public void sendProductMessage(String key, String action, String productId, String companyId) {
        super.sendProductMessage(key, action, productId, companyId);

        if (!this.session.canModerate()) {
            ChatMediaUtils.refreshChat(chatId);
        }

        setReady(true);
    }

    @Override
    public void onResume() {
        // After the base resume, chatId is read again from the host so count lookups and refreshes
        // use its current channel.
        super.onResume();

        // ID do chat
        chatId = chatHost.getChannelId();
    }

    @Override
    public void sendVideoFile(String videoId, String localId) {
        super.sendVideoFile(videoId, localId);

        if (!this.session.canModerate()) {
            ChatMediaUtils.refreshChat(chatId);
        }

        setReady(true);
    }

    /**
     * Altera a UI avaliando o limite de mensagens por dia
     */
    @Override
    public void setReady(boolean ready) {
        // While the admin lock is set, the panels are left exactly as they are.
        if (this.chatLockedByAdmin) {
            return;
        }

        // Default text for the locked panel, replaced below only when the daily count is the
        // cause.
        String reason = getString(tv.ip.school.box.R.string.chat_locked_by_admin);
        // Before the base view exists there are no panels, and the call does nothing.
        if (this.sendPanel != null) {
            try {
                if (this.limitedMessagesView != null) {
                    this.limitedMessagesView.setVisibility(View.GONE);
                }

                // Moderators get the base behaviour with no limit applied.
                if (session.canModerate()) {
                    super.setReady(ready);
                    return;
                }

                // Verifica o limite de mensagens/dia configurado para o canal e o número de mensagens enviado pelo usuário logado no canal
                int messagesPerDay = AppContext.instance.settings.messagesPerDay;
                // First, checks if it is the Channel Admin that is sending the message, then check if the limit of messages was reached.
                if (this.session.canModerate() || messagesPerDay < 0) {
                    // A negative limit means no cap, so the base class handles readiness
                    // unchanged.
                    super.setReady(ready);
                    return;
                }
                else if (messagesPerDay == 0) {
                    // A limit of zero locks every non-moderator through the base class.
                    super.setReady(false);
                    return;
                }

                // Total de mensagens enviadas pelo usuário logado no canal
                String chatId = this.chatId;
                // The count is read from the local database for this channel and reflects only
                // what was stored there.
                int sentCount = ChatDatabase.instance.getSentMessagesCount(chatId);

                // Debug data
                if (AppContext.debugEnabled) {
                    Log.d("CHANNELCONTROLLER", "getSentMessagesCountToChannel: " + chatId + " - " + sentCount);
                }

                if (ready) {
                    // Example with a limit of 3: 2 sent keeps ready true and the button reads
                    // (3/3); 3 sent switches to the message-count reason.
                    if (sentCount >= messagesPerDay) {
                        reason = getString(tv.ip.school.box.R.string.chat_locked_by_message_count);
                        ready = false;
                    }
                }

                // Even when sending is allowed, the send panel stays hidden; the user must tap the
                // counter button to open it.
                if (ready) {
                    sendPanel.setVisibility(View.GONE);
                    moderatedPanel.setVisibility(View.GONE);
                    limitedMessagesView.setVisibility(View.VISIBLE);
                    limitedMessagesButton.setText("Enviar mensagem (" + (sentCount + 1) + "/" + messagesPerDay + ")");
                }
                else {
                    sendPanel.setVisibility(View.GONE);
                    limitedMessagesView.setVisibility(View.GONE);
                    moderatedPanel.setVisibility(View.VISIBLE);
                    moderatedText.setText(reason);
                }
                // Non-moderators can reply only after tapping the counter button, which sets
                // canReply back to true.
                this.canReply = false;
            }
            catch (Exception  e) {
                // A failure partway through may leave the panels partly switched.
                e.printStackTrace();
            }
        }
    }
}
