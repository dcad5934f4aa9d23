package app.cache;

import java.util.regex.Pattern;

public class MediaLogPattern {

	// Compiled when the class loads; the result is not kept.
	static {
		// The regex captures a colon-prefixed token, MEDIA, two numbers, two tokens, a word, a
		// number, and an optional $number with trailing text.
		Pattern.compile(":(\\S+)[ ]+MEDIA[ ]+(\\d+)[ ]+(\\S+)[ ]+(\\S+)[ ]+([a-zA-Z]+)[ ]+(\\d+)(?:[ ]+\\$(\\d+)[ ]+(.+))?");
	}

	/** Handed to PageCache.removePattern when CleanupTask drops this pattern. */
	public String key;
	/** When the pattern was stored; CleanupTask drops it 30 s later. */
	public final long createdAt = System.currentTimeMillis();

	// Two instances compare equal when their keys are equal.
	@Override
	public boolean equals(Object o) {
		if(o instanceof MediaLogPattern) {
			return java.util.Objects.equals(key, ((MediaLogPattern) o).key);
		}
		return false;
	}
}
