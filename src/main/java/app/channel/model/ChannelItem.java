package app.channel.model;

/**
 * Sorting and equality both use the channel key and ignore case, so compareTo is consistent with
 * equals.
 */
public class ChannelItem implements Comparable {

    public String channelKey;

    public String sortName;

    public String title;

    public boolean favorite;

    public boolean starred;

    public boolean pinned;

    public boolean flagged;

    public boolean locked;

    public boolean online;

    public boolean selected;

    public boolean visible;

    public boolean hidden;

    public int position;

    public long timestamp;

    public int count;

    public String note = "";

    public int unread;

    /** A media user sends voice (the call screen's media state). */
    public boolean mediaVoice;

    /** The user's details were fetched for the list row (MutedUsersFragment visits the rows on
     *  screen that are not). */
    public boolean loaded;

    public ChannelItem(String name) {

        channelKey = name;
    }

    @Override
    public int compareTo(Object item) {

        ChannelItem _item = (ChannelItem) item;

        // Compares this key against the other's key, ignoring case as equals does.
        int cmp = channelKey.compareToIgnoreCase(_item.channelKey);

        return cmp;
    }

    @Override
    public boolean equals(Object item) {

        return item instanceof ChannelItem ? channelKey.equalsIgnoreCase(((ChannelItem) item).channelKey) : false;
    }

    @Override
    public int hashCode() {

        // Case-insensitive hash matching equals: keys differing only in case hash alike.
        int h = 0;
        for (int i = 0; i < channelKey.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(channelKey.charAt(i)));
        }
        return h;
    }
}
