/*
 * Writes log messages under the tag "Unity" at error, warning or verbose priority, each through
 * one Log.println call.
 */
package com.unity3d.player.a;

import android.util.Log;

public final class t {
    static final String TAG = "Unity";

    private t() {
    }

    /** Logs under the engine's tag; priority as in android.util.Log. */
    public static void Log(int priority, String message) {
        // String.valueOf turns a null message into the text null before Log.println sees it.
        Log.println(priority, TAG, String.valueOf(message));
    }

    public static void logError(String message) {
        Log(Log.ERROR, message);
    }

    public static void logWarning(String message) {
        Log(Log.WARN, message);
    }

    public static void logVerbose(String message) {
        Log(Log.VERBOSE, message);
    }
}
