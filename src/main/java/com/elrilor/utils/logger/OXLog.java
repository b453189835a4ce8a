/*
 * Writes debug messages to Android's log under the given tag.
 */
package com.elrilor.utils.logger;

import android.util.Log;

public class OXLog {
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
