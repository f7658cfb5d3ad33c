package com.solnorel.amalan.ibu.hamil.id;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track into the shared folder of a sound type, adds the copy to the media store and makes
 * it the default ringtone, notification or alarm sound. The work runs on the IntentService thread;
 * the result is a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

	private static final String TAG = "SetRingtoneService";

	static final String EXTRA_AUDIO_ITEM = "com.solnorel.amalan.ibu.hamil.id.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.solnorel.amalan.ibu.hamil.id.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.solnorel.amalan.ibu.hamil.id.SetRingtoneService.RINGTONE_TYPE";
	static final String ACTION_RINGTONE_SET = "com.solnorel.amalan.ibu.hamil.id.SetRingtoneService.RINGTONE_SET";
	static final String ACTION_ERROR = "com.solnorel.amalan.ibu.hamil.id.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
		boolean done = false;
		try {
			done = setSound(item, folder, type);
		} catch (IOException | RuntimeException e) {
			// Unreadable source, failed copy, refused media store or settings write
			Log.e(TAG, "Could not set sound type " + type, e);
		}
		Intent result = new Intent(done ? ACTION_RINGTONE_SET : ACTION_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	// Returns false when there is nothing to copy, no folder for the type or no media store row
	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		String directoryName = directoryForType(type);
		if (item == null || item.url == null || item.url.length() == 0 || directoryName == null) {
			return false;
		}

		// The copy keeps the source's file name
		File directory = Environment.getExternalStoragePublicDirectory(directoryName);
		directory.mkdirs();
		File target = new File(directory, new File(item.url).getName());
		copy(item, folder, target);

		// A copy set before has a row already; it is replaced so the path stays unique
		String path = target.getAbsolutePath();
		Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		ContentResolver resolver = getContentResolver();
		resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : target.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(target.getName()));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri uri = resolver.insert(contentUri, values);
		if (uri == null) {
			return false;
		}

		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}

	private static String directoryForType(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return null;
		}
	}

	// An asset lies in the playlist folder (or at the top when there is none); any other item is a file path
	private void copy(AudioItem item, String folder, File target) throws IOException {
		InputStream in;
		if (item.isAsset()) {
			in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
		} else {
			File source = new File(item.url);
			if (source.getCanonicalFile().equals(target.getCanonicalFile())) {
				// The file is in the sound folder already
				return;
			}
			in = new FileInputStream(source);
		}
		boolean copied = false;
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
			copied = true;
		} finally {
			in.close();
			if (! copied) {
				// No half-written sound is left behind
				target.delete();
			}
		}
	}

	private static String mimeType(String fileName) {
		int dot = fileName.lastIndexOf('.');
		String mime = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase());
		return mime != null ? mime : "audio/*";
	}
}
