package com.solnorel.amalan.ibu.hamil.id;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache map file from the app's files folder, registers the map with AudioCacheService
 * under the file's name and reports the result through a local broadcast.
 */
public class AudioCacheLoader extends IntentService {

	private static final String BROADCAST = "com.solnorel.amalan.ibu.hamil.id.AudioCacheLoader.broadcast.";
	private static final String EXTRA = "com.solnorel.amalan.ibu.hamil.id.extra.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent request) {
		String filename = request.getStringExtra(EXTRA + "FILENAME");
		File file = getFileStreamPath(filename);
		String result;
		if (!file.exists()) {
			result = "FILE_NOT_FOUND";
		}
		else {
			try {
				// 	Registered before LOADED goes out, since the service's receiver looks it up by name
				AudioCacheService.putCacheMap(filename, AudioCacheMap.read(file));
				result = "LOADED";
			}
			catch (IOException | JSONException e) {
				result = "ERROR";
			}
		}
		Intent intent = new Intent(BROADCAST + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FILENAME", filename);
		intent.putExtra(EXTRA + "MERGE_AND_DELETE", request.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
