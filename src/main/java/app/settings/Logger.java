package app.settings;

import android.util.Log;

/**
 * The app's log facade: every class logs through these static calls, which write to
 * android.util.Log under one tag.
 */
public class Logger {

    /**
     * All output shares this one tag, so a single logcat filter on it shows the whole app's log.
     */
    private static final String TAG = "MobileMail";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void warn(String message, Throwable t) {
        Log.w(TAG, message, t);
    }

    public static void error(String message, Throwable t) {
        Log.e(TAG, message, t);
    }
}
