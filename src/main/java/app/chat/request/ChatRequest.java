/*
 * Holds one chat command and its arguments as public fields, built either from a CommandType
 * (optionally with socket, code, push sequence and target) or by parsing a JSONObject. Every
 * constructor first sets the same defaults: empty strings, zero numbers, false flags, empty lists
 * and MessageType.NONE. The JSON path maps the action name and the numeric message type onto
 * CommandType and Notification.MessageType. pendingFiles is filled later by the upload and
 * renew-media callbacks, which then pass the request to WebChatController.sendCommand.
 */
package app.chat.request;

import java.util.ArrayList;
import java.util.List;

import app.database.ChatDatabase;
import app.media.Notification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRequest {
    /**
     * Null when the JSON constructor finds no CommandType whose command matches the "action"
     * string.
     */
    public CommandType action;
    public String code;
    public long pushSeq;
    public String target;
    public String webserver;
    public String webSocket;
    public int limit;
    public int duration;
    public long lastId;
    public long sequence;
    public List<Long> ids;
    public List<String> targets;
    public String text;
    public String fileUrl;
    public String fileId;
    public boolean group;
    public boolean all;
    public Notification.MessageType type;
    /**
     * Media items added by UploadCallback and RenewMediaCallback once their file id and online URL
     * are set; starts empty.
     */
    public List<JsonSource> pendingFiles;

    /**
     * Sets only the command; code, webserver and webSocket stay null, pushSeq stays 0, and every
     * other field keeps its default.
     */
    public ChatRequest(CommandType action) {
        target = "";
        text = "";
        limit = 0;
        lastId = 0;
        sequence = 0;
        ids = new ArrayList<>();
        targets = new ArrayList<>();
        duration = 0;
        fileUrl = "";
        fileId = "";
        group = false;
        all = false;
        type = Notification.MessageType.NONE;
        pendingFiles = new ArrayList<>();

        this.action = action;
    }

    /**
     * seqId is stored as pushSeq and to replaces the empty default target; webserver stays null.
     */
    public ChatRequest(CommandType action, String webSocket, String code, long seqId, String to) {
        target = "";
        text = "";
        limit = 0;
        lastId = 0;
        sequence = 0;
        ids = new ArrayList<>();
        targets = new ArrayList<>();
        duration = 0;
        fileUrl = "";
        fileId = "";
        group = false;
        all = false;
        type = Notification.MessageType.NONE;
        pendingFiles = new ArrayList<>();

        this.action = action;
        this.code = code;
        this.webSocket = webSocket;
        pushSeq = seqId;
        target = to;
    }

    public ChatRequest(JSONObject jsonObject) {
        target = "";
        text = "";
        limit = 0;
        lastId = 0;
        sequence = 0;
        ids = new ArrayList<>();
        targets = new ArrayList<>();
        duration = 0;
        fileUrl = "";
        fileId = "";
        group = false;
        all = false;
        type = Notification.MessageType.NONE;
        pendingFiles = new ArrayList<>();

        // Each CommandType.command is compared ignoring case, so "SENDMSG" and "sendMsg" both give
        // SEND_MSG; the first match wins.
        final String action = jsonObject.optString("action");
        CommandType commandValue = null;
        if (action != null) {
            for (CommandType commandType : CommandType.values()) {
                if (commandType.command.equalsIgnoreCase(action)) {
                    commandValue = commandType;
                    break;
                }
            }
        }

        this.action = commandValue;
        webserver = jsonObject.optString("webserver");
        code = jsonObject.optString("code");
        webSocket = jsonObject.optString("webSocket");
        pushSeq = jsonObject.optLong("pushSeq");
        target = jsonObject.optString("target", "");
        limit = jsonObject.optInt("limit", 0);
        duration = jsonObject.optInt("duration", 0);
        fileUrl = jsonObject.optString("file_url", "");
        fileId = jsonObject.optString("file_id", "");
        jsonObject.optInt("status", 0);
        // Group status is the JSON flag or, failing that, whether the database returns a group for
        // target, so this lookup runs on every parse that lacks the flag.
        group = jsonObject.optBoolean("group", false);
        if (!group) {
            group = ChatDatabase.instance.getGroup(target) != null;
        }
        all = jsonObject.optBoolean("all", false);

        // last_id is read as a string and then parsed, so 42 and "42" both give 42; a value such
        // as "42.5" or "abc" fails to parse and leaves lastId at 0.
        String temp = jsonObject.optString("last_id", "");
        if (!temp.isEmpty()) {
            try {
                lastId = Long.parseLong(temp);
            } catch (Exception ignored) {
            }
        }

        temp = jsonObject.optString("sequence", "");
        if (!temp.isEmpty()) {
            try {
                sequence = Long.parseLong(temp);
            } catch (Exception ignored) {
            }
        }

        // If an element cannot be read as a long, getLong throws and the loop stops; ids read
        // before it stay in the list and the rest are dropped.
        if (jsonObject.has("ids")) {
            try {
                JSONArray jsonArray = jsonObject.getJSONArray("ids");
                for (int i = 0; i < jsonArray.length(); i++) {
                    long longObj = jsonArray.getLong(i);
                    ids.add(longObj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A JSONException here likewise keeps the targets read so far and drops the rest.
        if (jsonObject.has("targets")) {
            try {
                JSONArray jsonArray = jsonObject.getJSONArray("targets");
                for (int i = 0; i < jsonArray.length(); i++) {
                    String targetObj = jsonArray.getString(i);
                    targets.add(targetObj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        text = jsonObject.optString("text", "");
        Notification.MessageType msgType = Notification.MessageType.NONE;
        // An absent type is read as 0; a number that no MessageType carries leaves NONE.
        final int typeNumber = jsonObject.optInt("type", 0);
        for (Notification.MessageType item: Notification.MessageType.values()) {
            if (typeNumber == item.code) {
                msgType = item;
                break;
            }
        }

        type = msgType;
        // For LINK messages text is replaced by "link=" plus the data field, discarding any "text"
        // value; with data "abc" the text becomes "link=abc".
        if (type == Notification.MessageType.LINK) {
            text = "link=" + jsonObject.optString("data", "");
        }
    }
}
