package com.solnorel.amalan.ibu.hamil.id;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache's entries, one CacheItem per URL. AudioCacheSaver writes it to a JSON file in the
 * app's files folder and AudioCacheLoader reads it back.
 */
class AudioCacheMap {

	interface DeleteListener {
		void onFileDeleted(String key, String path, boolean success);
	}

	// 	A blank map that is never changed; AudioCacheService puts a new one in its place
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	// 	Synchronized, since the saver and the screens' sync task read it from worker threads
	private final Map<String, CacheItem> items = Collections.synchronizedMap(new LinkedHashMap<String, CacheItem>());

	DeleteListener deleteListener;
	StatusListener statusListener;

	AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * A key counts as downloaded once a local file path has been set for it, whatever its state.
	 */
	boolean isDownloaded(String key) {
		CacheItem item = items.get(key);
		return item != null && item.fileName.length() > 0;
	}

	/**
	 * A downloaded key is cached while it is pinned: a finished download pins it, a delete unpins it.
	 */
	boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.pinned && item.fileName.length() > 0;
	}

	CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null? item : CacheItem.empty();
	}

	CacheItem.DownloadState getState(String key) {
		return getItem(key).state;
	}

	String getLocalPath(String key) {
		return getItem(key).fileName;
	}

	void setState(String key, CacheItem.DownloadState state) {
		CacheItem item = obtain(key);
		if (item.state != state) {
			item.state = state;
			StatusListener listener = statusListener;
			if (listener != null) {
				listener.onStatusChanged(key, state);
			}
		}
	}

	void setPinned(String key, boolean pinned) {
		obtain(key).pinned = pinned;
	}

	/**
	 * Progress is kept only for keys the map already holds.
	 */
	void setProgress(String key, int progress) {
		CacheItem item = items.get(key);
		if (item != null) {
			item.progress = progress;
		}
	}

	/**
	 * A file the key had at another path is deleted, so a new download leaves no stray file behind;
	 * deleteListener hears how that went.
	 */
	void setPath(final String key, String path) {
		CacheItem item = obtain(key);
		final String oldPath = item.fileName;
		item.fileName = path;
		if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
			new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
				@Override
				public void onDeleteFinished(boolean success) {
					DeleteListener listener = deleteListener;
					if (listener != null) {
						listener.onFileDeleted(key, oldPath, success);
					}
				}
			}).execute(oldPath);
		}
	}

	/**
	 * The cache folder: "audio" in the system temporary folder, which Android sets to the app's
	 * cache folder.
	 */
	String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	/**
	 * A new, unused file path in the cache folder for a download of the key.
	 */
	String newTempPath(String key) {
		return new File(getDirectory(), "audio-" + UUID.randomUUID()).getPath();
	}

	/**
	 * Copies the other map's entries into this one; they replace this map's entries for the same
	 * keys, except that an entry without a file does not replace one with a file.
	 */
	void mergeFrom(AudioCacheMap other) {
		synchronized (other.items) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				CacheItem own = items.get(entry.getKey());
				if (own == null || entry.getValue().fileName.length() > 0 || own.fileName.length() == 0) {
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	void write(File file) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		synchronized (items) {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				json.put(entry.getKey(), new JSONObject()
					.put("state", item.state.name())
					.put("pinned", item.pinned)
					.put("fileName", item.fileName)
					.put("progress", item.progress));
			}
		}
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
	}

	static AudioCacheMap read(File file) throws IOException, JSONException {
		byte[] bytes = new byte[(int) file.length()];
		try (InputStream in = new FileInputStream(file)) {
			int done = 0;
			int count;
			while (done < bytes.length && (count = in.read(bytes, done, bytes.length - done)) > 0) {
				done += count;
			}
		}
		JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
		AudioCacheMap map = new AudioCacheMap(null);
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			JSONObject value = json.getJSONObject(key);
			CacheItem item = new CacheItem();
			item.state = CacheItem.DownloadState.valueOf(value.getString("state"));
			item.pinned = value.getBoolean("pinned");
			item.fileName = value.getString("fileName");
			item.progress = value.getInt("progress");
			map.items.put(key, item);
		}
		return map;
	}

	private CacheItem obtain(String key) {
		synchronized (items) {
			CacheItem item = items.get(key);
			if (item == null) {
				item = new CacheItem();
				items.put(key, item);
			}
			return item;
		}
	}
}
