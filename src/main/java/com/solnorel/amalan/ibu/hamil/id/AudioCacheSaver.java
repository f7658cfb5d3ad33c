package com.solnorel.amalan.ibu.hamil.id;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under a file name to that file in the
 * app's files folder and reports the result through a local broadcast.
 */
public class AudioCacheSaver extends IntentService {

	private static final String BROADCAST = "com.solnorel.amalan.ibu.hamil.id.AudioCacheSaver.broadcast.";
	private static final String EXTRA = "com.solnorel.amalan.ibu.hamil.id.extra.";
	// 	Apart from AudioService's notification (1) and the updater's (3)
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The saver and the updater are started with startForegroundService, so on API 26 and above
	 * they must go to the foreground; the notification goes when the service ends.
	 */
	static void startInForeground(Service service, int notificationId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel("audio_cache",
				service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
			Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(service.getString(R.string.app_name))
				.build();
			service.startForeground(notificationId, notification);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startInForeground(this, NOTIFICATION_ID);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		String filename = request.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		if (map != null) {
			try {
				map.write(getFileStreamPath(filename));
				result = "SAVED";
			}
			catch (IOException | JSONException e) {
			}
		}
		Intent intent = new Intent(BROADCAST + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
