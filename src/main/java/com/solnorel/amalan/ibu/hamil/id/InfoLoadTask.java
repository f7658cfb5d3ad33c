package com.solnorel.amalan.ibu.hamil.id;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common base of the track-info tasks: the lookup runs in the background and its end is reported
 * on the main thread, to a TrackInfoListener or, for the tag tasks, to a TrackInfoCallback.
 * cancel(true) (the progress dialog's cancel) drops the report.
 */
abstract class InfoLoadTask<P> extends AsyncTask<P, Void, StreamMetadata> {

	private final TrackInfoListener listener;
	private final TrackInfoCallback callback;
	String error;		// why the lookup failed; null when it worked
	TrackMeta tags;		// what a tag task read; null when it failed

	InfoLoadTask(TrackInfoListener listener, TrackInfoCallback callback) {
		this.listener = listener;
		this.callback = callback;
	}

	StreamMetadata fail(String message) {
		error = message;
		return null;
	}

	// Reads the tags of the source set on the retriever, then releases it. A file has no station
	// status, so the listener gets the empty metadata.
	StreamMetadata readTags(MediaMetadataRetriever retriever) throws IOException {
		TrackMeta meta = new TrackMeta();
		meta.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		meta.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		meta.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		retriever.release();
		tags = meta;
		return StreamMetadata.empty();
	}

	@Override
	protected void onPostExecute(StreamMetadata result) {
		if (callback != null) {
			callback.onTrackInfo(tags);
		} else if (error != null) {
			listener.onStartTaskWithError(error);
		} else {
			listener.onStartTaskWithResult(result);
		}
	}
}
