/*
 * Reads a local audio file's artist, album and year tags in the background with
 * MediaMetadataRetriever, through InfoLoadTask.readTags; any failure becomes the task's error
 * message instead.
 */
package com.solnorel.amalan.ibu.hamil.id;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file from its path.
 */
class FileInfoTask extends InfoLoadTask<String> {

	FileInfoTask(TrackInfoListener listener) {
		super(listener, null);
	}

	/**
	 * The callback gets the tags, or null when reading failed.
	 */
	FileInfoTask(TrackInfoCallback callback) {
		super(null, callback);
	}

	@Override
	protected StreamMetadata doInBackground(String... paths) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first path is read.
			retriever.setDataSource(paths[0]);
			return readTags(retriever);
		} catch (IOException | RuntimeException e) {
			return fail(e.toString());
		}
	}
}
