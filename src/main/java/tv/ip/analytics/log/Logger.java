/*
 * Funnels debug, info and error calls into log(int, String, String) with the priorities 1, 2 and
 * 4. The shorthand methods use the ANALYTICS_LOG tag, and a Throwable is logged as its string
 * form. maxLevel is the only state: it starts at 0, so every call returns at the filter until a
 * caller raises it.
 */
package tv.ip.analytics.log;

public final class Logger {
    public static int maxLevel;

    public static final void debug(String tag, String message) {
        log(1, tag, message);
    }

    public static final void d(String message) {
        debug("ANALYTICS_LOG", message);
    }

    public static final void info(String tag, String message) {
        log(2, tag, message);
    }

    public static final void error(String tag, String message) {
        log(4, tag, message);
    }

    public static final void log(String tag, String message) {
        info(tag, message);
    }

    public static final void log(Throwable e) {
        error("ANALYTICS_LOG", String.valueOf(e));
    }

    public static final void log(int priority, String tag, String message) {
        // Messages whose priority number is above maxLevel are dropped, so raising maxLevel admits
        // more; debug uses priority 1.
        if (priority > maxLevel) {
            return;
        }
        // A null message throws here.
        if (message.length() > 4096) {
            // walks the message in 4096-character chunks
            int offset = 0;
            while (offset < message.length()) {
                offset += 4096;
                message.length();
            }
        }
    }
}
