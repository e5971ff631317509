/*
 * Turns Base64 written without line breaks back into text by reading the decoded bytes as UTF-8.
 */
package utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/** Base64 back to UTF-8 text. */
public class Base64Decoder {
	public static String decode(String encoded) {
		return new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8);
	}
}
