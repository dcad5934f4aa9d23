/*
 * Mutable per-channel state: the owner, the operator, chat-operator and voice user lists, and many
 * mode switches with their numeric or text values. applyOption and clearOption set and clear
 * single-letter flags, each letter mapped to one field; a letter without a case changes nothing.
 * resetFields returns every listed field to its default while keeping the list objects, and
 * initialize does the same and also drops the channel name. The parsing helpers turn string values
 * into ints and use 0 when a value does not parse.
 */
package app.channel.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.chat.AppContext;
import app.chat.ChatConfig;

public class ChannelState {

    public String owner;
    /**
     * The three user lists are never null after construction. They are created once and afterwards
     * only cleared, added to or removed from.
     */
    public List<String> opUsers;
    public List<String> chatOpUsers;
    public List<String> voiceUsers;
    public String channelName;

    public boolean mobileEnabled;
    public boolean keyEnabled;
    /**
     * keyValue goes with keyEnabled: flag k sets both together and clearing k resets both
     * together.
     */
    public String keyValue;
    public boolean secretEnabled;
    public boolean audioOnlyEnabled;
    public boolean autoVoiceEnabled;
    public boolean persistentEnabled;
    public boolean moderatedEnabled;
    public boolean notificationEnabled;
    /**
     * Resets to -1, unlike the other numbers, which reset to 0.
     */
    public int notificationPeriod;
    public boolean textOnlyEnabled;
    public boolean selfVoiceEnabled;
    public int selfVoiceValue;
    public boolean voiceRxEnabled;
    public boolean showUserList;
    public boolean chatHistoryEnabled;

    public boolean tribuneEnabled;
    public int tribuneDuration;

    public boolean multiVoiceEnabled;
    public boolean voiceLimitEnabled;
    public int voiceLimitValue;

    public boolean playlistEnabled;
    public String playlistData;

    public boolean muted;


    public long lastUpdated;
    public int maxUsers;

    public boolean mediaVoiceRxEnabled;
    public boolean interactiveEnabled;
    public boolean closureEnabled;
    public boolean freeChatEnabled;
    /** Set on the state of a chat-only room screen (RoomChatFragment, PrivateChat behaviour). */
    public boolean isReady;
    public boolean webchatEnabled;
    public int channelBitrate;
    public int userTxBitrate;

    public ChannelState() {

        // The lists start out null, so this first reset is what creates them.
        initialize();
    }

    public void initialize() {

        resetFields();

        // resetFields leaves channelName alone, so only a full initialize forgets which channel
        // this state describes.
        channelName = null;
    }

    public void resetFields() {

        // Existing lists are cleared in place rather than replaced, so any code holding a
        // reference to them sees them empty.
        if (opUsers == null) {

            opUsers = new ArrayList();
        } else {

            opUsers.clear();
        }

        if (chatOpUsers == null) {

            chatOpUsers = new ArrayList();
        } else {

            chatOpUsers.clear();
        }

        if (voiceUsers == null) {

            voiceUsers = new ArrayList();
        } else {

            voiceUsers.clear();
        }

        // Fields not assigned below, such as isReady and webchatEnabled, keep their values across
        // a reset.
        owner = null;
        mobileEnabled = false;
        moderatedEnabled = false;
        audioOnlyEnabled = false;
        autoVoiceEnabled = false;
        secretEnabled = false;
        keyEnabled = false;
        keyValue = null;
        playlistEnabled = false;
        // Resets to an empty string, not null, which matches what setPlaylist stores when the
        // playlist is disabled.
        playlistData = "";
        persistentEnabled = false;
        notificationEnabled = false;
        notificationPeriod = -1;
        textOnlyEnabled = false;
        selfVoiceEnabled = false;
        selfVoiceValue = 0;
        voiceRxEnabled = false;
        showUserList = false;
        chatHistoryEnabled = false;
        tribuneEnabled = false;
        tribuneDuration = 0;
        multiVoiceEnabled = false;
        voiceLimitEnabled = false;
        voiceLimitValue = 0;
        muted = false;
        lastUpdated = 0;
        maxUsers = 0;
        mediaVoiceRxEnabled = false;
        interactiveEnabled = false;
        closureEnabled = false;
        freeChatEnabled = false;
        channelBitrate = 0;
        userTxBitrate = 0;
    }

    /**
     * Writes one debug line per field under the given tag; the lists print through toString.
     */
    public void logState(String tag) {

        // Returns before any Log call when debugging is off, so no string is built and nothing is
        // written.
        if (!AppContext.debugEnabled) {

            return;
        }

        Log.d(tag, "channel: " + (channelName == null ? "" : channelName));
        Log.d(tag, "opUsers: " + opUsers.toString());
        Log.d(tag, "chatOpUsers: " + chatOpUsers.toString());
        Log.d(tag, "voiceUsers: " + voiceUsers.toString());
        Log.d(tag, "owner: " + owner);
        Log.d(tag, "mobileEnabled: " + mobileEnabled);
        Log.d(tag, "keyEnabled: " + keyEnabled);
        // the channel key itself is not written to the log
        Log.d(tag, "keyValue: " + (keyValue == null ? null : "***"));
        Log.d(tag, "secretEnabled: " + secretEnabled);
        Log.d(tag, "audioOnlyEnabled: " + audioOnlyEnabled);
        Log.d(tag, "autoVoiceEnabled: " + autoVoiceEnabled);
        Log.d(tag, "persistentEnabled: " + persistentEnabled);
        Log.d(tag, "moderatedEnabled: " + moderatedEnabled);
        Log.d(tag, "notificationEnabled: " + notificationEnabled);
        Log.d(tag, "notificationPeriod: " + notificationPeriod);
        Log.d(tag, "textOnlyEnabled: " + textOnlyEnabled);
        Log.d(tag, "selfVoiceEnabled: " + selfVoiceEnabled);
        Log.d(tag, "selfVoiceValue: " + selfVoiceValue);
        Log.d(tag, "voiceRxEnabled: " + voiceRxEnabled);
        Log.d(tag, "showUserList: " + showUserList);
        Log.d(tag, "chatHistoryEnabled: " + chatHistoryEnabled);
        Log.d(tag, "multiVoiceEnabled: " + multiVoiceEnabled);
        Log.d(tag, "voiceLimitEnabled: " + voiceLimitEnabled);
        Log.d(tag, "voiceLimitValue: " + voiceLimitValue);
        Log.d(tag, "mediaVoiceRxEnabled: " + mediaVoiceRxEnabled);
        Log.d(tag, "interactiveEnabled: " + interactiveEnabled);
        Log.d(tag, "freeChatEnabled: " + freeChatEnabled);
        Log.d(tag, "closureEnabled: " + closureEnabled);
        Log.d(tag, "channelBitrate: " + channelBitrate);
        Log.d(tag, "userTxBitrate: " + userTxBitrate);
        Log.d(tag, "playlistEnabled: " + playlistEnabled);
        Log.d(tag, "playlistData: " + playlistData);
    }

    public boolean isChatOp(String username) {

        // Exact, case-sensitive match on the stored name.
        return chatOpUsers.contains(username);
    }

    public boolean isOpUser(String user) {

        // Also case-sensitive, like isChatOp.
        return opUsers.contains(user);
    }

    public boolean checkMobileEnabled() {

        if (!mobileEnabled) {

            // the setting is only read; it does not change the result
            int mobileMode = ChatConfig.mobileMode;
        }

        return true;
    }

    public boolean canShowUserList() {

        // In restricted mode the app-wide channelState is checked as well. If its showUserList is
        // false, or reading it throws (for example when that state is null), the list is hidden.
        if (AppContext.instance.isRestrictedMode()) {

            try {

                if (!AppContext.instance.channelState.showUserList) {

                    return false;
                }
            } catch (Exception e) {

                return false;
            }
        }

        // Outside restricted mode, or when the app-wide flag is on, this state's own showUserList
        // decides.
        return showUserList;
    }

    /**
     * Turns a flag on and stores its value where the flag carries one: w is the owner, k the key,
     * f the self-voice value, u the voice limit, X and x the bitrates, and C the playlist. Flags
     * v, o and g add a user to a list, and flags with no case do nothing.
     */
    public void applyOption(String flag, String value) {

        // A string switch compares with equals, so flags are case-sensitive: "m" and "M" set
        // different fields.
        switch (flag) {

            case "w":

                owner = value;
                break;
            case "m":

                moderatedEnabled = true;
                break;
            case "M":

                mobileEnabled = true;
                break;
            case "k":

                keyEnabled = true;
                keyValue = value;
                break;
            case "s":

                secretEnabled = true;
                break;
            case "z":

                audioOnlyEnabled = true;
                break;
            case "P":

                persistentEnabled = true;
                break;
            case "T":

                textOnlyEnabled = true;
                break;
            case "f":

                selfVoiceEnabled = true;
                setSelfVoiceValue(value);
                break;
            case "U":

                showUserList = true;
                break;
            case "G":

                chatHistoryEnabled = true;
                break;
            case "V":
                multiVoiceEnabled = true;
                break;

            case "u":
                voiceLimitEnabled = true;
                setVoiceLimitValue(value);
                break;

            case "q":
                voiceRxEnabled = true;
                break;

            case "H":
                mediaVoiceRxEnabled = true;
                break;

            case "I":
                interactiveEnabled = true;
                break;

            case "N":
                freeChatEnabled = true;
                break;
            case "c":
                closureEnabled = true;
                break;

            case "v":

                // Adding a user who is already present does nothing, so a repeated flag does not
                // create a duplicate.
                if (!voiceUsers.contains(value)) {

                    voiceUsers.add(value);
                }

                break;
            case "o":

                if (!opUsers.contains(value)) {

                    opUsers.add(value);
                }

                break;
            case "g":

                if (!chatOpUsers.contains(value)) {

                    chatOpUsers.add(value);
                }

                break;
            case "X":

                try {

                    // A value that does not parse, such as "abc" or null, is logged and leaves the
                    // bitrate at 0.
                    channelBitrate = Integer.parseInt(value);
                } catch (Exception e) {

                    e.printStackTrace();
                    channelBitrate = 0;
                }

                break;
            case "x":

                try {

                    userTxBitrate = Integer.parseInt(value);
                } catch (Exception e) {

                    e.printStackTrace();
                    userTxBitrate = 0;
                }

                break;
            case "C":

                setPlaylist(true, value);
                break;
            case "A":

                autoVoiceEnabled = true;
                break;
        }
    }

    /**
     * Reverses applyOption for the same letter. Switches go false, stored values go to null, 0 or
     * empty, and v, o and g remove the named user; only those three read value.
     */
    public void clearOption(String flag, String value) {

        switch (flag) {

            case "w":

                owner = null;
                break;

            case "m":

                moderatedEnabled = false;
                break;

            case "M":

                mobileEnabled = false;
                break;

            case "k":

                keyEnabled = false;
                keyValue = null;
                break;

            case "s":

                secretEnabled = false;
                break;

            case "z":

                audioOnlyEnabled = false;
                break;

            case "P":

                persistentEnabled = false;
                break;

            case "T":

                textOnlyEnabled = false;
                break;

            case "f":

                selfVoiceEnabled = false;
                // Passing "0" goes through the same parser, which yields 0.
                setSelfVoiceValue("0");
                break;

            case "U":

                showUserList = false;
                break;

            case "G":

                chatHistoryEnabled = false;
                break;
            case "V":
                multiVoiceEnabled = false;
                break;

            case "u":
                voiceLimitEnabled = false;
                setVoiceLimitValue("0");

                break;
            case "q":
                voiceRxEnabled = false;
                break;

            case "H":
                mediaVoiceRxEnabled = false;
                break;

            case "I":
                interactiveEnabled = false;
                break;


            case "N":
                freeChatEnabled = false;
                break;

            case "c":
                closureEnabled = false;
                break;


            case "v":

                // Removes one occurrence; a name not in the list is ignored.
                if (voiceUsers.contains(value)) {

                    voiceUsers.remove(value);
                }

                break;
            case "o":

                if (opUsers.contains(value)) {

                    opUsers.remove(value);
                }

                break;
            case "g":

                if (chatOpUsers.contains(value)) {

                    chatOpUsers.remove(value);
                }

                break;
            case "X":

                try {

                    channelBitrate = Integer.parseInt("0");
                } catch (Exception e) {

                    e.printStackTrace();
                    channelBitrate = 0;
                }

                break;

            case "x":

                try {

                    userTxBitrate = Integer.parseInt("0");
                } catch (Exception e) {

                    e.printStackTrace();
                    userTxBitrate = 0;
                }

                break;
            case "C":

                // The null data argument is what makes setPlaylist disable and empty the playlist;
                // the boolean alone would not clear the data.
                setPlaylist(false, null);
                break;
            case "A":

                autoVoiceEnabled = false;
                break;
        }
    }


    public final void setSelfVoiceValue(String value) {

        // A null or empty value keeps the previous number. For example, applyOption("f", "") turns
        // self-voice on but keeps the old value, while non-numeric text sets 0.
        if (value != null && !value.isEmpty()) {

            try {

                selfVoiceValue = Integer.parseInt(value);
            } catch (Exception e) {

                e.printStackTrace();
                selfVoiceValue = 0;
            }
        }
    }

    public void setVoiceLimitValue(String value) {

        // Follows the same rules as setSelfVoiceValue: null or empty keeps the old limit, and
        // unparsable text gives 0.
        if (value != null && !value.isEmpty()) {

            try {

                voiceLimitValue = Integer.parseInt(value);
            } catch (Exception e) {

                e.printStackTrace();
                voiceLimitValue = 0;
            }
        }
    }

    public final void setPlaylist(boolean enavled, String data) {

        // Null data disables the playlist whatever the flag says.
        if (data == null) {
            this.playlistEnabled = false;
            this.playlistData = "";
            return;
        }

        this.playlistEnabled = enavled;

        // Empty data changes only the enabled flag and keeps the previous playlist text.
        if (!data.isEmpty()) {

            this.playlistData = data;
        }
    }
}
