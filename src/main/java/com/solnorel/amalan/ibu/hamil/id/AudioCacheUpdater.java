package com.solnorel.amalan.ibu.hamil.id;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (action SET_DOWNLOADED) in the map of the cache file it was started
 * under, when that file is no longer AudioCacheService's current one, and saves that file.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String BROADCAST = "com.solnorel.amalan.ibu.hamil.id.AudioCacheUpdater.broadcast.";
	private static final String EXTRA = "com.solnorel.amalan.ibu.hamil.id.extra.";
	// 	Apart from AudioService's notification (1) and the saver's (2)
	private static final int NOTIFICATION_ID = 3;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = request.getStringExtra(EXTRA + "KEY");
		String path = request.getStringExtra(EXTRA + "PATH");
		Intent intent;
		try {
			File file = getFileStreamPath(filename);
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			// 	A map not open in this process is read from its file, or starts empty without one
			if (map == null) {
				map = file.exists()? AudioCacheMap.read(file) : new AudioCacheMap(null);
				AudioCacheService.putCacheMap(filename, map);
			}
			map.setPath(key, path);
			map.setPinned(key, true);
			map.setState(key, CacheItem.DownloadState.DOWNLOADED);
			map.write(file);

			Parcelable autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
			intent = new Intent(BROADCAST + "SAVED")
				.putExtra(EXTRA + "PATH", path)
				.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false))
				.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
		}
		catch (IOException | JSONException e) {
			intent = new Intent(BROADCAST + "ERROR");
		}
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
