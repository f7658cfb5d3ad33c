/*
 * Reads a bundled track's tags off the UI thread: the descriptor given to execute goes to a
 * MediaMetadataRetriever, the inherited readTags builds the result, and an I/O or runtime error
 * becomes the inherited fail's result.
 */
package com.solnorel.amalan.ibu.hamil.id;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track through its descriptor, and closes the descriptor.
 */
class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor> {

	AssetInfoTask(TrackInfoListener listener) {
		super(listener, null);
	}

	AssetInfoTask(TrackInfoCallback callback) {
		super(null, callback);
	}

	@Override
	protected StreamMetadata doInBackground(AssetFileDescriptor... descriptors) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// Only the first descriptor is read; try-with-resources closes it on success and on error.
		try (AssetFileDescriptor descriptor = descriptors[0]) {
			// Offset and length are needed because the descriptor's file can hold more than this
			// one asset.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return readTags(retriever);
		} catch (IOException | RuntimeException e) {
			return fail(e.toString());
		}
	}
}
