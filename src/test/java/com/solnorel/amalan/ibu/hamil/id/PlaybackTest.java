/*
 * Drives both track-list screens, Audio270113 and Audio270116, against the single AudioService
 * that a fresh Host creates in setUp and that both screens bind to. Each test taps rows or clicks
 * controls, lets Host.idle or idleFor run the main looper and deliver any service intents the app
 * started, then checks the service's state, the screen's views, and the local broadcasts the
 * service sent, which setUp's receiver collects into sent in arrival order. Helpers read track
 * titles from the string arrays named after each screen, save a playlist file where a screen's
 * manager loads it, and build the PLAY intent a finished download fires. Inside one test both
 * screens share that service, so the second screen starts from whatever state the first left it
 * in.
 */
package com.solnorel.amalan.ibu.hamil.id;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	/**
	 * Prefix of the service's broadcast actions; the four actions named in setUp are appended to
	 * it.
	 */
	private static final String B = "com.solnorel.amalan.ibu.hamil.id.broadcast.";
	/**
	 * Prefix of the extra keys those broadcasts and the PLAY intent carry.
	 */
	private static final String E = "com.solnorel.amalan.ibu.hamil.id.extra.";
	/**
	 * The TITLE sent in the download intent; the service broadcasts it as now-playing text before
	 * the list has loaded.
	 */
	private static final String LOADING_TITLE = "Just downloaded";

	private Host host;
	private AudioService service;
	private final List<Intent> sent = new ArrayList<>();	// the service's broadcasts

	@Before
	public void setUp() {
		// Host must be built before the receiver is registered, because its constructor drops the
		// LocalBroadcastManager instance; a receiver registered earlier would sit on the discarded
		// one.
		host = new Host();
		// The same instance the Host serves to the screens' bindService, so its state is what the
		// screens show.
		service = host.service(AudioService.class);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(B + action);
		}
		// An intent that carries a category only matches a filter listing that category, so adding
		// the default one lets such broadcasts still reach sent.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sent.add(intent);
			}
		}, filter);
	}

	@Test
	public void tappingARowPlaysIt() {
		// Track length comes from Host.TRACK_MILLIS (2000 ms), hence "0:02"; idleFor(1000) runs
		// ten 100 ms steps, so the position reaches 1000 ms and shows "0:01".
		for (Activity s : open()) {
			tap(s, 1);
			assertEquals(titles(s)[1], text(s, R.id.track_title));
			assertEquals("0:00", text(s, R.id.time_current));
			assertEquals("0:02", text(s, R.id.time_total));
			assertTrue(showsPause(s) && row(s, 1).isActivated());
			host.idleFor(1000);
			assertEquals("0:01", text(s, R.id.time_current));
		}
	}

	@Test
	public void pausePlayStopPrevNextAndSeek() {
		List<Activity> screens = open();
		for (Activity s : screens) {
			tap(s, 0);
			host.idleFor(1000);
			click(s, R.id.pause);
			assertTrue(service.isPaused() && !showsPause(s));
			click(s, R.id.play);
			// At least 1000 ms because a second played before the pause, and play resumes rather
			// than restarting.
			assertTrue(service.isPlaying() && showsPause(s) && service.getPosition() >= 1000);	// resumed
			SeekBar bar = s.findViewById(R.id.seekbar);
			// The listener is called directly with fromUser true; progress is in milliseconds, so
			// 1500 must become the exact player position.
			shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
			host.idle();
			assertEquals(1500, service.getPosition());
			click(s, R.id.next);
			assertEquals(titles(s)[1], text(s, R.id.track_title));
			assertTrue(service.isPlaying() && row(s, 1).isActivated());
			click(s, R.id.prev);
			assertEquals(titles(s)[0], service.getNowPlayingText());
			click(s, R.id.stop);
			assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
			assertFalse(showsPause(s));
			tap(s, 1);
			// The stop item in the options menu must stop playback too, not only the stop button.
			s.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
			host.idle();
			assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		}
		// While the service plays the other screen's list, prev only moves this list's cursor (1 to 0)
		for (int i = 0; i < 2; i++) {
			// First pass: s is the first screen and other the second; second pass swaps them.
			Activity s = screens.get(i), other = screens.get(1 - i);
			tap(other, 1);
			click(s, R.id.prev);
			assertTrue(row(s, 0).isActivated() && !row(s, 1).isActivated());
			assertEquals(titles(other)[1], service.getNowPlayingText());
			assertTrue(service.isPlaying());
		}
	}

	@Test
	public void trackEndFollowsTheRepeatMode() {
		for (Activity s : open()) {
			// Repeat clicks cycle one track, all tracks, then off, as the trailing comments say.
			int last = titles(s).length - 1;
			click(s, R.id.indicator_repeat);	// one track
			tap(s, last);
			// 2500 ms passes the 2000 ms end; with one-track repeat the same index restarts, so
			// about 500 ms in, under 1000.
			host.idleFor(2500);
			assertEquals(last, service.getPlaylist().currentIndex());
			assertTrue(service.isPlaying() && service.getPosition() < 1000);	// replayed
			click(s, R.id.indicator_repeat);	// all tracks
			// The replayed last track ends within these 2000 ms; all-tracks repeat then wraps to
			// index 0.
			host.idleFor(2000);
			assertEquals(titles(s)[0], text(s, R.id.track_title));
			assertTrue(service.isPlaying() && row(s, 0).isActivated());
			click(s, R.id.indicator_repeat);	// off
			tap(s, last);
			// With repeat off, the end of the last track stops playback instead of wrapping.
			host.idleFor(2500);
			assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
			assertFalse(showsPause(s));
		}
	}

	@Test
	public void autoPlayTrackExtraPlaysThatTrack() {
		for (Class<? extends Activity> type : screens()) {
			// The extra names a track index; the screen must start it on launch with no tap.
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("AutoPlayTrack", 1);
			Activity s = host.launch(type, intent).get();
			assertTrue(service.isPlaying() && showsPause(s) && row(s, 1).isActivated());
			assertEquals(titles(s)[1], text(s, R.id.track_title));
		}
	}

	@Test
	public void downloadFinishedPlayIntentPlaysWithNoScreenOpen() throws Exception {
		for (Class<? extends Activity> type : screens()) {
			String[] titles = titles(type);
			// Writes the file the load intent names, so the service can obtain the list without
			// any screen open.
			Playlist saved = savePlaylist(type);
			sent.clear();
			// Delivered straight to the service; no screen has been opened in this test.
			host.start(downloadedIntent(type, saved.id));
			assertEquals(LOADING_TITLE, texts().get(0));	// the intent's TITLE, while the list loads
			assertTrue(service.isPlaying());
			assertEquals(saved.id, service.getPlaylist().id);
			assertEquals(titles[1], service.getNowPlayingText());
			// Its notification opens the playlist's screen
			Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
			assertEquals(type.getName(), tap.getComponent().getClassName());
			assertTrue(tap.getBooleanExtra("fromNotification", false));
		}
	}

	@Test
	public void statesAndFailuresAreBroadcast() {
		Activity s = open().get(0);
		tap(s, 0);
		click(s, R.id.pause);
		click(s, R.id.play);
		s.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.idle();
		// Every change is broadcast once, in order, including the Preparing step before the first
		// Playing.
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());

		// The player fails half a second in: Stopped, then the error, which the bar shows
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
			// The error fires 500 ms into every track opened from here on.
			info.scheduleErrorAtOffset(500, 1, 0);
			return info;
		});
		sent.clear();
		tap(s, 1);
		// 1000 ms carries playback past the 500 ms error point.
		host.idleFor(1000);
		String message = s.getString(R.string.unable_to_play, titles(s)[1]);
		assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), states());
		// The error is the last broadcast, after Stopped, and carries the formatted message.
		assertEquals(message, sent.get(sent.size() - 1).getStringExtra(E + "ERROR_MESSAGE"));
		assertEquals(message, text(s, R.id.track_title));
		assertFalse(service.hasTrack());

		// A bundled file that is missing cannot even start
		((AudioItem) ((PlaylistAdapter) list(s).getAdapter()).getItem(2)).url = "missing.wav";
		sent.clear();
		tap(s, 2);
		assertEquals(B + "ERROR", sent.get(sent.size() - 1).getAction());
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
	}

	@Test
	public void offStopsAfterTheLastTrackOfTheShuffledOrder() {
		Activity s = open().get(0);
		// Shuffle is turned on through the screen before the service's play order is reshaped.
		click(s, R.id.indicator_shuffle);
		Playlist playlist = service.getPlaylist();
		// Reshuffles until position 0 is not list index 0, so the broadcast order can only match
		// if the service follows the shuffled order.
		while (playlist.itemAt(0) == 0) {
			playlist.shuffle();	// an order that does not start at the list's first track
		}
		List<String> order = new ArrayList<>();
		for (int position = 0; position < playlist.size(); position++) {
			order.add(titles(s)[playlist.itemAt(position)]);
		}
		click(s, R.id.play);	// from idle: the first track of the play order
		// Each track runs 2000 ms; the extra 500 ms lets the last end-of-track be handled.
		host.idleFor(order.size() * Host.TRACK_MILLIS + 500);
		assertEquals(order, texts());	// each track once, in the shuffled order
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
	}

	@Test
	public void managerHandOverKeepsTheTrackAndAFailedLoadIsGivenUp() throws Exception {
		// Writes Audio270113_playlist.json so both the PLAY intent and the later reload can read
		// it.
		Playlist saved = savePlaylist(Audio270113.class);
		host.start(downloadedIntent(Audio270113.class, saved.id));
		Playlist first = service.getPlaylist();
		// A reload hands over a new instance of the playing list: same track, still playing
		host.start(Audio270113_PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), "Audio270113_playlist.json"));
		assertNotSame(first, service.getPlaylist());
		assertEquals(1, service.getPlaylist().currentIndex());
		assertTrue(service.isPlaying());

		// The other list was never saved: the manager cannot load it, so the service gives up
		host.start(downloadedIntent(Audio270116.class, "Audio270116/playlist_753056_671848_270116"));
		// After giving up the service holds no track, is idle and clears its now-playing text.
		assertFalse(service.hasTrack());
		assertTrue(service.isIdle());
		assertEquals("", service.getNowPlayingText());
	}

	// 	Helpers

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity>[] screens() {
		// Order matters: open().get(0) is Audio270113 in the tests that use it.
		return new Class[] {Audio270113.class, Audio270116.class};
	}

	private List<Activity> open() {
		List<Activity> screens = new ArrayList<>();
		for (Class<? extends Activity> type : screens()) {
			screens.add(host.open(type));
		}
		return screens;
	}

	/**
	 * Resolves arrays by name, e.g. "Audio270113_track_titles"; getIdentifier returns 0 when none
	 * exists.
	 */
	private static int array(String screen, String part) {
		Context app = RuntimeEnvironment.getApplication();
		return app.getResources().getIdentifier(screen + "_track_" + part, "array", app.getPackageName());
	}

	private static String[] titles(Class<?> type) {
		return RuntimeEnvironment.getApplication().getResources().getStringArray(array(type.getSimpleName(), "titles"));
	}

	private static String[] titles(Activity s) {
		return titles(s.getClass());
	}

	// The playlist the screen builds, saved where its manager loads it from
	private static Playlist savePlaylist(Class<?> type) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String name = type.getSimpleName();
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
		// For "Audio270113", substring(5) drops "Audio", giving key
		// "Audio270113/playlist_753056_671848_270113".
		builder.key = name + "/playlist_753056_671848_" + name.substring(5);
		builder.activityClassName = type.getName();
		Playlist playlist = builder.withResources(app, array(name, "files"), array(name, "titles"),
				array(name, "descriptions"), array(name, "types")).build();
		// Same file name downloadedIntent's load intent names, so the manager finds it.
		new Playlist.PlaylistLoader(playlist).writeFile(app, name + "_playlist.json");
		return playlist;
	}

	// The PLAY intent a finished download fires for track 1, as the screen builds it
	private static Intent downloadedIntent(Class<?> type, String playlistId) {
		Context app = RuntimeEnvironment.getApplication();
		// The two managers expose their prefix under differently named methods, so each call picks
		// by screen.
		boolean first = type == Audio270113.class;
		String file = type.getSimpleName() + "_playlist.json";
		Intent load = first ? Audio270113_PlaylistManager.createLoadIntent(app, file) : Audio270116_PlaylistManager.createLoadIntent(app, file);
		return new Intent("com.solnorel.amalan.ibu.hamil.id.audio.action.PLAY", null, app, AudioService.class)
				.putExtra(E + "TRACK_INDEX", 1)
				.putExtra(E + "PLAYER_TYPE", 0)
				.putExtra(E + "PLAYLIST_ID", playlistId)
				.putExtra(E + "PLAYLIST_MANAGER_PREFIX", first ? Audio270113_PlaylistManager.getActionPrefix() : Audio270116_PlaylistManager.getPrefix())
				.putExtra(E + "TITLE", LOADING_TITLE)
				.putExtra(E + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, NotificationIds.nextId(), load, PendingIntent.FLAG_IMMUTABLE));
	}

	private List<String> states() {
		return extras("STATE_CHANGED", "STATE");
	}

	private List<String> texts() {
		return extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT");
	}

	/**
	 * Keeps only broadcasts whose action matches, in order; the value is null where a broadcast
	 * lacks the extra.
	 */
	private List<String> extras(String action, String extra) {
		List<String> values = new ArrayList<>();
		for (Intent intent : sent) {
			if ((B + action).equals(intent.getAction())) {
				values.add(intent.getStringExtra(E + extra));
			}
		}
		return values;
	}

	private static RecyclerView list(Activity s) {
		RecyclerView list = s.findViewById(R.id.recycler);
		// A RecyclerView creates row holders only after layout; without it
		// findViewHolderForAdapterPosition has nothing to return.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list;
	}

	private static View row(Activity s, int position) {
		// Needs the row to be within the 480 by 800 area laid out above.
		return list(s).findViewHolderForAdapterPosition(position).itemView;
	}

	private void tap(Activity s, int position) {
		row(s, position).performClick();
		// Idling after the click delivers the started service intent, so the assertions see the
		// result.
		host.idle();
	}

	private void click(Activity s, int id) {
		s.findViewById(id).performClick();
		host.idle();
	}

	private static String text(Activity s, int id) {
		return ((TextView) s.findViewById(id)).getText().toString();
	}

	private static boolean showsPause(Activity s) {
		// Both conditions are required: the pause control visible and the play control gone.
		return s.findViewById(R.id.pause).getVisibility() == View.VISIBLE && s.findViewById(R.id.play).getVisibility() == View.GONE;
	}
}
