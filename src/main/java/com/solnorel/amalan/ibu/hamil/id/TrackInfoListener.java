package com.solnorel.amalan.ibu.hamil.id;

/**
 * Hears how a track-info task ended, on the main thread.
 */
interface TrackInfoListener {

	void onStartTaskWithResult(StreamMetadata result);

	// The message is shown in a toast
	void onStartTaskWithError(String errorMessage);
}
