// Stand-in for the native myheart engine and its realtime server (see the class comment below).
package tv.ip.myheart.stub;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for the native myheart engine and the realtime server it talks to (device, renderer and
 * realtime-server client that can't be had here). It is not part of the app's main code.
 *
 * <p>stubs/native/myheart.c exports every native method of {@code tv.ip.myheart.core.MyEngine}
 * and forwards each call here, to the static method of the same name, with the calling MyEngine
 * first. One MyEngine is one client session; all sessions of the process share one in-memory
 * "server": users, channels (created when first entered, as on an IRC-like server, dropped when
 * the last user leaves unless mode P is set), owner/op/voice lists, modes, topic, bans, chat mutes,
 * IM watch lists, stored private messages, transmit/receive media routing. Every answer is computed
 * from what the clients sent before.
 *
 * <p>Answers go back the way the engine sends them: through {@code MyHeartEngine}'s callbacks
 * (private, called by name as JNI does): the connection events ({@code onMyHeartEngineStarted},
 * {@code ...Connecting}, {@code ...Connected}, {@code ...StartFail}), {@code onMyHeartChannelLeft},
 * {@code onMyHeartTxProfileChanged}, {@code onAudioStarted}, the video data callbacks, and data
 * packets: each packet is the text {@code PREFIX + {"cmd","seq","frags","subseq","ts","data"}}
 * handed to {@code onEngineDataRcvParse(bytes, size)}; when it returns a command,
 * {@code onMyHeartEngineMessage()} delivers the parsed message. PREFIX is the plain prefix of the
 * app's own PacketDecoder ({@code messageParser.decoder.prefix}). "data" is a JSON object as text;
 * a text longer than the max packet size (setMaxPktSize, default 1200) goes Base64-encoded in
 * fragments {@code frags = n, subseq = 1..n} under one seq.
 *
 * <p>Packets (cmd: data fields). Users are named by their channel nick (enter's userName, else the
 * start user):
 * <ul>
 * <li>connected: user, host, port, session, offline_messages (after nativeStart)</li>
 * <li>channel_entered: channel, user, created, owner, topic, modes [{flag,value}] (the
 *     ChannelState applyOption pairs: w owner, o/g/v per user, k key, other flags), users [user
 *     entries], ghost</li>
 * <li>enter_channel_failed: channel, user, reason (banned, bad_key, not_started)</li>
 * <li>join / part: channel, user (to the other users; ghosts are not announced)</li>
 * <li>channel_left: channel, user, reason (leave, kick, close) (with onMyHeartChannelLeft)</li>
 * <li>kick: channel, user, by</li>
 * <li>channel_closed: channel, message, by</li>
 * <li>topic: channel, topic, by</li>
 * <li>mode: channel, by, changes [{set, flag, value}] (flag b is the ban list)</li>
 * <li>user_mode: user, mode, modes</li>
 * <li>channel_list: type, channels [{channel, topic, owner, users, modes}]</li>
 * <li>channel_info: channel, exists, topic, owner, users, modes, created</li>
 * <li>channel_modes: channel, modes</li>
 * <li>user_list: channel, users [{user, owner, op, chat_op, voice, muted, media_id, audio, video,
 *     tx}]</li>
 * <li>ban_list: channel, users</li>
 * <li>chat_mute_users: channel, users; chat_mute: channel, users, muted, by</li>
 * <li>public_message: channel, sender, message (UTF-8 text of the bytes sent), storable, id (the channel's
 *     sequence, shared with its history: {@link #setChannelHistory}), ts
 *     (to every user in the channel, the sender too)</li>
 * <li>private_message: sender, target, message, storable, id, ts, stored (true when kept for an
 *     offline user and handed over at its next start)</li>
 * <li>private_message_sent: target, id, delivered, stored</li>
 * <li>im_user: user, online, watched; im_user_online: user, online (to the users watching it)</li>
 * <li>online_users: users [{user, online}], online [names]</li>
 * <li>media_state: channel, audio_rx, video_rx, users [user entries]</li>
 * <li>rx_quality: pkt_num, received, lost</li>
 * <li>error: request, channel, reason (not_in_channel, not_operator, no_such_channel,
 *     no_such_user, muted, moderated)</li>
 * </ul>
 *
 * <p>Media: video captured by a transmitting user (startTx, requestTransmissionWithTarget) goes
 * to the other users of its channel (or to the target user) that receive video (requestSetVideoRx,
 * requestSelectMediaIdRx*): H.264/H.265 buffers as they were sent, raw captures as plain BGRA
 * frames (the capture's luma plane as grey, or the buffer itself when it is already 4 bytes per
 * pixel), each with the sender's media id (the user entries' media_id) in the callbacks' timestamp
 * argument; a member starting or stopping its transmission sends media_state to its channel. Audio is counted (stats) and not played anywhere. File transfer: a file offered by a peer
 * ({@link #offerFile}) is resent on requestFileTransferPkts(fid, offs, len) as packets offs..offs+len-1
 * (clipped to the file) through onEngineFileTransferData, in the packet form of the native file transfer
 * stand-in (stubs/native/irmfiletransfer.c, {@link #filePacket}).
 *
 * <p>Peers that are no client here: {@link #setServiceBot} puts a service bot under a nick (it answers
 * private messages), {@link #sendPrivateAs} delivers a private message from any nick.
 *
 * <p>Tests may call {@link #reset()} between runs (the state is static in the test class loader)
 * and read {@link #requests()}, {@link #users(String)}, {@link #topic(String)}.
 */
public final class EngineStub {
    private static final String TAG = "EngineStub";

    private EngineStub() {
    }

    // ---------------------------------------------------------------- state

    private static final Object LOCK = new Object();
    private static final Map<Object, Session> sessions = new WeakHashMap<>();
    private static final Map<String, Channel> channels = new LinkedHashMap<>();
    private static final Map<String, List<JSONObject>> storedPrivate = new HashMap<>();
    private static final List<String> requestLog = new ArrayList<>();
    private static long nextSessionId = 1;
    private static long nextMessageId = 1;

    /** Built-in transmit profiles of the engine: {bitrate kbit/s, video fps}. */
    private static final int[][] PROFILES = {
            {32, 0}, {96, 10}, {192, 15}, {384, 20}, {768, 25}, {1500, 30}};

    private static final class Session {
        final long id;
        final WeakReference<Object> heart;
        final Object deliverLock = new Object();
        int seq;
        // connection
        boolean started, connected;
        String user, host, password, extra;
        int port;
        final Set<Character> userModes = new LinkedHashSet<>();
        // channel
        Channel channel;
        String nick;
        boolean ghost, autoReenter;
        // audio
        boolean audioEngine, audioMuted, audioPaused;
        double volume = 1.0;
        long volumePeriod;
        int sampleRate, audioChannels, frameSize, audioBitrate, musicVolume, audioCodec, audioTxMask;
        boolean musicVolumeAuto;
        int maskVoicePreset;
        double micGain = 1.0;
        // transmit
        boolean txRunning, audioTx = true, videoTx = true;
        String txTarget;
        int videoWidth, videoHeight, videoBitrate, videoFps;
        boolean vp9, realtime, realtimeAuto, jitterAuto, autoProfileReduction;
        double autoReductionPercentage;
        boolean extVp9, extH264, extH265;
        int maxPktSize = 1200;
        int selectedProfile = 0, currentProfile = 0;
        // receive
        boolean audioRx = true, videoRx = true, fileTransferShowPkts;
        Set<Long> selectedMedia; // null: all
        final Set<String> imUsers = new LinkedHashSet<>();
        // counters
        long packetsOut, publicSent, privateSent, messagesIn;
        long videoFramesTx, videoBytesTx, videoFramesRx, videoBytesRx, audioBlocksTx, audioBytesTx;

        Session(long id, Object heart) {
            this.id = id;
            this.heart = new WeakReference<>(heart);
        }

        String name() {
            return nick != null ? nick : user;
        }
    }

    private static final class Channel {
        final String name;
        final long created = System.currentTimeMillis();
        String topic = "";
        String owner;
        final List<Session> members = new ArrayList<>();
        final Map<Character, String> flags = new LinkedHashMap<>();
        final Set<String> ops = new LinkedHashSet<>();
        final Set<String> chatOps = new LinkedHashSet<>();
        final Set<String> voices = new LinkedHashSet<>();
        final Set<String> bans = new LinkedHashSet<>();
        final Set<String> muted = new LinkedHashSet<>();

        Channel(String name) {
            this.name = name;
        }
    }

    /** Packets and callbacks gathered under the lock and handed over after it is released. */
    private static final class Outbox {
        final List<Object[]> items = new ArrayList<>();

        void packet(Session s, String cmd, JSONObject data) {
            items.add(new Object[]{s, cmd, data});
        }

        void call(Session s, String method, Object... args) {
            items.add(new Object[]{s, null, method, args});
        }
    }

    // ---------------------------------------------------------------- test access

    /** Service bots of the realtime server (nick -> bot): a private message to the nick goes to the bot,
     *  whose answer (sender nick, text) -> reply text, when not null, comes back as its private message. */
    private static final Map<String, java.util.function.BiFunction<String, String, String>> serviceBots =
            new HashMap<>();

    /** Puts a service bot on the server under a nick (see serviceBots); null takes it away. */
    public static void setServiceBot(String nick, java.util.function.BiFunction<String, String, String> bot) {
        synchronized (LOCK) {
            if (bot == null) serviceBots.remove(nick); else serviceBots.put(nick, bot);
        }
    }

    /** The history of channels' public chat, kept by the backend stand-in that runs (it sets itself here): gives
     *  a public line its channel's next sequence, the one numbering of the history and the live chat, and keeps
     *  the line when it is storable. */
    public interface ChannelHistory {
        long add(String channel, String sender, String text, boolean storable);
    }

    private static volatile ChannelHistory channelHistory;

    public static void setChannelHistory(ChannelHistory history) {
        channelHistory = history;
    }

    /** Files offered by peers for retransmission: transfer id -> {content, packet size}. */
    private static final Map<Long, Object[]> offeredFiles = new HashMap<>();

    /** A peer offers a file under a transfer id, in packets of packetSize bytes. */
    public static void offerFile(long fid, byte[] content, int packetSize) {
        synchronized (LOCK) {
            offeredFiles.put(fid, new Object[]{content, packetSize});
        }
    }

    /** Packet index of a file: u32 transfer id, u32 index, u32 length (little-endian), the bytes. */
    public static byte[] filePacket(long fid, int index, byte[] content, int packetSize) {
        int from = index * packetSize;
        int n = Math.max(0, Math.min(packetSize, content.length - from));
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(12 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.putInt((int) fid).putInt(index).putInt(n).put(content, from, n);
        return b.array();
    }

    /** A private message from a nick that is no client here (a peer of the test) to the users named target. */
    public static void sendPrivateAs(String sender, String target, String text) {
        Outbox out = new Outbox();
        synchronized (LOCK) {
            JSONObject data = obj("sender", sender, "target", target, "message", text, "storable", false,
                    "id", nextMessageId++, "ts", System.currentTimeMillis(), "stored", false);
            for (Session m : sessions.values()) {
                if (m.connected && (target.equals(m.user) || target.equals(m.nick))) {
                    m.messagesIn++;
                    out.packet(m, "private_message", data);
                }
            }
        }
        flush(out);
    }

    /** A line of a channel's public chat that the backend's room service hands the server (a room message
     *  sent by REST), under the channel's sequence it took there: to every user in the channel, as public_message. */
    public static void sendPublicAs(String channel, String sender, String text, long id) {
        sendPublic(channel, sender, text, true, id);
    }

    /** A public line of a channel, under its id, to every user in the channel (the sender too), as public_message. */
    private static void sendPublic(String channel, String sender, String text, boolean storable, long id) {
        Outbox out = new Outbox();
        synchronized (LOCK) {
            Channel ch = channels.get(channel);
            if (ch == null) return;
            JSONObject data = obj("channel", ch.name, "sender", sender, "message", text, "storable", storable,
                    "id", id, "ts", System.currentTimeMillis());
            for (Session m : ch.members) {
                m.messagesIn++;
                out.packet(m, "public_message", data);
            }
        }
        flush(out);
    }

    /** Forgets every session, channel and stored message. */
    public static void reset() {
        synchronized (LOCK) {
            serviceBots.clear();
            offeredFiles.clear();
            sessions.clear();
            channels.clear();
            storedPrivate.clear();
            requestLog.clear();
        }
    }

    /** The requests received so far, one line each: "session user: method args". */
    public static List<String> requests() {
        synchronized (LOCK) {
            return new ArrayList<>(requestLog);
        }
    }

    /** The visible users of a channel, in order of entry; empty when the channel does not exist. */
    public static List<String> users(String channel) {
        synchronized (LOCK) {
            List<String> names = new ArrayList<>();
            Channel ch = channels.get(channel);
            if (ch != null) {
                prune(ch);
                for (Session m : ch.members) {
                    if (!m.ghost) names.add(m.name());
                }
            }
            return names;
        }
    }

    /** The topic of a channel, or null when it does not exist. */
    public static String topic(String channel) {
        synchronized (LOCK) {
            Channel ch = channels.get(channel);
            return ch == null ? null : ch.topic;
        }
    }

    // ---------------------------------------------------------------- engine life

    public static long nativeInitialize(Object engine, Object heart) {
        Outbox out = new Outbox();
        long id;
        synchronized (LOCK) {
            Session old = sessions.get(engine);
            if (old != null) drop(old, out);
            Session s = new Session(nextSessionId++, heart);
            sessions.put(engine, s);
            log(s, "nativeInitialize");
            id = s.id;
        }
        flush(out);
        return id;
    }

    public static boolean nativeStartOffline(Object engine) {
        Outbox out = new Outbox();
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return false;
            log(s, "nativeStartOffline");
            s.started = true;
            out.call(s, "onMyHeartEngineStarted");
        }
        flush(out);
        return true;
    }

    public static boolean nativeStart(Object engine, String host, int port, String userName, String password,
                                      String channel, int audioProfile, int videoProfile, int bitrate,
                                      boolean audioEnabled, boolean videoEnabled, String extra, boolean secure,
                                      boolean relay) {
        Outbox out = new Outbox();
        boolean ok;
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return false;
            log(s, "nativeStart " + host + ":" + port + " " + userName);
            s.started = true;
            if (userName == null || userName.isEmpty()) {
                out.call(s, "onMyHeartEngineStarted");
                out.call(s, "onMyHeartEngineStartFail", 1);
                ok = false;
            } else {
                if (s.connected && !userName.equals(s.user)) {
                    disconnect(s, out);
                }
                s.user = userName;
                s.host = host;
                s.port = port;
                s.password = password;
                s.extra = extra;
                s.connected = true;
                out.call(s, "onMyHeartEngineStarted");
                out.call(s, "onMyHeartEngineConnecting");
                out.call(s, "onMyHeartEngineConnected");
                List<JSONObject> stored = storedPrivate.remove(userName);
                JSONObject data = obj("user", userName, "host", host, "port", port, "session", s.id,
                        "offline_messages", stored == null ? 0 : stored.size());
                out.packet(s, "connected", data);
                if (stored != null) {
                    for (JSONObject m : stored) {
                        s.messagesIn++;
                        out.packet(s, "private_message", m);
                    }
                }
                announceOnline(userName, true, s, out);
                ok = true;
            }
        }
        flush(out);
        return ok;
    }

    public static int nativeStop(Object engine) {
        Outbox out = new Outbox();
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return -1;
            log(s, "nativeStop");
            disconnect(s, out);
            s.started = false;
        }
        flush(out);
        return 0;
    }

    public static void nativeTerminate(Object engine) {
        Outbox out = new Outbox();
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return;
            log(s, "nativeTerminate");
            drop(s, out);
            sessions.remove(engine);
        }
        flush(out);
    }

    public static void nativeNotifyNetworkChanged(Object engine) {
        Outbox out = new Outbox();
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return;
            log(s, "nativeNotifyNetworkChanged");
            if (s.connected) {
                // The connection is made again on the new network.
                out.call(s, "onMyHeartEngineConnecting");
                out.call(s, "onMyHeartEngineConnected");
            }
        }
        flush(out);
    }

    // ---------------------------------------------------------------- audio engine

    public static boolean startAudioEngine(Object engine, int sampleRate, int channels, int frameSize, int bitrate,
                                           int musicVolume, boolean isMusicVolumeAuto) {
        Outbox out = new Outbox();
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return false;
            log(s, "startAudioEngine " + sampleRate + " " + channels);
            s.audioEngine = true;
            s.audioPaused = false;
            s.sampleRate = sampleRate;
            s.audioChannels = channels;
            s.frameSize = frameSize;
            s.audioBitrate = bitrate;
            s.musicVolume = musicVolume;
            s.musicVolumeAuto = isMusicVolumeAuto;
            out.call(s, "onAudioStarted", sampleRate, channels, false);
        }
        flush(out);
        return true;
    }

    public static boolean stopAudioEngine(Object engine) {
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return false;
            log(s, "stopAudioEngine");
            boolean was = s.audioEngine;
            s.audioEngine = false;
            return was;
        }
    }

    public static boolean isAudioEngineInitialized(Object engine) {
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            return s != null && s.audioEngine;
        }
    }

    public static boolean setVolume(Object engine, double level, long periodMillis) {
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return false;
            s.volume = level;
            s.volumePeriod = periodMillis;
            return true;
        }
    }

    public static boolean muteAudioEngine(Object engine) {
        return audioFlag(engine, "muteAudioEngine", true, null);
    }

    public static boolean unmuteAudioEngine(Object engine) {
        return audioFlag(engine, "unmuteAudioEngine", false, null);
    }

    public static boolean pauseAudioEngine(Object engine) {
        return audioFlag(engine, "pauseAudioEngine", null, true);
    }

    public static boolean resumeAudioEngine(Object engine) {
        return audioFlag(engine, "resumeAudioEngine", null, false);
    }

    private static boolean audioFlag(Object engine, String what, Boolean muted, Boolean paused) {
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return false;
            log(s, what);
            if (muted != null) s.audioMuted = muted;
            if (paused != null) s.audioPaused = paused;
            return true;
        }
    }

    public static void setMaskVoicePreset(Object engine, int preset) {
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s != null) s.maskVoicePreset = preset;
        }
    }

    public static void setMicGain(Object engine, double gain) {
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s != null) s.micGain = gain;
        }
    }

    public static void setAudioFormat(Object engine, int sampleRate, int codec) {
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return;
            s.sampleRate = sampleRate;
            s.audioCodec = codec;
        }
    }

    public static void configAudioTx(Object engine, int mask) {
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s != null) s.audioTxMask = mask;
        }
    }

    // ---------------------------------------------------------------- channels

    public static boolean requestEnterChannel(Object engine, String channel, String password, String userName,
                                              boolean isGhost, boolean autoReenter) {
        Outbox out = new Outbox();
        boolean ok = false;
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return false;
            log(s, "requestEnterChannel " + channel + " " + userName + (isGhost ? " ghost" : ""));
            String nick = userName != null && !userName.isEmpty() ? userName : s.user;
            if (channel == null || channel.isEmpty()) {
                out.packet(s, "error", obj("request", "enter_channel", "channel", channel, "reason", "no_such_channel"));
            } else if (!s.started || nick == null) {
                out.packet(s, "enter_channel_failed", obj("channel", channel, "user", nick, "reason", "not_started"));
            } else {
                Channel ch = channels.get(channel);
                if (ch != null && ch.bans.contains(nick) && !isOperator(ch, nick)) {
                    out.packet(s, "enter_channel_failed", obj("channel", channel, "user", nick, "reason", "banned"));
                } else if (ch != null && ch.flags.containsKey('k') && !isOperator(ch, nick)
                        && !ch.flags.get('k').equals(password == null ? "" : password)) {
                    out.packet(s, "enter_channel_failed", obj("channel", channel, "user", nick, "reason", "bad_key"));
                } else {
                    if (s.channel != null && s.channel != ch) leave(s, "leave", null, out);
                    boolean again = ch != null && s.channel == ch;
                    boolean created = ch == null;
                    if (created) {
                        ch = new Channel(channel);
                        ch.owner = nick;
                        channels.put(channel, ch);
                    }
                    s.channel = ch;
                    s.nick = nick;
                    s.ghost = isGhost;
                    s.autoReenter = autoReenter;
                    if (!again) ch.members.add(s);
                    // a call's channel ("-c", "-g") voices each member: everyone in a call transmits
                    if (channel.endsWith("-c") || channel.endsWith("-g")) ch.voices.add(nick);
                    JSONObject data = channelData(ch);
                    put(data, "user", nick);
                    put(data, "created", created);
                    put(data, "ghost", isGhost);
                    out.packet(s, "channel_entered", data);
                    if (!isGhost && !again) {
                        for (Session m : ch.members) {
                            if (m != s) out.packet(m, "join", obj("channel", channel, "user", nick));
                        }
                    }
                    ok = true;
                }
            }
        }
        flush(out);
        return ok;
    }

    public static boolean requestLeaveChannel(Object engine) {
        Outbox out = new Outbox();
        boolean ok;
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return false;
            log(s, "requestLeaveChannel");
            ok = s.channel != null;
            if (ok) {
                leave(s, "leave", null, out);
            } else {
                out.packet(s, "error", obj("request", "leave_channel", "reason", "not_in_channel"));
            }
        }
        flush(out);
        return ok;
    }

    public static boolean requestCloseChannel(Object engine, String channelId, String message) {
        Outbox out = new Outbox();
        boolean ok = false;
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return false;
            log(s, "requestCloseChannel " + channelId);
            Channel ch = operatorChannel(s, channelId, "close_channel", out);
            if (ch != null) {
                JSONObject data = obj("channel", ch.name, "message", message, "by", s.name());
                for (Session m : new ArrayList<>(ch.members)) {
                    out.packet(m, "channel_closed", data);
                    leave(m, "close", null, out);
                }
                channels.remove(ch.name);
                ok = true;
            }
        }
        flush(out);
        return ok;
    }

    public static boolean requestChannelList(Object engine, String type) {
        Outbox out = new Outbox();
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return false;
            log(s, "requestChannelList " + type);
            JSONArray list = new JSONArray();
            for (Channel ch : channels.values()) {
                if (ch.flags.containsKey('s') && !ch.members.contains(s)) continue;
                list.put(obj("channel", ch.name, "topic", ch.topic, "owner", ch.owner, "users", visibleCount(ch),
                        "modes", modes(ch)));
            }
            out.packet(s, "channel_list", obj("type", type, "channels", list));
        }
        flush(out);
        return true;
    }

    public static boolean requestChannelInfo(Object engine, String channel) {
        Outbox out = new Outbox();
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return false;
            log(s, "requestChannelInfo " + channel);
            Channel ch = channels.get(channel);
            JSONObject data;
            if (ch == null) {
                data = obj("channel", channel, "exists", false);
            } else {
                data = obj("channel", ch.name, "exists", true, "topic", ch.topic, "owner", ch.owner,
                        "users", visibleCount(ch), "modes", modes(ch), "created", ch.created);
            }
            out.packet(s, "channel_info", data);
        }
        flush(out);
        return true;
    }

    public static boolean requestChannelModes(Object engine) {
        Outbox out = new Outbox();
        boolean ok;
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return false;
            log(s, "requestChannelModes");
            ok = s.channel != null;
            if (ok) {
                out.packet(s, "channel_modes", obj("channel", s.channel.name, "modes", modes(s.channel)));
            } else {
                out.packet(s, "error", obj("request", "channel_modes", "reason", "not_in_channel"));
            }
        }
        flush(out);
        return ok;
    }

    public static boolean requestUserList(Object engine, String channel) {
        Outbox out = new Outbox();
        boolean ok;
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return false;
            log(s, "requestUserList " + channel);
            Channel ch = channels.get(channel);
            ok = ch != null;
            if (ok) {
                out.packet(s, "user_list", obj("channel", ch.name, "users", userEntries(ch)));
            } else {
                out.packet(s, "error", obj("request", "user_list", "channel", channel, "reason", "no_such_channel"));
            }
        }
        flush(out);
        return ok;
    }

    public static boolean requestSetUserMode(Object engine, String mode) {
        Outbox out = new Outbox();
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return false;
            log(s, "requestSetUserMode " + mode);
            boolean set = true;
            if (mode != null) {
                for (char c : mode.toCharArray()) {
                    if (c == '+') set = true;
                    else if (c == '-') set = false;
                    else if (!Character.isWhitespace(c)) {
                        if (set) s.userModes.add(c);
                        else s.userModes.remove(c);
                    }
                }
            }
            StringBuilder modes = new StringBuilder("+");
            for (char c : s.userModes) modes.append(c);
            out.packet(s, "user_mode", obj("user", s.name(), "mode", mode, "modes", modes.toString()));
        }
        flush(out);
        return true;
    }

    public static boolean requestKick(Object engine, String channel, String userName) {
        Outbox out = new Outbox();
        boolean ok = false;
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return false;
            log(s, "requestKick " + channel + " " + userName);
            Channel ch = operatorChannel(s, channel, "kick", out);
            if (ch != null) {
                List<Session> victims = new ArrayList<>();
                for (Session m : ch.members) {
                    if (m.name() != null && m.name().equals(userName)) victims.add(m);
                }
                if (victims.isEmpty()) {
                    out.packet(s, "error", obj("request", "kick", "channel", ch.name, "user", userName,
                            "reason", "no_such_user"));
                } else {
                    JSONObject data = obj("channel", ch.name, "user", userName, "by", s.name());
                    for (Session m : ch.members) out.packet(m, "kick", data);
                    for (Session v : victims) leave(v, "kick", s.name(), out);
                    ok = true;
                }
            }
        }
        flush(out);
        return ok;
    }

    public static boolean requestSetChannelTopic(Object engine, String channel, String topic) {
        Outbox out = new Outbox();
        boolean ok = false;
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return false;
            log(s, "requestSetChannelTopic " + channel + " " + topic);
            Channel ch = operatorChannel(s, channel, "topic", out);
            if (ch != null) {
                ch.topic = topic == null ? "" : topic;
                JSONObject data = obj("channel", ch.name, "topic", ch.topic, "by", s.name());
                for (Session m : ch.members) out.packet(m, "topic", data);
                ok = true;
            }
        }
        flush(out);
        return ok;
    }

    /**
     * mode: "+X" or "-X", several letters allowed ("+mG"); password is the value of the flags that
     * take one (k key, o/g/v/b/w user, f/u/X/x numbers, C playlist).
     */
    public static boolean requestSetChannelMode(Object engine, String channel, String mode, String password) {
        Outbox out = new Outbox();
        boolean ok = false;
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return false;
            log(s, "requestSetChannelMode " + channel + " " + mode + " " + password);
            Channel ch = operatorChannel(s, channel, "mode", out);
            if (ch != null && mode != null) {
                String value = password == null ? "" : password;
                JSONArray changes = new JSONArray();
                boolean set = true;
                for (char c : mode.toCharArray()) {
                    if (c == '+') {
                        set = true;
                    } else if (c == '-') {
                        set = false;
                    } else if (!Character.isWhitespace(c)) {
                        applyMode(ch, set, c, value);
                        changes.put(obj("set", set, "flag", String.valueOf(c), "value", value));
                    }
                }
                JSONObject data = obj("channel", ch.name, "by", s.name(), "changes", changes, "modes", modes(ch));
                for (Session m : ch.members) out.packet(m, "mode", data);
                ok = changes.length() > 0;
            }
        }
        flush(out);
        return ok;
    }

    public static boolean requestChannelBanList(Object engine, String channel) {
        Outbox out = new Outbox();
        boolean ok;
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return false;
            log(s, "requestChannelBanList " + channel);
            Channel ch = channels.get(channel);
            ok = ch != null;
            if (ok) {
                out.packet(s, "ban_list", obj("channel", ch.name, "users", new JSONArray(ch.bans)));
            } else {
                out.packet(s, "error", obj("request", "ban_list", "channel", channel, "reason", "no_such_channel"));
            }
        }
        flush(out);
        return ok;
    }

    public static boolean requestChannelGetChatMuteUsers(Object engine, String channel) {
        Outbox out = new Outbox();
        boolean ok;
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return false;
            log(s, "requestChannelGetChatMuteUsers " + channel);
            Channel ch = channels.get(channel);
            ok = ch != null;
            if (ok) {
                out.packet(s, "chat_mute_users", obj("channel", ch.name, "users", new JSONArray(ch.muted)));
            } else {
                out.packet(s, "error", obj("request", "chat_mute_users", "channel", channel,
                        "reason", "no_such_channel"));
            }
        }
        flush(out);
        return ok;
    }

    /** users: one or more names, separated by commas, semicolons or spaces. */
    public static boolean requestChannelSetChatMuteUsers(Object engine, String channelId, String users,
                                                         boolean muteStatus) {
        Outbox out = new Outbox();
        boolean ok = false;
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return false;
            log(s, "requestChannelSetChatMuteUsers " + channelId + " " + users + " " + muteStatus);
            Channel ch = operatorChannel(s, channelId, "chat_mute", out);
            if (ch != null) {
                JSONArray names = new JSONArray();
                for (String u : (users == null ? "" : users).split("[,;\\s]+")) {
                    if (u.isEmpty()) continue;
                    if (muteStatus) ch.muted.add(u);
                    else ch.muted.remove(u);
                    names.put(u);
                }
                JSONObject data = obj("channel", ch.name, "users", names, "muted", muteStatus, "by", s.name());
                for (Session m : ch.members) out.packet(m, "chat_mute", data);
                ok = names.length() > 0;
            }
        }
        flush(out);
        return ok;
    }

    // ---------------------------------------------------------------- users

    public static boolean requestAddImUser(Object engine, String user) {
        return imUser(engine, user, true);
    }

    public static boolean requestDelImUser(Object engine, String user) {
        return imUser(engine, user, false);
    }

    private static boolean imUser(Object engine, String user, boolean add) {
        Outbox out = new Outbox();
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null || user == null) return false;
            log(s, (add ? "requestAddImUser " : "requestDelImUser ") + user);
            if (add) s.imUsers.add(user);
            else s.imUsers.remove(user);
            out.packet(s, "im_user", obj("user", user, "online", isOnline(user), "watched", add));
        }
        flush(out);
        return true;
    }

    public static boolean requestCheckOnlineUsers(Object engine, String[] users) {
        Outbox out = new Outbox();
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return false;
            log(s, "requestCheckOnlineUsers " + (users == null ? "[]" : Arrays.toString(users)));
            JSONArray list = new JSONArray();
            JSONArray online = new JSONArray();
            if (users != null) {
                for (String u : users) {
                    boolean on = u != null && isOnline(u);
                    list.put(obj("user", u, "online", on));
                    if (on) online.put(u);
                }
            }
            out.packet(s, "online_users", obj("users", list, "online", online));
        }
        flush(out);
        return true;
    }

    // ---------------------------------------------------------------- messages

    public static boolean sendPublicMessage(Object engine, byte[] message, boolean storable) {
        Outbox out = new Outbox();
        String channel = null, sender = null;
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return false;
            log(s, "sendPublicMessage " + (message == null ? 0 : message.length) + " bytes");
            Channel ch = s.channel;
            if (ch == null) {
                out.packet(s, "error", obj("request", "public_message", "reason", "not_in_channel"));
            } else if (ch.muted.contains(s.name()) && !isOperator(ch, s.name())) {
                out.packet(s, "error", obj("request", "public_message", "channel", ch.name, "reason", "muted"));
            } else if (ch.flags.containsKey('m') && !isOperator(ch, s.name()) && !ch.voices.contains(s.name())) {
                out.packet(s, "error", obj("request", "public_message", "channel", ch.name, "reason", "moderated"));
            } else {
                s.publicSent++;
                channel = ch.name;
                sender = s.name();
            }
        }
        flush(out);
        if (channel == null) return false;
        // the line's id is the channel's next sequence in the history, which keeps a storable line (out of
        // LOCK: the backend's room service holds its own lock when it hands a line to sendPublicAs)
        ChannelHistory history = channelHistory;
        long id;
        if (history != null) id = history.add(channel, sender, text(message), storable);
        else synchronized (LOCK) { id = nextMessageId++; }
        sendPublic(channel, sender, text(message), storable, id);
        return true;
    }

    public static boolean sendPrivateMessage(Object engine, byte[] message, String target, boolean storable) {
        Outbox out = new Outbox();
        boolean ok;
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return false;
            log(s, "sendPrivateMessage " + target + " " + (message == null ? 0 : message.length) + " bytes");
            long id = nextMessageId++;
            JSONObject data = obj("sender", s.name(), "target", target, "message", text(message),
                    "storable", storable, "id", id, "ts", System.currentTimeMillis(), "stored", false);
            boolean delivered = false;
            for (Session m : sessions.values()) {
                if (m.connected && target != null && (target.equals(m.user) || target.equals(m.nick))) {
                    m.messagesIn++;
                    out.packet(m, "private_message", data);
                    delivered = true;
                }
            }
            java.util.function.BiFunction<String, String, String> bot = target == null ? null : serviceBots.get(target);
            if (!delivered && bot != null) {
                delivered = true;
                String reply = bot.apply(s.name(), text(message));
                if (reply != null) {
                    s.messagesIn++;
                    out.packet(s, "private_message", obj("sender", target, "target", s.name(), "message", reply,
                            "storable", false, "id", nextMessageId++, "ts", System.currentTimeMillis(),
                            "stored", false));
                }
            }
            boolean stored = false;
            if (!delivered && storable && target != null && !target.isEmpty()) {
                JSONObject kept = obj("sender", s.name(), "target", target, "message", text(message),
                        "storable", true, "id", id, "ts", System.currentTimeMillis(), "stored", true);
                List<JSONObject> list = storedPrivate.get(target);
                if (list == null) storedPrivate.put(target, list = new ArrayList<>());
                list.add(kept);
                stored = true;
            }
            s.privateSent++;
            out.packet(s, "private_message_sent", obj("target", target, "id", id, "delivered", delivered,
                    "stored", stored));
            ok = delivered || stored;
        }
        flush(out);
        return ok;
    }

    // ---------------------------------------------------------------- media control

    public static boolean requestMediaState(Object engine) {
        Outbox out = new Outbox();
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return false;
            log(s, "requestMediaState");
            JSONObject data = obj("channel", s.channel == null ? null : s.channel.name, "audio_rx", s.audioRx,
                    "video_rx", s.videoRx, "users", s.channel == null ? new JSONArray() : userEntries(s.channel));
            out.packet(s, "media_state", data);
        }
        flush(out);
        return true;
    }

    public static boolean requestRxQuality(Object engine, int pktNum) {
        Outbox out = new Outbox();
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return false;
            log(s, "requestRxQuality " + pktNum);
            // Frames are handed over in process: whatever was received arrived whole.
            out.packet(s, "rx_quality", obj("pkt_num", pktNum, "received", Math.min(pktNum, s.videoFramesRx),
                    "lost", 0));
        }
        flush(out);
        return true;
    }

    public static boolean requestFileTransferPkts(Object engine, int fid, int offs, int len) {
        Outbox out = new Outbox();
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return false;
            log(s, "requestFileTransferPkts " + fid + " " + offs + " " + len);
            Object[] file = offeredFiles.get((long) fid);
            if (file == null) return false; // no peer offers a file under this id
            byte[] content = (byte[]) file[0];
            int packetSize = (Integer) file[1];
            int count = (content.length + packetSize - 1) / packetSize;
            for (int i = Math.max(0, offs); i < count && i < (long) offs + len; i++) {
                byte[] packet = filePacket(fid, i, content, packetSize);
                out.call(s, "onEngineFileTransferData", packet, packet.length);
            }
        }
        flush(out);
        return true;
    }

    public static boolean requestFileTransferRcv(Object engine, boolean isShowPkts) {
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return false;
            s.fileTransferShowPkts = isShowPkts;
            return true;
        }
    }

    public static boolean requestSelectMediaIdRxSet(Object engine, int[] ids, boolean audio, boolean video) {
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return false;
            log(s, "requestSelectMediaIdRxSet " + Arrays.toString(ids) + " " + audio + " " + video);
            s.selectedMedia = new LinkedHashSet<>();
            if (ids != null) for (int id : ids) s.selectedMedia.add((long) id);
            s.audioRx = audio;
            s.videoRx = video;
            return true;
        }
    }

    public static boolean requestSelectMediaIdRxAll(Object engine) {
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return false;
            log(s, "requestSelectMediaIdRxAll");
            s.selectedMedia = null;
            return true;
        }
    }

    public static boolean requestSelectMediaIdRx(Object engine, int mediaId) {
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return false;
            log(s, "requestSelectMediaIdRx " + mediaId);
            s.selectedMedia = new LinkedHashSet<>(Collections.singleton((long) mediaId));
            return true;
        }
    }

    public static boolean requestSetAudioRx(Object engine, boolean enable) {
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return false;
            s.audioRx = enable;
            return true;
        }
    }

    public static boolean requestSetVideoRx(Object engine, boolean enable) {
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return false;
            s.videoRx = enable;
            return true;
        }
    }

    public static boolean requestTransmissionWithTarget(Object engine, String target, boolean audioTx,
                                                        boolean videoTx) {
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return false;
            log(s, "requestTransmissionWithTarget " + target + " " + audioTx + " " + videoTx);
            s.txTarget = target == null || target.isEmpty() ? null : target;
            s.audioTx = audioTx;
            s.videoTx = videoTx;
            return true;
        }
    }

    public static void startTx(Object engine) {
        Outbox out = new Outbox();
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return;
            log(s, "startTx");
            s.txRunning = true;
            mediaStateToChannel(s, out);
        }
        flush(out);
    }

    /** The media of s's channel changed: its users get media_state. */
    private static void mediaStateToChannel(Session s, Outbox out) {
        if (s.channel == null) return;
        for (Session m : s.channel.members) {
            out.packet(m, "media_state", obj("channel", s.channel.name, "audio_rx", m.audioRx,
                    "video_rx", m.videoRx, "users", userEntries(s.channel)));
        }
    }

    public static void stopTx(Object engine) {
        Outbox out = new Outbox();
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return;
            log(s, "stopTx");
            s.txRunning = false;
            mediaStateToChannel(s, out);
        }
        flush(out);
    }

    public static boolean isRunningTx(Object engine) {
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            return s != null && s.txRunning;
        }
    }

    public static void configVideoTx(Object engine, int width, int height, int bitrate, int fps) {
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return;
            s.videoWidth = width;
            s.videoHeight = height;
            s.videoBitrate = bitrate;
            s.videoFps = fps;
        }
    }

    public static void setVideoCodecVP9(Object engine, boolean vp9) {
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s != null) s.vp9 = vp9;
        }
    }

    public static void setMaxPktSize(Object engine, int maxSize) {
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s != null && maxSize > 0) s.maxPktSize = maxSize;
        }
    }

    public static int getMaxPktSize(Object engine) {
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            return s == null ? 0 : s.maxPktSize;
        }
    }

    public static void setRealtimeMode(Object engine, boolean enabled) {
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return;
            s.realtime = enabled;
            s.realtimeAuto = false;
        }
    }

    public static void setRealtimeModeAuto(Object engine) {
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s != null) s.realtimeAuto = true;
        }
    }

    public static void setJitterAuto(Object engine) {
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s != null) s.jitterAuto = true;
        }
    }

    public static void setAutoProfileReduction(Object engine, boolean enabled, double percentage) {
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return;
            s.autoProfileReduction = enabled;
            s.autoReductionPercentage = percentage;
        }
    }

    public static void setExternalDecoderVP9(Object engine, boolean enabled) {
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s != null) s.extVp9 = enabled;
        }
    }

    public static void setExternalDecoderH264(Object engine, boolean enabled) {
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s != null) s.extH264 = enabled;
        }
    }

    public static void setExternalDecoderH265(Object engine, boolean enabled) {
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s != null) s.extH265 = enabled;
        }
    }

    public static boolean profileExist(Object engine, int profile) {
        return profile >= 0 && profile < PROFILES.length;
    }

    public static int profileBitrate(Object engine, int profile) {
        return profileExist(engine, profile) ? PROFILES[profile][0] : 0;
    }

    public static int profileVideoFps(Object engine, int profile) {
        return profileExist(engine, profile) ? PROFILES[profile][1] : 0;
    }

    public static boolean selectProfile(Object engine, int profile) {
        Outbox out = new Outbox();
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null || !profileExist(engine, profile)) return false;
            log(s, "selectProfile " + profile);
            boolean changed = s.currentProfile != profile;
            s.selectedProfile = profile;
            s.currentProfile = profile;
            if (changed) out.call(s, "onMyHeartTxProfileChanged");
        }
        flush(out);
        return true;
    }

    public static int selectedProfile(Object engine) {
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            return s == null ? -1 : s.selectedProfile;
        }
    }

    public static int currentProfile(Object engine) {
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            return s == null ? -1 : s.currentProfile;
        }
    }

    public static String stats(Object engine) {
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return "{}";
            return obj("session", s.id, "user", s.user, "connected", s.connected,
                    "channel", s.channel == null ? null : s.channel.name, "tx", s.txRunning,
                    "profile", s.currentProfile, "packets_out", s.packetsOut, "public_sent", s.publicSent,
                    "private_sent", s.privateSent, "messages_in", s.messagesIn,
                    "video_frames_tx", s.videoFramesTx, "video_bytes_tx", s.videoBytesTx,
                    "video_frames_rx", s.videoFramesRx, "video_bytes_rx", s.videoBytesRx,
                    "audio_blocks_tx", s.audioBlocksTx, "audio_bytes_tx", s.audioBytesTx).toString();
        }
    }

    // ---------------------------------------------------------------- captured media

    public static void onAudioCaptured(Object engine, byte[] buffer, int channels, int numBlock, int entiros,
                                       int sampleRate) {
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null || !s.txRunning || !s.audioTx || s.audioMuted) return;
            s.audioBlocksTx += Math.max(numBlock, 1);
            s.audioBytesTx += buffer == null ? 0 : buffer.length;
        }
    }

    public static void onVideoTxCaptured(Object engine, byte[] buffer, int videoType, int zoomWidth, int zoomHeight,
                                         int imageWidth, int imageHeight, int dir) {
        if (buffer == null || imageWidth <= 0 || imageHeight <= 0) return;
        Outbox out = new Outbox();
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return;
            List<Session> to = videoReceivers(s);
            if (to == null) return;
            int pixels = imageWidth * imageHeight;
            byte[] bgra;
            if (buffer.length == pixels * 4) {
                bgra = buffer.clone();
            } else if (buffer.length >= pixels) {
                bgra = new byte[pixels * 4];
                for (int i = 0; i < pixels; i++) {
                    byte y = buffer[i];
                    bgra[i * 4] = y;
                    bgra[i * 4 + 1] = y;
                    bgra[i * 4 + 2] = y;
                    bgra[i * 4 + 3] = (byte) 0xFF;
                }
            } else {
                return;
            }
            s.videoFramesTx++;
            s.videoBytesTx += buffer.length;
            long duration = s.videoFps > 0 ? 1000000L / s.videoFps : 0L;
            for (Session m : to) {
                m.videoFramesRx++;
                m.videoBytesRx += bgra.length;
                out.call(m, "onEngineVideoData", bgra, 0, bgra.length, imageWidth, imageHeight, s.id, duration);
            }
        }
        flush(out);
    }

    public static void onVideoTxCapturedH264(Object engine, byte[] buffer, int len, boolean iframe) {
        encodedVideo(engine, buffer, len, "onEngineVideoDataH264");
    }

    public static void onVideoTxCapturedH265(Object engine, byte[] buffer, int len, boolean iframe) {
        encodedVideo(engine, buffer, len, "onEngineVideoDataH265");
    }

    private static void encodedVideo(Object engine, byte[] buffer, int len, String callback) {
        if (buffer == null) return;
        int size = Math.max(0, Math.min(len, buffer.length));
        Outbox out = new Outbox();
        synchronized (LOCK) {
            Session s = sessions.get(engine);
            if (s == null) return;
            List<Session> to = videoReceivers(s);
            if (to == null) return;
            byte[] frame = Arrays.copyOf(buffer, size);
            s.videoFramesTx++;
            s.videoBytesTx += size;
            long duration = s.videoFps > 0 ? 1000000L / s.videoFps : 0L;
            for (Session m : to) {
                m.videoFramesRx++;
                m.videoBytesRx += size;
                out.call(m, callback, frame, 0, size, s.id, duration);
            }
        }
        flush(out);
    }

    /** null when the session is not transmitting video; else the sessions that take its frames. */
    private static List<Session> videoReceivers(Session s) {
        if (!s.txRunning || !s.videoTx || !s.connected) return null;
        List<Session> to = new ArrayList<>();
        Iterable<Session> pool = s.txTarget != null ? sessions.values()
                : s.channel != null ? s.channel.members : Collections.<Session>emptyList();
        for (Session m : pool) {
            if (m == s || !m.connected || !m.videoRx) continue;
            if (s.txTarget != null && !s.txTarget.equals(m.user) && !s.txTarget.equals(m.nick)) continue;
            if (m.selectedMedia != null && !m.selectedMedia.contains(s.id)) continue;
            to.add(m);
        }
        return to;
    }

    // ---------------------------------------------------------------- helpers (under LOCK)

    private static void log(Session s, String what) {
        if (requestLog.size() >= 5000) requestLog.remove(0);
        requestLog.add(s.id + " " + s.name() + ": " + what);
    }

    private static void leave(Session s, String reason, String by, Outbox out) {
        Channel ch = s.channel;
        if (ch == null) return;
        ch.members.remove(s);
        s.channel = null;
        JSONObject data = obj("channel", ch.name, "user", s.name(), "reason", reason);
        if (by != null) put(data, "by", by);
        out.packet(s, "channel_left", data);
        out.call(s, "onMyHeartChannelLeft");
        // A kick and a close were already told to every user of the channel.
        if (!s.ghost && "leave".equals(reason)) {
            for (Session m : ch.members) out.packet(m, "part", obj("channel", ch.name, "user", s.name()));
        }
        s.ghost = false;
        if (ch.members.isEmpty() && !ch.flags.containsKey('P')) channels.remove(ch.name);
    }

    private static void disconnect(Session s, Outbox out) {
        if (s.channel != null) leave(s, "leave", null, out);
        boolean was = s.connected;
        s.connected = false;
        s.txRunning = false;
        if (was && s.user != null && !isOnline(s.user)) announceOnline(s.user, false, s, out);
    }

    private static void drop(Session s, Outbox out) {
        disconnect(s, out);
        s.started = false;
    }

    private static void announceOnline(String user, boolean online, Session self, Outbox out) {
        for (Session m : sessions.values()) {
            if (m != self && m.connected && m.imUsers.contains(user)) {
                out.packet(m, "im_user_online", obj("user", user, "online", online));
            }
        }
    }

    private static boolean isOnline(String user) {
        for (Session m : sessions.values()) {
            if (m.connected && (user.equals(m.user) || user.equals(m.nick))) return true;
        }
        return false;
    }

    private static boolean isOperator(Channel ch, String nick) {
        return nick != null && (nick.equals(ch.owner) || ch.ops.contains(nick) || ch.chatOps.contains(nick));
    }

    /** The named channel when the session may change it; else an error packet and null. */
    private static Channel operatorChannel(Session s, String channel, String request, Outbox out) {
        Channel ch = channel == null ? null : channels.get(channel);
        if (ch == null) {
            out.packet(s, "error", obj("request", request, "channel", channel, "reason", "no_such_channel"));
            return null;
        }
        String nick = s.channel == ch ? s.nick : s.user;
        if (!isOperator(ch, nick)) {
            out.packet(s, "error", obj("request", request, "channel", channel, "reason", "not_operator"));
            return null;
        }
        return ch;
    }

    private static void applyMode(Channel ch, boolean set, char flag, String value) {
        switch (flag) {
            case 'w':
                ch.owner = set ? value : null;
                break;
            case 'o':
                if (set) ch.ops.add(value); else ch.ops.remove(value);
                break;
            case 'g':
                if (set) ch.chatOps.add(value); else ch.chatOps.remove(value);
                break;
            case 'v':
                if (set) ch.voices.add(value); else ch.voices.remove(value);
                break;
            case 'b': {
                // a mask nick!user@host names the nick (the app bans by nick and unbans with nick!*@*)
                String nick = value.indexOf('!') > 0 ? value.substring(0, value.indexOf('!')) : value;
                if (set) ch.bans.add(nick); else ch.bans.remove(nick);
                break;
            }
            default:
                if (set) ch.flags.put(flag, value);
                else ch.flags.remove(flag);
        }
    }

    /** The channel's modes as ChannelState applyOption pairs. */
    private static JSONArray modes(Channel ch) {
        JSONArray a = new JSONArray();
        if (ch.owner != null) a.put(obj("flag", "w", "value", ch.owner));
        for (Map.Entry<Character, String> e : ch.flags.entrySet()) {
            a.put(obj("flag", String.valueOf(e.getKey()), "value", e.getValue()));
        }
        for (String u : ch.ops) a.put(obj("flag", "o", "value", u));
        for (String u : ch.chatOps) a.put(obj("flag", "g", "value", u));
        for (String u : ch.voices) a.put(obj("flag", "v", "value", u));
        return a;
    }

    private static JSONObject channelData(Channel ch) {
        return obj("channel", ch.name, "owner", ch.owner, "topic", ch.topic, "modes", modes(ch),
                "users", userEntries(ch));
    }

    /** Drops the members whose MyHeartEngine is gone (collected without nativeTerminate). */
    private static void prune(Channel ch) {
        for (int i = ch.members.size() - 1; i >= 0; i--) {
            if (ch.members.get(i).heart.get() == null) {
                ch.members.get(i).channel = null;
                ch.members.remove(i);
            }
        }
    }

    private static JSONArray userEntries(Channel ch) {
        prune(ch);
        JSONArray a = new JSONArray();
        for (Session m : ch.members) {
            if (m.ghost) continue;
            String n = m.name();
            a.put(obj("user", n, "owner", n.equals(ch.owner), "op", ch.ops.contains(n),
                    "chat_op", ch.chatOps.contains(n), "voice", ch.voices.contains(n), "muted", ch.muted.contains(n),
                    "media_id", m.id, "audio", m.txRunning && m.audioTx, "video", m.txRunning && m.videoTx,
                    "tx", m.txRunning));
        }
        return a;
    }

    private static int visibleCount(Channel ch) {
        prune(ch);
        int n = 0;
        for (Session m : ch.members) if (!m.ghost) n++;
        return n;
    }

    private static String text(byte[] message) {
        return message == null ? "" : new String(message, StandardCharsets.UTF_8);
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
    }

    // ---------------------------------------------------------------- delivery (outside LOCK)

    private static void flush(Outbox out) {
        for (Object[] item : out.items) {
            Session s = (Session) item[0];
            Object heart = s.heart.get();
            if (heart == null) continue;
            if (item[1] != null) {
                deliverPacket(s, heart, (String) item[1], (JSONObject) item[2]);
            } else {
                invoke(heart, (String) item[2], (Object[]) item[3]);
            }
        }
    }

    /** Sends one data packet, in fragments when its text is longer than the max packet size. */
    private static void deliverPacket(Session s, Object heart, String cmd, JSONObject data) {
        String prefix = packetPrefix(heart);
        if (prefix == null) {
            Log.w(TAG, "no packet decoder on the engine: packet " + cmd + " not delivered");
            return;
        }
        String text = data.toString();
        synchronized (s.deliverLock) {
            int seq;
            int max;
            synchronized (LOCK) {
                seq = ++s.seq;
                max = s.maxPktSize;
                s.packetsOut++;
            }
            long ts = System.currentTimeMillis();
            List<String> parts = new ArrayList<>();
            if (text.getBytes(StandardCharsets.UTF_8).length <= max) {
                parts.add(text);
            } else {
                String b64 = Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
                int chunk = Math.max(16, max);
                for (int i = 0; i < b64.length(); i += chunk) {
                    parts.add(b64.substring(i, Math.min(b64.length(), i + chunk)));
                }
            }
            String result = "";
            for (int i = 0; i < parts.size(); i++) {
                JSONObject packet = obj("cmd", cmd, "seq", seq, "frags", parts.size(), "subseq", i + 1,
                        "ts", ts, "data", parts.get(i));
                byte[] bytes = (prefix + packet).getBytes(StandardCharsets.UTF_8);
                Object r = invoke(heart, "onEngineDataRcvParse", bytes, bytes.length);
                result = r instanceof String ? (String) r : "";
            }
            if (!result.isEmpty()) {
                invoke(heart, "onMyHeartEngineMessage");
            }
        }
    }

    /** The plain packet prefix of the app's decoder: messageParser.decoder.prefix. */
    private static String packetPrefix(Object heart) {
        Object parser = field(heart, "messageParser");
        Object decoder = parser == null ? null : field(parser, "decoder");
        if (decoder == null) return null;
        Object prefix = field(decoder, "prefix");
        return prefix == null ? "" : prefix.toString();
    }

    private static Object field(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                return null;
            }
        }
        return null;
    }

    private static final Map<String, Method> methods = Collections.synchronizedMap(new HashMap<String, Method>());

    /** Calls a MyHeartEngine callback by name, as the engine does through JNI. */
    private static Object invoke(Object heart, String name, Object... args) {
        Class<?> cls = heart.getClass();
        String key = cls.getName() + "#" + name + "/" + args.length;
        Method m = methods.get(key);
        if (m == null) {
            for (Class<?> c = cls; c != null && m == null; c = c.getSuperclass()) {
                for (Method candidate : c.getDeclaredMethods()) {
                    // A callback is matched by name and argument count only, taking the first
                    // match up the class chain. JNI looks a method up by name and exact type
                    // signature, so overloads with equal counts that JNI tells apart would collide
                    // here.
                    if (candidate.getName().equals(name) && candidate.getParameterTypes().length == args.length) {
                        m = candidate;
                        break;
                    }
                }
            }
            if (m == null) {
                Log.w(TAG, "engine callback " + name + " missing in " + cls.getName());
                return null;
            }
            m.setAccessible(true);
            methods.put(key, m);
        }
        try {
            return m.invoke(heart, args);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "engine callback " + name + " threw", e.getCause());
            e.getCause().printStackTrace();
        } catch (IllegalAccessException | IllegalArgumentException e) {
            Log.e(TAG, "engine callback " + name + " failed", e);
        }
        return null;
    }
}
