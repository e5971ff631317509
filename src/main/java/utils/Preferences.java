/*
 * Reads and writes boolean flags in the private "reader" preferences file, and hands out an
 * EditionModalPreferences view backed by itself.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's stored flags. */
public class Preferences {
	private final SharedPreferences preferences;

	public Preferences(Context context) {
		preferences = context.getSharedPreferences("reader", Context.MODE_PRIVATE);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	public void putBoolean(String key, boolean value) {
		// apply updates memory at once and writes to disk in the background.
		preferences.edit().putBoolean(key, value).apply();
	}

	public EditionModalPreferences getEditionModalPreferences() {
		return new EditionModalPreferences(this);
	}
}
