/*
 * Looks up a user mark in one static set shared by every caller. The synchronized wrapper
 * serialises access across threads, and the long is boxed for contains.
 */
package app.media;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Client-side filter of the channel chat: tells whether a message's user mark is among the hidden
 * ones, so its text is not shown.
 */
public class UserFilter {

    private static final Set<Long> hidden = Collections.synchronizedSet(new HashSet<Long>());

    public static boolean isBlocked(long userMark) {
        return hidden.contains(userMark);
    }
}
