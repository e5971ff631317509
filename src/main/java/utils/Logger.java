/*
 * Static wrappers that pass a tag and a message to Android's Log at info, warning or error level.
 */
package utils;

import android.util.Log;

public class Logger {
	public static void info(String tag, String message) {
		Log.i(tag, message);
	}

	public static void warn(String tag, String message) {
		Log.w(tag, message);
	}

	public static void error(String tag, String message) {
		Log.e(tag, message);
	}
}
