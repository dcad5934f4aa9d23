package app.cache;

import java.util.regex.Pattern;

public class MediaLogPattern {

	// Compiled when the class loads; the result is not kept.
	static {
		// The regex captures a colon-prefixed token, MEDIA, two numbers, two tokens, a word, a
		// number, and an optional $number with trailing text.
		Pattern.compile(":(\\S+)[ ]+MEDIA[ ]+(\\d+)[ ]+(\\S+)[ ]+(\\S+)[ ]+([a-zA-Z]+)[ ]+(\\d+)(?:[ ]+\\$(\\d+)[ ]+(.+))?");
	}

	// Any two instances compare equal.
	@Override
	public boolean equals(Object o) {
		if(o instanceof MediaLogPattern) {
			return true;
		}
		return false;
	}
}
