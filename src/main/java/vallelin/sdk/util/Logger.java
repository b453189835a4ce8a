/*
 * Wraps android.util.Log so that a message prints only when logging is enabled and its level is at
 * least the level set through setLogLevel.
 */
package vallelin.sdk.util;

import android.util.Log;

public class Logger {

	/**
	 * Starts at Log.ERROR, so by default only e() prints.
	 */
	private static int logLevel = Log.ERROR;
	private static boolean loggingEnabled = true;

	public static void v(String tag, String message) {
		// Each method compares against the Android priority constants, which rise from VERBOSE to
		// ERROR; with the level set to WARN, w and e print while v, d and i do not.
		if ((getLogLevel() <= Log.VERBOSE) && isLoggingEnabled()) {
			Log.v(tag, message);
		}
	}
	
	public static void d(String tag, String message) {
		if ((getLogLevel() <= Log.DEBUG) && isLoggingEnabled()) {
			Log.d(tag, message);
		}
	}
	
	public static void i(String tag, String message) {
		if ((getLogLevel() <= Log.INFO) && isLoggingEnabled()) {
			Log.i(tag, message);
		}
	}
	
	public static void w(String tag, String message) {
		if ((getLogLevel() <= Log.WARN) && isLoggingEnabled()) {
			Log.w(tag, message);
		}
	}
	
	public static void e(String tag, String message) {
		if ((getLogLevel() <= Log.ERROR) && isLoggingEnabled()) {
			Log.e(tag, message);
		}
	}
		
	/**
	 * Both values are replaced together; a disabled flag silences every level, whatever the level.
	 */
	public static void setLogLevel(boolean logEnabled, int level) {
        logLevel = level;
        loggingEnabled = logEnabled;
	}

    public static int getLogLevel() {
        return logLevel;
    }

    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }
}
