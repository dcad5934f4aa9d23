package support.text.util.helpers;

/** Starts a StringBuilder with a first part. */
public final class StringBuilders {
    public static StringBuilder start(String first) {
        return new StringBuilder(first);
    }
}
