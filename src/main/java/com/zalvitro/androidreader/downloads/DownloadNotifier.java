/*
 * Listens on the application context for the system's download-complete broadcast. For a download
 * that DownloadManager recognises, it marks the download finished and posts a notification. The
 * notification id is the edition id cast to int, so a later completion of the same edition
 * replaces its notification. register can be called any number of times but registers the receiver
 * only once per application context.
 */
package com.zalvitro.androidreader.downloads;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zalvitro.androidreader.R;

import utils.NotificationSetup;

public class DownloadNotifier {

	public static final DownloadNotifier INSTANCE = new DownloadNotifier();

	private Context registeredContext;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The id is -1 when the extra is missing; markFinished then finds no entry unless one
			// holds that id, and no notification is posted.
			long id = intent.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			Download download = DownloadManager.INSTANCE.markFinished(id);
			if (download == null) return;
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationSetup.CHANNEL_ID)
					.setSmallIcon(R.drawable.ic_notification)
					.setContentTitle(context.getString(R.string.download_complete))
					.setContentText(String.valueOf(download.getEditionId()));
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify((int) download.getEditionId(), builder.build());
		}
	};

	private DownloadNotifier() {
	}

	public synchronized void register(Context context) {
		// Once per application context.
		Context app = context.getApplicationContext();
		if (app == registeredContext) return;
		IntentFilter filter = new IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// The broadcast is sent by the system's download provider, so the receiver must be exported.
		if (Build.VERSION.SDK_INT >= 33) {
			app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			app.registerReceiver(receiver, filter);
		}
		// The context is stored only after registering, so a second call with the same application
		// returns early.
		registeredContext = app;
	}
}
