package com.solnorel.amalan.ibu.hamil.id;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its station status: the page 7.html beside the stream.
 */
class StreamInfoTask extends InfoLoadTask<String> {

	/**
	 * Hears the status (the empty metadata when the lookup failed) and, first, a failed URL with
	 * its code: -1 the server gave no page, -3 the page was unreadable.
	 */
	interface TrackCallback {
		void onMetadata(StreamMetadata metadata);
		void onStatus(String url, int code);
	}

	private final TrackCallback trackCallback;
	private String url;
	private int status;

	StreamInfoTask(TrackInfoListener listener) {
		super(listener, null);
		this.trackCallback = null;
	}

	StreamInfoTask(TrackCallback trackCallback) {
		super(null, null);
		this.trackCallback = trackCallback;
	}

	@Override
	protected StreamMetadata doInBackground(String... urls) {
		url = urls[0];
		StringBuilder page = new StringBuilder();
		try {
			URL stream = new URL(url);
			URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
			// The servers send the page only to a browser; others get the stream itself
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					status = -1;
					return fail("HTTP " + code + " from " + statusPage);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				for (String line; (line = reader.readLine()) != null; ) {
					page.append(line);
				}
				reader.close();
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			status = -1;
			return fail(e.toString());
		}
		StreamMetadata metadata = StreamMetadata.parse(page.toString());
		if (metadata == null) {
			status = -3;
			return fail("Unreadable station status: " + page);
		}
		return metadata;
	}

	@Override
	protected void onPostExecute(StreamMetadata result) {
		if (trackCallback == null) {
			super.onPostExecute(result);
		} else if (error != null) {
			trackCallback.onStatus(url, status);
			trackCallback.onMetadata(StreamMetadata.empty());
		} else {
			trackCallback.onMetadata(result);
		}
	}
}
