/*
 * Thin static wrappers over android.util.Log that turn any message object into text with
 * String.valueOf, so a null message is logged as "null".
 */
package app.media;

import android.util.Log;

/**
 * The app's log calls, on android.util.Log: log at info level, logDebug at debug level,
 * logError at error level, logException for an exception with its stack trace.
 */
public class AppLog {

    private static final String TAG = "AppLog";

    public static void log(String tag, Object message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void logDebug(String tag, Object message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void logError(String tag, Object message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void logError(String tag, Object message, Throwable e) {
        Log.e(tag, String.valueOf(message), e);
    }

    public static void logException(Throwable e) {
        // Logs under the fixed tag, with the exception's toString as the message and the stack
        // trace attached.
        Log.e(TAG, String.valueOf(e), e);
    }
}
