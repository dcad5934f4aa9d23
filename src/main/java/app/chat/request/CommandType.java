/*
 * Lists the chat commands, each tied to the string used for it in JSON; toString returns that
 * string, and ChatRequest picks a constant by comparing its "action" field with command ignoring
 * case.
 */
package app.chat.request;

public enum CommandType {
    HELLO("hello"),
    LOAD_MSGS("loadMsgs"),
    RENEW_MEDIA("renewMedia"),
    SEND_MSG("sendMsg"),
    NOTIFY_MSG_STATUS("notifyMsgStatus"),
    GET_CHAT_INFO("getChatInfo"),
    DELETE("delete"),
    FORWARD("forward"),
    PUSH_ACK("pushAck"),
    RESET("reset"),
    LOGOUT("logout"),
    SEND_MSG_STATUS("sendMsgStatus"),
    NOTIFICATION("notification"),
    CALL_ANSWER("callAnswer"),
    CALL_CANCEL("callCancel"),
    WAKE_UP("wakeUp");

    public final String command;
    CommandType(final String s) {
        command = s;
    }

    @Override
    public String toString() {
        return command;
    }
}
