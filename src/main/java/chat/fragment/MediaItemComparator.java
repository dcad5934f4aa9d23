package chat.fragment;

import java.util.Comparator;

import app.channel.model.User;

/**
 * Order: type 1, bots, type 4, others, then type 3; ties sort by lowercase name, with null names
 * first.
 */
public class MediaItemComparator implements Comparator<User> {
	public MediaItemComparator(final FriendsListFragment host) {
	}

	@Override
	public int compare(User lhs, User rhs) {
		if (lhs.type == 1 && rhs.type != 1) {
			return -1;
		} else if (lhs.type != 1 && rhs.type == 1) {
			return 1;
		} else if (lhs.isBot && !rhs.isBot) {
			return -1;
		} else if (!lhs.isBot && rhs.isBot) {
			return 1;
		} else if (lhs.type == 4 && rhs.type != 4) {
			return -1;
		} else if (lhs.type != 4 && rhs.type == 4) {
			return 1;
		} else if (lhs.type != 3 && rhs.type == 3) {
			return -1;
		} else if (lhs.type == 3 && rhs.type != 3) {
			return 1;
		} else if (lhs.getDisplayName() == null) {
			return -1;
		} else if (rhs.getDisplayName() == null) {
			return 1;
		} else {
			return lhs.getDisplayName().toLowerCase().compareTo(rhs.getDisplayName().toLowerCase());
		}
	}
}
