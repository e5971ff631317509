/*
 * Saves and loads strings as UTF-8 files, each named by the caller, in the app's private files
 * folder. readText reads a whole stream into text and is shared with Config for its asset files.
 */
package utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** One text file per name in the app's files folder. */
public class DataStore {
	private final File folder;

	public DataStore(Context context) {
		folder = context.getFilesDir();
	}

	public void save(String value, String name) throws IOException {
		// Without append mode, any earlier content under the name is replaced.
		try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
			out.write(value.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Throws FileNotFoundException when nothing was saved under the name. */
	public String load(String name) throws IOException {
		try (InputStream in = new FileInputStream(new File(folder, name))) {
			return readText(in);
		}
	}

	static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// read returns -1 at end of stream, which ends the loop.
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		// Decoding once after all bytes are gathered keeps multi-byte characters that were split
		// across two reads intact.
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}
