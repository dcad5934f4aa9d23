/*
 * Keeps the room chat's server list, room catalogue and limits in memory, filled from a JSON
 * payload that is also stored in ChatDatabase under ROOM_DATA_KEY so it can be replayed later.
 * fillData replaces state from a full payload, appendRooms adds rooms to both memory and the
 * stored copy, and fillDataWithCache replays the stored copy once unless forced. pickServer
 * chooses a server for a channel by hashing its name, loading the cache first when no servers are
 * known. The other methods read and reset per-channel counters held in ChatDatabase: transmit time
 * used and messages sent per day.
 */
package app.chat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.database.ChatDatabase;
import app.channel.model.ChannelInfo;
import app.media.AppLog;

public class RoomCache {
    public final long maxCacheAgeMillis = TimeUnit.HOURS.toMillis(2);
    public final long refreshIntervalMillis = TimeUnit.HOURS.toMillis(1);
    public final long retryDelayMillis = TimeUnit.MINUTES.toMillis(15);

    /**
     * -1 is what it holds when the config gives no msg_per_day.
     */
    public int messagesPerDay;
    public boolean attachmentsDisabled;
    /**
     * Transmit allowance in seconds; getFreeTxCount multiplies it by 1000.
     */
    public int txDuration;
    /**
     * Set once the stored payload has been replayed, so unforced fillDataWithCache calls skip it
     * afterwards; reset clears it.
     */
    public boolean cacheApplied;
    public long lastLoadTime;
    /**
     * When set, getFreeTxCount clears a channel's used transmit time once 1000 or less remains.
     */
    public boolean autoResetTx;

    /**
     * Parallel lists: entry i of serverHosts is the host name for entry i of serverAddresses,
     * since both are added together and cleared together.
     */
    public List<String> serverAddresses;
    public List<String> serverHosts;
    /**
     * Keyed by ChannelInfo.name in insertion order; a room with a repeated name replaces the
     * earlier value but keeps its first position.
     */
    public LinkedHashMap<String, ChannelInfo> rooms;

    public RoomCache() {
        serverAddresses = new ArrayList<>();
        serverHosts = new ArrayList<>();
        rooms = new LinkedHashMap<>();
        messagesPerDay = -1;
        attachmentsDisabled = false;
        txDuration = 0;
        cacheApplied = false;
        lastLoadTime = 0;
        autoResetTx = false;
        reset();
    }

    // Expands "host:firstPort[:lastPort]" into one address per port; every host after the first gets a letter suffix
    public final void addServers(String address) {
        // Parsing is done with Integer.parseInt, so a bad port throws NumberFormatException, which
        // the JSONException catch in fillData does not catch. With no port, a single entry with
        // port 0 is added. When the last port is lower than the first, nothing is added.
        String[] parts = address.split(":");
        String host = parts[0];
        int portStart = 0;
        int portEnd = 0;
        if (parts.length > 1) {
            portStart = Integer.parseInt(parts[1]);
            portEnd = Integer.parseInt(parts[1]);
        }
        if (parts.length > 2) {
            portEnd = Integer.parseInt(parts[2]);
        }
        String baseHost = host.replace(".rooms.example", "");
        int counter = 0;
        // For "h.rooms.example:5000:5002" this adds addresses h.rooms.example:5000, :5001 and
        // :5002 with hosts h.rooms.example, h-a.rooms.example and h-b.rooms.example.
        for (int port = portStart; port <= portEnd; ++port) {
            serverAddresses.add(host.concat(":").concat(String.valueOf(port)));
            if (counter == 0)
                serverHosts.add(host);
            else
                serverHosts.add(baseHost.concat("-").concat(String.valueOf((char)(counter + 'a' - 1))).concat(".rooms.example"));
            ++counter;
        }
    }

    public void appendRooms(JSONObject data) throws JSONException {
        AppLog.logDebug("ROOMCHATLOG", "appendData()");
        if (data == null) {
            AppLog.logError("ROOMCHATLOG", "appendData: NULL DATA");
            return;
        }

        // getJSONArray throws JSONException when the payload has no rooms array.
        JSONArray roomsData = data.getJSONArray("rooms");
        if (roomsData.length() > 0) {
            for (int i = 0; i < roomsData.length(); ++i) {
                ChannelInfo channelInfo = new ChannelInfo(roomsData.getJSONObject(i));
                rooms.put(channelInfo.name, channelInfo);
            }
        }

        // save cache
        String currentCache = ChatDatabase.instance.getStringSetting("ROOM_DATA_KEY");
        // With no stored payload the new rooms live only in memory and nothing is written.
        if (currentCache != null) {
            AppLog.logDebug("ROOMCHATLOG", "appendData - current cachedData " + currentCache);
            JSONObject newData = new JSONObject(currentCache);
            JSONArray newRooms = newData.getJSONArray("rooms");
            // The stored array only grows: rooms are appended even when their name is already
            // present, unlike the map, which overwrites by name.
            if (roomsData.length() > 0) {
                for (int i = 0; i < roomsData.length(); ++i) {
                    newRooms.put(roomsData.getJSONObject(i));
                }
            }
            newData.put("rooms", newRooms);
            AppLog.logDebug("ROOMCHATLOG", "appendData - current cachedData " + newData.toString());
            ChatDatabase.instance.setStringSetting("ROOM_DATA_KEY", newData.toString());
        }
    }

    public void fillData(JSONObject data, boolean isLoadedFromCache) throws JSONException {
        AppLog.logDebug("ROOMCHATLOG", "fillData()");
        if (data == null) {
            AppLog.logError("ROOMCHATLOG", "fillData: NULL DATA");
            return;
        }
        // server and rooms are required arrays; an empty one leaves the current list in place
        // instead of clearing it.
        JSONArray servers = data.getJSONArray("server");
        if (servers.length() > 0) {
            serverAddresses.clear();
            serverHosts.clear();
            for (int i = 0; i < servers.length(); ++i) {
                try {
                    addServers(servers.getString(i));
                } catch (JSONException jex) {
                    jex.printStackTrace();
                }
            }
        }
        // config is optional; absent keys fall back to -1 for msg_per_day, false for
        // attachment_disabled and 0 for tx_duration.
        JSONObject configData = data.optJSONObject("config");
        if (configData != null) {
            configData.optInt("msg_delay", 0);
            messagesPerDay = configData.optInt("msg_per_day", -1);
            attachmentsDisabled = configData.optBoolean("attachment_disabled", false);
            txDuration = configData.optInt("tx_duration", 0);
            configData.optInt("tx_interval", 0);
        }

        JSONArray roomsData = data.getJSONArray("rooms");
        if (roomsData.length() > 0) {
            rooms.clear();
            for (int i = 0; i < roomsData.length(); ++i) {
                ChannelInfo channelInfo = new ChannelInfo(roomsData.getJSONObject(i));
                rooms.put(channelInfo.name, channelInfo);
            }
        }

        // save cache
        ChatDatabase.instance.setStringSetting("ROOM_DATA_KEY", data.toString());
        // Only a network load moves the last-load timestamp, so replaying the cache does not
        // postpone canRequestNewData.
        if (!isLoadedFromCache) {
            ChatDatabase.instance.setLongSetting("ROOM_DATA_LAST_LOAD_TS_KEY", System.currentTimeMillis());
        }
    }

    public void fillDataWithCache(boolean forceLoad) throws JSONException {
        // forceLoad skips the applied check, which pickServer uses when it has no servers.
        if (!forceLoad && cacheApplied) {
            AppLog.logDebug("ROOMCHATLOG", "fillDataWithCache: CACHE ALREADY APPLIED");
            return;
        }

        String cached = ChatDatabase.instance.getStringSetting("ROOM_DATA_KEY");
        if (cached != null) {
            AppLog.logDebug("ROOMCHATLOG", "fillDataWithCache: " + cached);
            JSONObject cachedData = new JSONObject(cached);
            fillData(cachedData, true);
        } else {
            AppLog.logError("ROOMCHATLOG", "fillDataWithCache: NULL Cache");
        }
        // The flag is set even when nothing was stored, so later unforced calls do not look again.
        cacheApplied = true;
    }

    public ChannelInfo getRoom(String channelName) {
        return rooms.get(channelName);
    }

    public List<ChannelInfo> getRooms() {
        // Returns a new list in insertion order, so callers can change it without touching the
        // map.
        return new ArrayList<ChannelInfo>(rooms.values());
    }

    /** New room data is asked for when no network load is stored or the last one is older than refreshIntervalMillis. */
    public boolean canRequestNewData() {
        Long lastLoad = ChatDatabase.instance.getLongSetting("ROOM_DATA_LAST_LOAD_TS_KEY");
        return lastLoad == null || System.currentTimeMillis() - lastLoad > refreshIntervalMillis;
    }

    public String pickServer(String channelName) {
        if (serverAddresses.isEmpty()) {
            try {
                // Forced replay of the stored payload; a parse failure is printed and the server
                // list may stay empty.
                fillDataWithCache(true);
            } catch (JSONException jex) {
                jex.printStackTrace();
            }
            if (serverAddresses.isEmpty()) {
                // An empty string means no server is known even after the cache replay.
                return "";
            }
        }

        int index = hashToIndex(channelName, serverAddresses.size());
        return serverAddresses.get(index);
    }

    // Weighted sum of the first two and last two characters of the channel name, reduced to a list index
    public final int hashToIndex(String channel, int size) {
        // A trailing "-l" is ignored, so "abc-l" maps to the same server as "abc".
        if (channel.endsWith("-l"))
            channel = channel.substring(0, channel.length() - 2);

        int[] characters = new int[4];
        final int length = channel.length();
        // An empty name hashes to 0; a one-character name counts its character as both first and
        // last.
        if (length == 0) {
            characters[0] = 0;
            characters[1] = 0;
            characters[2] = 0;
            characters[3] = 0;
        }
        else if (length == 1) {
            characters[0] = (int) channel.charAt(0);
            characters[1] = 0;
            characters[2] = (int) channel.charAt(0);
            characters[3] = 0;
        }
        else {
            characters[0] = (int) channel.charAt(0);
            characters[1] = (int) channel.charAt(1);
            characters[2] = (int) channel.charAt(length - 1);
            characters[3] = (int) channel.charAt(length - 2);
        }

        // Example for "abc" with size 3: 97 + 98*3 + 99*7 + 98*11 = 2162, and 2162 % 3 = 2.
        // Character codes are non-negative, so the result lies in 0 to size-1; size must be above
        // 0, which pickServer ensures.
        characters[1] *= 3;
        characters[2] *= 7;
        characters[3] *= 11;

        int hash = characters[0];
        hash += characters[1];
        hash += characters[2];
        hash += characters[3];
        hash %= size;
        return hash;
    }

    public long getFreeTxCount(String channel) {
        // Allowance in ms minus the stored used value: txDuration 60 with 59500 used leaves 500,
        // which becomes 60000 after a reset when autoResetTx is on and stays 500 otherwise.
        long txMillis = txDuration * 1000;
        long txCount = ChatDatabase.instance.getTxSecondsUsed(channel);
        AppLog.logDebug("ROOMCHATLOG", "getChannelTxCount: " + channel + " - " + txCount);
        long free = txMillis - txCount;
        AppLog.logDebug("ROOMCHATLOG", "getTxCount: txDuration: " + txMillis + " - txCount: " + txCount+ " - free: " + free);
        if (free <= 1000 && autoResetTx) {
            ChatDatabase.instance.resetTxSecondsUsed(channel);
            free = txMillis;
        }
        // Overuse is reported as 0, never as a negative amount.
        if (free < 0)
            free = 0;

        return free;
    }

    /**
     * On the first visit of the day the room's sent-message count starts again from zero (the
     * daily limit, msg_per_day), as in the limited channel chat.
     */
    public void checkResetCount(String channel) {
        // Server time is compared with the start of the day taken from the device clock.
        long now = AppContext.instance.getServerTime();
        long startOfDay = AppContext.startOfDay(System.currentTimeMillis());
        // The timestamp is set to now after the reset, so a later call the same day finds it past
        // startOfDay and leaves the count alone.
        if (now > startOfDay && ChatDatabase.instance.getLastSentMessageTs(channel) <= startOfDay) {
            AppLog.logDebug("ROOMCHATLOG", "checkResetCount: " + channel + " - RESET MSG COUNT");
            ChatDatabase.instance.resetSentMessagesCount(channel);
            ChatDatabase.instance.setLastSentMessageTs(channel, now);
        }
    }

    public int incrementSentCount(String channel) {
        int result = 0;
        // Returns the count ChatDatabase reports after the increment.
        result = ChatDatabase.instance.incrementSentMessagesCount(channel);
        AppLog.logDebug("ROOMCHATLOG", "incrementSentMessagesCount: " + channel + " - " + result);
        return result;
    }

    /**
     * Returns to the empty state but leaves lastLoadTime and autoResetTx as they are; the
     * constructor also calls it.
     */
    public void reset() {
        AppLog.logDebug("ROOMCHATLOG", "init()");
        serverAddresses.clear();
        serverHosts.clear();
        rooms.clear();
        messagesPerDay = -1;
        attachmentsDisabled = false;
        txDuration = 0;
        cacheApplied = false;
    }
}
