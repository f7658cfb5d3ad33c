package com.solnorel.amalan.ibu.hamil.id;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with a cursor (the current index) and a play order: the list order, or
 * a shuffled order when the shuffle mode is SHUFFLE. The service moves the cursor with advance and
 * previous, following the repeat mode.
 */
public class Playlist {

	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	// TRACK_ENDED is the service's move at the end of a track, MANUAL a move the user asked for
	enum AdvanceReason { MANUAL, TRACK_ENDED }

	enum PlaylistType { AUTOMATIC }

	// The track type that stands for a podcast feed, expanded into the feed's tracks
	private static final String PLACEHOLDER_TYPE = "podcast";

	String id, title, author, link, description, imageUrl, folder, activityClassName;
	RepeatMode repeatMode = RepeatMode.OFF;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	PlaylistType playlistType;
	AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int current = -1;
	// Item indices in shuffled play order; made on the first need in SHUFFLE mode
	private List<Integer> shuffledOrder;

	Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.items = items;
		// The asset folder is the first part of the id, e.g. "Audio270113" of "Audio270113/playlist_1"
		this.folder = id.split("/", 2)[0];
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	boolean isPlayable(int index) {
		return isValidIndex(index) && !TextUtils.isEmpty(items.get(index).url);
	}

	String urlAt(int index) {
		return isValidIndex(index) ? items.get(index).url : null;
	}

	int currentIndex() {
		return current;
	}

	AudioItem currentItem() {
		return getItem(current);
	}

	void setCurrentIndex(int index) {
		current = index;
	}

	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOf(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).url, url)) {
				return i;
			}
		}
		return -1;
	}

	void shuffle() {
		shuffledOrder = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			shuffledOrder.add(i);
		}
		Collections.shuffle(shuffledOrder);
	}

	// The item index at a position of the play order
	int itemAt(int position) {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return position;
		}
		if (shuffledOrder == null || shuffledOrder.size() != items.size()) {
			shuffle();
		}
		return shuffledOrder.get(position);
	}

	// The play order position of the current item, -1 when there is none
	private int currentPosition() {
		if (!isValidIndex(current)) {
			return -1;
		}
		for (int position = 0; position < items.size(); position++) {
			if (itemAt(position) == current) {
				return position;
			}
		}
		return -1;
	}

	/*
	 * 	Moves to the next track in play order. At the end it wraps to the first only when repeating
	 * 	all tracks; a track that ended while repeating one track stays current.
	 */
	boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		int position = currentPosition();
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && position != -1) {
			return true;
		}
		if (position + 1 < items.size()) {
			current = itemAt(position + 1);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			current = itemAt(0);
			return true;
		}
		return false;
	}

	// Moves to the previous track in play order; at the first it wraps to the last only when repeating all
	boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		int position = currentPosition();
		if (position > 0) {
			current = itemAt(position - 1);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			current = itemAt(items.size() - 1);
			return true;
		}
		return false;
	}

	boolean isSamePlaylist(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	// Same id and the same tracks in the same order
	boolean matches(Playlist other) {
		if (!isSamePlaylist(other) || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!TextUtils.equals(urlAt(i), other.urlAt(i))) {
				return false;
			}
		}
		return true;
	}

	// Same id, the same tracks and the same cursor
	boolean isIdentical(Playlist other) {
		if (!isSamePlaylist(other) || other.size() != size() || other.current != current) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	// True when the track arrays hold a placeholder that needs expanding
	static boolean hasResourceTracks(Context context, int typesArrayRes, int filesArrayRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrayRes);
		String[] files = resources.getStringArray(filesArrayRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (PLACEHOLDER_TYPE.equalsIgnoreCase(types[i].trim()) && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a playlist from the four track arrays. withResources takes them as they are;
	 * addTracks replaces each placeholder (a podcast feed URL) by the feed's audio items. A feed
	 * that cannot be read, or a cancel, makes build() return null.
	 */
	static class PlaylistExpander {
		String key, activityClassName, author, link, description, imageUrl;
		PlaylistType playlistType;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;

		private String title;
		private final List<AudioItem> tracks = new ArrayList<>();
		private volatile boolean running, done, failed, cancelled;

		// The context is not kept: withResources takes the one it reads from
		PlaylistExpander(Context context) {
		}

		PlaylistExpander(String id, String title) {
			this.key = id;
			this.title = title;
		}

		PlaylistExpander withResources(Context context, int filesArrayRes, int titlesArrayRes, int descsArrayRes, int typesArrayRes) {
			Resources resources = context.getResources();
			String[] fileArray = resources.getStringArray(filesArrayRes);
			String[] titleArray = resources.getStringArray(titlesArrayRes);
			String[] descArray = resources.getStringArray(descsArrayRes);
			String[] typeArray = resources.getStringArray(typesArrayRes);
			for (int i = 0; i < fileArray.length; i++) {
				tracks.add(new AudioItem(titleArray[i], fileArray[i], descArray[i], AudioItem.TrackType.fromName(typeArray[i])));
			}
			return this;
		}

		PlaylistExpander addTracks(String[] files, String[] titles, String[] descs, String[] types) {
			running = true;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
					if (type == AudioItem.TrackType.PODCAST) {
						readFeed(files[i]);
					} else {
						tracks.add(new AudioItem(titles[i], files[i], descs[i], type));
					}
				}
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				failed = true;
			} finally {
				running = false;
				done = true;
			}
			return this;
		}

		// Adds one URL track per feed item with an audio enclosure
		private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			try (InputStream in = connection.getInputStream()) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				boolean inItem = false;
				String itemTitle = null, itemDescription = null, enclosureUrl = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					if (event == XmlPullParser.START_TAG) {
						String name = parser.getName();
						// Only RSS elements count, not those of other namespaces (e.g. itunes:title)
						boolean rss = parser.getNamespace().isEmpty();
						if ("item".equals(name)) {
							inItem = true;
							itemTitle = itemDescription = enclosureUrl = null;
						} else if (inItem && rss && "title".equals(name)) {
							itemTitle = parser.nextText().trim();
						} else if (inItem && rss && "description".equals(name)) {
							itemDescription = parser.nextText().trim();
						} else if (inItem && rss && "enclosure".equals(name)) {
							String mimeType = parser.getAttributeValue(null, "type");
							if (mimeType != null && mimeType.startsWith("audio/")) {
								enclosureUrl = parser.getAttributeValue(null, "url");
							}
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
						inItem = false;
						if (!TextUtils.isEmpty(enclosureUrl)) {
							tracks.add(new AudioItem(itemTitle, enclosureUrl, itemDescription, AudioItem.TrackType.URL));
						}
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		Playlist build() {
			if (cancelled || failed) {
				return null;
			}
			Playlist playlist = new Playlist(key, title, tracks);
			playlist.author = author;
			playlist.link = link;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.activityClassName = activityClassName;
			playlist.playlistType = playlistType;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			return playlist;
		}

		boolean isPending() {
			return !running && !done && !cancelled;
		}

		boolean isRunning() {
			return running;
		}

		boolean isCancelled() {
			return cancelled;
		}

		void cancel() {
			cancelled = true;
		}
	}

	/**
	 * Writes a playlist to a JSON file in the app's files folder and reads it back. Setting state
	 * to CANCELLED from another thread stops a running read or write at the next track.
	 */
	static class PlaylistLoader {
		enum LoadState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

		volatile LoadState state = LoadState.IDLE;
		// Last modified time of the file read, in epoch milliseconds
		long fileDate;

		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isLoading() {
			return state == LoadState.LOADING;
		}

		boolean isSaving() {
			return state == LoadState.SAVING;
		}

		boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		Playlist createPlaylist(Context context) {
			return playlist;
		}

		// A missing file throws FileNotFoundException, an unreadable one IOException
		void readFile(Context context, String filename) throws IOException {
			if (state == LoadState.CANCELLED) {
				return;
			}
			state = LoadState.LOADING;
			File file = new File(context.getFilesDir(), filename);
			String text;
			try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
				byte[] data = new byte[(int) file.length()];
				in.readFully(data);
				text = new String(data, StandardCharsets.UTF_8);
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
			fileDate = file.lastModified();
			try {
				JSONObject json = new JSONObject(text);
				List<AudioItem> items = new ArrayList<>();
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					if (state == LoadState.CANCELLED) {
						return;
					}
					JSONObject track = tracks.getJSONObject(i);
					String type = track.optString("type", null);
					AudioItem item = new AudioItem(track.optString("title", null), track.optString("url", null),
							track.optString("description", null), type != null ? AudioItem.TrackType.valueOf(type) : null);
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					items.add(item);
				}
				Playlist loaded = new Playlist(json.getString("id"), json.optString("title", null), items);
				loaded.author = json.optString("author", null);
				loaded.link = json.optString("link", null);
				loaded.description = json.optString("description", null);
				loaded.imageUrl = json.optString("imageUrl", null);
				loaded.folder = json.optString("folder", null);
				loaded.activityClassName = json.optString("activityClassName", null);
				String playlistType = json.optString("playlistType", null);
				loaded.playlistType = playlistType != null ? PlaylistType.valueOf(playlistType) : null;
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
				loaded.setCurrentIndex(json.getInt("currentIndex"));
				playlist = loaded;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoadState.FAILED;
				throw new IOException("Bad playlist file " + filename, e);
			}
			state = LoadState.DONE;
		}

		void writeFile(Context context, String filename) throws IOException {
			if (state == LoadState.CANCELLED) {
				throw new InterruptedIOException("Saving cancelled");
			}
			state = LoadState.SAVING;
			String text;
			try {
				JSONArray tracks = new JSONArray();
				for (int i = 0; i < playlist.size(); i++) {
					if (state == LoadState.CANCELLED) {
						throw new InterruptedIOException("Saving cancelled");
					}
					AudioItem item = playlist.getItem(i);
					JSONObject track = new JSONObject();
					track.put("title", item.title);
					track.put("url", item.url);
					track.put("description", item.description);
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					track.put("type", item.type != null ? item.type.name() : null);
					tracks.put(track);
				}
				JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("author", playlist.author);
				json.put("link", playlist.link);
				json.put("description", playlist.description);
				json.put("imageUrl", playlist.imageUrl);
				json.put("folder", playlist.folder);
				json.put("activityClassName", playlist.activityClassName);
				json.put("playlistType", playlist.playlistType != null ? playlist.playlistType.name() : null);
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("playerState", playlist.playerState.name());
				json.put("currentIndex", playlist.currentIndex());
				json.put("tracks", tracks);
				text = json.toString();
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException("Cannot write playlist " + filename, e);
			}
			try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
				out.write(text.getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
			state = LoadState.DONE;
		}
	}
}
