package com.solnorel.amalan.ibu.hamil.id;

/**
 * One URL's entry in an AudioCacheMap: its download state, whether its file is kept (pinned), the
 * local path of the file and the download progress.
 */
class CacheItem {

	enum DownloadState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	DownloadState state = DownloadState.NONE;
	boolean pinned;
	// 	The local path of the cached file, empty when there is none
	String fileName = "";
	int progress;

	/**
	 * A blank item for keys the map does not hold; a new one each time, so no caller can change
	 * another's.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}
}
