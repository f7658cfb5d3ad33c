/*
 * Checks the track-info entry of the first row's context menu on both screens. A progress dialog
 * shows while an InfoLoadTask runs, then an info dialog whose sections are read back as text, or
 * null when hidden. A local HttpServer on a free loopback port answers /7.html and counts
 * requests. The fields status, page and gate change or hold back its answer; they are volatile
 * because the server's handler thread reads them. awaitInfo waits on the screen's pendingTask,
 * then calls host.idle before reading the dialog.
 */
package com.solnorel.amalan.ibu.hamil.id;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * Status line: current listeners, online flag, peak, max, unique listeners and bitrate, then
	 * the description with its comma kept, "Rain, live".
	 */
	private static final String PAGE = "<html><body>3,1,10,100,7,128,Rain, live</body></html>";
	/**
	 * The info dialog joins its lines with the platform separator, so the expected texts do too.
	 */
	private static final String SEP = System.getProperty("line.separator");

	private Host host;
	private HttpServer server;	// the station's server: its status page 7.html
	private final AtomicInteger requests = new AtomicInteger();
	private volatile int status = 200;
	private volatile String page = PAGE;
	/**
	 * A count of zero lets answers through at once; a test swaps in a count of one to hold each
	 * answer for up to five seconds.
	 */
	private volatile CountDownLatch gate = new CountDownLatch(0);	// holds the answer while closed

	@Before
	public void setUp() throws IOException {
		host = new Host();
		// Port 0 takes a free port; URLs read it back from getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			requests.incrementAndGet();
			try {
				// Capped at five seconds so a held answer cannot hang the handler; an interrupt
				// just lets it answer early.
				gate.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException ignored) {
			}
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		// Releases any handler still held before the server stops.
		gate.countDown();
		server.stop(0);
	}

	/**
	 * For a bundled row the progress dialog shows first, then the title and description. Only on
	 * Audio270116 do the artist, album and year found for the asset also appear. There is no
	 * station section.
	 */
	@Test
	public void bundledTrackShowsProgressThenTitleDescriptionAndTags() throws Exception {
		// The host's media facts: each bundled file's tags, found by the descriptor's offset
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (Class<? extends Activity> type : screens()) {
			Activity screen = host.open(type);
			AudioItem item = row(screen);
			try (AssetFileDescriptor afd = screen.getAssets().openFd(type.getSimpleName() + "/" + item.url)) {
				// The same key the transform makes from a descriptor at this asset's offset, so
				// the retriever finds these tags for it.
				DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
				ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Ann");
				ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Songs");
				ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2019");
			}
			Dialog progress = askTrackInfo(screen);
			assertTrue(progress instanceof ProgressDialog && progress.isShowing());

			Dialog info = awaitInfo(screen);
			assertEquals(item.title, text(info, R.id.title_text));
			assertEquals(item.description, text(info, R.id.description_text));
			// Audio270113 leaves the tags out, as it always did
			boolean tags = type == Audio270116.class;
			assertEquals(tags ? "Ann" : null, text(info, R.id.artist_text));
			assertEquals(tags ? "Songs" : null, text(info, R.id.album_text));
			assertEquals(tags ? "2019" : null, text(info, R.id.year_text));
			assertNull(text(info, R.id.shoutcast_text));
		}
	}

	/**
	 * For a stream, the title gains the page's description after a blank line. The station section
	 * lists online status, 3 of 7 listeners, peak 10, max 100 and bitrate 128.
	 */
	@Test
	public void liveStreamShowsStationStatusAndAFailedUrlIsNotAskedAgain() throws Exception {
		for (Class<? extends Activity> type : screens()) {
			Activity screen = host.open(type);
			AudioItem item = stream(screen, "/live");
			askTrackInfo(screen);
			Dialog info = awaitInfo(screen);
			assertEquals(item.title + SEP + SEP + "Rain, live", text(info, R.id.title_text));
			assertEquals(screen.getString(R.string.metadata_status_online) + SEP
					+ screen.getString(R.string.metadata_current_listeners, 3, 7) + SEP
					+ screen.getString(R.string.metadata_peak_listeners, 10) + SEP
					+ screen.getString(R.string.metadata_max_listeners, 100) + SEP
					+ screen.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));

			// A failing server: the bare info and a toast; the URL is then not asked again. A new
			// screen, since Robolectric shows a dialog again without onPrepareDialog.
			status = 500;
			screen = host.open(type);
			item = stream(screen, "/down");
			ShadowToast.reset();
			askTrackInfo(screen);
			info = awaitInfo(screen);
			assertEquals(item.title, text(info, R.id.title_text));
			assertNull(text(info, R.id.shoutcast_text));
			assertNotNull(ShadowToast.getTextOfLatestToast());
			// Request count before the second ask; the same count afterwards means the failed URL
			// was not fetched again, yet the info dialog still shows.
			int asked = requests.get();
			askTrackInfo(screen);
			info = awaitInfo(screen);
			assertEquals(asked, requests.get());
			assertTrue(info.isShowing());
			// Back to 200 for the next screen class.
			status = 200;
		}
	}

	/**
	 * While every server answer is held, cancelling the progress dialog cancels the task and
	 * clears it from the screen.
	 */
	@Test
	public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
		// Closed for the whole test, so the requests from both screens wait until the countDown
		// below or five seconds.
		gate = new CountDownLatch(1);
		for (Class<? extends Activity> type : screens()) {
			Activity screen = host.open(type);
			stream(screen, "/slow");
			Dialog progress = askTrackInfo(screen);
			InfoLoadTask<?> task = pendingTask(screen);
			progress.cancel();
			host.idle();
			assertTrue(task.isCancelled());
			assertNull(pendingTask(screen));
			assertFalse(progress.isShowing());
		}
		// The answers that come late reach nobody
		gate.countDown();
		// Gives the released handlers time to answer before the host runs, so any late result has
		// had its chance to show a dialog.
		Thread.sleep(300);
		host.idle();
		// The latest dialog is still the cancelled progress dialog, so no info dialog appeared.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	@Test
	public void statusLineParsingAndBrokenPages() throws Exception {
		// parse fills six numbers and the description; fewer than six fields, or a field that is
		// not a number, gives null.
		StreamMetadata full = StreamMetadata.parse(PAGE);
		assertArrayEquals(new int[] {3, 1, 10, 100, 7, 128}, new int[] {full.currentListeners, full.online,
				full.peakListeners, full.maxListeners, full.uniqueListeners, full.bitrate});
		assertEquals("Rain, live", full.getDescription());
		assertNull(StreamMetadata.parse("<html><body>3,1,10,100,7</body></html>"));
		assertNull(StreamMetadata.parse("<html><body>3,1,ten,100,7,128,Rain</body></html>"));

		// A broken page from the server is an error: code -3, then the empty metadata
		page = "<html><body>Server busy</body></html>";
		StringBuilder heard = new StringBuilder();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/busy";
		// Records onStatus as the URL and code, then onMetadata as " empty" when it gets the very
		// instance StreamMetadata.empty() returns.
		StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.TrackCallback() {
			@Override
			public void onMetadata(StreamMetadata metadata) {
				heard.append(metadata == StreamMetadata.empty() ? " empty" : " status");
			}

			@Override
			public void onStatus(String url, int code) {
				heard.append(url).append(' ').append(code);
			}
		});
		// Waits up to five seconds for the background work; the callbacks are heard only after
		// host.idle.
		task.execute(url).get(5, TimeUnit.SECONDS);
		host.idle();
		assertEquals(url + " -3 empty", heard.toString());
	}

	/**
	 * A bundled name that cannot be opened leaves no task pending and shows the item's own title
	 * and description, with no artist.
	 */
	@Test
	public void missingAssetShowsTheItemsOwnInfo() throws Exception {
		for (Class<? extends Activity> type : screens()) {
			Activity screen = host.open(type);
			AudioItem item = row(screen);
			item.url = "missing.wav";
			askTrackInfo(screen);
			Dialog info = awaitInfo(screen);
			assertNull(pendingTask(screen));
			assertEquals(item.title, text(info, R.id.title_text));
			assertEquals(item.description, text(info, R.id.description_text));
			assertNull(text(info, R.id.artist_text));
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity>[] screens() {
		return new Class[] {Audio270113.class, Audio270116.class};
	}

	// The first row's item, through the adapter the screen shows
	private static AudioItem row(Activity screen) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0);
	}

	/**
	 * Turns the first row into a STREAM that points at the local server at the given path.
	 */
	private AudioItem stream(Activity screen, String path) {
		AudioItem item = row(screen);
		item.type = AudioItem.TrackType.STREAM;
		item.url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
		return item;
	}

	// Long-presses the first row, picks track info from its context menu; returns the dialog shown
	private static Dialog askTrackInfo(Activity screen) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
		MenuItem choice = null;
		// No break, so the last entry with the title is kept.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
				choice = menu.getItem(i);
			}
		}
		assertTrue(screen.onContextItemSelected(choice));
		return ShadowDialog.getLatestDialog();
	}

	private static InfoLoadTask<?> pendingTask(Activity screen) {
		// Reads the field from whichever of the two screen classes it is given.
		return screen instanceof Audio270113 ? ((Audio270113) screen).pendingTask : ((Audio270116) screen).pendingTask;
	}

	// Lets the running info task end and its report reach the screen; returns the info dialog
	private Dialog awaitInfo(Activity screen) throws Exception {
		InfoLoadTask<?> task = pendingTask(screen);
		if (task != null) {
			// Waits up to five seconds for the background work; get throws on a timeout.
			task.get(5, TimeUnit.SECONDS);
		}
		host.idle();
		// The progress dialog is gone (Robolectric's removeDialog forgets it without dismissing it)
		assertNull(shadowOf(screen).getDialogById(3));
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing() && !(info instanceof ProgressDialog));
		return info;
	}

	// The text of a section of the info dialog; null when the section is hidden
	private static String text(Dialog info, int id) {
		TextView view = info.findViewById(id);
		// A hidden section counts as null, whatever text its view holds.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}
}
