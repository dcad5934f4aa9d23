/*
 * Holds one process-wide copy of the last non-search channel list; CopyOnWriteArrayList lets
 * readers iterate while the list is being replaced.
 */
package app.client.core.controller;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.channel.model.ChannelEntry;

/**
 * The last channel list the server sent; while it is empty the channel list keeps retrying.
 */
public class ChannelBackup {

    public static final List<ChannelEntry> entries = new CopyOnWriteArrayList<>();
}
