// Stand-in for the app's backend (the REST "MAS" API, its quiz/poll, wallet ledger, analytics ingestion,
// static content and WebChat servers), which can't be had here. It is not part of the app: tests and the
// README's start command run it on a loopback port it picks and point the app at it through the app's own
// settings (ChatDatabase "server_type_key" non-zero, "mas_server", "quiz_server", "content_server_key" =
// baseUrl()). It keeps real in-memory state (registrations and the codes it "sent", devices, users, follows,
// blocks, privacy rules, messages, files, groups, channels, rooms, push tokens and topics, quiz/poll sessions,
// ledger accounts, analytics facts) and computes every reply from what was sent to it before. Replies use the
// app's {"header": {...}, "body": ...} envelope; MAS errors are a JSON array of {field, cause, value}, quiz,
// poll and ledger errors are {"header": {...}, "errors": [{field, cause, value}]}.
// Pointing the app at it: ChatDatabase settings server_type_key = 1, mas_server = quiz_server =
// content_server_key = baseUrl(); analytics_server = ingestUrl() with analytics_key = a key given to
// setAnalyticsConfig; sip_server / irm_server_port_key belong to the engine stand-in.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

public final class BackendStandIn {

    // ------------------------------------------------------------------------------------------------
    // state
    // ------------------------------------------------------------------------------------------------

    static final class Registration {
        String id, phone, provider, code;
        long createdAt;
        int attempts;
        boolean confirmed;
    }

    static final class Device {
        String id, password, phone, user; // user = lower-case nick, null until a nick is set
        String pushToken, snsToken, thirdPartyId;
        String glassOf; // the device that opened this glass session (POST /device/{id}/glass), else null
        Integer mcc, mnc;
        final Set<String> topics = new LinkedHashSet<>();
        final List<Message> pending = new ArrayList<>();
        long createdAt;
    }

    static final class User {
        String nick, name, email, phone, password, avatarId, gender, language, inviter, role = "user";
        long birth, awaySince;
        int lifes, likes, dislikes;
        JsonArray location;
        JsonArray privacy = new JsonArray();
        final Set<String> following = new LinkedHashSet<>();
        final Set<String> blocked = new LinkedHashSet<>();
        final Map<String, Long> relationChanged = new HashMap<>(); // other user -> when a follow or block between them last changed
    }

    static final class Message {
        long seq, ts, reqId;
        String type, source, sourceDevice, target, group, channel;
        JsonObject sent;
        FileRec file;
        final Set<String> recipients = new LinkedHashSet<>();
        final Map<String, String> receipts = new LinkedHashMap<>();
    }

    static final class FileRec {
        String id, name, mime, owner, urlToken;
        byte[] data;
        boolean permanent, avatar, recorded;
        long duration, createdAt, expiresAt;
    }

    static final class Member {
        String nick;
        boolean owner, admin, mute;
    }

    static final class Group {
        String id, name, avatarId, inviteToken;
        boolean broadcast, followers;
        final Map<String, Member> members = new LinkedHashMap<>();
    }

    static final class Channel {
        String id, owner, avatarId, featuredFileId;
        // the channel list's data: name as first given, numeric id, title, topic, description, tags,
        // category; listed once the realtime server's list has it (addChannel, its history, a share)
        String name, title, topic = "", description = "", category = "";
        final List<String> tags = new ArrayList<>();
        int num;
        boolean listed, featured;
        long createdAt, updatedAt;
        final Map<String, Long> seenBy = new LinkedHashMap<>(); // user -> last time they used the channel
        final Set<String> admins = new LinkedHashSet<>();
        JsonObject actionBanner;
        JsonArray welcomeMessages;
        JsonObject event;
        final Map<String, Long> activity = new LinkedHashMap<>();
        final List<JsonObject> reports = new ArrayList<>();
        final List<JsonObject> history = new ArrayList<>();
        long seq; // the last sequence of its public chat, shared by the history and the realtime server's lines
    }

    static final class QuizDef {
        int id;
        String reward = "";
        final Map<Integer, Integer> correct = new LinkedHashMap<>();
        final Set<Integer> closed = new LinkedHashSet<>();
    }

    static final class QuizSession {
        String skey, device, user;
        int quizId;
        boolean playing = true, usedLifes;
        int lastQuestion = -1, lastOption = -1;
        final Map<Integer, Integer> answers = new LinkedHashMap<>();
    }

    static final class PollDef {
        int id, matchesMax;
        boolean requiresLocation;
        long expiresAt;
    }

    static final class PollSession {
        String skey, device, user, gender;
        int pollId;
        Integer age;
        JsonArray location;
        int lastQuestion = -1, lastOption = -1;
        final Map<Integer, Integer> answers = new LinkedHashMap<>();
        final List<String> likes = new ArrayList<>();
        final List<String> dislikes = new ArrayList<>();
    }

    static final class LedgerAccount {
        String id;
        final List<JsonObject> movements = new ArrayList<>();
        final List<JsonObject> orders = new ArrayList<>();
        final List<JsonObject> documents = new ArrayList<>();
    }

    /** One push the stand-in sent (or would have sent) to a device. */
    public static final class Push {
        public final String deviceId, token;
        public final Map<String, String> data;

        Push(String deviceId, String token, Map<String, String> data) {
            this.deviceId = deviceId;
            this.token = token;
            this.data = Collections.unmodifiableMap(data);
        }

        @Override
        public String toString() {
            return "Push{" + deviceId + ", " + data + "}";
        }
    }

    /** One SMS or voice call the stand-in "sent" with a registration code, as a gateway would deliver it. */
    public static final class Sms {
        public final String phone, code, provider, registrationId;

        Sms(String phone, String code, String provider, String registrationId) {
            this.phone = phone;
            this.code = code;
            this.provider = provider;
            this.registrationId = registrationId;
        }

        @Override
        public String toString() {
            return "Sms{" + phone + ", " + code + ", " + provider + "}";
        }
    }

    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;
    private String baseUrl;
    private volatile PushGateway pushGateway;

    private long backoffMillis = 30_000L;
    private long codeTtlMillis = 10 * 60_000L;
    private long fileTtlMillis = 7L * 24 * 3600_000L;
    private long seqCounter = 0;
    private long idCounter = 0;
    private long regCounter = 100_000 + new SecureRandom().nextInt(900_000);
    private int channelCounter = 0;
    private int channelPageSize = 200;
    /** Categories kept off the channels tab's category bar (hideCategory): only the filter screen lists them. */
    private final Set<String> hiddenCategories = new LinkedHashSet<>();

    private final Map<String, Registration> registrations = new LinkedHashMap<>();
    private final List<Sms> smsOutbox = new ArrayList<>();
    private final Set<String> optedOutPrefixes = new LinkedHashSet<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String[]> thirdParty = new LinkedHashMap<>(); // id -> {password, user}
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, FileRec> files = new LinkedHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, Channel> channels = new LinkedHashMap<>();
    private final List<JsonObject> roomMessages = new ArrayList<>();
    // the rooms (classes) of GET /device/{id}/room: name -> {name, topic, open, oper[]}; the realtime
    // servers they are on ("host:port[:lastPort]") and the rooms' limits, as the room service gives them
    private final Map<String, JsonObject> rooms = new LinkedHashMap<>();
    private final List<String> roomServers = new ArrayList<>();
    private JsonObject roomConfig = new JsonObject();
    private final Map<String, JsonObject> sponsors = new LinkedHashMap<>();
    private final Map<Integer, QuizDef> quizzes = new LinkedHashMap<>();
    private final Map<String, QuizSession> quizSessions = new LinkedHashMap<>();
    private final Map<Integer, PollDef> polls = new LinkedHashMap<>();
    private final Map<String, PollSession> pollSessions = new LinkedHashMap<>();
    private final Map<String, JsonObject> seasons = new LinkedHashMap<>();
    private final Map<String, LedgerAccount> ledger = new LinkedHashMap<>();
    private final Map<String, JsonObject> ledgerFiles = new LinkedHashMap<>();
    private final Map<String, JsonObject> analyticsConfigs = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> analyticsFacts = new LinkedHashMap<>();
    private final Map<String, String[]> webChatSessions = new LinkedHashMap<>(); // code -> {deviceId, webSocket}
    private final List<JsonObject> webChatCommands = new ArrayList<>();
    private final List<Push> pushes = new ArrayList<>();
    private final List<JsonObject> requestLog = new ArrayList<>();

    // ------------------------------------------------------------------------------------------------
    // API for tests: start / stop / address
    // ------------------------------------------------------------------------------------------------

    /** Starts a new stand-in on 127.0.0.1 on a free port it picks. */
    public static BackendStandIn start() {
        BackendStandIn s = new BackendStandIn();
        try {
            s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind the backend stand-in", e);
        }
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.server.start();
        s.baseUrl = "http://127.0.0.1:" + s.server.getAddress().getPort();
        tv.ip.myheart.stub.EngineStub.setChannelHistory(s::channelLine);
        return s;
    }

    /** Runs the stand-in on its own (prints its base URL) until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        BackendStandIn s = start();
        System.out.println("backend stand-in: " + s.baseUrl());
        Thread.currentThread().join();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        tv.ip.myheart.stub.EngineStub.setChannelHistory(null);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** MAS, quiz/poll, wallet and static base URL: "http://127.0.0.1:PORT" (no trailing slash). */
    public String baseUrl() {
        return baseUrl;
    }

    /** Base URL for the analytics client (Retrofit needs the trailing slash): baseUrl() + "/ingest/". */
    public String ingestUrl() {
        return baseUrl + "/ingest/";
    }

    /** The WebChat server URL to hand to the app (the "webserver" of a WebChat push). */
    public String webChatUrl() {
        return baseUrl + "/webchat";
    }

    public void setPushGateway(PushGateway gateway) {
        this.pushGateway = gateway;
    }

    // ------------------------------------------------------------------------------------------------
    // API for tests: read access to state
    // ------------------------------------------------------------------------------------------------

    /** The last code the stand-in "sent" (by SMS or call) to this phone, or null. Digits are compared. */
    public synchronized String lastCodeSentTo(String phone) {
        String want = digits(phone);
        for (int i = smsOutbox.size() - 1; i >= 0; i--) {
            if (digits(smsOutbox.get(i).phone).equals(want)) return smsOutbox.get(i).code;
        }
        return null;
    }

    public synchronized List<Sms> smsOutbox() {
        return new ArrayList<>(smsOutbox);
    }

    /** Every request received, in order: {method, path, query, headers{...}, body}. */
    public synchronized List<JsonObject> requests() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : requestLog) out.add(o.deepCopy());
        return out;
    }

    public synchronized List<Push> pushes() {
        return new ArrayList<>(pushes);
    }

    public synchronized List<String> deviceIdsOf(String nick) {
        List<String> out = new ArrayList<>();
        for (Device d : devices.values()) if (key(nick).equals(d.user)) out.add(d.id);
        return out;
    }

    /** The user's profile as this server holds it (null if unknown). */
    public synchronized JsonObject user(String nick) {
        User u = users.get(key(nick));
        if (u == null) return null;
        JsonObject o = userJson(u, null, true);
        put(o, "email", u.email);
        put(o, "phone", u.phone);
        put(o, "birth", u.birth);
        put(o, "gender", u.gender);
        put(o, "language", u.language);
        put(o, "has_password", u.password != null);
        o.addProperty("lifes", u.lifes);
        o.add("privacy", u.privacy.deepCopy());
        JsonArray f = new JsonArray();
        for (String s : u.following) f.add(s);
        o.add("following_list", f);
        JsonArray b = new JsonArray();
        for (String s : u.blocked) b.add(s);
        o.add("blocked_list", b);
        return o;
    }

    /** Every message (chat, call, share, cancel) the server accepted, in order, as delivered to recipients. */
    public synchronized List<JsonObject> messages() {
        List<JsonObject> out = new ArrayList<>();
        for (Message m : messages) {
            JsonObject o = messageJson(m);
            JsonArray rec = new JsonArray();
            for (String r : m.recipients) rec.add(r);
            o.add("recipients", rec);
            JsonObject receipts = new JsonObject();
            for (Map.Entry<String, String> e : m.receipts.entrySet()) receipts.addProperty(e.getKey(), e.getValue());
            o.add("receipts", receipts);
            out.add(o);
        }
        return out;
    }

    /** Messages delivered to this user. */
    public synchronized List<JsonObject> messagesReceivedBy(String nick) {
        List<JsonObject> out = new ArrayList<>();
        for (Message m : messages) if (m.recipients.contains(key(nick))) out.add(messageJson(m));
        return out;
    }

    /** Messages this user sent. */
    public synchronized List<JsonObject> messagesSentBy(String nick) {
        List<JsonObject> out = new ArrayList<>();
        for (Message m : messages) if (key(nick).equals(key(m.source))) out.add(messageJson(m));
        return out;
    }

    /** Messages waiting on a device (not yet confirmed with DELETE /device/{id}/message/). */
    public synchronized List<JsonObject> pendingFor(String deviceId) {
        Device d = devices.get(deviceId);
        List<JsonObject> out = new ArrayList<>();
        if (d != null) for (Message m : d.pending) out.add(messageJson(m));
        return out;
    }

    public synchronized JsonObject group(String groupId) {
        Group g = groups.get(groupId);
        return g == null ? null : groupJson(g, null, true);
    }

    /** Groups the user is a member of (ids). */
    public synchronized List<String> groupsOf(String nick) {
        List<String> out = new ArrayList<>();
        for (Group g : groups.values()) if (g.members.containsKey(key(nick))) out.add(g.id);
        return out;
    }

    public synchronized JsonObject channel(String name) {
        Channel c = channels.get(key(name));
        if (c == null) return null;
        JsonObject o = channelJson(c, true);
        JsonArray reps = new JsonArray();
        for (JsonObject r : c.reports) reps.add(r.deepCopy());
        o.add("reports", reps);
        JsonObject act = new JsonObject();
        for (Map.Entry<String, Long> e : c.activity.entrySet()) act.addProperty(e.getKey(), e.getValue());
        o.add("activity", act);
        return o;
    }

    public synchronized List<JsonObject> roomMessages() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : roomMessages) out.add(o.deepCopy());
        return out;
    }

    public synchronized List<String> snsTopicsOf(String deviceId) {
        Device d = devices.get(deviceId);
        return d == null ? Collections.emptyList() : new ArrayList<>(d.topics);
    }

    public synchronized String pushTokenOf(String deviceId) {
        Device d = devices.get(deviceId);
        return d == null ? null : d.pushToken;
    }

    public synchronized JsonObject file(String fileId) {
        FileRec f = files.get(fileId);
        return f == null ? null : fileJson(f);
    }

    public synchronized byte[] fileBytes(String fileId) {
        FileRec f = files.get(fileId);
        return f == null ? null : f.data.clone();
    }

    /** The quiz session of this user for the quiz: {skey, playing, used_lifes, answers{q: option}} or null. */
    public synchronized JsonObject quizSession(String nick, int quizId) {
        for (QuizSession s : quizSessions.values()) {
            if (s.quizId == quizId && key(nick).equals(s.user)) {
                JsonObject o = quizSessionJson(s);
                JsonObject a = new JsonObject();
                for (Map.Entry<Integer, Integer> e : s.answers.entrySet()) a.addProperty(String.valueOf(e.getKey()), e.getValue());
                o.add("answers", a);
                return o;
            }
        }
        return null;
    }

    public synchronized JsonObject pollSession(String nick, int pollId) {
        for (PollSession s : pollSessions.values()) {
            if (s.pollId == pollId && key(nick).equals(s.user)) {
                JsonObject o = pollSessionJson(s);
                JsonObject a = new JsonObject();
                for (Map.Entry<Integer, Integer> e : s.answers.entrySet()) a.addProperty(String.valueOf(e.getKey()), e.getValue());
                o.add("answers", a);
                return o;
            }
        }
        return null;
    }

    public synchronized JsonObject ledgerAccount(String accountId) {
        LedgerAccount a = ledger.get(accountId);
        return a == null ? null : ledgerJson(a);
    }

    /** Fact lines (parsed NDJSON) uploaded with this API key. */
    public synchronized List<JsonObject> factsReceived(String apiKey) {
        List<JsonObject> out = new ArrayList<>();
        List<JsonObject> l = analyticsFacts.get(apiKey);
        if (l != null) for (JsonObject o : l) out.add(o.deepCopy());
        return out;
    }

    public synchronized List<JsonObject> webChatCommands() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : webChatCommands) out.add(o.deepCopy());
        return out;
    }

    // ------------------------------------------------------------------------------------------------
    // API for tests: things other parties do (other users, the realtime server, an operator)
    // ------------------------------------------------------------------------------------------------

    /**
     * Registers another user the way the app does (phone code, confirm, nick), for use as a peer.
     * Returns {deviceId, devicePassword}.
     */
    public synchronized String[] registerUser(String phone, String nick, String name) {
        if (users.containsKey(key(nick))) throw new IllegalArgumentException("nick taken: " + nick);
        Device d = newDevice(phone);
        User u = newUser(nick, phone);
        u.name = name;
        d.user = u.nick.toLowerCase(Locale.ROOT);
        return new String[]{d.id, d.password};
    }

    /**
     * Makes an existing user send a chat message as POST /device/{id}/message would (same checks,
     * delivery and pushes). Returns the reply body.
     */
    public synchronized JsonObject sendAs(String nick, JsonObject message) {
        List<String> ids = deviceIdsOf(nick);
        if (ids.isEmpty()) throw new IllegalArgumentException("no device for " + nick);
        Device d = devices.get(ids.get(0));
        return postMessage(d, message.deepCopy(), nextSeq()).getAsJsonObject();
    }

    public synchronized void follow(String nick, String other) {
        User u = users.get(key(nick));
        if (u == null || !users.containsKey(key(other))) throw new IllegalArgumentException("unknown user");
        u.following.add(key(other));
        related(u, users.get(key(other)));
    }

    public synchronized void setLifes(String nick, int lifes) {
        User u = users.get(key(nick));
        if (u == null) throw new IllegalArgumentException("unknown user " + nick);
        u.lifes = lifes;
    }

    public synchronized void setRole(String nick, String role) {
        User u = users.get(key(nick));
        if (u == null) throw new IllegalArgumentException("unknown user " + nick);
        u.role = role;
    }

    /** Creates (or updates) a channel record with its owner (the realtime server's channel list has it). */
    public synchronized void addChannel(String name, String ownerNick) {
        Channel c = channelFor(name);
        c.owner = ownerNick == null ? null : key(ownerNick);
        c.listed = true;
    }

    /**
     * Creates (or updates) a channel with its owner and the data its channel list entry shows:
     * profile {title, topic, description, tags (text "a,b" or array), category, featured (bool)}, and the
     * event its owner saved, event {title, description, time}.
     */
    public synchronized void addChannel(String name, String ownerNick, JsonObject profile) {
        addChannel(name, ownerNick);
        setChannelProfile(name, profile);
    }

    /** Changes a channel's list data (the fields of addChannel's profile that are present). */
    public synchronized void setChannelProfile(String name, JsonObject profile) {
        Channel c = channelFor(name);
        c.listed = true;
        if (profile == null) return;
        if (profile.has("title")) c.title = str(profile, "title") == null ? c.name : str(profile, "title");
        if (profile.has("topic")) c.topic = str(profile, "topic") == null ? "" : str(profile, "topic");
        if (profile.has("description")) c.description = str(profile, "description") == null ? "" : str(profile, "description");
        if (profile.has("category")) c.category = str(profile, "category") == null ? "" : str(profile, "category").trim();
        if (profile.has("featured")) c.featured = bool(profile, "featured");
        if (profile.has("event")) c.event = profile.getAsJsonObject("event").deepCopy();
        if (profile.has("tags")) {
            c.tags.clear();
            JsonElement t = profile.get("tags");
            if (t.isJsonArray()) {
                for (JsonElement e : t.getAsJsonArray()) if (e.isJsonPrimitive() && !e.getAsString().trim().isEmpty()) c.tags.add(e.getAsString().trim());
            } else if (t.isJsonPrimitive()) {
                for (String x : t.getAsString().split(",")) if (!x.trim().isEmpty()) c.tags.add(x.trim());
            }
        }
        c.updatedAt = System.currentTimeMillis();
    }

    /** Stores a channel's avatar (featured = false) or featured image (true), served under /avatars/channel/... and /featured/channel/.... */
    public synchronized void setChannelImage(String name, byte[] jpeg, boolean featured) {
        Channel c = channelFor(name);
        Multipart.Part p = new Multipart.Part();
        p.name = "file";
        p.filename = (featured ? "featured-" : "avatar-") + c.id + ".jpeg";
        p.contentType = "image/jpeg";
        p.data = jpeg.clone();
        FileRec f = storeFile(c.owner, p, true);
        if (featured) c.featuredFileId = f.id;
        else c.avatarId = f.id;
        c.updatedAt = System.currentTimeMillis();
    }

    /** Channels per page of GET /device/{id}/channel (the app's listPageSize, 200, by default). */
    /** Adds a room (class) to the room list, open, with its operators' nicks. */
    public synchronized void addRoom(String name, String topic, String... operators) {
        JsonObject room = new JsonObject();
        room.addProperty("name", name);
        room.addProperty("topic", topic);
        room.addProperty("open", true);
        JsonArray oper = new JsonArray();
        for (String o : operators) oper.add(o);
        room.add("oper", oper);
        rooms.put(name, room);
    }

    /** The realtime servers of the rooms ("host:port[:lastPort]") and their limits {msg_per_day, attachment_disabled, tx_duration, msg_delay, tx_interval}. */
    public synchronized void setRoomService(List<String> servers, JsonObject config) {
        roomServers.clear();
        roomServers.addAll(servers);
        roomConfig = config.deepCopy();
    }

    public synchronized void setChannelPageSize(int size) {
        channelPageSize = Math.max(1, size);
    }

    /** The category is sent as not visible and without priority: the app lists it on its category filter screen only. */
    public synchronized void hideCategory(String category) {
        hiddenCategories.add(category.toLowerCase(Locale.ROOT));
    }

    public synchronized void addChannelAdmin(String name, String nick) {
        Channel c = channelFor(name);
        c.admins.add(key(nick));
        c.listed = true;
    }

    /** Adds a line to a channel's public history (what the realtime server stored of its chat). */
    public synchronized void addChannelHistory(String name, String source, String text) {
        Channel c = channelFor(name);
        channelLine(name, source, text, true);
        c.listed = true;
        if (users.containsKey(key(source))) c.seenBy.put(key(source), System.currentTimeMillis());
    }

    /** A line of a channel's public chat (the realtime server's or the room service's): the channel's next
     *  sequence; a storable line goes into the channel's history. */
    synchronized long channelLine(String name, String source, String text, boolean storable) {
        Channel c = channelFor(name);
        if (!storable) return ++c.seq;
        JsonObject o = new JsonObject();
        o.addProperty("seq", ++c.seq);
        o.addProperty("source", source);
        o.addProperty("text", text);
        o.addProperty("ts", System.currentTimeMillis());
        c.history.add(o);
        return c.seq;
    }

    public synchronized void setSponsor(int mcc, int mnc, JsonObject features) {
        sponsors.put(mcc + ":" + mnc, features.deepCopy());
    }

    /** Defines a quiz: question id -> correct option, and the reward text. */
    public synchronized void defineQuiz(int quizId, Map<Integer, Integer> correctOptions, String reward) {
        QuizDef q = new QuizDef();
        q.id = quizId;
        q.correct.putAll(correctOptions);
        q.reward = reward == null ? "" : reward;
        quizzes.put(quizId, q);
    }

    /** After this, answers to the question are too late. */
    public synchronized void closeQuizQuestion(int quizId, int questionId) {
        QuizDef q = quizzes.get(quizId);
        if (q != null) q.closed.add(questionId);
    }

    public synchronized void definePoll(int pollId, int matchesMax, boolean requiresLocation, long expiresAt) {
        PollDef p = new PollDef();
        p.id = pollId;
        p.matchesMax = matchesMax;
        p.requiresLocation = requiresLocation;
        p.expiresAt = expiresAt;
        polls.put(pollId, p);
    }

    /** Adds a wallet season: {_id, source, name, from_currency, to_currency, min_from_value, currency_conversion, start_at, end_at, requires_receipt}. */
    public synchronized void addSeason(JsonObject season) {
        seasons.put(season.get("_id").getAsString(), season.deepCopy());
    }

    /** Credits (or debits, negative) a ledger account in a season. */
    public synchronized void addMovement(String accountId, String seasonId, int value, String note) {
        JsonObject m = new JsonObject();
        m.addProperty("_id", newId("mv"));
        m.addProperty("season_id", seasonId);
        m.addProperty("value", value);
        m.addProperty("note", note == null ? "" : note);
        m.addProperty("updated_at", System.currentTimeMillis());
        account(accountId).movements.add(m);
    }

    /** Moves a wallet order or document along (e.g. "doc-ok", "batch-ok"). */
    public synchronized void setLedgerStatus(String id, String status) {
        for (LedgerAccount a : ledger.values()) {
            for (JsonObject o : a.orders) if (id.equals(str(o, "_id"))) setStatus(o, status);
            for (JsonObject o : a.documents) if (id.equals(str(o, "_id"))) setStatus(o, status);
        }
    }

    /** Registers an analytics API key with its config (fact models as the app's FactModelEntity JSON). */
    public synchronized void setAnalyticsConfig(String apiKey, long flushInterval, long collectInterval, JsonArray facts) {
        JsonObject c = new JsonObject();
        c.addProperty("flush_interval", flushInterval);
        c.addProperty("collect_interval", collectInterval);
        // the app's client reads snake_case (Gson LOWER_CASE_WITH_UNDERSCORES): camelCase keys are renamed
        JsonArray models = new JsonArray();
        if (facts != null) {
            for (JsonElement e : facts) {
                if (!e.isJsonObject()) continue;
                JsonObject m = new JsonObject();
                for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
                    m.add(f.getKey().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT), f.getValue().deepCopy());
                }
                models.add(m);
            }
        }
        c.add("facts", models);
        analyticsConfigs.put(apiKey, c);
    }

    /**
     * One fact model of an analytics config, in the snake_case the app's client reads
     * (FactModelEntity): {fact_model_id, user_id, fact, bucket_interval, expires, dimensions, metrics, auth_token}.
     */
    public static JsonObject analyticsFactModel(long factModelId, String userId, String fact, long bucketInterval, long expires,
                                                List<String> dimensions, List<String> metrics, String authToken) {
        JsonObject o = new JsonObject();
        o.addProperty("fact_model_id", factModelId);
        o.addProperty("user_id", userId);
        o.addProperty("fact", fact);
        o.addProperty("bucket_interval", bucketInterval);
        o.addProperty("expires", expires);
        JsonArray d = new JsonArray();
        for (String x : dimensions) d.add(x);
        o.add("dimensions", d);
        JsonArray m = new JsonArray();
        for (String x : metrics) m.add(x);
        o.add("metrics", m);
        o.addProperty("auth_token", authToken);
        return o;
    }

    /** Opens a WebChat pairing for a device (what the web page does); returns the session code. */
    public synchronized String openWebChatSession(String deviceId, String webSocket) {
        String code = newId("wc");
        webChatSessions.put(code, new String[]{deviceId, webSocket});
        return code;
    }

    /** Sends a push to a device through the push gateway (as the backend does for any event). */
    public synchronized void pushTo(String deviceId, Map<String, String> data) {
        Device d = devices.get(deviceId);
        push(d, new LinkedHashMap<>(data));
    }

    public synchronized void optOut(String phonePrefix) {
        optedOutPrefixes.add(digits(phonePrefix));
    }

    public synchronized void setRegistrationBackoffMillis(long ms) {
        backoffMillis = ms;
    }

    public synchronized void setFileTtlMillis(long ms) {
        fileTtlMillis = ms;
    }

    // ------------------------------------------------------------------------------------------------
    // HTTP plumbing
    // ------------------------------------------------------------------------------------------------

    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    static final class Fail extends RuntimeException {
        final Reply reply;

        Fail(Reply reply) {
            super(null, null, false, false);
            this.reply = reply;
        }
    }

    static final class Req {
        HttpExchange ex;
        String method, path;
        String[] seg;
        Map<String, String> q = new LinkedHashMap<>();
        byte[] raw;
        String text;
        JsonElement json;
        boolean quizStyle;

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        JsonElement json() {
            if (json == null) {
                try {
                    json = text == null || text.trim().isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(text);
                } catch (RuntimeException e) {
                    json = JsonNull.INSTANCE;
                }
            }
            return json;
        }

        JsonObject obj() {
            JsonElement e = json();
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        JsonArray arr() {
            JsonElement e = json();
            return e.isJsonArray() ? e.getAsJsonArray() : null;
        }

        int segs() {
            return seg.length;
        }

        String s(int i) {
            return i < seg.length ? seg[i] : null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        Req r = new Req();
        try {
            r.ex = ex;
            r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String rawPath = ex.getRequestURI().getRawPath();
            r.path = rawPath;
            List<String> segs = new ArrayList<>();
            for (String p : rawPath.split("/")) if (!p.isEmpty()) segs.add(URLDecoder.decode(p, StandardCharsets.UTF_8));
            r.seg = segs.toArray(new String[0]);
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String kv : rawQuery.split("&")) {
                    if (kv.isEmpty()) continue;
                    int eq = kv.indexOf('=');
                    String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
                    String v = eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
                    r.q.put(k, v);
                }
            }
            try (InputStream in = ex.getRequestBody()) {
                r.raw = in.readAllBytes();
            }
            String enc = r.header("Content-Encoding");
            if (enc != null && enc.toLowerCase(Locale.ROOT).contains("gzip") && r.raw.length > 0) {
                try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(r.raw))) {
                    r.raw = gz.readAllBytes();
                }
            }
            String ct = r.header("Content-Type");
            boolean multipart = ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/");
            r.text = multipart ? null : new String(r.raw, StandardCharsets.UTF_8);
            r.quizStyle = r.seg.length > 0 && (r.seg[0].equals("quiz") || r.seg[0].equals("poll") || r.seg[0].equals("ledger"));
            synchronized (this) {
                log(r, multipart);
                reply = route(r);
            }
        } catch (Fail f) {
            reply = f.reply;
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = r.quizStyle ? qerr(500, "server", "error", String.valueOf(e)) : err(500, "server", "error", String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        if (reply.body.length == 0) {
            ex.sendResponseHeaders(reply.status, -1);
        } else {
            ex.sendResponseHeaders(reply.status, reply.body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(reply.body);
            }
        }
        ex.close();
    }

    private void log(Req r, boolean multipart) {
        JsonObject o = new JsonObject();
        o.addProperty("method", r.method);
        o.addProperty("path", r.path);
        JsonObject q = new JsonObject();
        for (Map.Entry<String, String> e : r.q.entrySet()) q.addProperty(e.getKey(), e.getValue());
        o.add("query", q);
        JsonObject h = new JsonObject();
        for (String name : new String[]{"X-Authorization", "X-Sequence-Number", "User-Agent", "X-Api-Key", "Content-Type", "Content-Encoding"}) {
            String v = r.header(name);
            if (v != null) h.addProperty(name, v);
        }
        o.add("headers", h);
        o.addProperty("body", multipart ? "(multipart, " + r.raw.length + " bytes)" : r.text);
        requestLog.add(o);
    }

    private Reply route(Req r) {
        if (r.segs() == 0) throw new Fail(err(404, "path", "not found", r.path));
        switch (r.s(0)) {
            case "registration":
                return registration(r);
            case "nick":
                if (r.segs() == 2 && r.method.equals("GET")) return nickCheck(r, r.s(1));
                break;
            case "device":
                if (r.segs() >= 2) return device(r);
                break;
            case "user":
                if (r.segs() == 3 && r.s(2).equals("password") && r.method.equals("PUT")) return changePassword(r, r.s(1));
                break;
            case "room":
                if (r.segs() == 2 && r.s(1).equals("message") && r.method.equals("POST")) return roomMessage(r);
                break;
            case "sns":
                return sns(r);
            case "quiz":
                return quiz(r);
            case "poll":
                return poll(r);
            case "ledger":
                return ledgerRoute(r);
            case "ingest":
                return ingest(r);
            case "webchat":
                if (r.method.equals("POST")) return webChat(r);
                break;
            case "files":
                if (r.segs() >= 2 && r.method.equals("GET")) return download(r.s(1));
                break;
            case "avatars":
            case "avatar":
            case "featured":
                if (r.method.equals("GET")) return image(r);
                break;
            case "channel":
                if (r.segs() == 3 && r.s(2).equals("history") && r.method.equals("GET")) return channelHistory(r, r.s(1));
                break;
            default:
                break;
        }
        throw new Fail(r.quizStyle ? qerr(404, "path", "not found", r.path) : err(404, "path", "not found", r.path));
    }

    // ------------------------------------------------------------------------------------------------
    // envelope and errors
    // ------------------------------------------------------------------------------------------------

    private JsonObject header(Req r, int status) {
        JsonObject h = new JsonObject();
        h.addProperty("status", status);
        String seq = r == null ? null : r.header("X-Sequence-Number");
        if (seq != null) h.addProperty("seq", seq);
        h.addProperty("ts", System.currentTimeMillis());
        return h;
    }

    private Reply ok(Req r, JsonElement body) {
        JsonObject o = new JsonObject();
        o.add("header", header(r, 200));
        o.add("body", body == null ? new JsonObject() : body);
        return json(200, o);
    }

    /** Quiz, poll and ledger replies carry their fields under body.data. */
    private Reply okData(Req r, JsonObject data) {
        JsonObject body = new JsonObject();
        body.add("data", data);
        return ok(r, body);
    }

    static Reply json(int status, JsonElement e) {
        return new Reply(status, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
    }

    static JsonObject error(String field, String cause, Object value) {
        JsonObject e = new JsonObject();
        e.addProperty("field", field);
        e.addProperty("cause", cause);
        if (value != null) put(e, "value", value);
        return e;
    }

    /** MAS error: the body is the JSON array of {field, cause, value}. */
    static Reply err(int status, String field, String cause, Object value) {
        JsonArray a = new JsonArray();
        a.add(error(field, cause, value));
        return json(status, a);
    }

    /** Quiz/poll/ledger error: {"header": {...}, "errors": [{field, cause, value}]}. */
    private Reply qerr(int status, String field, String cause, Object value) {
        JsonObject o = new JsonObject();
        o.add("header", header(null, status));
        JsonArray a = new JsonArray();
        a.add(error(field, cause, value));
        o.add("errors", a);
        return json(status, o);
    }

    private Fail fail(int status, String field, String cause) {
        return new Fail(err(status, field, cause, null));
    }

    private Fail qfail(int status, String field, String cause) {
        return new Fail(qerr(status, field, cause, null));
    }

    // ------------------------------------------------------------------------------------------------
    // registration
    // ------------------------------------------------------------------------------------------------

    private Reply registration(Req r) {
        if (!r.method.equals("POST")) throw fail(405, "method", "not allowed");
        if (r.segs() == 1) return registrationStart(r);
        if (r.segs() == 3 && r.s(2).equals("confirm")) return registrationConfirm(r, r.s(1));
        if (r.segs() == 2) return thirdPartyRegistration(r, r.s(1));
        throw fail(404, "path", "not found");
    }

    private Reply registrationStart(Req r) {
        JsonObject b = r.obj();
        String phone = str(b, "phone");
        String provider = str(b, "provider_type");
        if (provider == null || provider.isEmpty()) provider = "sms";
        if (!provider.equals("sms") && !provider.equals("call")) throw fail(400, "provider_type", "invalid");
        String d = digits(phone);
        if (phone == null || !phone.trim().startsWith("+") || d.length() < 8 || d.length() > 15) throw fail(400, "phone", "invalid");
        for (String prefix : optedOutPrefixes) if (d.startsWith(prefix)) throw fail(403, "phone", "opted out");
        long now = System.currentTimeMillis();
        for (Registration old : registrations.values()) {
            if (!old.confirmed && digits(old.phone).equals(d) && now - old.createdAt < backoffMillis) {
                throw new Fail(err(429, "backoff", "too soon", backoffMillis - (now - old.createdAt)));
            }
        }
        Registration reg = new Registration();
        // a number: the app's reply reader takes body.id as a long
        reg.id = String.valueOf(++regCounter);
        reg.phone = phone.trim();
        reg.provider = provider;
        reg.code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        reg.createdAt = now;
        registrations.put(reg.id, reg);
        smsOutbox.add(new Sms(reg.phone, reg.code, provider, reg.id));
        JsonObject body = new JsonObject();
        body.addProperty("id", Long.parseLong(reg.id));
        body.addProperty("phone", reg.phone);
        body.addProperty("provider_type", provider);
        body.addProperty("backoff", backoffMillis);
        return ok(r, body);
    }

    private Reply registrationConfirm(Req r, String regId) {
        Registration reg = registrations.get(regId);
        if (reg == null) throw fail(404, "id", "not found");
        if (reg.confirmed) throw fail(400, "id", "used");
        if (System.currentTimeMillis() - reg.createdAt > codeTtlMillis || reg.attempts >= 5) throw fail(400, "code", "expired");
        String code = str(r.obj(), "code");
        if (code == null || !code.trim().equals(reg.code)) {
            reg.attempts++;
            throw fail(400, "code", "invalid");
        }
        reg.confirmed = true;
        Device d = newDevice(reg.phone);
        User existing = userByPhone(reg.phone);
        if (existing != null) d.user = key(existing.nick);
        return ok(r, deviceJson(d, true));
    }

    private Reply thirdPartyRegistration(Req r, String appId) {
        JsonObject b = r.obj();
        String id = str(b, "id");
        String password = str(b, "password");
        if (id == null || id.trim().isEmpty()) throw fail(400, "id", "invalid");
        if (password == null || password.isEmpty()) throw fail(400, "password", "invalid");
        String tpKey = appId + ":" + id.trim().toLowerCase(Locale.ROOT);
        String[] rec = thirdParty.get(tpKey);
        if (rec == null) {
            rec = new String[]{password, null};
            thirdParty.put(tpKey, rec);
        } else if (!rec[0].equals(password)) {
            throw fail(401, "password", "wrong credentials");
        }
        Device d = newDevice(null);
        d.thirdPartyId = tpKey;
        if (rec[1] != null && users.containsKey(rec[1])) d.user = rec[1];
        return ok(r, deviceJson(d, true));
    }

    private Reply nickCheck(Req r, String nick) {
        User u = users.get(key(nick));
        if (u == null) throw fail(404, "nick", "not found");
        JsonObject body = new JsonObject();
        body.addProperty("nick", u.nick);
        return ok(r, body);
    }

    // ------------------------------------------------------------------------------------------------
    // authentication
    // ------------------------------------------------------------------------------------------------

    static String sha1Hex(String s) {
        try {
            byte[] dg = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : dg) sb.append(String.format("%02X", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device of /device/{id}/..., checked against X-Authorization ("SHA1 <HEX>") or mas_token. */
    private Device authDevice(Req r, String id) {
        Device d = devices.get(id);
        String auth = r.header("X-Authorization");
        if (d == null && auth != null) {
            // the device may be named by its user's nick (UserAccount.deviceNick): the credentials pick the device
            for (Device x : devices.values()) {
                if (key(id).equals(x.user) && auth.trim().equalsIgnoreCase("SHA1 " + sha1Hex(x.password))) d = x;
            }
            if (d == null && users.containsKey(key(id))) throw fail(401, "device_id", "wrong credentials");
        }
        if (d == null) throw fail(404, "device_id", "not found");
        String hex = sha1Hex(d.password);
        if (auth != null && !auth.trim().isEmpty()) {
            if (!auth.trim().equalsIgnoreCase("SHA1 " + hex)) throw fail(401, "device_id", "wrong credentials");
            return d;
        }
        String token = r.q.get("mas_token");
        if (token != null) {
            Device t = deviceForToken(token);
            if (t != d) throw fail(401, "mas_token", "wrong credentials");
            return d;
        }
        // reads without any credential are let through (the app sends one GET type without X-Authorization)
        if (r.method.equals("GET")) return d;
        throw fail(401, "device_id", "wrong credentials");
    }

    /** mas_token = "sha1:<deviceId or nick>:<UPPERHEX(sha1(device password))>". */
    private Device deviceForToken(String token) {
        if (token == null) return null;
        String[] p = token.split(":");
        if (p.length != 3 || !p[0].equalsIgnoreCase("sha1")) return null;
        Device d = devices.get(p[1]);
        if (d != null && sha1Hex(d.password).equalsIgnoreCase(p[2])) return d;
        for (Device x : devices.values()) {
            if (key(p[1]).equals(x.user) && sha1Hex(x.password).equalsIgnoreCase(p[2])) return x;
        }
        return null;
    }

    private Device masTokenDevice(Req r) {
        Device d = deviceForToken(r.q.get("mas_token"));
        if (d == null) {
            if (r.quizStyle) throw qfail(401, "mas_token", "wrong credentials");
            throw fail(401, "mas_token", "wrong credentials");
        }
        return d;
    }

    private User requireUser(Device d) {
        User u = d.user == null ? null : users.get(d.user);
        if (u == null) throw fail(400, "nick", "required");
        return u;
    }

    // ------------------------------------------------------------------------------------------------
    // /device/{id}/...
    // ------------------------------------------------------------------------------------------------

    private Reply device(Req r) {
        if (r.segs() == 2 && r.method.equals("GET") && !devices.containsKey(r.s(1))) {
            Reply login = nickLogin(r, r.s(1));
            if (login != null) return login;
        }
        Device d = authDevice(r, r.s(1));
        String m = r.method;
        int n = r.segs();
        if (n == 2) {
            if (m.equals("GET")) {
                if (r.q.containsKey("mcc")) d.mcc = parseInt(r.q.get("mcc"));
                if (r.q.containsKey("mnc")) d.mnc = parseInt(r.q.get("mnc"));
                return ok(r, deviceJson(d, false));
            }
            throw fail(405, "method", "not allowed");
        }
        switch (r.s(2)) {
            case "set":
                if (m.equals("POST") && n == 3) return deviceSet(r, d);
                break;
            case "unregister":
                if (m.equals("POST") && n == 3) return unregister(r, d);
                break;
            case "block":
                if (n == 3 && m.equals("GET")) return ok(r, requireUser(d).privacy.deepCopy());
                if (n == 3 && (m.equals("POST") || m.equals("PUT"))) return setPrivacy(r, d);
                break;
            case "contacts":
                if (n == 4 && r.s(3).equals("follow") && m.equals("POST")) return contactsFollow(r, d);
                break;
            case "relations":
                if (n == 3 && m.equals("GET")) return relations(r, d);
                break;
            case "user":
                return userRoute(r, d);
            case "message":
                return messageRoute(r, d);
            case "file":
                if (n == 3 && m.equals("POST")) return upload(r, d);
                if (n == 5 && r.s(4).equals("meta") && m.equals("GET")) return fileMeta(r, d, r.s(3));
                break;
            case "group":
                return groupRoute(r, d);
            case "channel":
                return channelRoute(r, d);
            case "room":
                if (n == 3 && m.equals("GET")) return roomList(r, d);
                break;
            case "zero-rating":
                if (n == 4 && r.s(3).equals("features") && m.equals("GET")) return zeroRating(r, d);
                break;
            case "glass":
                if (n == 3 && m.equals("POST")) return glassSession(r, d);
                break;
            default:
                break;
        }
        throw fail(404, "path", "not found");
    }

    /**
     * GET /device/{nick} with X-Authorization "SHA1 <UPPERHEX(sha1(account password))>": the nick +
     * password login (LoginManager.activateDevice). The account's password logs a new device in for
     * the user: the reply is that device with its id and password. Null when the credentials are
     * one of the user's device passwords (the plain device check goes on).
     */
    private Reply nickLogin(Req r, String nick) {
        User u = users.get(key(nick));
        if (u == null) return null;
        String auth = r.header("X-Authorization");
        if (auth == null) throw fail(401, "device_id", "wrong credentials");
        for (Device x : devices.values()) {
            if (key(nick).equals(x.user) && auth.trim().equalsIgnoreCase("SHA1 " + sha1Hex(x.password))) return null;
        }
        if (u.password == null || !auth.trim().equalsIgnoreCase("SHA1 " + sha1Hex(u.password))) {
            throw fail(401, "device_id", "wrong credentials");
        }
        Device d = newDevice(u.phone);
        d.user = key(u.nick);
        if (r.q.containsKey("mcc")) d.mcc = parseInt(r.q.get("mcc"));
        if (r.q.containsKey("mnc")) d.mnc = parseInt(r.q.get("mnc"));
        return ok(r, deviceJson(d, true));
    }

    /**
     * POST /device/{id}/glass: a glass session for the device's user, a new device of that user
     * (the device's earlier glass session is closed). Reply {nick, device_id, password, name}: the
     * app shows them as a QR code for the glass to log in with.
     */
    private Reply glassSession(Req r, Device d) {
        User u = requireUser(d);
        for (String id : new ArrayList<>(devices.keySet())) {
            if (d.id.equals(devices.get(id).glassOf)) devices.remove(id);
        }
        Device g = newDevice(d.phone);
        g.user = d.user;
        g.glassOf = d.id;
        JsonObject body = new JsonObject();
        body.addProperty("nick", u.nick);
        body.addProperty("device_id", g.id);
        body.addProperty("password", g.password);
        body.addProperty("name", display(u));
        return ok(r, body);
    }

    private Reply deviceSet(Req r, Device d) {
        JsonObject b = r.obj();
        String nick = str(b, "nick");
        if (nick != null) {
            if (!validNick(nick)) throw fail(400, "nick", "invalid");
            if (d.user == null) {
                if (users.containsKey(key(nick))) throw fail(400, "nick", "duplicate");
                User u = newUser(nick, d.phone);
                d.user = key(nick);
                if (d.thirdPartyId != null) {
                    String[] rec = thirdParty.get(d.thirdPartyId);
                    if (rec != null) rec[1] = d.user;
                }
                if (u.phone == null) u.phone = d.phone;
            } else if (!d.user.equals(key(nick))) {
                if (users.containsKey(key(nick))) throw fail(400, "nick", "duplicate");
                throw fail(400, "nick", "invalid");
            }
        }
        if (b.has("token")) d.pushToken = str(b, "token");
        boolean profileFields = false;
        for (String k : new String[]{"name", "email", "password", "birth", "gender", "language", "avatar_id", "location", "inviter"}) {
            if (b.has(k)) profileFields = true;
        }
        if (profileFields) {
            User u = requireUser(d);
            if (b.has("email")) {
                String email = str(b, "email");
                if (email != null && !email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail(400, "email", "invalid");
                u.email = email;
            }
            if (b.has("password")) {
                String pw = str(b, "password");
                if (pw == null || pw.length() < 3) throw fail(400, "password", "invalid");
                u.password = pw;
            }
            if (b.has("avatar_id")) {
                String av = str(b, "avatar_id");
                if (av != null && !av.isEmpty() && !files.containsKey(av)) throw fail(400, "avatar_id", "not found");
                u.avatarId = av;
            }
            if (b.has("name")) u.name = str(b, "name");
            if (b.has("birth")) u.birth = lng(b, "birth", 0);
            if (b.has("gender")) u.gender = str(b, "gender");
            if (b.has("language")) u.language = str(b, "language");
            if (b.has("inviter")) {
                // an invitation code is the inviting user's nick: a valid one earns the invited user a life
                String inviter = str(b, "inviter");
                if (inviter != null && !inviter.trim().isEmpty()) {
                    User by = users.get(key(inviter));
                    if (by == null || by == u) throw fail(400, "token", "expired");
                    if (u.inviter != null) throw fail(400, "inviter", "duplicate");
                    u.inviter = by.nick;
                    u.lifes++;
                }
            }
            if (b.has("location") && b.get("location").isJsonArray()) u.location = b.getAsJsonArray("location").deepCopy();
        }
        return ok(r, deviceJson(d, false));
    }

    private Reply unregister(Req r, Device d) {
        JsonObject b = r.obj();
        boolean all = bool(b, "all");
        boolean account = bool(b, "account");
        int removed = 0;
        String user = d.user;
        if (account && user != null) {
            removed = removeDevicesOf(user);
            deleteUser(user);
        } else if (all && user != null) {
            removed = removeDevicesOf(user);
        } else {
            devices.remove(d.id);
            removed = 1;
        }
        JsonObject body = new JsonObject();
        body.addProperty("device_id", d.id);
        body.addProperty("removed", removed);
        body.addProperty("account_deleted", account && user != null);
        return ok(r, body);
    }

    private int removeDevicesOf(String user) {
        int n = 0;
        for (String id : new ArrayList<>(devices.keySet())) {
            if (user.equals(devices.get(id).user)) {
                devices.remove(id);
                n++;
            }
        }
        return n;
    }

    private void deleteUser(String user) {
        users.remove(user);
        for (User u : users.values()) {
            u.following.remove(user);
            u.blocked.remove(user);
        }
        for (Group g : new ArrayList<>(groups.values())) {
            g.members.remove(user);
            if (g.members.isEmpty()) groups.remove(g.id);
        }
        for (String[] rec : thirdParty.values()) if (user.equals(rec[1])) rec[1] = null;
    }

    private Reply changePassword(Req r, String token) {
        // {token} names the account: a device id or a nick; the caller is the device of X-Authorization
        String auth = r.header("X-Authorization");
        Device caller = null;
        for (Device d : devices.values()) {
            if (auth != null && auth.trim().equalsIgnoreCase("SHA1 " + sha1Hex(d.password))
                    && (d.id.equals(token) || key(token).equals(d.user))) {
                caller = d;
            }
        }
        if (caller == null) {
            for (Device d : devices.values()) {
                if (auth != null && auth.trim().equalsIgnoreCase("SHA1 " + sha1Hex(d.password))) caller = d;
            }
        }
        if (caller == null) throw fail(401, "device_id", "wrong credentials");
        User u = requireUser(caller);
        JsonObject b = r.obj();
        String current = str(b, "password");
        String next = str(b, "new_password");
        if (u.password != null && !u.password.equals(current)) throw fail(400, "password", "invalid");
        if (next == null || next.length() < 3) throw fail(400, "new_password", "invalid");
        u.password = next;
        JsonObject body = new JsonObject();
        body.addProperty("nick", u.nick);
        body.addProperty("no_account_password", false);
        return ok(r, body);
    }

    private Reply setPrivacy(Req r, Device d) {
        User u = requireUser(d);
        JsonArray rules = r.arr();
        if (rules == null) throw fail(400, "body", "invalid");
        JsonArray clean = new JsonArray();
        Set<String> seen = new LinkedHashSet<>();
        for (JsonElement e : rules) {
            if (!e.isJsonObject()) throw fail(400, "body", "invalid");
            String action = str(e.getAsJsonObject(), "action");
            if (action == null || !(action.equals("text") || action.equals("video") || action.equals("audio")
                    || action.equals("share") || action.equals("group-add"))) throw fail(400, "action", "invalid");
            if (!seen.add(action)) continue;
            JsonObject rule = new JsonObject();
            rule.addProperty("action", action);
            if (bool(e.getAsJsonObject(), "friends")) rule.addProperty("friends", true);
            clean.add(rule);
        }
        u.privacy = clean;
        return ok(r, clean.deepCopy());
    }

    /** Whether target's privacy rules and blocks let `from` do `action` ("text", "audio", "video", "share", "group-add"). */
    private boolean allowed(User target, String from, String action) {
        if (target.blocked.contains(key(from))) return false;
        for (JsonElement e : target.privacy) {
            JsonObject rule = e.getAsJsonObject();
            if (action.equals(str(rule, "action"))) {
                if (!bool(rule, "friends")) return false;
                User f = users.get(key(from));
                return f != null && target.following.contains(key(from)) && f.following.contains(key(target.nick));
            }
        }
        return true;
    }

    private Reply contactsFollow(Req r, Device d) {
        User me = requireUser(d);
        JsonArray phones = r.arr();
        if (phones == null) throw fail(400, "body", "invalid");
        JsonArray out = new JsonArray();
        Set<String> done = new LinkedHashSet<>();
        for (JsonElement e : phones) {
            // phone-book numbers may carry a trunk prefix (0) and lack the country code: compare the digits
            // without leading zeros, one ending the other, at least 8 digits long
            String p = digits(e.isJsonPrimitive() ? e.getAsString() : "").replaceFirst("^0+", "");
            if (p.length() < 8) continue;
            for (User u : users.values()) {
                String up = digits(u.phone).replaceFirst("^0+", "");
                if (u == me || up.length() < 8) continue;
                if ((up.endsWith(p) || p.endsWith(up)) && done.add(key(u.nick))) {
                    me.following.add(key(u.nick));
                    related(me, u);
                    JsonObject o = userJson(u, me, false);
                    o.addProperty("phone", u.phone);
                    out.add(o);
                }
            }
        }
        return ok(r, out);
    }

    // ---- users

    /**
     * GET /device/{id}/relations?since=T (this stand-in's own format: the code names no relations path): the users
     * whose follow or block with the device's user changed at T or later, as that user sees them (following,
     * follower, blocked); the header's ts is the time to ask from next.
     */
    private Reply relations(Req r, Device d) {
        User me = requireUser(d);
        long since = parseLong(r.q.getOrDefault("since", "0"));
        JsonArray out = new JsonArray();
        for (Map.Entry<String, Long> e : me.relationChanged.entrySet()) {
            User u = users.get(e.getKey());
            if (u != null && e.getValue() >= since) out.add(userJson(u, me, false));
        }
        return ok(r, out);
    }

    /** Stamps, on both users, the time a follow or block between them changed. */
    private static void related(User a, User b) {
        long now = System.currentTimeMillis();
        a.relationChanged.put(key(b.nick), now);
        b.relationChanged.put(key(a.nick), now);
    }

    private Reply userRoute(Req r, Device d) {
        User me = requireUser(d);
        int n = r.segs();
        if (n == 3 && r.method.equals("GET")) {
            int limit = Math.max(0, parseInt(r.q.getOrDefault("limit", "20")));
            int skip = Math.max(0, parseInt(r.q.getOrDefault("skip", "0")));
            List<User> found = new ArrayList<>();
            if ("true".equalsIgnoreCase(r.q.get("near"))) {
                if (me.location == null || me.location.size() < 2) throw fail(400, "location", "required");
                for (User u : users.values()) {
                    if (u != me && u.location != null && u.location.size() >= 2 && !u.blocked.contains(key(me.nick))) found.add(u);
                }
                found.sort((a, b) -> Double.compare(distance(me.location, a.location), distance(me.location, b.location)));
            } else {
                String q = r.q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
                if (q.isEmpty()) throw fail(400, "q", "invalid");
                for (User u : users.values()) {
                    if (u == me || u.blocked.contains(key(me.nick))) continue;
                    String name = u.name == null ? "" : u.name.toLowerCase(Locale.ROOT);
                    if (key(u.nick).contains(q) || name.contains(q)) found.add(u);
                }
                found.sort((a, b) -> key(a.nick).compareTo(key(b.nick)));
            }
            JsonArray out = new JsonArray();
            for (int i = skip; i < found.size() && out.size() < limit; i++) {
                User u = found.get(i);
                JsonObject o = userJson(u, me, false);
                if (me.location != null && u.location != null && u.location.size() >= 2 && me.location.size() >= 2) {
                    o.addProperty("distance", distance(me.location, u.location));
                }
                out.add(o);
            }
            return ok(r, out);
        }
        if (n >= 4) {
            User other = users.get(key(r.s(3)));
            if (other == null) throw fail(404, "nick", "not found");
            if (n == 4 && r.method.equals("GET")) {
                boolean profile = "true".equalsIgnoreCase(r.q.get("profile"));
                return ok(r, userJson(other, me, profile));
            }
            if (n == 5 && r.s(4).equals("follow")) {
                if (other == me) throw fail(400, "nick", "invalid");
                if (r.method.equals("PUT")) {
                    boolean added = me.following.add(key(other.nick));
                    if (added && bool(r.obj(), "notify")) {
                        for (Device od : devicesOf(key(other.nick))) {
                            Map<String, String> data = pushEnvelope("follow", nextSeq());
                            data.put("source", me.nick);
                            data.put("name", display(me));
                            push(od, data);
                        }
                    }
                } else if (r.method.equals("DELETE")) {
                    me.following.remove(key(other.nick));
                } else throw fail(405, "method", "not allowed");
                related(me, other);
                return ok(r, userJson(other, me, true));
            }
            if (n == 5 && r.s(4).equals("block")) {
                if (other == me) throw fail(400, "nick", "invalid");
                if (r.method.equals("PUT")) me.blocked.add(key(other.nick));
                else if (r.method.equals("DELETE")) me.blocked.remove(key(other.nick));
                else throw fail(405, "method", "not allowed");
                related(me, other);
                return ok(r, userJson(other, me, true));
            }
        }
        throw fail(404, "path", "not found");
    }

    static double distance(JsonArray a, JsonArray b) {
        // locations are [lon, lat]; haversine in km
        double lon1 = Math.toRadians(a.get(0).getAsDouble()), lat1 = Math.toRadians(a.get(1).getAsDouble());
        double lon2 = Math.toRadians(b.get(0).getAsDouble()), lat2 = Math.toRadians(b.get(1).getAsDouble());
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lon2 - lon1) / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    // ---- messages

    private Reply messageRoute(Req r, Device d) {
        int n = r.segs();
        if (n == 3 && r.method.equals("POST")) {
            JsonObject b = r.obj();
            if (b.size() == 0) throw fail(400, "body", "invalid");
            long reqId = b.has("req_id") ? lng(b, "req_id", 0) : parseLong(r.header("X-Sequence-Number"));
            return ok(r, postMessage(d, b, reqId));
        }
        if (n == 3 && r.method.equals("GET")) {
            JsonArray out = new JsonArray();
            for (Message m : d.pending) out.add(messageJson(m));
            return ok(r, out);
        }
        if (n == 3 && r.method.equals("DELETE")) {
            String withGroup = r.q.get("withGroup");
            String with = r.q.get("with");
            int removed = 0;
            for (Message m : new ArrayList<>(d.pending)) {
                boolean match;
                if (withGroup != null && !withGroup.isEmpty()) match = withGroup.equals(m.group);
                else if (with != null && !with.isEmpty()) match = m.group == null && key(with).equals(key(m.source));
                else match = true;
                if (match) {
                    d.pending.remove(m);
                    if (d.user != null && !"read".equals(m.receipts.get(d.user))) m.receipts.put(d.user, "received");
                    removed++;
                }
            }
            JsonObject body = new JsonObject();
            body.addProperty("removed", removed);
            body.addProperty("pending", d.pending.size());
            return ok(r, body);
        }
        if (n == 4 && r.s(3).equals("confirm") && r.method.equals("POST")) {
            JsonArray arr = r.arr();
            if (arr == null) throw fail(400, "body", "invalid");
            int confirmed = 0;
            for (JsonElement e : arr) {
                if (!e.isJsonObject()) continue;
                JsonObject c = e.getAsJsonObject();
                long seq = c.has("sequence") ? lng(c, "sequence", -1) : c.has("seq") ? lng(c, "seq", -1) : lng(c, "id", -1);
                String status = c.has("status") ? str(c, "status") : bool(c, "read") ? "read" : "received";
                for (Message m : messages) {
                    if ((m.seq == seq || recipientSeq(m) == seq) && d.user != null && m.recipients.contains(d.user)) {
                        // a receipt never goes back from "read" (confirmations may arrive out of order)
                        if (!"read".equals(m.receipts.get(d.user))) m.receipts.put(d.user, status);
                        d.pending.remove(m);
                        confirmed++;
                    }
                }
            }
            JsonObject body = new JsonObject();
            body.addProperty("confirmed", confirmed);
            return ok(r, body);
        }
        throw fail(404, "path", "not found");
    }

    /** Accepts a message from device d, stores it, queues it on each recipient device and pushes. */
    private JsonElement postMessage(Device d, JsonObject b, long reqId) {
        User me = requireUser(d);
        String type = str(b, "type");
        if (type == null || type.isEmpty()) type = "text";
        String action;
        switch (type) {
            case "text":
                action = "text";
                break;
            case "call":
                action = bool(b, "audio_only") ? "audio" : "video";
                break;
            case "share":
                action = "share";
                break;
            case "cancel":
                action = null;
                break;
            // a chat message names its media kind (ChatMessage.toJson): it is a chat message like "text"
            case "image": case "audio": case "video": case "file": case "location": case "contact":
            case "link": case "proposal": case "sticker": case "control": case "input":
                action = "text";
                type = "text";
                break;
            default:
                throw fail(400, "type", "invalid");
        }
        if (type.equals("call") || type.equals("share")) {
            if (str(b, "channel") == null || str(b, "channel").isEmpty()) throw fail(400, "channel", "invalid");
        }
        Message m = new Message();
        m.seq = nextSeq();
        m.ts = System.currentTimeMillis();
        m.reqId = reqId;
        m.type = type;
        m.source = me.nick;
        m.sourceDevice = d.id;
        m.sent = b.deepCopy();
        String fileId = str(b, "file_id");
        if (fileId != null && !fileId.isEmpty()) {
            m.file = files.get(fileId);
            if (m.file == null) throw fail(400, "file_id", "not found");
        }
        List<String> targets = new ArrayList<>();
        String targetGroup = str(b, "target_group");
        // a chat message to a group or broadcast list names it as its target, with "group": true (ChatMessage.toJson)
        if ((targetGroup == null || targetGroup.isEmpty()) && bool(b, "group")) targetGroup = str(b, "target");
        if (targetGroup != null && !targetGroup.isEmpty()) {
            Group g = groups.get(targetGroup);
            if (g == null) throw fail(404, "target_group", "not found");
            if (!g.members.containsKey(key(me.nick))) throw fail(403, "target_group", "not member");
            if (g.broadcast) {
                for (String member : g.members.keySet()) if (!member.equals(key(me.nick))) targets.add(member);
                if (g.followers) {
                    for (User u : users.values()) {
                        if (u.following.contains(key(me.nick)) && !targets.contains(key(u.nick)) && u != me) targets.add(key(u.nick));
                    }
                }
            } else {
                m.group = g.id;
                for (String member : g.members.keySet()) if (!member.equals(key(me.nick))) targets.add(member);
            }
        } else if (b.has("targets") && b.get("targets").isJsonArray()) {
            for (JsonElement e : b.getAsJsonArray("targets")) targets.add(key(e.getAsString()));
        } else if (str(b, "target") != null && !str(b, "target").isEmpty()) {
            targets.add(key(str(b, "target")));
            m.target = key(str(b, "target"));
        } else if (bool(b, "followers")) {
            for (User u : users.values()) if (u != me && u.following.contains(key(me.nick))) targets.add(key(u.nick));
        } else {
            throw fail(400, "target", "required");
        }
        List<String> refused = new ArrayList<>();
        for (String t : targets) {
            User u = users.get(t);
            if (u == null) {
                refused.add(t);
                continue;
            }
            if (action != null && !allowed(u, me.nick, action)) {
                refused.add(t);
                continue;
            }
            m.recipients.add(t);
        }
        if (m.recipients.isEmpty() && !targets.isEmpty() && m.group == null) {
            User first = users.get(targets.get(0));
            if (first == null) throw fail(404, "target", "not found");
            throw fail(403, "target", "blocked");
        }
        messages.add(m);
        Group g = m.group == null ? null : groups.get(m.group);
        for (String t : m.recipients) {
            for (Device od : devicesOf(t)) {
                if (od == d) continue;
                od.pending.add(m);
                boolean muted = g != null && g.members.containsKey(t) && g.members.get(t).mute;
                if (!muted) push(od, messagePush(m));
            }
        }
        JsonObject body = new JsonObject();
        body.addProperty("seq", m.seq);
        body.addProperty("req_id", m.reqId);
        body.addProperty("id", String.valueOf(m.seq));
        body.addProperty("ts", m.ts);
        body.addProperty("delivered", m.recipients.size());
        if (!refused.isEmpty()) {
            JsonArray rf = new JsonArray();
            for (String s : refused) rf.add(s);
            body.add("refused", rf);
        }
        return body;
    }

    private Map<String, String> pushEnvelope(String type, long seq) {
        JsonObject p = new JsonObject();
        p.addProperty("type", type);
        p.addProperty("sequence", String.valueOf(seq));
        p.addProperty("id", String.valueOf(seq));
        p.addProperty("ts", System.currentTimeMillis());
        Map<String, String> data = new LinkedHashMap<>();
        data.put("push", p.toString());
        return data;
    }

    /** Push data for a message: {"push": "{type, sequence, id, ts}", source, name, ...the message's own fields}. */
    private Map<String, String> messagePush(Message m) {
        String pushType = m.type.equals("text") ? "message" : m.type;
        Map<String, String> data = pushEnvelope(pushType, m.seq);
        JsonObject mj = messageJson(m);
        for (Map.Entry<String, JsonElement> e : mj.entrySet()) {
            if (e.getKey().equals("type") || e.getKey().equals("sequence") || e.getKey().equals("id") || e.getKey().equals("ts")) continue;
            JsonElement v = e.getValue();
            data.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
        }
        return data;
    }

    /**
     * The "sequence" recipients know a message by: the one its sender gave it (ChatMessage.toJson:
     * the sender's own id, which its receipts PRIVMSGACK/PRIVMSGREADACK name back), else the server's seq.
     */
    static long recipientSeq(Message m) {
        try {
            return m.sent.has("sequence") ? Long.parseLong(m.sent.get("sequence").getAsString()) : m.seq;
        } catch (RuntimeException e) {
            return m.seq;
        }
    }

    /** A message as a recipient reads it (the fields ChatMessage.fromJson and the push path read). */
    private JsonObject messageJson(Message m) {
        JsonObject o = new JsonObject();
        o.addProperty("sequence", String.valueOf(recipientSeq(m)));
        o.addProperty("id", String.valueOf(m.seq));
        o.addProperty("type", m.type);
        o.addProperty("source", m.source);
        User su = users.get(key(m.source));
        if (su != null) o.addProperty("source_name", display(su));
        o.addProperty("ts", m.ts);
        if (m.group != null) o.addProperty("group", m.group);
        if (m.target != null) o.addProperty("target", m.target);
        JsonObject s = m.sent;
        for (String k : new String[]{"text", "channel", "password", "topic", "sent", "read_once", "audio_only", "no_confirm"}) {
            if (s.has(k)) o.add(k, s.get(k).deepCopy());
        }
        if (m.type.equals("text")) {
            String mediaType = "text";
            if (m.file != null) {
                String mime = m.file.mime == null ? "" : m.file.mime.toLowerCase(Locale.ROOT);
                mediaType = mime.startsWith("image/") ? "image" : mime.startsWith("audio/") ? "audio" : mime.startsWith("video/") ? "video" : "application";
                o.addProperty("file_id", m.file.id);
                o.addProperty("file_full_url", fileUrl(m.file));
                o.addProperty("size", m.file.data.length);
                if (m.file.duration > 0) o.addProperty("duration", m.file.duration);
                if (m.file.recorded) o.addProperty("recordered", true);
                if (mediaType.equals("image") || mediaType.equals("video")) o.addProperty("file_thumb", fileUrl(m.file) + "?thumb=true");
                if (mediaType.equals("application")) o.addProperty("name", m.file.name);
            } else if (s.has("location")) {
                mediaType = "location";
                o.add("location", s.get("location").deepCopy());
            } else if (s.has("contact")) {
                mediaType = "contact";
                JsonElement c = s.get("contact");
                if (c.isJsonObject()) o.add("contact", c.deepCopy());
                else {
                    JsonObject co = new JsonObject();
                    co.addProperty("nick", c.getAsString());
                    User cu = users.get(key(c.getAsString()));
                    co.addProperty("name", cu == null ? c.getAsString() : display(cu));
                    o.add("contact", co);
                }
            } else if (s.has("link")) {
                mediaType = "link";
                JsonElement l = s.get("link");
                if (l.isJsonObject()) o.add("link", l.deepCopy());
                else {
                    try {
                        o.add("link", JsonParser.parseString(l.getAsString()));
                    } catch (RuntimeException e) {
                        o.addProperty("link", l.getAsString());
                    }
                }
            } else if (s.has("proposal")) {
                mediaType = "proposal";
                o.add("proposal", s.get("proposal").deepCopy());
            } else if ("proposal".equals(str(s, "type")) && str(s, "text") != null && str(s, "text").startsWith("proposal=")) {
                // the app sends a proposal as its text "proposal={href, price, image, name}"
                mediaType = "proposal";
                o.add("proposal", JsonParser.parseString(str(s, "text").substring("proposal=".length())));
            }
            o.addProperty("media_type", mediaType);
        }
        return o;
    }

    // ---- files

    private Reply upload(Req r, Device d) {
        List<Multipart.Part> parts = Multipart.parse(r.header("Content-Type"), r.raw);
        if (parts == null) throw fail(400, "file", "required");
        Multipart.Part filePart = null;
        Map<String, String> fields = new HashMap<>();
        for (Multipart.Part p : parts) {
            if ("file".equals(p.name) && p.filename != null) filePart = p;
            else if (p.name != null) fields.put(p.name, p.text());
        }
        if (filePart == null || filePart.data.length == 0) throw fail(400, "file", "required");
        FileRec f = storeFile(d.id, filePart,
                "true".equalsIgnoreCase(fields.get("permanent")) || "true".equalsIgnoreCase(fields.get("avatar")));
        f.avatar = "true".equalsIgnoreCase(fields.get("avatar"));
        f.recorded = "true".equalsIgnoreCase(fields.get("recordered"));
        f.duration = parseLong(fields.get("duration"));
        JsonObject body = fileJson(f);
        JsonObject o = new JsonObject();
        o.add("header", header(r, 200));
        o.add("body", body);
        // the upload callback reads id and file_full_url at the top level, the meta reply under body
        o.addProperty("id", f.id);
        o.addProperty("file_full_url", fileUrl(f));
        return json(200, o);
    }

    private FileRec storeFile(String owner, Multipart.Part p, boolean permanent) {
        FileRec f = new FileRec();
        f.id = newId("f");
        f.owner = owner;
        String name = p.filename == null || p.filename.isEmpty() ? f.id : p.filename;
        f.name = name.replace('/', '_').replace('\\', '_');
        f.mime = p.contentType == null ? "application/octet-stream" : p.contentType;
        f.data = p.data;
        f.createdAt = System.currentTimeMillis();
        f.permanent = permanent;
        f.expiresAt = permanent ? Long.MAX_VALUE : f.createdAt + fileTtlMillis;
        f.urlToken = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        files.put(f.id, f);
        return f;
    }

    private String fileUrl(FileRec f) {
        return baseUrl + "/files/" + f.id + "/" + URLEncoder.encode(f.name, StandardCharsets.UTF_8).replace("+", "%20") + "?t=" + f.urlToken;
    }

    private JsonObject fileJson(FileRec f) {
        JsonObject o = new JsonObject();
        o.addProperty("id", f.id);
        o.addProperty("file_id", f.id);
        o.addProperty("file_full_url", fileUrl(f));
        o.addProperty("url", fileUrl(f));
        o.addProperty("name", f.name);
        o.addProperty("mime_type", f.mime);
        o.addProperty("size", f.data.length);
        if (f.duration > 0) o.addProperty("duration", f.duration);
        o.addProperty("permanent", f.permanent);
        o.addProperty("expired", System.currentTimeMillis() > f.expiresAt);
        if (!f.permanent) o.addProperty("expires_at", f.expiresAt);
        return o;
    }

    private Reply fileMeta(Req r, Device d, String fileId) {
        FileRec f = files.get(fileId);
        if (f == null) throw fail(404, "file_id", "not found");
        if (System.currentTimeMillis() <= f.expiresAt) {
            // a still-valid file gets a fresh download URL
            f.urlToken = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        }
        return ok(r, fileJson(f));
    }

    private Reply download(String fileId) {
        FileRec f = files.get(fileId);
        if (f == null || System.currentTimeMillis() > f.expiresAt) throw fail(404, "file_id", "not found");
        return new Reply(200, f.mime, f.data);
    }

    private Reply image(Req r) {
        // /avatars/{user|group|channel}/{id}/{thumb|full}.jpeg, /avatar/{nick}/full.jpeg, /featured/channel/{id}/full.jpeg
        String fileId = null;
        boolean thumb = false;
        if (r.s(0).equals("avatars") && r.segs() == 4) {
            thumb = r.s(3).startsWith("thumb");
            String kind = r.s(1), id = r.s(2);
            if (kind.equals("user")) {
                User u = users.get(key(id));
                fileId = u == null ? null : u.avatarId;
            } else if (kind.equals("group")) {
                Group g = groups.get(id);
                fileId = g == null ? null : g.avatarId;
            } else if (kind.equals("channel")) {
                Channel c = channels.get(key(id));
                fileId = c == null ? null : c.avatarId;
            }
        } else if (r.s(0).equals("avatar") && r.segs() == 3) {
            User u = users.get(key(r.s(1)));
            fileId = u == null ? null : u.avatarId;
        } else if (r.s(0).equals("featured") && r.segs() == 4 && r.s(1).equals("channel")) {
            Channel c = channels.get(key(r.s(2)));
            fileId = c == null ? null : c.featuredFileId;
        }
        FileRec f = fileId == null ? null : files.get(fileId);
        if (f == null) throw fail(404, "avatar_id", "not found");
        byte[] data = f.data;
        if (thumb) data = thumbnail(f.data);
        return new Reply(200, "image/jpeg", data);
    }

    static byte[] thumbnail(byte[] data) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
            if (src == null) return data;
            int w = src.getWidth(), h = src.getHeight();
            double scale = Math.min(1.0, 160.0 / Math.max(w, h));
            int tw = Math.max(1, (int) Math.round(w * scale)), th = Math.max(1, (int) Math.round(h * scale));
            BufferedImage dst = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = dst.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, tw, th, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(dst, "jpeg", out);
            return out.toByteArray();
        } catch (Throwable e) {
            return data;
        }
    }

    // ---- groups

    private Reply groupRoute(Req r, Device d) {
        User me = requireUser(d);
        String mk = key(me.nick);
        int n = r.segs();
        String m = r.method;
        if (n == 3 && m.equals("POST")) return createGroup(r, me);
        if (n == 5 && r.s(3).equals("member") && r.s(4).equals("join") && m.equals("POST")) {
            String token = str(r.obj(), "token");
            Group g = null;
            for (Group x : groups.values()) if (token != null && token.equals(x.inviteToken)) g = x;
            if (g == null) throw fail(404, "token", "expired");
            if (!g.members.containsKey(mk)) {
                Member mem = new Member();
                mem.nick = mk;
                g.members.put(mk, mem);
            }
            return ok(r, groupJson(g, mk, true));
        }
        if (n < 4) throw fail(404, "path", "not found");
        Group g = groups.get(r.s(3));
        if (g == null) throw fail(404, "id", "not found");
        Member self = g.members.get(mk);
        boolean admin = self != null && (self.owner || self.admin);
        if (n == 4) {
            if (m.equals("GET")) {
                if (self == null && !g.broadcast) throw fail(403, "id", "not member");
                return ok(r, groupJson(g, mk, "true".equalsIgnoreCase(r.q.get("profile"))));
            }
            if (m.equals("PUT")) {
                JsonObject b = r.obj();
                if (!admin) throw fail(403, "id", "not admin");
                if (b.has("name")) {
                    String name = str(b, "name");
                    if (name == null || name.trim().isEmpty()) throw fail(400, "name", "invalid");
                    g.name = name;
                }
                if (b.has("avatar_id")) {
                    String av = str(b, "avatar_id");
                    if (av != null && !av.isEmpty() && !files.containsKey(av)) throw fail(400, "avatar_id", "not found");
                    g.avatarId = av;
                }
                if (b.has("followers")) g.followers = bool(b, "followers");
                if (b.has("members") && b.get("members").isJsonArray()) {
                    Map<String, Member> keep = new LinkedHashMap<>();
                    for (Member x : g.members.values()) if (x.owner) keep.put(x.nick, x);
                    for (JsonElement e : b.getAsJsonArray("members")) {
                        String nick = memberNick(e);
                        User u = nick == null ? null : users.get(key(nick));
                        if (u == null || keep.containsKey(key(nick))) continue;
                        Member old = g.members.get(key(nick));
                        if (old == null && !allowed(u, me.nick, "group-add")) continue;
                        keep.put(key(nick), old != null ? old : newMember(key(nick)));
                    }
                    g.members.clear();
                    g.members.putAll(keep);
                }
                return ok(r, groupJson(g, mk, true));
            }
            if (m.equals("DELETE")) {
                if (self == null || !self.owner) throw fail(403, "id", "not owner");
                groups.remove(g.id);
                JsonObject body = new JsonObject();
                body.addProperty("id", g.id);
                body.addProperty("removed", true);
                return ok(r, body);
            }
        }
        if (n == 5 && r.s(4).equals("member") && m.equals("POST")) {
            if (!admin) throw fail(403, "id", "not admin");
            JsonArray arr = r.arr();
            if (arr == null) throw fail(400, "body", "invalid");
            for (JsonElement e : arr) {
                String nick = memberNick(e);
                User u = nick == null ? null : users.get(key(nick));
                if (u == null || g.members.containsKey(key(nick))) continue;
                if (!allowed(u, me.nick, "group-add")) continue;
                g.members.put(key(nick), newMember(key(nick)));
            }
            return ok(r, groupJson(g, mk, true));
        }
        if (n == 5 && r.s(4).equals("revoke") && m.equals("POST")) {
            if (!admin) throw fail(403, "id", "not admin");
            g.inviteToken = newToken();
            return ok(r, groupJson(g, mk, true));
        }
        if (n == 6 && r.s(4).equals("member")) {
            String target = key(r.s(5));
            Member tm = g.members.get(target);
            if (tm == null) throw fail(404, "nick", "not found");
            if (m.equals("PUT")) {
                JsonObject b = r.obj();
                if (b.has("mute")) {
                    if (!target.equals(mk) && !admin) throw fail(403, "id", "not admin");
                    tm.mute = bool(b, "mute");
                }
                if (b.has("owner") || b.has("admin")) {
                    if (!admin) throw fail(403, "id", "not admin");
                    if (b.has("owner")) {
                        boolean owner = bool(b, "owner");
                        if (owner && (self == null || !self.owner)) throw fail(403, "id", "not owner");
                        if (owner && self != null && self != tm) self.owner = false;
                        if (!owner && tm.owner && countOwners(g) == 1) throw fail(400, "owner", "invalid");
                        tm.owner = owner;
                    }
                    if (b.has("admin")) tm.admin = bool(b, "admin");
                }
                return ok(r, groupJson(g, mk, true));
            }
            if (m.equals("DELETE")) {
                if (!target.equals(mk) && !admin) throw fail(403, "id", "not admin");
                g.members.remove(target);
                if (tm.owner && !g.members.isEmpty() && countOwners(g) == 0) g.members.values().iterator().next().owner = true;
                if (g.members.isEmpty()) groups.remove(g.id);
                return ok(r, groupJson(g, mk, true));
            }
        }
        throw fail(404, "path", "not found");
    }

    private static int countOwners(Group g) {
        int n = 0;
        for (Member x : g.members.values()) if (x.owner) n++;
        return n;
    }

    private static String memberNick(JsonElement e) {
        if (e.isJsonPrimitive()) return e.getAsString();
        if (e.isJsonObject()) return str(e.getAsJsonObject(), "nick");
        return null;
    }

    private static Member newMember(String nick) {
        Member m = new Member();
        m.nick = nick;
        return m;
    }

    private Reply createGroup(Req r, User me) {
        JsonObject b = r.obj();
        String name = str(b, "name");
        if (name == null || name.trim().isEmpty()) throw fail(400, "name", "invalid");
        Group g = new Group();
        g.id = newId("g");
        g.name = name;
        g.broadcast = bool(b, "broadcast");
        g.followers = g.broadcast && bool(b, "followers");
        String av = str(b, "avatar_id");
        if (av != null && !av.isEmpty()) {
            if (!files.containsKey(av)) throw fail(400, "avatar_id", "not found");
            g.avatarId = av;
        }
        Member owner = newMember(key(me.nick));
        owner.owner = true;
        owner.admin = true;
        g.members.put(owner.nick, owner);
        if (b.has("members") && b.get("members").isJsonArray()) {
            for (JsonElement e : b.getAsJsonArray("members")) {
                String nick = memberNick(e);
                User u = nick == null ? null : users.get(key(nick));
                if (u == null || g.members.containsKey(key(nick))) continue;
                if (!allowed(u, me.nick, "group-add")) continue;
                Member mem = newMember(key(nick));
                if (e.isJsonObject()) {
                    mem.admin = bool(e.getAsJsonObject(), "admin");
                }
                g.members.put(mem.nick, mem);
            }
        }
        g.inviteToken = newToken();
        groups.put(g.id, g);
        return ok(r, groupJson(g, key(me.nick), true));
    }

    /** Flags (mute, broadcast, followers, owner, admin) are present only when true: the app tests has(). */
    private JsonObject groupJson(Group g, String viewer, boolean withMembers) {
        JsonObject o = new JsonObject();
        o.addProperty("id", g.id);
        o.addProperty("name", g.name);
        o.addProperty("member_count", g.members.size());
        if (g.avatarId != null && !g.avatarId.isEmpty()) o.addProperty("avatar_id", g.avatarId);
        if (g.broadcast) o.addProperty("broadcast", true);
        if (g.followers) o.addProperty("followers", true);
        Member self = viewer == null ? null : g.members.get(viewer);
        if (self != null && self.mute) o.addProperty("mute", true);
        if (self != null && self.owner) o.addProperty("owner", true);
        if (self != null && self.admin) o.addProperty("admin", true);
        if (viewer == null || (self != null && (self.owner || self.admin))) o.addProperty("invite_token", g.inviteToken);
        if (withMembers) {
            JsonArray ms = new JsonArray();
            for (Member x : g.members.values()) {
                JsonObject mo = new JsonObject();
                User u = users.get(x.nick);
                mo.addProperty("nick", u == null ? x.nick : u.nick);
                if (u != null) mo.addProperty("name", display(u));
                if (x.owner) mo.addProperty("owner", true);
                if (x.admin) mo.addProperty("admin", true);
                ms.add(mo);
            }
            o.add("members", ms);
        }
        return o;
    }

    // ---- channels

    private Channel channelFor(String name) {
        String k = key(name);
        Channel c = channels.get(k);
        if (c == null) {
            c = new Channel();
            c.id = k;
            c.name = name.trim();
            c.title = c.name;
            c.num = ++channelCounter;
            c.createdAt = System.currentTimeMillis();
            c.updatedAt = c.createdAt;
            channels.put(k, c);
        }
        return c;
    }

    private boolean isChannelAdmin(Channel c, String user) {
        return user != null && (user.equals(c.owner) || c.admins.contains(user));
    }

    private Reply channelRoute(Req r, Device d) {
        User me = requireUser(d);
        String mk = key(me.nick);
        int n = r.segs();
        if (n == 3 && r.method.equals("GET")) return channelList(r, me);
        if (n < 4) throw fail(404, "path", "not found");
        Channel c = channelFor(r.s(3));
        // what the user asks or does about the channel makes it one of their recent channels
        c.seenBy.put(mk, System.currentTimeMillis());
        String m = r.method;
        if (n == 4) {
            if (m.equals("GET")) {
                if (r.q.containsKey("reqadmin") && !isChannelAdmin(c, mk)) throw fail(403, "channel", "not admin");
                return ok(r, channelJson(c, isChannelAdmin(c, mk)));
            }
            if (m.equals("PUT")) {
                if (!isChannelAdmin(c, mk)) throw fail(403, "channel", "not admin");
                JsonObject b = r.obj();
                if (b.has("action_banner")) {
                    JsonObject ab = b.get("action_banner").isJsonObject() ? b.getAsJsonObject("action_banner") : null;
                    if (ab == null) throw fail(400, "action_banner", "invalid");
                    JsonObject clean = new JsonObject();
                    clean.addProperty("enabled", bool(ab, "enabled"));
                    clean.addProperty("text", str(ab, "text") == null ? "" : str(ab, "text"));
                    clean.addProperty("link", str(ab, "link") == null ? "" : str(ab, "link"));
                    c.actionBanner = clean;
                }
                return ok(r, channelJson(c, true));
            }
        }
        switch (r.s(4)) {
            case "welcome-messages":
                if (n == 5 && m.equals("PUT")) {
                    if (!isChannelAdmin(c, mk)) throw fail(403, "channel", "not admin");
                    JsonObject b = r.obj();
                    if (!b.has("welcomeMessages") || !b.get("welcomeMessages").isJsonArray()) throw fail(400, "welcomeMessages", "invalid");
                    JsonArray clean = new JsonArray();
                    for (JsonElement e : b.getAsJsonArray("welcomeMessages")) {
                        if (e.isJsonObject() && str(e.getAsJsonObject(), "text") != null) {
                            JsonObject w = new JsonObject();
                            w.addProperty("text", str(e.getAsJsonObject(), "text"));
                            clean.add(w);
                        }
                    }
                    c.welcomeMessages = clean;
                    JsonObject body = new JsonObject();
                    body.add("welcomeMessages", clean.deepCopy());
                    return ok(r, body);
                }
                if (n == 5 && m.equals("GET")) {
                    JsonObject body = new JsonObject();
                    body.add("welcomeMessages", c.welcomeMessages == null ? new JsonArray() : c.welcomeMessages.deepCopy());
                    return ok(r, body);
                }
                break;
            case "event":
                if (n == 5 && m.equals("GET")) {
                    return ok(r, c.event == null ? new JsonObject() : c.event.deepCopy());
                }
                if (n == 5 && m.equals("PUT")) {
                    if (!isChannelAdmin(c, mk)) throw fail(403, "channel", "not admin");
                    JsonObject b = r.obj();
                    long time = lng(b, "time", 0);
                    // time 0 is what the app sends for a switched-off event: the event is cleared
                    if (b.has("time") && time == 0) {
                        c.event = null;
                        return ok(r, new JsonObject());
                    }
                    String title = str(b, "title");
                    if (title == null || title.trim().isEmpty()) throw fail(400, "title", "invalid");
                    if (time <= 0) throw fail(400, "time", "invalid");
                    JsonObject ev = new JsonObject();
                    ev.addProperty("title", title);
                    ev.addProperty("description", str(b, "description") == null ? "" : str(b, "description"));
                    ev.addProperty("time", time);
                    c.event = ev;
                    return ok(r, ev.deepCopy());
                }
                break;
            case "activity":
                if (n == 5 && m.equals("PUT")) {
                    JsonObject b = r.obj();
                    long minutes = lng(b, "subscribe", -1);
                    if (minutes < 0) throw fail(400, "subscribe", "invalid");
                    if (minutes == 0) c.activity.remove(mk);
                    else c.activity.put(mk, minutes);
                    JsonObject body = new JsonObject();
                    body.addProperty("channel", c.id);
                    body.addProperty("subscribe", minutes);
                    return ok(r, body);
                }
                break;
            case "message":
                if (n == 5 && m.equals("POST")) {
                    JsonObject b = r.obj();
                    if (!b.has("channel")) b.addProperty("channel", c.id);
                    if (!b.has("type")) b.addProperty("type", "share");
                    // a shared channel is a live one: the channel list shows it
                    c.listed = true;
                    long reqId = b.has("req_id") ? lng(b, "req_id", 0) : parseLong(r.header("X-Sequence-Number"));
                    return ok(r, postMessage(d, b, reqId));
                }
                break;
            case "report":
                if (n == 5 && m.equals("POST")) {
                    JsonObject b = r.obj();
                    if (str(b, "question") == null || str(b, "answer") == null) throw fail(400, "answer", "required");
                    JsonObject rep = b.deepCopy();
                    rep.addProperty("id", newId("rep"));
                    rep.addProperty("reporter", me.nick);
                    rep.addProperty("channel", c.id);
                    c.reports.add(rep);
                    JsonObject body = new JsonObject();
                    body.addProperty("id", str(rep, "id"));
                    return ok(r, body);
                }
                break;
            default:
                break;
        }
        throw fail(404, "path", "not found");
    }

    /**
     * GET /device/{id}/channel?page=P&category=C[&q=text]: a page of the listed channels of the
     * category ("all"/"all_cats" every one, "search" those whose name, title, topic, description or
     * tags hold q, else those of that category or tag), as the user sees them: type 3 (own channel:
     * owner or admin), 1 (featured), 0 (recent: the user used it here), 4 (the others), in that
     * order, then the latest activity first. The "categories" are those of the listed channels.
     */
    private Reply channelList(Req r, User me) {
        String mk = key(me.nick);
        String category = r.q.getOrDefault("category", "").trim();
        boolean search = category.equalsIgnoreCase("search");
        String q = r.q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        if (search && q.isEmpty()) throw fail(400, "q", "invalid");
        int page = parseInt(r.q.getOrDefault("page", "0"));
        if (page < 0) throw fail(400, "page", "invalid");
        boolean all = category.isEmpty() || category.equalsIgnoreCase("all") || category.equalsIgnoreCase("all_cats");
        List<Channel> found = new ArrayList<>();
        Map<String, Integer> categoryCounts = new LinkedHashMap<>();
        for (Channel c : channels.values()) {
            if (!c.listed) continue;
            if (!c.category.isEmpty()) categoryCounts.merge(c.category, 1, Integer::sum);
            if (search) {
                if (!channelMatches(c, q)) continue;
            } else if (!all && !channelInCategory(c, category)) {
                continue;
            }
            found.add(c);
        }
        found.sort((a, b) -> {
            int ka = kindRank(channelKind(a, mk)), kb = kindRank(channelKind(b, mk));
            if (ka != kb) return Integer.compare(ka, kb);
            int t = Long.compare(channelLastTs(b), channelLastTs(a));
            return t != 0 ? t : a.id.compareTo(b.id);
        });
        JsonArray out = new JsonArray();
        long from = (long) page * channelPageSize;
        for (long i = from; i < found.size() && i < from + channelPageSize; i++) {
            Channel c = found.get((int) i);
            JsonObject o = new JsonObject();
            o.addProperty("name", c.name);
            o.addProperty("topic", c.topic);
            o.addProperty("order", (int) i);
            o.addProperty("type", channelKind(c, mk));
            o.addProperty("id", c.num);
            o.addProperty("title", c.title);
            o.addProperty("description", c.description);
            o.addProperty("tags", String.join(",", c.tags));
            o.addProperty("featured_id", c.featuredFileId == null ? "" : c.featuredFileId);
            o.addProperty("last_ts", channelLastTs(c));
            if (!c.category.isEmpty()) o.addProperty("category", c.category);
            if (c.owner != null) {
                User u = users.get(c.owner);
                o.addProperty("owner", u == null ? c.owner : u.nick);
            }
            o.addProperty("subscribers", c.activity.size());
            out.add(o);
        }
        JsonArray cats = new JsonArray();
        for (Map.Entry<String, Integer> e : categoryCounts.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("key", e.getKey());
            o.addProperty("name", e.getKey());
            boolean hidden = hiddenCategories.contains(e.getKey().toLowerCase(Locale.ROOT));
            o.addProperty("priority", hidden ? 0 : e.getValue());
            o.addProperty("description", "");
            o.addProperty("selected", e.getKey().equalsIgnoreCase(category));
            o.addProperty("visible", !hidden);
            cats.add(o);
        }
        JsonObject body = new JsonObject();
        body.add("channels", out);
        body.add("categories", cats);
        body.addProperty("category", category);
        body.addProperty("page", page);
        body.addProperty("page_size", channelPageSize);
        body.addProperty("total", found.size());
        return ok(r, body);
    }

    private static boolean channelMatches(Channel c, String q) {
        if (c.id.contains(q) || c.title.toLowerCase(Locale.ROOT).contains(q) || c.topic.toLowerCase(Locale.ROOT).contains(q)
                || c.description.toLowerCase(Locale.ROOT).contains(q)) return true;
        for (String t : c.tags) if (t.toLowerCase(Locale.ROOT).contains(q)) return true;
        return false;
    }

    private static boolean channelInCategory(Channel c, String category) {
        if (c.category.equalsIgnoreCase(category)) return true;
        for (String t : c.tags) if (t.equalsIgnoreCase(category)) return true;
        return false;
    }

    /** The list's type of a channel for a user: 3 own (owner/admin), 1 featured, 0 recent, 4 other. */
    private int channelKind(Channel c, String user) {
        if (isChannelAdmin(c, user)) return 3;
        if (c.featured || c.featuredFileId != null) return 1;
        if (c.seenBy.containsKey(user)) return 0;
        return 4;
    }

    private static int kindRank(int kind) {
        switch (kind) {
            case 3:
                return 0;
            case 1:
                return 1;
            case 0:
                return 2;
            case 2:
                return 3;
            default:
                return 4;
        }
    }

    private static long channelLastTs(Channel c) {
        long ts = c.updatedAt;
        if (!c.history.isEmpty()) ts = Math.max(ts, lng(c.history.get(c.history.size() - 1), "ts", 0));
        return ts;
    }

    private JsonObject channelJson(Channel c, boolean admin) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("channel", c.id);
        if (c.owner != null) {
            User u = users.get(c.owner);
            o.addProperty("owner", u == null ? c.owner : u.nick);
        }
        if (c.avatarId != null) o.addProperty("avatar_id", c.avatarId);
        o.add("action_banner", c.actionBanner == null ? bannerOff() : c.actionBanner.deepCopy());
        if (c.event != null) o.add("event", c.event.deepCopy());
        if (admin) {
            o.add("welcomeMessages", c.welcomeMessages == null ? new JsonArray() : c.welcomeMessages.deepCopy());
            o.addProperty("admin", true);
        }
        o.addProperty("subscribers", c.activity.size());
        o.addProperty("channel_url", "/channel/" + c.id + "/history?limit=50");
        return o;
    }

    private static JsonObject bannerOff() {
        JsonObject o = new JsonObject();
        o.addProperty("enabled", false);
        o.addProperty("text", "");
        o.addProperty("link", "");
        return o;
    }

    private Reply channelHistory(Req r, String name) {
        masTokenDevice(r);
        Channel c = channels.get(key(name));
        if (c == null) throw fail(404, "channel", "not found");
        int limit = Math.max(0, parseInt(r.q.getOrDefault("limit", "50")));
        // a page: the newest `limit` stored lines with seq > after and seq < before (when given)
        long after = r.q.containsKey("after") ? parseLong(r.q.get("after")) : Long.MIN_VALUE;
        long before = r.q.containsKey("before") ? parseLong(r.q.get("before")) : Long.MAX_VALUE;
        List<JsonObject> page = new ArrayList<>();
        for (JsonObject h : c.history) if (lng(h, "seq", 0) > after && lng(h, "seq", 0) < before) page.add(h);
        JsonArray out = new JsonArray();
        for (int i = Math.max(0, page.size() - limit); i < page.size(); i++) out.add(page.get(i).deepCopy());
        JsonObject body = new JsonObject();
        body.addProperty("channel", c.id);
        body.add("messages", out);
        return ok(r, body);
    }

    private Reply zeroRating(Req r, Device d) {
        JsonObject sponsor = sponsors.get(d.mcc + ":" + d.mnc);
        String mcc = r.q.get("mcc"), mnc = r.q.get("mnc");
        if (mcc != null && mnc != null) sponsor = sponsors.get(parseInt(mcc) + ":" + parseInt(mnc));
        JsonObject body = new JsonObject();
        if (sponsor == null) {
            body.add("channels", new JsonArray());
            body.addProperty("audio", false);
            body.addProperty("video", false);
            body.addProperty("attach", false);
            body.addProperty("other", false);
            body.addProperty("provider", "");
        } else {
            body = sponsor.deepCopy();
        }
        return ok(r, body);
    }

    // ------------------------------------------------------------------------------------------------
    // room message, sns
    // ------------------------------------------------------------------------------------------------

    /**
     * GET /device/{id}/room?page=P[&search=text]: the rooms, 50 a page, in the order they were added.
     * Without search the body is the room payload {server, config, rooms}; with search it is the array
     * of the rooms whose name or topic holds the text (any case).
     */
    private Reply roomList(Req r, Device d) {
        requireUser(d);
        int page = parseInt(r.q.getOrDefault("page", "0"));
        if (page < 0) throw fail(400, "page", "invalid");
        String search = r.q.get("search");
        String needle = search == null ? null : search.toLowerCase(Locale.ROOT);
        JsonArray list = new JsonArray();
        int index = 0;
        for (JsonObject room : rooms.values()) {
            if (needle != null && !room.get("name").getAsString().toLowerCase(Locale.ROOT).contains(needle)
                    && !room.get("topic").getAsString().toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }
            if (index >= page * 50 && index < (page + 1) * 50) list.add(room.deepCopy());
            index++;
        }
        if (search != null) return ok(r, list);
        JsonObject body = new JsonObject();
        JsonArray servers = new JsonArray();
        for (String server : roomServers) servers.add(server);
        body.add("server", servers);
        body.add("config", roomConfig.deepCopy());
        body.add("rooms", list);
        return ok(r, body);
    }

    private Reply roomMessage(Req r) {
        Device d = masTokenDevice(r);
        User me = requireUser(d);
        JsonObject b = r.obj();
        String room = str(b, "room");
        String text = str(b, "text");
        if (room == null || room.isEmpty()) throw fail(400, "room", "invalid");
        if (text == null) throw fail(400, "text", "invalid");
        JsonObject o = b.deepCopy();
        long seq = channelLine(room, me.nick, text, true);
        o.addProperty("seq", seq);
        o.addProperty("source", me.nick);
        o.addProperty("ts", System.currentTimeMillis());
        roomMessages.add(o);
        // the room service hands the line to the room's realtime server, which gives it to the room's users
        tv.ip.myheart.stub.EngineStub.sendPublicAs(room, me.nick, text, seq);
        JsonObject body = new JsonObject();
        body.addProperty("req_id", lng(b, "req_id", 0));
        body.addProperty("seq", seq);
        body.addProperty("room", room);
        return ok(r, body);
    }

    private Reply sns(Req r) {
        Device d = masTokenDevice(r);
        int n = r.segs();
        if (n == 2 && r.s(1).equals("token") && r.method.equals("POST")) {
            String token = str(r.obj(), "token");
            if (token == null || token.isEmpty()) throw fail(400, "token", "invalid");
            d.snsToken = token;
            JsonObject body = new JsonObject();
            body.addProperty("token", token);
            return ok(r, body);
        }
        if (n == 2 && r.s(1).equals("topic") && r.method.equals("GET")) {
            JsonObject body = new JsonObject();
            body.addProperty("token", d.snsToken != null ? d.snsToken : d.pushToken == null ? "" : d.pushToken);
            JsonArray t = new JsonArray();
            for (String s : d.topics) t.add(s);
            body.add("topics", t);
            return ok(r, body);
        }
        if (n == 3 && r.s(1).equals("topic") && r.method.equals("POST")) {
            JsonObject b = r.obj();
            switch (r.s(2)) {
                case "subscribe":
                case "unsubscribe": {
                    JsonArray list = b.has("topics") && b.get("topics").isJsonArray() ? b.getAsJsonArray("topics") : null;
                    if (list == null || list.size() == 0) throw fail(400, "topics", "invalid");
                    for (JsonElement e : list) {
                        String t = e.getAsString();
                        if (r.s(2).equals("subscribe")) d.topics.add(t);
                        else d.topics.remove(t);
                    }
                    // the reply names the topics the request (un)subscribed: the app confirms its key by it
                    JsonObject body = new JsonObject();
                    body.add("topics", list.deepCopy());
                    return ok(r, body);
                }
                case "notify": {
                    String topic = str(b, "topic");
                    if (topic == null || topic.isEmpty()) throw fail(400, "topic", "invalid");
                    JsonObject msg = b.has("message") && b.get("message").isJsonObject() ? b.getAsJsonObject("message") : new JsonObject();
                    User me = requireUser(d);
                    int delivered = 0;
                    for (Device od : new ArrayList<>(devices.values())) {
                        if (od == d || !od.topics.contains(topic)) continue;
                        Map<String, String> data = new LinkedHashMap<>();
                        for (Map.Entry<String, JsonElement> e : msg.entrySet()) {
                            JsonElement v = e.getValue();
                            if (!v.isJsonNull()) data.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
                        }
                        data.put("service", "sns");
                        data.put("topic", topic);
                        data.put("source", me.nick);
                        data.put("message_id", newId("sns"));
                        push(od, data);
                        delivered++;
                    }
                    JsonObject body = new JsonObject();
                    body.addProperty("topic", topic);
                    body.addProperty("delivered", delivered);
                    return ok(r, body);
                }
                default:
                    break;
            }
        }
        throw fail(404, "path", "not found");
    }

    // ------------------------------------------------------------------------------------------------
    // quiz and poll
    // ------------------------------------------------------------------------------------------------

    private Reply quiz(Req r) {
        int n = r.segs();
        if (n == 2 && r.s(1).equals("session") && r.method.equals("POST")) {
            Device d = masTokenDevice(r);
            User me = users.get(d.user);
            if (me == null) throw qfail(400, "nick", "required");
            JsonObject b = r.obj();
            int quizId = (int) lng(b, "quiz_id", 0);
            QuizDef def = quizzes.get(quizId);
            if (def == null) throw qfail(404, "quiz_id", "not found");
            QuizSession s = null;
            for (QuizSession x : quizSessions.values()) if (x.quizId == quizId && key(me.nick).equals(x.user)) s = x;
            if (s == null) {
                s = new QuizSession();
                s.skey = newToken();
                s.device = d.id;
                s.user = key(me.nick);
                s.quizId = quizId;
                // joining after a question closed means the player missed it
                if (!def.closed.isEmpty()) s.playing = false;
                quizSessions.put(s.skey, s);
            }
            return okData(r, quizSessionJson(s));
        }
        if (n == 2 && r.s(1).equals("answer") && r.method.equals("POST")) {
            QuizSession s = quizSessions.get(r.q.get("skey"));
            if (s == null) throw qfail(401, "skey", "invalid");
            QuizDef def = quizzes.get(s.quizId);
            JsonObject b = r.obj();
            int q = (int) lng(b, "question_id", -1);
            int option = (int) lng(b, "option", -1);
            if (q < 0) throw qfail(400, "question_id", "invalid");
            if (option < 0) throw qfail(400, "option", "invalid");
            if (def.closed.contains(q)) throw qfail(400, "quiz_id", "too-late");
            if (!s.playing) throw qfail(400, "skey", "not-playing");
            if (s.answers.containsKey(q)) throw qfail(400, "question_id", "duplicate");
            s.answers.put(q, option);
            s.lastQuestion = q;
            s.lastOption = option;
            Integer right = def.correct.get(q);
            if (right != null && right != option) s.playing = false;
            JsonObject data = quizSessionJson(s);
            data.addProperty("question_id", q);
            data.addProperty("option", option);
            return okData(r, data);
        }
        if (n == 2 && r.s(1).equals("life") && r.method.equals("POST")) {
            QuizSession s = quizSessions.get(r.q.get("skey"));
            if (s == null) throw qfail(401, "skey", "invalid");
            User u = users.get(s.user);
            if (s.playing) throw qfail(400, "skey", "playing");
            if (s.usedLifes) throw qfail(400, "lifes", "used");
            if (u == null || u.lifes <= 0) throw qfail(400, "lifes", "empty");
            u.lifes--;
            s.usedLifes = true;
            s.playing = true;
            return okData(r, quizSessionJson(s));
        }
        if (n == 3 && r.s(2).equals("result") && r.method.equals("GET")) {
            QuizSession s = quizSessions.get(r.q.get("skey"));
            if (s == null) throw qfail(401, "skey", "invalid");
            int quizId = parseInt(r.s(1));
            if (quizId != s.quizId) throw qfail(400, "quiz_id", "invalid");
            QuizDef def = quizzes.get(quizId);
            JsonArray winners = new JsonArray();
            boolean winner = false;
            for (QuizSession x : quizSessions.values()) {
                if (x.quizId != quizId || !wins(def, x)) continue;
                User u = users.get(x.user);
                winners.add(u == null ? x.user : u.nick);
                if (x == s) winner = true;
            }
            JsonObject data = new JsonObject();
            data.addProperty("quiz_id", quizId);
            data.addProperty("reward", def.reward);
            data.addProperty("winner", winner);
            data.addProperty("total_winners", winners.size());
            data.add("winners", winners);
            return okData(r, data);
        }
        throw qfail(404, "path", "not found");
    }

    private static boolean wins(QuizDef def, QuizSession s) {
        if (!s.playing) return false;
        for (Map.Entry<Integer, Integer> e : def.correct.entrySet()) {
            Integer a = s.answers.get(e.getKey());
            if (a == null || !a.equals(e.getValue())) return false;
        }
        return true;
    }

    private JsonObject quizSessionJson(QuizSession s) {
        JsonObject o = new JsonObject();
        User u = users.get(s.user);
        o.addProperty("skey", s.skey);
        o.addProperty("quiz_id", s.quizId);
        o.addProperty("lifes", u == null ? 0 : u.lifes);
        o.addProperty("playing", s.playing);
        o.addProperty("used_lifes", s.usedLifes);
        o.addProperty("question_id", s.lastQuestion);
        o.addProperty("answer_question", s.lastQuestion);
        o.addProperty("answer_option", s.lastOption);
        return o;
    }

    private Reply poll(Req r) {
        int n = r.segs();
        if (n == 2 && r.s(1).equals("session") && r.method.equals("POST")) {
            Device d = masTokenDevice(r);
            User me = users.get(d.user);
            if (me == null) throw qfail(400, "nick", "required");
            JsonObject b = r.obj();
            int pollId = (int) lng(b, "poll_id", 0);
            if (pollId <= 0) throw qfail(400, "poll_id", "invalid");
            PollDef def = polls.get(pollId);
            if (def != null && def.expiresAt > 0 && System.currentTimeMillis() > def.expiresAt) throw qfail(400, "poll_id", "too-late");
            JsonArray location = b.has("location") && b.get("location").isJsonArray() ? b.getAsJsonArray("location") : null;
            if (def != null && def.requiresLocation) {
                if (location == null) throw qfail(400, "location", "required");
                if (location.size() < 2) throw qfail(400, "location", "invalid");
            }
            PollSession s = null;
            for (PollSession x : pollSessions.values()) if (x.pollId == pollId && key(me.nick).equals(x.user)) s = x;
            if (s == null) {
                s = new PollSession();
                s.skey = newToken();
                s.device = d.id;
                s.user = key(me.nick);
                s.pollId = pollId;
                pollSessions.put(s.skey, s);
            }
            if (b.has("age")) s.age = (int) lng(b, "age", 0);
            if (b.has("gender")) s.gender = str(b, "gender");
            if (location != null) s.location = location.deepCopy();
            return okData(r, pollSessionJson(s));
        }
        if (n == 2 && r.s(1).equals("answer") && r.method.equals("POST")) {
            PollSession s = pollSessions.get(r.q.get("skey"));
            if (s == null) throw qfail(401, "skey", "invalid");
            JsonObject b = r.obj();
            int q = (int) lng(b, "question_id", -1);
            int option = (int) lng(b, "option", -1);
            if (q < 0) throw qfail(400, "question_id", "invalid");
            if (option < 0) throw qfail(400, "option", "invalid");
            PollDef def = polls.get(s.pollId);
            if (def != null && def.expiresAt > 0 && System.currentTimeMillis() > def.expiresAt) throw qfail(400, "poll_id", "too-late");
            if (s.answers.containsKey(q)) throw qfail(400, "question_id", "duplicate");
            s.answers.put(q, option);
            s.lastQuestion = q;
            s.lastOption = option;
            JsonObject data = pollSessionJson(s);
            data.addProperty("option", option);
            return okData(r, data);
        }
        if (n == 2 && r.s(1).equals("match") && (r.method.equals("GET") || r.method.equals("POST"))) {
            PollSession s = pollSessions.get(r.q.get("skey"));
            if (s == null) throw qfail(401, "skey", "invalid");
            PollDef def = polls.get(s.pollId);
            JsonObject data = new JsonObject();
            long expiredAt = def != null && def.expiresAt > 0 && System.currentTimeMillis() > def.expiresAt ? def.expiresAt : 0;
            List<PollSession> matched = pollMatches(s, def);
            if (r.method.equals("POST")) {
                // {nick, like, req_id}: the user takes (like) or passes on one of their matches; a
                // later answer for the same match replaces the earlier one
                JsonObject b = r.obj();
                String nick = str(b, "nick");
                if (nick == null || nick.trim().isEmpty()) throw qfail(400, "nick", "required");
                if (!b.has("like")) throw qfail(400, "like", "required");
                if (expiredAt != 0) throw qfail(400, "poll_id", "too-late");
                PollSession other = null;
                for (PollSession x : matched) if (key(nick).equals(x.user)) other = x;
                if (other == null) throw qfail(404, "nick", "not found");
                User ou = users.get(other.user);
                String name = ou == null ? other.user : ou.nick;
                boolean like = bool(b, "like");
                if (s.likes.remove(name) && ou != null) ou.likes--;
                if (s.dislikes.remove(name) && ou != null) ou.dislikes--;
                (like ? s.likes : s.dislikes).add(name);
                if (ou != null) {
                    if (like) ou.likes++;
                    else ou.dislikes++;
                }
                User me = users.get(s.user);
                String myName = me == null ? s.user : me.nick;
                data.addProperty("nick", name);
                data.addProperty("like", like);
                data.addProperty("mutual", like && other.likes.contains(myName));
                data.addProperty("req_id", lng(b, "req_id", 0));
            }
            data.addProperty("expired_at", expiredAt);
            JsonArray matches = new JsonArray();
            for (PollSession x : matched) {
                User u = users.get(x.user);
                JsonObject mo = new JsonObject();
                mo.addProperty("nick", u == null ? x.user : u.nick);
                if (x.age != null) mo.addProperty("age", x.age);
                if (x.location != null) mo.add("location", x.location.deepCopy());
                matches.add(mo);
            }
            data.add("matches", matches);
            JsonArray likes = new JsonArray();
            for (String l : s.likes) likes.add(l);
            JsonArray dislikes = new JsonArray();
            for (String l : s.dislikes) dislikes.add(l);
            data.add("likes", likes);
            data.add("dislikes", dislikes);
            data.addProperty("matches_max", def == null ? 0 : def.matchesMax);
            return okData(r, data);
        }
        throw qfail(404, "path", "not found");
    }

    /** The sessions of the same poll that answered like s (up to the poll's matches_max), in order. */
    private List<PollSession> pollMatches(PollSession s, PollDef def) {
        List<PollSession> out = new ArrayList<>();
        for (PollSession x : pollSessions.values()) {
            if (def != null && out.size() >= def.matchesMax) break;
            if (x == s || x.pollId != s.pollId || !sameAnswers(s, x)) continue;
            out.add(x);
        }
        return out;
    }

    private static boolean sameAnswers(PollSession a, PollSession b) {
        int common = 0;
        for (Map.Entry<Integer, Integer> e : a.answers.entrySet()) {
            Integer o = b.answers.get(e.getKey());
            if (o == null) continue;
            if (!o.equals(e.getValue())) return false;
            common++;
        }
        return common > 0;
    }

    private JsonObject pollSessionJson(PollSession s) {
        PollDef def = polls.get(s.pollId);
        JsonObject o = new JsonObject();
        o.addProperty("skey", s.skey);
        o.addProperty("poll_id", s.pollId);
        o.addProperty("question_id", s.lastQuestion);
        o.addProperty("answer_question", s.lastQuestion);
        o.addProperty("answer_option", s.lastOption);
        o.addProperty("matches_max", def == null ? 0 : def.matchesMax);
        return o;
    }

    // ------------------------------------------------------------------------------------------------
    // wallet ledger
    // ------------------------------------------------------------------------------------------------

    private LedgerAccount account(String id) {
        LedgerAccount a = ledger.get(id);
        if (a == null) {
            a = new LedgerAccount();
            a.id = id;
            ledger.put(id, a);
        }
        return a;
    }

    private static void setStatus(JsonObject o, String status) {
        o.addProperty("status", status);
        o.addProperty("updated_at", System.currentTimeMillis());
    }

    private Reply ledgerRoute(Req r) {
        Device d = masTokenDevice(r);
        int n = r.segs();
        if (n == 3 && r.s(1).equals("account") && r.method.equals("GET")) {
            return okData(r, ledgerJson(account(r.s(2))));
        }
        if (n == 2 && r.s(1).equals("order") && r.method.equals("POST")) {
            JsonObject b = r.obj();
            String accountId = str(b, "account_id");
            if (accountId == null) accountId = d.user != null ? d.user : d.id;
            LedgerAccount a = account(accountId);
            long now = System.currentTimeMillis();
            if (b.has("season_id")) {
                String seasonId = str(b, "season_id");
                JsonObject season = seasons.get(seasonId);
                if (season == null) throw qfail(404, "season_id", "not found");
                int value = (int) (b.has("from_value") ? lng(b, "from_value", 0) : lng(b, "value", 0));
                int balance = balance(a, seasonId);
                if (value <= 0 || value > balance) throw qfail(400, "from_value", "invalid");
                boolean open = now < lng(season, "end_at", Long.MAX_VALUE);
                if (open && value < lng(season, "min_from_value", 0)) throw qfail(400, "from_value", "too-low");
                String docId = str(b, "document_id");
                if (docId != null && !docId.isEmpty()) {
                    boolean found = false;
                    for (JsonObject doc : a.documents) if (docId.equals(str(doc, "_id"))) found = true;
                    if (!found) throw qfail(404, "document_id", "not found");
                }
                boolean needsReceipt = bool(season, "requires_receipt");
                String image = str(b, "image_id");
                if (needsReceipt && (image == null || !ledgerFiles.containsKey(image))) throw qfail(400, "image_id", "required");
                JsonObject order = new JsonObject();
                order.addProperty("_id", newId("ord"));
                order.addProperty("season_id", seasonId);
                order.addProperty("document_id", docId == null ? "" : docId);
                order.addProperty("from_value", value);
                order.addProperty("note", str(b, "note") == null ? "" : str(b, "note"));
                if (image != null) order.addProperty("image_id", image);
                order.addProperty("status", needsReceipt ? "receipt-pending" : "doc-pending");
                order.addProperty("updated_at", now);
                a.orders.add(order);
                return okData(r, order.deepCopy());
            }
            String fullName = str(b, "full_name");
            if (fullName == null || fullName.trim().isEmpty()) throw qfail(400, "full_name", "required");
            JsonObject doc = new JsonObject();
            doc.addProperty("_id", newId("doc"));
            for (String k : new String[]{"full_name", "cpf", "email", "phone", "street", "complement", "neighborhood", "city", "state", "country", "zipcode", "image_id"}) {
                if (b.has(k)) doc.addProperty(k, str(b, k));
            }
            if (b.has("birth")) doc.addProperty("birth", lng(b, "birth", 0));
            String image = str(b, "image_id");
            if (image != null) {
                JsonObject f = ledgerFiles.get(image);
                if (f == null) throw qfail(404, "image_id", "not found");
                doc.addProperty("url", str(f, "url"));
            }
            doc.addProperty("status", "doc-pending");
            doc.addProperty("updated_at", now);
            a.documents.add(doc);
            return okData(r, doc.deepCopy());
        }
        if (n == 2 && r.s(1).equals("file") && r.method.equals("POST")) {
            List<Multipart.Part> parts = Multipart.parse(r.header("Content-Type"), r.raw);
            if (parts == null) throw qfail(400, "file", "required");
            Multipart.Part filePart = null;
            for (Multipart.Part p : parts) if ("file".equals(p.name) && p.filename != null) filePart = p;
            if (filePart == null || filePart.data.length == 0) throw qfail(400, "file", "required");
            FileRec f = storeFile(d.id, filePart, true);
            JsonObject o = new JsonObject();
            o.addProperty("_id", f.id);
            o.addProperty("url", fileUrl(f));
            o.addProperty("name", f.name);
            o.addProperty("size", f.data.length);
            ledgerFiles.put(f.id, o);
            return okData(r, o.deepCopy());
        }
        throw qfail(404, "path", "not found");
    }

    private int balance(LedgerAccount a, String seasonId) {
        int total = 0;
        for (JsonObject m : a.movements) if (seasonId.equals(str(m, "season_id"))) total += (int) lng(m, "value", 0);
        for (JsonObject o : a.orders) {
            String st = str(o, "status");
            if (seasonId.equals(str(o, "season_id")) && !"doc-nok".equals(st) && !"receipt-nok".equals(st) && !"batch-nok".equals(st)) {
                total -= (int) lng(o, "from_value", 0);
            }
        }
        return total;
    }

    private JsonObject ledgerJson(LedgerAccount a) {
        JsonObject data = new JsonObject();
        JsonObject balance = new JsonObject();
        JsonArray ss = new JsonArray();
        for (JsonObject s : seasons.values()) {
            JsonObject so = s.deepCopy();
            String currency = str(s, "from_currency");
            int b = balance(a, str(s, "_id"));
            if (currency != null) {
                so.addProperty(currency, b);
                balance.addProperty(currency, (balance.has(currency) ? balance.get(currency).getAsInt() : 0) + b);
            }
            ss.add(so);
        }
        data.addProperty("account", a.id);
        data.add("balance", balance);
        JsonArray mv = new JsonArray();
        for (JsonObject m : a.movements) mv.add(m.deepCopy());
        JsonArray or = new JsonArray();
        for (JsonObject o : a.orders) or.add(o.deepCopy());
        JsonArray docs = new JsonArray();
        for (JsonObject o : a.documents) docs.add(o.deepCopy());
        data.add("movements", mv);
        data.add("orders", or);
        data.add("seasons", ss);
        data.add("documents", docs);
        return data;
    }

    // ------------------------------------------------------------------------------------------------
    // analytics ingestion and WebChat
    // ------------------------------------------------------------------------------------------------

    private Reply ingest(Req r) {
        String apiKey = r.header("X-Api-Key");
        if (apiKey == null || !analyticsConfigs.containsKey(apiKey)) {
            JsonObject o = new JsonObject();
            o.addProperty("error", "invalid api key");
            return json(401, o);
        }
        if (r.segs() == 2 && r.s(1).equals("config") && r.method.equals("GET")) {
            return json(200, analyticsConfigs.get(apiKey).deepCopy());
        }
        if (r.segs() == 2 && r.s(1).equals("fact") && r.method.equals("POST")) {
            List<JsonObject> list = analyticsFacts.computeIfAbsent(apiKey, k -> new ArrayList<>());
            int accepted = 0;
            int lineNo = 0;
            for (String line : (r.text == null ? "" : r.text).split("\n")) {
                lineNo++;
                if (line.trim().isEmpty()) continue;
                JsonElement e;
                try {
                    e = JsonParser.parseString(line);
                } catch (RuntimeException ex) {
                    e = null;
                }
                if (e == null || !e.isJsonObject()) {
                    JsonObject o = new JsonObject();
                    o.addProperty("error", "invalid line " + lineNo);
                    return json(400, o);
                }
                list.add(e.getAsJsonObject());
                accepted++;
            }
            JsonObject o = new JsonObject();
            o.addProperty("accepted", accepted);
            return json(200, o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("error", "not found");
        return json(404, o);
    }

    private Reply webChat(Req r) {
        JsonObject b = r.obj();
        String code = str(b, "code");
        String[] session = code == null ? null : webChatSessions.get(code);
        if (session == null) throw fail(404, "code", "not found");
        String action = str(b, "action");
        if (action == null || action.isEmpty()) throw fail(400, "action", "invalid");
        JsonObject cmd = b.deepCopy();
        cmd.addProperty("device_id", session[0]);
        webChatCommands.add(cmd);
        JsonObject body = new JsonObject();
        body.addProperty("action", action);
        body.addProperty("code", code);
        body.addProperty("received", webChatCommands.size());
        return ok(r, body);
    }

    // ------------------------------------------------------------------------------------------------
    // shared helpers
    // ------------------------------------------------------------------------------------------------

    private void push(Device d, Map<String, String> data) {
        if (d == null) return;
        Push p = new Push(d.id, d.pushToken, data);
        pushes.add(p);
        PushGateway g = pushGateway;
        if (g != null) {
            // delivered off the server's lock, as a push service would
            executor.execute(() -> g.deliver(p.deviceId, p.token, p.data));
        }
    }

    private List<Device> devicesOf(String user) {
        List<Device> out = new ArrayList<>();
        for (Device d : devices.values()) if (user.equals(d.user)) out.add(d);
        return out;
    }

    private Device newDevice(String phone) {
        Device d = new Device();
        d.id = newId("dev");
        d.password = newToken();
        d.phone = phone;
        d.createdAt = System.currentTimeMillis();
        devices.put(d.id, d);
        return d;
    }

    private User newUser(String nick, String phone) {
        User u = new User();
        u.nick = nick;
        u.phone = phone;
        users.put(key(nick), u);
        return u;
    }

    private User userByPhone(String phone) {
        String p = digits(phone);
        if (p.isEmpty()) return null;
        for (User u : users.values()) if (p.equals(digits(u.phone))) return u;
        return null;
    }

    private JsonObject deviceJson(Device d, boolean withPassword) {
        JsonObject o = new JsonObject();
        o.addProperty("device_id", d.id);
        if (withPassword) o.addProperty("password", d.password);
        User u = d.user == null ? null : users.get(d.user);
        if (u != null) {
            o.addProperty("nick", u.nick);
            o.addProperty("name", display(u));
            if (u.email != null) o.addProperty("email", u.email);
            if (u.avatarId != null && !u.avatarId.isEmpty()) o.addProperty("avatar_id", u.avatarId);
            if (u.birth != 0) o.addProperty("birth", u.birth);
            if (u.gender != null) o.addProperty("gender", u.gender);
            if (u.language != null) o.addProperty("language", u.language);
            o.addProperty("role", u.role);
            o.addProperty("lifes", u.lifes);
            o.addProperty("no_account_password", u.password == null);
        }
        if (u == null) {
            // a device without an account yet: an empty nick tells the app to create one
            o.addProperty("nick", "");
            o.addProperty("name", "");
        }
        String phone = u != null && u.phone != null ? u.phone : d.phone;
        if (phone != null) o.addProperty("phone", phone);
        o.addProperty("guest", false);
        return o;
    }

    /** A user as `viewer` sees it; profile adds the counts and location. */
    private JsonObject userJson(User u, User viewer, boolean profile) {
        JsonObject o = new JsonObject();
        o.addProperty("nick", u.nick);
        o.addProperty("name", display(u));
        if (u.avatarId != null && !u.avatarId.isEmpty()) o.addProperty("avatar_id", u.avatarId);
        o.addProperty("away_since", u.awaySince);
        o.addProperty("lifes", u.lifes);
        if (viewer != null) {
            o.addProperty("following", viewer.following.contains(key(u.nick)));
            o.addProperty("follower", u.following.contains(key(viewer.nick)));
            o.addProperty("blocked", viewer.blocked.contains(key(u.nick)));
        }
        if (profile) {
            int followers = 0;
            for (User x : users.values()) if (x.following.contains(key(u.nick))) followers++;
            o.addProperty("followers", followers);
            o.addProperty("likes", u.likes);
            o.addProperty("dislikes", u.dislikes);
            if (u.location != null) o.add("location", u.location.deepCopy());
        }
        return o;
    }

    private static String display(User u) {
        return u.name == null || u.name.isEmpty() ? u.nick : u.name;
    }

    static boolean validNick(String nick) {
        if (nick.length() < 3 || nick.length() > 24) return false;
        char c0 = nick.charAt(0);
        if (!Character.isLetter(c0) && c0 != '_') return false;
        for (int i = 0; i < nick.length(); i++) {
            char c = nick.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_') return false;
        }
        return true;
    }

    private long nextSeq() {
        return ++seqCounter;
    }

    private String newId(String prefix) {
        return prefix + (++idCounter) + Long.toString(random.nextInt(1 << 20), 36);
    }

    private String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String key(String nick) {
        return nick == null ? "" : nick.trim().toLowerCase(Locale.ROOT);
    }

    static String digits(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) if (c >= '0' && c <= '9') sb.append(c);
        return sb.toString();
    }

    static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static boolean bool(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonPrimitive()) return false;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) return p.getAsDouble() != 0;
        return "true".equalsIgnoreCase(p.getAsString());
    }

    static long lng(JsonObject o, String k, long def) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonPrimitive()) return def;
        try {
            return e.getAsJsonPrimitive().isNumber() ? e.getAsNumber().longValue() : Long.parseLong(e.getAsString().trim());
        } catch (RuntimeException ex) {
            return def;
        }
    }

    static void put(JsonObject o, String k, Object v) {
        if (v == null) return;
        if (v instanceof JsonElement) o.add(k, (JsonElement) v);
        else if (v instanceof Number) o.addProperty(k, (Number) v);
        else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
        else o.addProperty(k, v.toString());
    }
}
