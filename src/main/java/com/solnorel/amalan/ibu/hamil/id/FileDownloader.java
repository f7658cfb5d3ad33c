package com.solnorel.amalan.ibu.hamil.id;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL per intent into a local file, one at a time on a worker thread, and reports
 * through local broadcasts that AudioCacheService receives.
 */
public class FileDownloader extends IntentService {

	static final String ACTION_CANCEL = "com.solnorel.amalan.ibu.hamil.id.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.solnorel.amalan.ibu.hamil.id.FileDownloader.broadcast.";
	private static final String EXTRA = "com.solnorel.amalan.ibu.hamil.id.extra.";

	/**
	 * The time of the latest cancel per URI; a download asked for at or before it is cancelled.
	 * Written on the main thread, read on the worker thread.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 	A cancel is handled here on the main thread, since onHandleIntent would only see it after
		// 	the running download
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (ACTION_CANCEL.equals(request.getAction())) {
			return;
		}
		String from = request.getStringExtra(EXTRA + "FROM_URI");
		String to = request.getStringExtra(EXTRA + "TO_PATH");
		long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
		if (isCancelled(from, timestamp)) {
			send(newBroadcast("CANCELLED", request));
			return;
		}
		send(newBroadcast("DOWNLOADING", request).putExtra(EXTRA + "TO_PATH", to));

		File file = new File(to);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code / 100 != 2) {
				sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			// 	The MIME type without its parameters, e.g. "text/html" of "text/html; charset=UTF-8"
			String type = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null) {
				String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptable.contains(mimeType)) {
					sendError(request, "Unacceptable content type " + mimeType);
					return;
				}
			}

			long total = connection.getContentLength();
			long done = 0;
			long lastReport = 0;
			boolean cancelled = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[16384];
				int count;
				while ((count = in.read(buffer)) != -1) {
					if (isCancelled(from, timestamp)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					done += count;
					// 	Progress goes out with the first bytes, then at most twice a second
					long now = System.currentTimeMillis();
					if (lastReport == 0 || now - lastReport >= 500) {
						lastReport = now;
						send(newBroadcast("PROGRESS", request)
							.putExtra(EXTRA + "PROGRESS_BYTES", done)
							.putExtra(EXTRA + "TOTAL_BYTES", total)
							.putExtra(EXTRA + "TO_PATH", to));
					}
				}
			}
			if (cancelled) {
				file.delete();
				send(newBroadcast("CANCELLED", request));
				return;
			}
			PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
			send(newBroadcast("DOWNLOADED", request)
				.putExtra(EXTRA + "TO_PATH", to)
				.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false))
				.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent));
		}
		catch (IOException e) {
			file.delete();
			sendError(request, e.toString());
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private boolean isCancelled(String from, long timestamp) {
		Long cancelTime = cancelTimes.get(from);
		return cancelTime != null && cancelTime >= timestamp;
	}

	/**
	 * Every broadcast names the cache file the download belongs to and the URI it came from.
	 */
	private Intent newBroadcast(String name, Intent request) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
		return intent;
	}

	private void sendError(Intent request, String message) {
		send(newBroadcast("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
