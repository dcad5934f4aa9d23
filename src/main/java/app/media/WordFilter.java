/*
 * Checks one word against a static synchronized set shared by all callers.
 */
package app.media;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Client-side word filter of the channel chat: a message holding a listed word is dropped before
 * it is sent. Words are compared without case.
 */
public class WordFilter {

    private static final Set<String> words = Collections.synchronizedSet(new HashSet<String>());

    public static boolean isBlacklisted(String word) {
        if (word == null || word.trim().isEmpty()) {
            return false;
        }
        // Null or blank input returns false. Otherwise " Spam " is looked up as "spam", so entries
        // must be lowercase to match.
        return words.contains(word.trim().toLowerCase(Locale.ROOT));
    }
}
