package com.solnorel.amalan.ibu.hamil.id;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
 * Copies a track (a bundled asset or a file) into the shared folder of a sound type, adds the copy
 * to the media store with the type's flag and makes it the default ringtone, notification or alarm
 * sound. The work runs on the IntentService thread; the result is a local RINGTONE_SET or ERROR
 * broadcast.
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
		String fileName = new File(item.url).getName();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(fileName));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		Uri uri;
		InputStream in = openSource(item, folder);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				uri = insertAndWrite(in, directoryName, fileName, values);
			} else {
				uri = writeAndInsert(in, item, directoryName, fileName, values);
			}
		} finally {
			in.close();
		}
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
	private InputStream openSource(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
		}
		return new FileInputStream(item.url);
	}

	// From Android 10 on, the media store makes the file in the shared folder and the app writes it through the uri
	@TargetApi(Build.VERSION_CODES.Q)
	private Uri insertAndWrite(InputStream in, String directoryName, String fileName, ContentValues values) throws IOException {
		ContentResolver resolver = getContentResolver();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName + "/");
		values.put(MediaStore.MediaColumns.IS_PENDING, 1);
		Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			return null;
		}
		boolean copied = false;
		try {
			OutputStream out = resolver.openOutputStream(uri);
			if (out == null) {
				throw new IOException("Cannot write " + uri);
			}
			try {
				copy(in, out);
			} finally {
				out.close();
			}
			copied = true;
		} finally {
			if (! copied) {
				// No half-written sound is left behind
				resolver.delete(uri, null, null);
			}
		}
		ContentValues ready = new ContentValues();
		ready.put(MediaStore.MediaColumns.IS_PENDING, 0);
		resolver.update(uri, ready, null, null);
		return uri;
	}

	// Before Android 10, the app writes the file into the shared folder and gives its path to the media store
	private Uri writeAndInsert(InputStream in, AudioItem item, String directoryName, String fileName, ContentValues values) throws IOException {
		File directory = Environment.getExternalStoragePublicDirectory(directoryName);
		directory.mkdirs();
		File target = new File(directory, fileName);
		// A file track that lies in the sound folder already is not copied onto itself
		if (item.isAsset() || ! new File(item.url).getCanonicalFile().equals(target.getCanonicalFile())) {
			OutputStream out = new FileOutputStream(target);
			boolean copied = false;
			try {
				copy(in, out);
				copied = true;
			} finally {
				out.close();
				if (! copied) {
					target.delete();
				}
			}
		}

		// A copy set before has a row already; it is replaced, as the path must stay unique
		String path = target.getAbsolutePath();
		ContentResolver resolver = getContentResolver();
		resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
		values.put(MediaStore.MediaColumns.DATA, path);
		return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}

	private static String mimeType(String fileName) {
		int dot = fileName.lastIndexOf('.');
		String mime = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase());
		return mime != null ? mime : "audio/*";
	}
}
