/*
 * Sends each message to logcat and, once init has set the file, also appends it as a line to
 * error.log.
 */
package utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** Appends reported errors to error.log in the app's files folder. */
public class ErrorReporter {
	private static File logFile;

	public static void init(Context context) {
		logFile = new File(context.getFilesDir(), "error.log");
	}

	public static void log(String message) {
		Logger.error("ErrorReporter", message);
		// Before init runs, messages reach only logcat.
		if (logFile == null) {
			return;
		}
		// true opens the file for appending, so earlier entries are kept.
		try (FileWriter writer = new FileWriter(logFile, true)) {
			writer.write(message + "\n");
		} catch (IOException e) {
			Logger.error("ErrorReporter", "Could not write the error log: " + e);
		}
	}
}
