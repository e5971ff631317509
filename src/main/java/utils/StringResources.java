package utils;

import android.content.Context;

import org.json.JSONObject;

/** Texts shown by the app, read once at start from assets/strings.json. */
public class StringResources {
	private static JSONObject strings = new JSONObject();

	public static void load(Context context) {
		strings = Config.readAsset(context, "strings.json");
	}

	public static String getString(String key) {
		return strings.optString(key, key);
	}
}
