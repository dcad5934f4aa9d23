// Stand-in for the service bot "css" on the realtime server (see the class comment below).
package stubs.services;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the cloud stream service bot of the realtime server (the nick "css" the app's
 * cloud.dortavo.ApiClient writes to), which can't be had here. It is not part of the app's main code.
 *
 * <p>Put it on the engine stand-in with {@code EngineStub.setServiceBot("css", new StreamServicesStandIn())}.
 * It reads the commands as the app writes them, {@code SERVICE TYPE reqId label [state] [:k=v k="v" ...]},
 * and answers {@code "reqId OK [json]"} or {@code "reqId ERROR message"}, computed from its state: the
 * media library (files with id, name, duration), the playlist (file ids with an order value and a version
 * that every change raises) and the player (stopped, playing, paused; the current file).
 * <ul>
 * <li>FILES LIST: [{id, name, duration, order, added}]; FILES CREATE :id name duration (an uploaded file joins
 *     the library); FILES SET :id name [description]; FILES DELETE :id</li>
 * <li>PLAYLISTS LISTFILES: {version, files [{id, name, order, duration}]} in order; ADDFILE :id (the added
 *     entry); RMFILE :id; SETFILE :id version order (the moved entry; "version conflict" when the version is
 *     not the current one)</li>
 * <li>PLAYER GET: {state, version, count, current}; PLAY [:shuffle]; PAUSE; RESUME; STOP; NEXT; PREV</li>
 * <li>RECORDER START, PAUSE, RESUME (the channel's recording: stopped, recording, paused); STOP: the recording
 *     becomes a library file named by its id, which the answer carries; RECORDER SET :id title duration: the
 *     recording's file gets its title and duration</li>
 * </ul>
 * Tests may seed the library with {@link #addFile} (as the upload route would) and read {@link #playlist()},
 * {@link #state()} and {@link #commands()}.
 */
public final class StreamServicesStandIn implements BiFunction<String, String, String> {

    private static final Pattern PARAM = Pattern.compile("(\\w+)=(\"([^\"]*)\"|\\S+)");

    private final Map<String, String[]> files = new LinkedHashMap<>();
    private final Map<String, Long> playlist = new LinkedHashMap<>();
    private final List<String> commands = new ArrayList<>();
    private long version = 1;
    private String state = "stopped";
    private int current = -1;
    private String recorder = "stopped";
    private int recordings;

    /** Puts a file into the library: id, name, duration in seconds. */
    public synchronized void addFile(String id, String name, int duration) {
        files.put(id, new String[]{name, String.valueOf(duration)});
    }

    /** The playlist's file ids in order. */
    public synchronized List<String> playlist() {
        return ordered();
    }

    public synchronized String state() {
        return state;
    }

    public synchronized List<String> commands() {
        return new ArrayList<>(commands);
    }

    @Override
    public synchronized String apply(String sender, String text) {
        commands.add(text);
        int colon = text.indexOf(" :");
        String head = colon < 0 ? text : text.substring(0, colon);
        Map<String, String> params = new LinkedHashMap<>();
        if (colon >= 0) {
            Matcher m = PARAM.matcher(text.substring(colon + 2));
            while (m.find()) params.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
        }
        String[] words = head.trim().split(" +");
        if (words.length < 3) return null;
        String reqId = words[2];
        try {
            Object result = run(words[0], words[1], params);
            return reqId + " OK" + (result == null ? "" : " " + result);
        } catch (IllegalStateException e) {
            return reqId + " ERROR " + e.getMessage();
        } catch (JSONException e) {
            return reqId + " ERROR " + e.getMessage();
        }
    }

    private Object run(String service, String type, Map<String, String> p) throws JSONException {
        switch (service + " " + type) {
            case "FILES LIST": {
                JSONArray a = new JSONArray();
                for (String id : files.keySet()) {
                    JSONObject o = file(id);
                    o.put("added", playlist.containsKey(id));
                    a.put(o);
                }
                return a;
            }
            case "FILES CREATE":
                if (p.get("id") == null || files.containsKey(p.get("id"))) throw new IllegalStateException("bad file id");
                files.put(p.get("id"), new String[]{p.containsKey("name") ? p.get("name") : p.get("id"),
                        p.containsKey("duration") ? p.get("duration") : "0"});
                return null;
            case "FILES SET":
                need(p, "id")[0] = p.containsKey("name") ? p.get("name") : files.get(p.get("id"))[0];
                return null;
            case "FILES DELETE":
                need(p, "id");
                files.remove(p.get("id"));
                if (playlist.remove(p.get("id")) != null) version++;
                return null;
            case "PLAYLISTS LISTFILES": {
                JSONArray a = new JSONArray();
                for (String id : ordered()) a.put(file(id));
                return new JSONObject().put("version", version).put("files", a);
            }
            case "PLAYLISTS ADDFILE": {
                need(p, "id");
                if (!playlist.containsKey(p.get("id"))) {
                    long max = 0;
                    for (long o : playlist.values()) max = Math.max(max, o);
                    playlist.put(p.get("id"), max + 1);
                    version++;
                }
                return file(p.get("id"));
            }
            case "PLAYLISTS RMFILE":
                if (playlist.remove(p.get("id")) == null) throw new IllegalStateException("not in playlist");
                version++;
                return null;
            case "PLAYLISTS SETFILE": {
                if (!playlist.containsKey(p.get("id"))) throw new IllegalStateException("not in playlist");
                if (!String.valueOf(version).equals(p.get("version"))) throw new IllegalStateException("version conflict");
                playlist.put(p.get("id"), Long.parseLong(p.get("order")));
                version++;
                return file(p.get("id"));
            }
            case "PLAYER GET":
                return new JSONObject().put("state", state).put("version", version).put("count", playlist.size())
                        .put("current", current < 0 ? JSONObject.NULL : ordered().get(current));
            case "PLAYER PLAY":
                if (playlist.isEmpty()) throw new IllegalStateException("empty playlist");
                state = "playing";
                current = "true".equals(p.get("shuffle")) ? (int) (System.nanoTime() % playlist.size()) : 0;
                return null;
            case "PLAYER PAUSE":
                if (!"playing".equals(state)) throw new IllegalStateException("not playing");
                state = "paused";
                return null;
            case "PLAYER RESUME":
                if (!"paused".equals(state)) throw new IllegalStateException("not paused");
                state = "playing";
                return null;
            case "PLAYER STOP":
                state = "stopped";
                current = -1;
                return null;
            case "PLAYER NEXT":
            case "PLAYER PREV": {
                if (!"playing".equals(state)) throw new IllegalStateException("not playing");
                int next = current + ("PREV".equals(type) ? -1 : 1);
                if (next < 0 || next >= playlist.size()) throw new IllegalStateException("no such file");
                current = next;
                return null;
            }
            case "RECORDER START":
                if (!"stopped".equals(recorder)) throw new IllegalStateException("already recording");
                recorder = "recording";
                return null;
            case "RECORDER PAUSE":
                if (!"recording".equals(recorder)) throw new IllegalStateException("not recording");
                recorder = "paused";
                return null;
            case "RECORDER RESUME":
                if (!"paused".equals(recorder)) throw new IllegalStateException("not paused");
                recorder = "recording";
                return null;
            case "RECORDER STOP": {
                if ("stopped".equals(recorder)) throw new IllegalStateException("not recording");
                recorder = "stopped";
                String id = "rec" + (++recordings);
                files.put(id, new String[]{id, "0"});
                return id;
            }
            case "RECORDER SET":
                need(p, "id");
                files.put(p.get("id"), new String[]{p.containsKey("title") ? p.get("title") : p.get("id"),
                        p.containsKey("duration") ? p.get("duration") : "0"});
                return null;
            default:
                throw new IllegalStateException("unknown command");
        }
    }

    private String[] need(Map<String, String> p, String key) {
        String[] f = p.get(key) == null ? null : files.get(p.get(key));
        if (f == null) throw new IllegalStateException("no such file");
        return f;
    }

    private JSONObject file(String id) throws JSONException {
        String[] f = files.get(id);
        if (f == null) throw new IllegalStateException("no such file");
        Long order = playlist.get(id);
        return new JSONObject().put("id", id).put("name", f[0]).put("duration", Integer.parseInt(f[1]))
                .put("order", order == null ? 0 : order);
    }

    private List<String> ordered() {
        List<String> ids = new ArrayList<>(playlist.keySet());
        Collections.sort(ids, (a, b) -> Long.compare(playlist.get(a), playlist.get(b)));
        return ids;
    }
}
