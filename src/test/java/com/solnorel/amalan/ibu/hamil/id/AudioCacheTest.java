/*
 * Tests the audio cache service and its map against a local HTTP server with four paths: a
 * 40000-byte audio body, an HTML page named .mp3, a 500 error, and a slow body that stalls after
 * 1000 bytes until the test lets it go on. Tests drive the service with action intents built from
 * the ACTION and EXTRA prefixes, then check the stored file, the map's state and the local
 * broadcasts, whose short names the receiver gathers in received. setUp registers that receiver
 * and records the first service; tearDown unregisters it, destroys every recorded service, frees a
 * stalled handler and stops the server.
 */
package com.solnorel.amalan.ibu.hamil.id;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	private static final String ACTION = "com.solnorel.amalan.ibu.hamil.id.AudioCache.action.";
	private static final String BROADCAST = "com.solnorel.amalan.ibu.hamil.id.AudioCache.broadcast.";
	private static final String EXTRA = "com.solnorel.amalan.ibu.hamil.id.extra.";
	/**
	 * The body of a.mp3; the first test compares the stored file with it byte for byte.
	 */
	private static final byte[] AUDIO = new byte[40000];

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> received = new ArrayList<>();
	/**
	 * Each service a test creates, so tearDown can destroy it; the save-and-load test swaps in its
	 * second service here.
	 */
	private final List<AudioCacheService> services = new ArrayList<>();
	/**
	 * slowStarted opens once the slow handler has flushed its first 1000 bytes; slowRelease lets
	 * it write the rest.
	 */
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	private String accept;
	private Host host;
	private HttpServer server;
	private String base;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the suffix after BROADCAST is kept, so assertions compare names such as
			// "DOWNLOADED".
			received.add(intent.getAction().substring(BROADCAST.length()));
		}
	};

	@Before
	public void setUp() throws Exception {
		host = new Host();
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a.mp3", exchange -> {
			accept = exchange.getRequestHeaders().getFirst("Accept");
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, AUDIO.length);
			exchange.getResponseBody().write(AUDIO);
			exchange.close();
		});
		// A success status with a text/html type; the refusal test expects it to end as ERROR with
		// no file kept.
		server.createContext("/page.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
			exchange.sendResponseHeaders(200, 5);
			exchange.getResponseBody().write("<p/>\n".getBytes());
			exchange.close();
		});
		server.createContext("/fail.mp3", exchange -> {
			// A length of -1 sends the 500 with no body.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// A length of 0 makes the response chunked, so the client cannot know the size in
			// advance.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(AUDIO, 0, 1000);
			out.flush();
			slowStarted.countDown();
			try {
				// The wait is capped at 10 seconds so a handler never hangs the server; a write
				// error after a cancel is ignored.
				slowRelease.await(10, TimeUnit.SECONDS);
				out.write(AUDIO);
			} catch (Exception e) {
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
			filter.addAction(BROADCAST + name);
		}
		// Broadcasts that carry the default category still match this filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		services.add(host.service(AudioCacheService.class));
	}

	@After
	public void tearDown() {
		// LocalBroadcastManager outlives the test, so nothing may stay registered with it
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for (AudioCacheService service : services) {
			service.onDestroy();
		}
		// Frees a slow handler still waiting on the latch before the server stops.
		slowRelease.countDown();
		server.stop(0);
	}

	/**
	 * An explicit intent to AudioCacheService with the action ACTION + name and one string extra
	 * named EXTRA + extra.
	 */
	private Intent action(String name, String extra, String value) {
		return new Intent(ACTION + name, null, app, AudioCacheService.class).putExtra(EXTRA + extra, value);
	}

	/**
	 * Starts a download through host and returns the AudioCacheService instance host gives back
	 * for the checks.
	 */
	private AudioCacheService downloaded(String url) {
		host.start(action("DOWNLOAD", "FROM_URI", url));
		return host.service(AudioCacheService.class);
	}

	/** Lets background work (AsyncTask deletes, a running download) finish. */
	private void awaitThat(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of 10 ms, about five seconds, idling host between checks so results
		// posted to the main thread get delivered; then fails if the condition is still false.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			host.idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void downloadStoresPinsAutoplaysAndThenAnswersAlreadyInCache() throws Exception {
		String url = base + "a.mp3";
		// PendingIntent.FLAG_IMMUTABLE is set; the test then looks for the test.AUTOPLAY broadcast
		// among the application's broadcast intents.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		host.start(action("DOWNLOAD", "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
		AudioCacheService service = host.service(AudioCacheService.class);

		assertEquals("audio/*", accept);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getLocalPath(url)).toPath()));
		assertTrue(service.getItem(url).pinned);
		assertEquals(CacheItem.DownloadState.DOWNLOADED, service.getItem(url).state);
		assertTrue(received.contains("DOWNLOADED"));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));

		// A second download of the same URL must send only ALREADY_IN_CACHE and leave the
		// foreground state.
		received.clear();
		host.start(action("DOWNLOAD", "FROM_URI", url));
		assertEquals("[ALREADY_IN_CACHE]", received.toString());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void refusedFailedAndCancelledDownloadsEndSo() throws Exception {
		AudioCacheService service = downloaded(base + "page.mp3");
		assertEquals(CacheItem.DownloadState.ERROR, service.getItem(base + "page.mp3").state);
		assertFalse(new File(service.getLocalPath(base + "page.mp3")).exists());
		downloaded(base + "fail.mp3");
		assertEquals(CacheItem.DownloadState.ERROR, service.getItem(base + "fail.mp3").state);
		// Both failures together sent exactly two broadcasts, so each failed download sends one.
		assertEquals(2, received.size());
		assertFalse(received.contains("DOWNLOADED"));

		// The download runs on the downloader's worker while the cancel arrives on the main thread
		String slow = base + "slow.mp3";
		// The service's start command leads to a FileDownloader start, which the test delivers by
		// hand so the copy is still running when the cancel comes; the cancel's own downloader
		// start is delivered with start id 2 before the body is released.
		service.onStartCommand(action("DOWNLOAD", "FROM_URI", slow), 0, 1);
		FileDownloader downloader = host.service(FileDownloader.class);
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
		service.cancelDownload(slow);
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		slowRelease.countDown();
		awaitThat(() -> service.getItem(slow).state == CacheItem.DownloadState.CANCELLED);
		assertFalse(new File(service.getLocalPath(slow)).exists());
		// A cancelled download keeps no file and is no longer pending.
		assertFalse(service.isPending(slow));
	}

	@Test
	public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
		String url = base + "a.mp3";
		AudioCacheService service = downloaded(url);
		File file = new File(service.getLocalPath(url));
		assertTrue(file.exists());

		host.start(action("DELETE", "FROM_URI", url));
		awaitThat(() -> received.contains("DELETED"));
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
	}

	@Test
	public void savedCacheLoadsInANewServiceAndAPreloadedFileMergesOnce() throws Exception {
		String url = base + "a.mp3";
		AudioCacheService first = downloaded(url);
		String path = first.getLocalPath(url);
		// This save is started directly; the second, with ONLY_IF_CHANGED, must still send SAVED
		// because of the change made between them.
		first.onStartCommand(action("SAVE_CACHE", "FILENAME", "test_cache.dat"), 0, 1);
		// A change made while the save runs still counts as unsaved once the save is acknowledged
		Thread.sleep(2);
		first.setStatus("http://other/c.mp3", CacheItem.DownloadState.QUEUED);
		host.idle();
		host.start(action("SAVE_CACHE", "FILENAME", "test_cache.dat").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		assertEquals(2, Collections.frequency(received, "SAVED"));

		// A new process: the service, and the maps it registered, are gone
		first.onDestroy();
		services.clear();
		// Drops the registered map, so the second service has to read the saved file.
		AudioCacheService.putCacheMap("test_cache.dat", null);
		AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
		services.add(second);
		second.onStartCommand(action("LOAD_CACHE", "FILENAME", "test_cache.dat"), 0, 1);
		// LOAD_CACHE runs first, and only then is the file selected.
		second.selectFile("test_cache.dat");
		host.idle();
		assertTrue(received.contains("LOADED"));
		assertTrue(second.isCached(url));
		assertEquals(path, second.getLocalPath(url));

		// An older cache file, merged in by a preload, then deleted and never loaded again
		AudioCacheMap old = new AudioCacheMap(null);
		old.setPath("http://old/b.mp3", "/cache/b");
		old.setPinned("http://old/b.mp3", true);
		File oldFile = app.getFileStreamPath("old_cache.dat");
		old.write(oldFile);
		second.preloadFile("old_cache.dat");
		host.idle();
		assertTrue(second.isCached(url));
		assertTrue(second.isCached("http://old/b.mp3"));
		awaitThat(() -> !oldFile.exists());
		// Once the merged file is deleted, a second preload starts no service.
		second.preloadFile("old_cache.dat");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void mapStatesAndMerge() throws Exception {
		List<String> changes = new ArrayList<>();
		AudioCacheMap map = new AudioCacheMap(null);
		map.statusListener = (key, state) -> changes.add(key + "=" + state);
		map.setState("k", CacheItem.DownloadState.QUEUED);
		// Setting the same state twice reports once, and progress for an unknown key reports
		// nothing.
		map.setState("k", CacheItem.DownloadState.QUEUED);
		map.setProgress("unknown", 5);
		assertEquals("[k=QUEUED]", changes.toString());
		assertFalse(map.isDownloaded("k"));
		assertEquals(CacheItem.DownloadState.NONE, map.getState("unknown"));
		// A path alone makes the entry downloaded; it counts as cached only once pinned as well.
		map.setPath("k", "/cache/k");
		assertTrue(map.isDownloaded("k"));
		assertFalse(map.isCached("k"));
		map.setPinned("k", true);
		assertTrue(map.isCached("k"));

		// An entry without a file does not replace one with a file; one with a file does
		AudioCacheMap other = new AudioCacheMap(null);
		other.setState("k", CacheItem.DownloadState.PLAYING);
		other.setPath("m", "/cache/m");
		map.mergeFrom(other);
		assertEquals("/cache/k", map.getLocalPath("k"));
		assertEquals("/cache/m", map.getLocalPath("m"));
		other.setPath("k", "/cache/k2");
		map.mergeFrom(other);
		assertEquals("/cache/k2", map.getLocalPath("k"));

		// Downloading a cached URL again with OVERWRITE deletes the file it replaces
		String url = base + "a.mp3";
		AudioCacheService service = downloaded(url);
		File file = new File(service.getLocalPath(url));
		host.start(action("DOWNLOAD", "FROM_URI", url).putExtra(EXTRA + "OVERWRITE", true));
		awaitThat(() -> received.contains("DELETED"));
		assertFalse(file.exists());
		assertTrue(new File(service.getLocalPath(url)).exists());
	}

	@Test
	public void pendingDownloadsCountOnceAndAFinishUnderAnotherFileGoesThroughTheUpdater() throws Exception {
		String url = base + "a.mp3";
		AudioCacheService service = host.service(AudioCacheService.class);
		service.selectFile("x_cache.dat");
		// Two downloads of one URL are queued before any started service runs.
		service.onStartCommand(action("DOWNLOAD", "FROM_URI", url), 0, 1);
		service.onStartCommand(action("DOWNLOAD", "FROM_URI", url), 0, 2);
		assertTrue(service.isPending(url));
		// The screen switches to another cache file before the download ends
		service.selectFile("y_cache.dat");
		List<Intent> started = new ArrayList<>();
		// Drains every started service, runs each through host and counts FileDownloader starts;
		// exactly one shows the URL was downloaded only once.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			started.add(intent);
		}
		int downloads = 0;
		for (Intent intent : started) {
			downloads += intent.getComponent().getClassName().equals(FileDownloader.class.getName())? 1 : 0;
			host.start(intent);
		}
		assertEquals(1, downloads);
		assertFalse(service.isPending(url));
		assertTrue(received.contains("DOWNLOADED"));
		assertTrue(shadowOf(service).isForegroundStopped());
		// The finish is recorded in the x_cache.dat map and its file, not in the y_cache.dat map
		// selected now.
		assertFalse(service.isCached(url));
		assertTrue(AudioCacheService.getCacheMap("x_cache.dat").isCached(url));
		assertTrue(AudioCacheMap.read(app.getFileStreamPath("x_cache.dat")).isCached(url));
	}
}
