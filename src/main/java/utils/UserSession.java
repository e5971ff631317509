package utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

/**
 * The signed-in user as the app's preferences hold it: the current user's email, and each user's
 * id and token. The login itself happens in the web app.
 */
public class UserSession {
	private final SharedPreferences preferences;
	private Activity activity;
	private Location location;

	public UserSession(Context context) {
		preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public String getCurrentUser() {
		return preferences.getString("currentUser", null);
	}

	public String getUserId(String email) {
		return preferences.getString("userId." + email, null);
	}

	public String getToken(String email) {
		return preferences.getString("token." + email, null);
	}

	/** Stores the user that the web app signed in; an empty email signs out. */
	public void setCurrentUser(String email, String userId, String token) {
		if (TextChecks.isEmpty(email)) {
			preferences.edit().remove("currentUser").apply();
		} else {
			preferences.edit().putString("currentUser", email).putString("userId." + email, userId)
					.putString("token." + email, token).apply();
		}
	}

	/** Keeps the newest last known location of the enabled providers, once the permission is granted. */
	public void updateLocation() {
		if (activity == null || activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : manager.getProviders(true)) {
			Location last = manager.getLastKnownLocation(provider);
			if (last != null && (location == null || last.getTime() > location.getTime())) {
				location = last;
			}
		}
	}

	public Location getLocation() {
		return location;
	}
}
