package app.channel.model;

/**
 * Sorting and equality use different fields and case rules, so compareTo is not consistent with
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

        // Compares this key against the other's sortName, which may be null and then throws.
        int cmp = channelKey.compareTo(_item.sortName);

        return cmp;
    }

    @Override
    public boolean equals(Object item) {

        return item instanceof ChannelItem ? channelKey.equalsIgnoreCase(((ChannelItem) item).channelKey) : false;
    }

    @Override
    public int hashCode() {

        // Case-sensitive hash against case-insensitive equals: keys differing only in case can
        // hash apart.
        return channelKey.hashCode();
    }
}
