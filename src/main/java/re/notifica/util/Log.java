/*
 * Thin static wrappers that pass each message unchanged to android.util.Log at the same level, so
 * library code logs through one class.
 */
package re.notifica.util;

/**
 * The library's log, written to android.util.Log under the caller's tag.
 */
public class Log {

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    /**
     * Passes the throwable so its stack trace is logged with the message.
     */
    public static void e(String tag, String message, Throwable error) {
        android.util.Log.e(tag, message, error);
    }
}
