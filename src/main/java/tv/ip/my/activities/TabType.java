/*
 * Lists the channel-screen tabs. The declaration order fixes the ordinals the screen switches on,
 * so adding or reordering constants changes that mapping.
 */
package tv.ip.my.activities;

/**
 * The tabs of the channel screen (VideoActivity2). The screen switches on the ordinal:
 * 1 chat, 2 conference, 3 settings, 4 extra (web), 5 room (classes); 0 is no tab.
 */
public enum TabType {
    NONE,
    CHAT,
    CONFERENCE,
    SETTINGS,
    EXTRA,
    ROOM;

    /** The type kept as a tab's tag; a tab without one is NONE. */
    public static TabType fromTab(Object tag) {
        // A null tag or one of any other type gives NONE.
        if (tag instanceof TabType) {
            return (TabType) tag;
        }
        return NONE;
    }
}
