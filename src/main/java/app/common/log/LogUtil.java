/*
 * Writes debug, warning and error lines to android.util.Log under one fixed tag, and lets the
 * caller choose the tag for errors.
 */
package app.common.log;

import android.util.Log;

/**
 * The app's log, over android.util.Log.
 */
public final class LogUtil {
    private static final String TAG = "ScreenRecord";

    public static void debug(String message) {
        // A null message is logged as the text null.
        Log.d(TAG, String.valueOf(message));
    }

    public static void warn(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        errorWithTag(TAG, message);
    }

    public static void errorWithTag(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
