package utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/** UTF-8 text to Base64, on one line. */
public class Base64Encoder {
	public static String encode(String text) {
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
