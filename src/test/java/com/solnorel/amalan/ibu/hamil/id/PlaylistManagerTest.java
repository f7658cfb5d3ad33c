/*
 * Runs each manager IntentService through the Host with the exact intents its screen builds,
 * recording every broadcast either manager sends in got, and checks the Playlist, PlaylistExpander
 * and PlaylistLoader rules directly. Manager bundles per screen the action prefix, file name and
 * the static setter and getter for the manager's current list, so each manager test loops over
 * MANAGERS with the same steps. Files are written under the app's files directory and their dates
 * are moved with setLastModified to test the age limit. Feed tests start a local HttpServer on a
 * free port, which tearDown stops.
 */
package com.solnorel.amalan.ibu.hamil.id;

import android.app.Activity;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Both playlist managers (load, expand, save, cancel), and the playlist, file and feed rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Unlike action prefixes, this extra prefix is shared by both managers.
	 */
	private static final String E = "com.solnorel.amalan.ibu.hamil.id.PlaylistManager.extra.";
	/**
	 * 24 × 60 × 60 × 1000 = 86400000 ms.
	 */
	private static final long DAY = 86400000L;
	private static final Playlist.AdvanceReason MANUAL = Playlist.AdvanceReason.MANUAL, ENDED = Playlist.AdvanceReason.TRACK_ENDED;

	/** One screen's manager, driven with the strings its screen sends. */
	private static final class Manager {
		/**
		 * For Audio270113: name "Audio270113", prefix
		 * "com.solnorel.amalan.ibu.hamil.id.Audio270113.PlaylistManager.", file
		 * "Audio270113_playlist.json".
		 */
		final String name, prefix, file;
		final Class<? extends IntentService> type;
		final Class<? extends Activity> screen;
		/**
		 * Sets the manager's static current list; current reads it back.
		 */
		final Consumer<Playlist> seed;
		final Supplier<Playlist> current;

		Manager(Class<? extends IntentService> type, Class<? extends Activity> screen, Consumer<Playlist> seed, Supplier<Playlist> current) {
			name = screen.getSimpleName();
			prefix = "com.solnorel.amalan.ibu.hamil.id." + name + ".PlaylistManager.";
			file = name + "_playlist.json";
			this.type = type;
			this.screen = screen;
			this.seed = seed;
			this.current = current;
		}
	}

	/**
	 * The two managers name their current-list accessors differently, hence the method references.
	 */
	private static final Manager[] MANAGERS = {
			new Manager(Audio270113_PlaylistManager.class, Audio270113.class,
					Audio270113_PlaylistManager::setCurrentPlaylist, Audio270113_PlaylistManager::getCurrentPlaylist),
			new Manager(Audio270116_PlaylistManager.class, Audio270116.class,
					Audio270116_PlaylistManager::setLoadedPlaylist, Audio270116_PlaylistManager::getLoadedPlaylist)};

	private final Context app = RuntimeEnvironment.getApplication();
	private final List<Intent> got = new ArrayList<>();
	/**
	 * Kept in a field so tearDown can unregister it from the shared LocalBroadcastManager.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			got.add(intent);
		}
	};
	private Host host;
	private HttpServer server;

	@Before
	public void setUp() {
		host = new Host();
		IntentFilter filter = new IntentFilter();
		for (Manager m : MANAGERS) {
			// Both managers' five actions go on one filter, so a broadcast from either lands in
			// got.
			for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
				filter.addAction(m.prefix + "broadcast." + b);
			}
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		if (server != null) {
			// A delay of 0 stops the server without waiting for open exchanges.
			server.stop(0);
		}
	}

	@Test
	public void expandWithSaveThenLoadThenSave() throws Exception {
		for (Manager m : MANAGERS) {
			got.clear();
			Playlist seed = seed(m);
			m.seed.accept(seed);
			// The service plays the seed list, and is handed the expanded one
			AudioService service = host.service(AudioService.class);
			// The service is playing the seed list, so the manager has a list to hand the expanded
			// one to.
			service.setPlaylist(seed);
			host.start(expand(m));
			// EXPANDED comes first, then SAVED, because expand sets SAVE_AFTER_EXPANDING.
			assertEquals(Arrays.asList(m.prefix + "broadcast.PLAYLIST_EXPANDED", m.prefix + "broadcast.PLAYLIST_SAVED"), extras(null));
			// The broadcast id is the seed's key, e.g. "Audio270113/playlist".
			assertEquals(m.name + "/playlist", got.get(0).getStringExtra(E + "PLAYLIST_ID"));
			Playlist expanded = m.current.get();
			assertEquals(Arrays.asList(app.getResources().getStringArray(arrayId(m, "titles"))), titles(expanded));
			assertSame(expanded, service.getPlaylist());

			got.clear();
			// Clears the manager's list so the next playlist can only come from the file.
			m.seed.accept(null);
			host.start(load(m, DAY));
			assertEquals(Collections.singletonList(m.prefix + "broadcast.PLAYLIST_LOADED"), extras(null));
			assertEquals(Collections.singletonList(expanded.id), extras("PLAYLIST_ID"));
			Playlist loaded = m.current.get();
			// A distinct object read from disk with the same content.
			assertTrue(loaded != expanded && loaded.matches(expanded));

			got.clear();
			// SAVE writes the manager's current list, so the cursor moved here must come back from
			// the file.
			loaded.setCurrentIndex(1);
			host.start(intent(m, "SAVE"));
			assertEquals(Collections.singletonList(m.prefix + "broadcast.PLAYLIST_SAVED"), extras(null));
			Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
			loader.readFile(app, m.file);
			assertEquals(1, loader.createPlaylist(app).currentIndex());
		}
	}

	@Test
	public void missingOrStaleFileIsNotLoadedAndTheScreenExpands() {
		for (Manager m : MANAGERS) {
			got.clear();
			// The screen is launched so it can answer NOT_LOADED by expanding its arrays.
			ActivityController<? extends Activity> screen = host.launch(m.screen, new Intent(app, m.screen));
			File file = new File(app.getFilesDir(), m.file);
			host.start(load(m, DAY));
			assertEquals(m.prefix + "broadcast.PLAYLIST_NOT_LOADED", got.get(0).getAction());
			assertEquals("NOT_FOUND", got.get(0).getStringExtra(E + "STATUS"));
			// The screen answers by expanding its arrays, and the manager saves the result
			assertTrue(extras(null).contains(m.prefix + "broadcast.PLAYLIST_EXPANDED"));
			assertTrue(file.exists());

			// The age check: older than the limit, or dated in the future, is stale; 0 takes any age
			for (long offset : new long[] {-DAY - 60000L, 3600000L}) {
				got.clear();
				assertTrue(file.setLastModified(System.currentTimeMillis() + offset));
				host.start(load(m, DAY));
				assertEquals("STALE", got.get(0).getStringExtra(E + "STATUS"));
			}
			got.clear();
			// Thirty days old, yet loaded because a limit of 0 accepts any age.
			assertTrue(file.setLastModified(System.currentTimeMillis() - 30 * DAY));
			host.start(load(m, 0L));
			assertEquals(m.prefix + "broadcast.PLAYLIST_LOADED", got.get(0).getAction());
			// Moves the screen off so it does not answer the next manager's broadcasts.
			screen.pause().stop();
		}
	}

	@Test
	public void feedPlaceholderExpandsInItsPlace() throws Exception {
		String base = serve("<rss><channel><title>Show</title>"
				+ "<item><title>Ep 1</title><description>First</description><enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\"/></item>"
				+ "<item><title>Ep 2</title><enclosure url=\"http://127.0.0.1/2.mp3\" type=\"audio/mpeg\"/></item>"
				+ "</channel></rss>", null);
		// Titles come from the file names, so the feed entry is replaced in place by its two
		// episodes: a.wav, Ep 1, Ep 2, b.wav.
		Playlist p = add(new String[] {"a.wav", base + "/feed", "b.wav"}, "asset", "podcast", "asset").build();
		assertEquals(Arrays.asList("a.wav", "Ep 1", "Ep 2", "b.wav"), titles(p));
		assertEquals("http://127.0.0.1/1.mp3", p.urlAt(1));
		assertEquals("First", p.getItem(1).description);
		// Feed episodes are cacheable, while the last entry stays a bundled asset.
		assertTrue(p.getItem(2).isCacheable() && p.getItem(3).isAsset());
	}

	@Test
	public void cancelEndsALoadAndAnExpansion() throws Exception {
		// Reaches the IntentService worker looper, as Host.workerLooper does privately.
		Field field = IntentService.class.getDeclaredField("mServiceLooper");
		field.setAccessible(true);
		for (Manager m : MANAGERS) {
			got.clear();
			m.seed.accept(seed(m));
			IntentService service = host.service(m.type);
			Looper worker = (Looper) field.get(service);
			// The worker is busy while the requests queue up; CANCEL reaches them from the main thread
			shadowOf(worker).pause();
			service.onStartCommand(load(m, DAY), 0, 1);
			service.onStartCommand(expand(m), 0, 2);
			service.onStartCommand(intent(m, "CANCEL"), 0, 3);
			shadowOf(worker).unPause();
			shadowOf(worker).idle();
			shadowOf(Looper.getMainLooper()).idle();
			// Both queued requests report cancellation in queue order, and no file is written.
			assertEquals(Arrays.asList("CANCELLED_LOADING", "CANCELLED_EXPANDING"), extras("STATUS"));
			assertFalse(new File(app.getFilesDir(), m.file).exists());
		}
	}

	@Test
	public void playOrderCursorAndRepeatRules() {
		Playlist p = add(new String[] {"0", "1", "2", "3"}, "asset", "asset", "asset", "asset").build();
		// step renders the move result and cursor; from no current track a manual advance moves to
		// index 0.
		assertEquals("true 0", step(p.advance(MANUAL), p));	// from none to the first
		assertEquals("false 0", step(p.previous(), p));
		p.setCurrentIndex(3);
		// With repeat off, the end of the last track does not move.
		assertEquals("false 3", step(p.advance(ENDED), p));
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// One-track repeat replays on track end (true, stays 3) but a manual advance at the end
		// still fails.
		assertEquals("true 3", step(p.advance(ENDED), p));
		assertEquals("false 3", step(p.advance(MANUAL), p));
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// All-tracks repeat wraps forward from 3 to 0 and back from 0 to 3.
		assertEquals("true 0", step(p.advance(MANUAL), p));
		assertEquals("true 3", step(p.previous(), p));

		// Shuffled: every track once, in an order that previous walks back
		p.repeatMode = Playlist.RepeatMode.OFF;
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		// Clears the cursor so the first advance lands on position 0 of the shuffled order.
		p.setCurrentIndex(-1);
		List<Integer> order = new ArrayList<>();
		// Advance returns false once the shuffled order is exhausted with repeat off.
		while (p.advance(MANUAL)) {
			order.add(p.currentIndex());
		}
		List<Integer> sorted = new ArrayList<>(order);
		Collections.sort(sorted);
		assertEquals(Arrays.asList(0, 1, 2, 3), sorted);
		// The cursor rests at order[3]; previous must revisit order[2], order[1], order[0].
		for (int i = 2; i >= 0; i--) {
			assertEquals("true " + order.get(i), step(p.previous(), p));
		}
	}

	@Test
	public void fileRoundTripErrorsAndCancel() throws Exception {
		Playlist p = add(new String[] {"a.wav", "http://127.0.0.1/s"}, "asset", "stream").build();
		p.author = "Au";
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.playerState = AudioService.PlaybackState.Paused;
		p.getItem(0).artist = "Ar";
		p.setCurrentIndex(1);
		new Playlist.PlaylistLoader(p).writeFile(app, "p.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.readFile(app, "p.json");
		// fileDate is the file's modification time, which the LOAD age check relies on.
		assertEquals(new File(app.getFilesDir(), "p.json").lastModified(), loader.fileDate);
		Playlist back = loader.createPlaylist(app);
		assertTrue(back.isIdentical(p));
		// The folder is the part of the key before the slash, "Audio270113" from "Audio270113/p".
		assertEquals(Arrays.asList("Title", "Au", "Audio270113", "Ar"), Arrays.asList(back.title, back.author, back.folder, back.getItem(0).artist));
		assertTrue(back.getItem(1).type.isLiveStream() && back.getItem(1).isShareable() && !back.getItem(1).isCacheable());
		assertTrue(back.repeatMode == Playlist.RepeatMode.ALL_TRACKS && back.playerState == AudioService.PlaybackState.Paused);

		// A missing file throws FileNotFoundException, while truncated JSON throws a different
		// IOException and marks the loader failed.
		assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistLoader().readFile(app, "none.json"));
		try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "bad.json"))) {
			out.write("{\"id\":".getBytes("UTF-8"));
		}
		Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
		assertFalse(assertThrows(IOException.class, () -> bad.readFile(app, "bad.json")) instanceof FileNotFoundException);
		assertTrue(bad.hasFailed());
		Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader(p);
		// A loader already cancelled refuses to write and leaves no file behind.
		cancelled.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		assertThrows(InterruptedIOException.class, () -> cancelled.writeFile(app, "cancelled.json"));
		assertFalse(new File(app.getFilesDir(), "cancelled.json").exists());
	}

	@Test
	public void feedParsingSkipsNonAudioItemsAndFailsOnBrokenFeeds() throws Exception {
		// asked signals that the server has received /slow; release lets that response finish.
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		String base = serve("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
				+ "<item><title>Image</title><enclosure url=\"http://127.0.0.1/i.jpg\" type=\"image/jpeg\"/></item>"
				+ "<item><title>Text only</title></item>"
				+ "<item><title><![CDATA[Ep & 1]]></title><itunes:title>Other</itunes:title><enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\"/></item>"
				+ "</channel></rss>", () -> {
					asked.countDown();
					try {
						release.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						throw new AssertionError(e);
					}
				});
		// Only the audio enclosure survives; the CDATA title, ampersand included, wins over
		// itunes:title.
		assertEquals(Collections.singletonList("Ep & 1"), titles(add(new String[] {base + "/feed"}, "podcast").build()));
		// A truncated feed and a 404 both make build return null.
		assertNull(add(new String[] {base + "/broken"}, "podcast").build());
		assertNull(add(new String[] {base + "/missing"}, "podcast").build());

		// A cancel while a feed is being read ends the expansion with nothing built
		Playlist.PlaylistExpander slow = new Playlist.PlaylistExpander("Audio270113/p", "Title");
		// Run on its own thread because reading /slow blocks until release.
		Thread thread = new Thread(() -> slow.addTracks(new String[] {base + "/slow", base + "/feed"}, new String[2],
				new String[2], new String[] {"podcast", "podcast"}));
		thread.start();
		assertTrue(asked.await(10, TimeUnit.SECONDS));
		assertTrue(slow.isRunning());
		// Cancelled while the first feed is still being read; the pending /feed is then never
		// turned into tracks.
		slow.cancel();
		release.countDown();
		thread.join(10000);
		assertTrue(slow.isCancelled() && !slow.isRunning());
		assertNull(slow.build());
	}

	// The seed playlist a screen hands its manager before EXPAND
	private static Playlist seed(Manager m) {
		// Only key and type are set; this seed carries no tracks.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		builder.key = m.name + "/playlist";
		builder.playlistType = Playlist.PlaylistType.AUTOMATIC;
		return builder.build();
	}

	// Tracks titled by their files, without descriptions
	private static Playlist.PlaylistExpander add(String[] files, String... types) {
		// The file names double as titles; descriptions are an array of nulls.
		return new Playlist.PlaylistExpander("Audio270113/p", "Title").addTracks(files, files, new String[files.length], types);
	}

	// Serves the feed at /feed, a truncated copy at /broken, 404 at /missing, and the feed after a wait at /slow
	private String serve(String feed, Runnable slow) throws IOException {
		// Port 0 picks a free port; the cached pool keeps a blocked /slow from holding up other
		// requests.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/slow")) {
				slow.run();
			}
			// /broken gets the first half of the feed's characters, so the XML is cut off.
			byte[] body = (path.equals("/broken") ? feed.substring(0, feed.length() / 2) : feed).getBytes("UTF-8");
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private Intent intent(Manager m, String action) {
		// Explicit intent to the manager class, action like prefix + "action.LOAD", always naming
		// the screen's file.
		return new Intent(m.prefix + "action." + action, null, app, m.type).putExtra(E + "FILENAME", m.file);
	}

	private Intent load(Manager m, long maxAge) {
		return intent(m, "LOAD").putExtra(E + "MAX_AGE_MILLISECS", maxAge);
	}

	// As the screens send it
	private Intent expand(Manager m) {
		// Array resource ids are passed as the screens pass them, with saving asked for
		// afterwards.
		return intent(m, "EXPAND").putExtra(E + "FILES_RES_ID", arrayId(m, "files"))
				.putExtra(E + "TITLES_RES_ID", arrayId(m, "titles"))
				.putExtra(E + "DESCRIPTIONS_RES_ID", arrayId(m, "descriptions"))
				.putExtra(E + "TRACK_TYPES_RES_ID", arrayId(m, "types"))
				.putExtra(E + "SAVE_AFTER_EXPANDING", true);
	}

	private int arrayId(Manager m, String part) {
		return app.getResources().getIdentifier(m.name + "_track_" + part, "array", app.getPackageName());
	}

	private static String step(boolean moved, Playlist p) {
		return moved + " " + p.currentIndex();
	}

	private static List<String> titles(Playlist p) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < p.size(); i++) {
			titles.add(p.getItem(i).title);
		}
		return titles;
	}

	// The broadcasts' actions (key null) or one extra of each
	private List<String> extras(String key) {
		List<String> values = new ArrayList<>();
		for (Intent i : got) {
			// getStringExtra yields null for broadcasts without that extra.
			values.add(key == null ? i.getAction() : i.getStringExtra(E + key));
		}
		return values;
	}
}
