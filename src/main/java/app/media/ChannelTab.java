/*
 * Tab identities whose ordinal is the stored value, so reordering or inserting constants changes
 * what stored numbers mean.
 */
package app.media;

/**
 * The main screen's bottom tabs, in the order of their buttons. The ordinal is what is stored
 * under "last_tab_key" and sent as "EXTRA_TAB" (2 = conversations).
 */
public enum ChannelTab {
    CHANNELS,
    CLASSES,
    CHAT,
    FRIENDS,
    EXTRA_TAB;

    /** The tab stored under the given ordinal; an unknown one falls back to CHANNELS. */
    public static ChannelTab fromId(Integer id) {
        for (ChannelTab tab : values()) {
            // A linear search by ordinal: 3 gives FRIENDS, and 9 gives CHANNELS.
            if (tab.ordinal() == id) {
                return tab;
            }
        }
        return CHANNELS;
    }
}
