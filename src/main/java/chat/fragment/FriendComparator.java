/*
 * Ranks first by a section number (0 for any kind other than 3 or 4, 1 for a kind-3 bot, 2 for any
 * other kind 3, 3 for kind 4), then by display name.
 */
package chat.fragment;

import java.util.Comparator;

import app.channel.model.User;

/**
 * Orders the people list by the sections FriendsListFragment.updateSectionHeaders marks: friends
 * first, then contacts who use the app (kind 3, bot), other contacts (kind 3), other users
 * (kind 4); within a section by display name, ignoring case.
 */
public class FriendComparator implements Comparator<User> {

    public FriendComparator(FriendsListFragment fragment) {
    }

    @Override
    public int compare(User user1, User user2) {
        int section1 = section(user1);
        int section2 = section(user2);
        if (section1 != section2) {
            return section1 < section2 ? -1 : 1;
        }
        // A null display name compares as empty, so it sorts before any named user in the same
        // section.
        String name1 = user1.getDisplayName() == null ? "" : user1.getDisplayName();
        String name2 = user2.getDisplayName() == null ? "" : user2.getDisplayName();
        return name1.compareToIgnoreCase(name2);
    }

    public static int section(User user) {
        if (user.kind == 3) {
            return user.isBot ? 1 : 2;
        }
        if (user.kind == 4) {
            return 3;
        }
        return 0;
    }
}
