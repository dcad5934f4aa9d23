/*
 * Holds the channels currently listed and their scroll offset, and finds a channel by name without
 * regard to case. findChannelEntry searches the list unlocked and then ChannelBackup.entries; find
 * locks the list and searches only it.
 */
package app.client.core.controller;

import java.util.ArrayList;
import java.util.List;

import app.channel.model.ChannelEntry;

/**
 * What the channel list shows: the channels of the current category and where the list was
 * scrolled to.
 */
public class ChannelListState {

    public final List<ChannelEntry> channels = new ArrayList<>();
    public int scrollPosition = 0;

    /** The listed channel of that name (ignoring case), else the one kept from the last full list. */
    public ChannelEntry findChannelEntry(String name) {
        // A null name matches nothing; without this check, name.equalsIgnoreCase would throw.
        if (name == null) {
            return null;
        }
        for (ChannelEntry entry : channels) {
            if (name.equalsIgnoreCase(entry.channelName)) {
                return entry;
            }
        }
        // Reached only when no listed entry matches; the first match in ChannelBackup.entries
        // wins.
        for (ChannelEntry entry : ChannelBackup.entries) {
            if (name.equalsIgnoreCase(entry.channelName)) {
                return entry;
            }
        }
        return null;
    }

    /** The listed channel of that name (case ignored), or null. */
    public ChannelEntry find(String channelName) {
        // Locks on the list itself, so a writer that also locks on channels cannot change it
        // mid-search. Entries with a null name are skipped, and a null argument never matches.
        synchronized (channels) {
            for (ChannelEntry entry : channels) {
                if (entry.channelName != null && entry.channelName.equalsIgnoreCase(channelName)) {
                    return entry;
                }
            }
        }
        return null;
    }
}
