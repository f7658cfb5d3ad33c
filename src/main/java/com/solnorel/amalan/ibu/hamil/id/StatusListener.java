package com.solnorel.amalan.ibu.hamil.id;

/**
 * Told by an AudioCacheMap whenever the download state of one of its keys changes.
 */
interface StatusListener {
	void onStatusChanged(String key, CacheItem.DownloadState status);
}
