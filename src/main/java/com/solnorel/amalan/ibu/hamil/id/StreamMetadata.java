package com.solnorel.amalan.ibu.hamil.id;

/**
 * A live stream's station status, as its server's status page (7.html) gives it.
 */
class StreamMetadata {

	// Stands for "no status"; the screens compare with it by identity
	private static final StreamMetadata EMPTY = new StreamMetadata();

	int currentListeners;
	int online;	// 1 when the source is on air
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	String songTitle = "";

	static StreamMetadata empty() {
		return EMPTY;
	}

	// The song now playing; "" when the server names none
	String getDescription() {
		return songTitle;
	}

	/**
	 * Parses the status page, whose body is one line "current listeners, status, peak listeners,
	 * max listeners, unique listeners, bitrate, song title" (the title may hold commas). Returns
	 * null for a short or broken line.
	 */
	static StreamMetadata parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		StreamMetadata metadata = new StreamMetadata();
		try {
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.online = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		metadata.songTitle = fields[6].trim();
		return metadata;
	}
}
