/*
 * Holds, unchangeable after construction, the icon resource id and the TabType of one
 * channel-screen tab.
 */
package tv.ip.my.activities;

/**
 * A tab of the channel screen: its icon and its type.
 */
public class TabItem {

    public final int iconRes;
    public final TabType tabType;

    public TabItem(int iconRes, TabType tabType) {
        this.iconRes = iconRes;
        this.tabType = tabType;
    }
}
