package com.solnorel.amalan.ibu.hamil.id;

/**
 * Hears the tags an asset or file task read, on the main thread; null when the file could not be read.
 */
interface TrackInfoCallback {

	void onTrackInfo(TrackMeta trackMeta);
}
