package utils;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

/** The app's settings, read once at start from assets/config.json (a flat object). */
public class Config {
	private static JSONObject values = new JSONObject();

	public static void load(Context context) {
		values = readAsset(context, "config.json");
	}

	public static boolean isEnabled(String key) {
		return values.optBoolean(key);
	}

	/** The value as text; a JSON array or object comes back as its JSON. */
	public static String getString(String key) {
		return values.optString(key);
	}

	static JSONObject readAsset(Context context, String name) {
		try (InputStream in = context.getAssets().open(name)) {
			return new JSONObject(DataStore.readText(in));
		} catch (IOException | JSONException e) {
			Logger.error("Config", "Could not read " + name + ": " + e);
			return new JSONObject();
		}
	}
}
