/*
 * Orders users for the friends list in a fixed precedence of groups, then by display name ignoring
 * case.
 */
package chat.fragment;

import java.util.Comparator;

import app.channel.model.User;

public class MediaItemComparator implements Comparator<User> {
	public MediaItemComparator(final FriendsListFragment host) {
	}

	@Override
	public int compare(User lhs, User rhs) {
		// Each pair of branches settles one rule and falls through on a tie. kind 1 first, then
		// bots, then kind 4, then everything but kind 3, with kind 3 last.
		if (lhs.kind == 1 && rhs.kind != 1) {
			return -1;
		} else if (lhs.kind != 1 && rhs.kind == 1) {
			return 1;
		} else if (lhs.isBot && !rhs.isBot) {
			return -1;
		} else if (!lhs.isBot && rhs.isBot) {
			return 1;
		} else if (lhs.kind == 4 && rhs.kind != 4) {
			return -1;
		} else if (lhs.kind != 4 && rhs.kind == 4) {
			return 1;
		} else if (lhs.kind != 3 && rhs.kind == 3) {
			return -1;
		} else if (lhs.kind == 3 && rhs.kind != 3) {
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
