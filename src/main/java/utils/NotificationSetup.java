/*
 * Registers one notification channel with id CHANNEL_ID, named after the app_name resource and set
 * to default importance.
 */
package utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.zalvitro.androidreader.R;

/** Creates the app's notification channel. */
public class NotificationSetup {
	public static final String CHANNEL_ID = "editions";

	public static void start(Context context) {
		// Notification channels exist only from Android 8.0, API 26; on older versions nothing is
		// done.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
			context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
		}
	}
}
