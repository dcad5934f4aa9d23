/*
 * Orders camera output sizes so the largest comes first.
 */
package chat.fragment;

import android.util.Size;

import java.util.Comparator;

public class SizeComparator implements Comparator<Size> {
	public SizeComparator(final Camera2VideoFragment host) {
	}

	@Override
	public int compare(Size lhs, Size rhs) {
		int compare;

		// Starts at 1, which holds when lhs is shorter. For example, 1920x1080 against 1280x720
		// gives -1, and 960x720 against 1280x720 gives 1.
		compare = 1;
		// larger sizes first: by height, then by width
		if (lhs.getHeight() >= rhs.getHeight()) {
			if (lhs.getHeight() <= rhs.getHeight()) {
				if (lhs.getWidth() < rhs.getWidth()) {
					compare = 1;
				} else if (lhs.getWidth() <= rhs.getWidth()) {
					compare = 0;
				} else {
					compare = -1;
				}
			} else {
				compare = -1;
			}
		}
		return compare;
	}
}
