/*
 * Runnable that compares the avatar id stored for a channel with the entry's serverKey, ignoring
 * case. It resets the channel through AppContext when no id is stored or the two differ, and then
 * stores serverKey.
 */
package app.channel.model;

import app.chat.AppContext;
import app.database.ChatDatabase;

public class ChannelSyncTask implements Runnable {

    public final ChannelEntry entry;

    public ChannelSyncTask(ChannelEntry entryCopy) {

        entry = entryCopy;
    }

    @Override
    public void run() {

        try {

            String key = ChatDatabase.instance.getChannelAvatarId(entry.channelName);

            if (key == null || !key.equalsIgnoreCase(entry.serverKey)) {

                AppContext.resetChannel(entry.channelName);
            }

            ChatDatabase.instance.setChannelAvatarId(entry.channelName, entry.serverKey);
        } catch (Exception e) {
            // sync failures are ignored
        }
    }
}
