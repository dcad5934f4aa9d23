package app.media;

import android.util.Log;

/**
 * The app's log calls, on android.util.Log: log/info at info level, debug/d/logDebug at debug
 * level, error/logError/logException/exception at error level (exceptions with their stack trace).
 */
public class AppLog {

    private static final String TAG = "AppLog";

    public static void log(String tag, Object message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void info(String tag, Object message) {
        log(tag, message);
    }

    public static void debug(String tag, Object message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void d(String tag, Object message) {
        debug(tag, message);
    }

    public static void d(Throwable e) {
        logException(e);
    }

    public static void logDebug(String tag, Object message) {
        debug(tag, message);
    }

    public static void error(String tag, Object message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, Object message, Throwable e) {
        Log.e(tag, String.valueOf(message), e);
    }

    public static void error(Throwable e) {
        logException(e);
    }

    public static void exception(String tag, Object message, Throwable e) {
        error(tag, message, e);
    }

    public static void logError(String tag, Object message) {
        error(tag, message);
    }

    public static void logError(Throwable e) {
        logException(e);
    }

    public static void logException(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
