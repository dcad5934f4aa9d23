/*
 * Sends numbered commands to the cloud services and routes each answer back to the listener of the
 * command it answers. command() builds a Command stamped with the service nick and the current
 * channel. send() gives it the next request id, files it in pendingCommands and queues a 10-second
 * sweep on the main thread. onServiceMessage() matches an answer's id, removes the entry and runs
 * that command's handler on the main thread. Reply subclasses turn the answer text into a value,
 * and several also move the shared bot state, which setState broadcasts to stateListeners; the
 * items list of local uploads sits apart from this request flow.
 */
package cloud.dortavo;

import android.os.Handler;
import android.os.Looper;
import android.util.LongSparseArray;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.channel.model.MediaUploadItem;
import app.chat.AppContext;
import app.database.ChatDatabase;
import app.media.AppLog;

/**
 * Client of the cloud stream services (FILES, PLAYER, PLAYLISTS, RECORDER). Each command goes as
 * a private message over the engine to the service nick, in the text form Command.describe()
 * gives. The service answers with a private message "&lt;reqId&gt; OK [json]" or
 * "&lt;reqId&gt; ERROR &lt;message&gt;", which AppContext hands to onServiceMessage. Commands
 * without an answer time out (RefreshPendingTask).
 */
public class ApiClient {

    /** State of the playlist bot on the channel. */
    public enum Request {
        /**
         * Only setState changes the current value; it starts at stopped and falls back there on
         * STOP, on an unknown reported state, or through removeRequest.
         */
        CLS_STATE_BOT_STOPPED, CLS_STATE_BOT_PLAYING, CLS_STATE_BOT_PLAYING_PAUSED
    }

    public interface StateListener {
        void onStateChanged(Request state);
    }

    public interface TimeSource {
        long now();
    }

    public final AppContext appContext;
    /**
     * Bound to the main looper, so the timeout sweep and every answer callback run on the UI
     * thread, whatever thread called send or onServiceMessage.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Commands sent and not yet answered, keyed by request id; every read and write synchronizes
     * on this map itself.
     */
    public final LongSparseArray<Command> pendingCommands = new LongSparseArray<>();
    public final RefreshPendingTask refreshTask = new RefreshPendingTask(this);
    public final List<StateListener> stateListeners = new ArrayList<>();
    /** Local uploads not yet saved by the FILES service. */
    public final List<MediaUploadItem> items = new CopyOnWriteArrayList<>();
    public final TimeSource timeSource = new TimeSource() {
        @Override
        public long now() {
            return System.currentTimeMillis();
        }
    };
    /**
     * Refreshed by every getOrigin call and copied into each new command's label; empty when the
     * context has no channel id.
     */
    public String channel = "";
    /**
     * Last version reported by a GET answer; it keeps its old value when an answer has no version
     * key.
     */
    public long playlistVersion;
    public Request state = Request.CLS_STATE_BOT_STOPPED;
    /**
     * Starts at 1 and only grows, under the pendingCommands lock, so ids stay unique for the life
     * of this client.
     */
    public long nextRequestId = 1;

    public ApiClient(AppContext appContext) {
        this.appContext = appContext;
    }

    /** The service nick commands go to; the current channel is kept in channel. */
    public String getOrigin() {
        // command() depends on this side effect: it calls getOrigin before reading channel, so
        // each label is the channel at build time.
        channel = appContext.channelId != null ? appContext.channelId : "";
        // A stored nick setting takes over from the default service nick css.
        String nick = ChatDatabase.instance.getStringSetting("css_nick_key");
        return nick != null ? nick : "css";
    }

    public Request getState() {
        return state;
    }

    public boolean isState(Request request) {
        return state == request;
    }

    public void setState(Request newState) {
        // Assigned before notifying, so a listener that calls getState sees the new value.
        state = newState;
        synchronized (stateListeners) {
            // Listeners are called on a copy of the list, so one that removes itself inside
            // onStateChanged doesn't break the loop; they run on the caller's thread while the
            // lock is held.
            for (StateListener listener : new ArrayList<>(stateListeners)) {
                listener.onStateChanged(newState);
            }
        }
    }

    /** Drops a state that was asked for and not reached. */
    public void removeRequest(Request request) {
        // Resets only while the bot is still in the given state; for example,
        // removeRequest(PLAYING) while paused changes nothing.
        if (state == request) {
            setState(Request.CLS_STATE_BOT_STOPPED);
        }
    }

    public void removeStateListener(StateListener listener) {
        synchronized (stateListeners) {
            stateListeners.remove(listener);
        }
    }

    public void registerUpload(MediaUploadItem item) {
        // contains uses the item's equals, so registering the same upload twice keeps a single
        // entry.
        if (!items.contains(item)) {
            items.add(item);
        }
    }

    /** Drops the uploads that failed, so the next listing shows only live entries. */
    public void clearCache() {
        for (MediaUploadItem item : items) {
            if (item.state == MediaUploadItem.UploadState.UPLOAD_FAILED) {
                items.remove(item);
            }
        }
    }

    public void send(Command command) {
        synchronized (pendingCommands) {
            // The id is taken and the command filed in one locked step, before the text goes out,
            // so an answer that comes back at once already finds its entry.
            command.requestId = nextRequestId++;
            // command() already stamps the time; only commands built another way get their time
            // here.
            if (command.timestamp == 0) {
                command.timestamp = System.currentTimeMillis();
            }
            pendingCommands.put(command.requestId, command);
        }
        String text = command.describe();
        AppLog.log("CloudStreamController", "send: " + text);
        // With no engine nothing goes out, yet the command stays pending until the sweep times it
        // out.
        if (appContext.heartEngine != null) {
            appContext.heartEngine.engine.sendPrivateMessage(text.getBytes(StandardCharsets.UTF_8), command.origin, false);
        }
        // Removing first keeps a single sweep queued; each send moves it to 10 s after the latest
        // send.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 10000);
    }

    /** An answer from a service: "<reqId> OK [json]" or "<reqId> ERROR <message>". */
    public boolean onServiceMessage(String text) {
        // A limit of 3 keeps a JSON payload with spaces whole: 7 OK {"a": 1} splits into 7, OK and
        // {"a": 1}.
        String[] parts = text.trim().split(" ", 3);
        // A false return tells the caller the text is not a service answer: a single word, a
        // non-numeric id, or an id that is not pending.
        if (parts.length < 2) {
            return false;
        }
        long requestId;
        try {
            requestId = Long.parseLong(parts[0]);
        } catch (NumberFormatException e) {
            return false;
        }
        Command command;
        synchronized (pendingCommands) {
            command = pendingCommands.get(requestId);
            if (command == null) {
                return false;
            }
            // Removed inside the lock, so a repeated answer with the same id finds nothing and
            // returns false.
            pendingCommands.remove(requestId);
        }
        final Command request = command;
        final String payload = parts.length > 2 ? parts[2] : "";
        // Any second word other than OK, in any letter case, takes the error path, with the rest
        // of the text as the message.
        final boolean ok = "OK".equalsIgnoreCase(parts[1]);
        // the listeners update screens: they run on the main thread
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    request.handler.onResponse(request, payload);
                } else {
                    CommandResponse response = new CommandResponse();
                    response.message = payload;
                    // an answer of the service, as TimeoutResult is one of the sweep (success set)
                    response.success = true;
                    request.handler.onError(request, response);
                }
            }
        });
        return true;
    }

    /**
     * Builds a command but doesn't send it; callers add params with putParam and then call send.
     */
    public Command command(ServiceType target, CommandType type, CommandHandler handler) {
        Command command = new Command();
        command.timestamp = System.currentTimeMillis();
        command.origin = getOrigin();
        command.target = target;
        command.type = type;
        command.label = channel;
        command.handler = handler;
        return command;
    }

    /** Player control (STOP, NEXT, PREV, RESUME, PAUSE); the answer carries no value. */
    public void sendCommand(final CommandType type, ResponseListener listener) {
        send(command(ServiceType.PLAYER, type, new Reply(listener) {
            @Override
            public Object parse(String message) {
                // Only STOP, PAUSE and RESUME move the state, and only once the service answers
                // OK; NEXT and PREV leave it unchanged.
                if (type == CommandType.STOP) {
                    setState(Request.CLS_STATE_BOT_STOPPED);
                } else if (type == CommandType.PAUSE) {
                    setState(Request.CLS_STATE_BOT_PLAYING_PAUSED);
                } else if (type == CommandType.RESUME) {
                    setState(Request.CLS_STATE_BOT_PLAYING);
                }
                return null;
            }
        }));
    }

    public void play(boolean shuffle, ResponseListener listener) {
        Command command = command(ServiceType.PLAYER, CommandType.PLAY, new Reply(listener) {
            @Override
            public Object parse(String message) {
                setState(Request.CLS_STATE_BOT_PLAYING);
                return null;
            }
        });
        // The state turns to playing only on an OK answer, not when the request goes out.
        command.putParam("shuffle", shuffle);
        send(command);
    }

    /** Asks the player's state: {"state": "stopped|playing|paused", "version": n, "count": n}. */
    public void requestState(ResponseListener listener) {
        send(command(ServiceType.PLAYER, CommandType.GET, new Reply(listener) {
            @Override
            public Object parse(String message) throws Exception {
                JSONObject json = new JSONObject(message);
                playlistVersion = json.optLong("version", playlistVersion);
                String value = json.optString("state");
                // Any state value besides playing or paused, a missing one included, counts as
                // stopped.
                setState("playing".equals(value) ? Request.CLS_STATE_BOT_PLAYING
                        : "paused".equals(value) ? Request.CLS_STATE_BOT_PLAYING_PAUSED
                        : Request.CLS_STATE_BOT_STOPPED);
                // A missing count becomes 0, as optInt defaults to it.
                return new Options(null, null, json.optInt("count"), false);
            }
        }));
    }

    public void removeFile(String id, ResponseListener listener) {
        fileCommand(ServiceType.PLAYLISTS, CommandType.RMFILE, id, listener);
    }

    /** The library row's selected mark (btn_selected) was clicked: the file leaves the playlist. */
    public void selectItem(String id, ResponseListener listener) {
        // Sends the same PLAYLISTS RMFILE command as removeFile.
        fileCommand(ServiceType.PLAYLISTS, CommandType.RMFILE, id, listener);
    }

    /** The library row's unselected mark (btn_unselected) was clicked: the file joins the playlist. */
    public void unselectItem(String id, ResponseListener listener) {
        fileCommand(ServiceType.PLAYLISTS, CommandType.ADDFILE, id, listener);
    }

    public void deleteMedia(String id, ResponseListener listener) {
        fileCommand(ServiceType.FILES, CommandType.DELETE, id, listener);
    }

    public void renameFile(String id, String name, String description, ResponseListener listener) {
        Command command = command(ServiceType.FILES, CommandType.SET, new Reply(listener));
        command.putParam("id", id);
        command.putParam("name", name);
        // The description param is added only when it is non-null.
        if (description != null) {
            command.putParam("description", description);
        }
        send(command);
    }

    /** Adds a file (a saved recording) to the playlist; the answer describes the added file. */
    public void requestMediaUpload(String id, ResponseListener listener) {
        Command command = command(ServiceType.PLAYLISTS, CommandType.ADDFILE, new Reply(listener) {
            @Override
            public Object parse(String message) throws Exception {
                // A malformed answer makes JSONObject throw, and Reply.onResponse turns that into
                // an onError for the listener.
                return item(new JSONObject(message));
            }
        });
        command.putParam("id", id);
        send(command);
    }

    /** The channel's recording (START, PAUSE, RESUME, STOP); STOP answers the recording's file id. */
    public void recorderCommand(CommandType type, ResponseListener listener) {
        send(command(ServiceType.RECORDER, type, new Reply(listener) {
            @Override
            public Object parse(String message) {
                // An empty answer gives a null value; otherwise the listener gets the raw text,
                // such as the file id after STOP.
                return message.isEmpty() ? null : message;
            }
        }));
    }

    /** Saves a server-side recording under a title. */
    public void saveRecording(String id, String title, long duration, ResponseListener listener) {
        Command command = command(ServiceType.RECORDER, CommandType.SET, new Reply(listener));
        command.putParam("id", id);
        command.putParam("title", title);
        command.putParam("duration", duration);
        send(command);
    }

    public void fileCommand(ServiceType target, CommandType type, String id, ResponseListener listener) {
        Command command = command(target, type, new Reply(listener));
        command.putParam("id", id);
        send(command);
    }

    /** A file entry of an answer: {"id", "name", "order", "duration"}. */
    public static MediaUploadItem item(JSONObject json) {
        MediaUploadItem item = new MediaUploadItem();
        // Missing keys give empty strings and zeros; the id fills both title and path, and the
        // name fills both name and displayName.
        item.title = json.optString("id");
        item.path = item.title;
        item.name = json.optString("name");
        item.displayName = item.name;
        item.order = json.optInt("order");
        item.sizeBytes = item.order;
        item.duration = json.optInt("duration");
        item.state = MediaUploadItem.UploadState.CLS_SAVED;
        return item;
    }

    public static List<MediaUploadItem> items(JSONArray array) {
        List<MediaUploadItem> list = new ArrayList<>();
        // A null array gives an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(item(array.optJSONObject(i)));
        }
        return list;
    }

    /** Hands an answer to a listener: parse gives the value (none by default). */
    public static class Reply extends CommandHandler {
        public final ResponseListener listener;

        public Reply(ResponseListener listener) {
            this.listener = listener;
        }

        /**
         * Subclasses override this to decode the answer and update client state; anything it
         * throws reaches the listener as an error rather than a success.
         */
        public Object parse(String message) throws Exception {
            return null;
        }

        @Override
        public void onResponse(Command request, String message) {
            Object value;
            try {
                value = parse(message);
            } catch (Exception e) {
                CommandResponse response = new CommandResponse();
                // String.valueOf turns an exception that has no message into the text null instead
                // of failing.
                response.message = String.valueOf(e.getMessage());
                listener.onError(response);
                return;
            }
            listener.onSuccess(value);
        }

        @Override
        public void onError(Command request, CommandResponse result) {
            listener.onError(result);
        }

        @Override
        public void onTimeout() {
            listener.onError(new TimeoutResult());
        }
    }
}
