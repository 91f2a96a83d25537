package io.fabric.sdk.android;

import android.util.Log;

/**
 * Stand-in for the Fabric SDK's entry point (io.fabric.sdk.android), outside code that can't be
 * had: only q(), its logger, which writes to android.util.Log.
 */
public final class c_2 {
    private static final Logger LOGGER = new Logger();

    public static Logger q() {
        return LOGGER;
    }

    public static final class Logger {
        public void k(String tag, String msg) {
            Log.d(tag, msg);
        }

        public void h(String tag, String msg, Throwable t) {
            Log.e(tag, msg, t);
        }
    }
}
