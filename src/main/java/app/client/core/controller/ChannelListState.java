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
}
