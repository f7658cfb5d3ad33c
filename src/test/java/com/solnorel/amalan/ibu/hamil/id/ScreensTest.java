/*
 * Runs each test once per screen through ParameterizedRobolectricTestRunner. screens() gives each
 * run the class name, title and track-title resources, and the share text expected when all
 * details are set; the two screens differ in whether artist or album comes first. The constructor
 * resolves the name to a class in this package, and each test opens that class through Host.
 * Helpers reach rows and items through the RecyclerView and its PlaylistAdapter. Share checks read
 * the ACTION_SEND intent the screen starts, either from the options menu or from a row's
 * long-press menu.
 */
package com.solnorel.amalan.ibu.hamil.id;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Each screen opens, keeps shuffle and repeat, shares and goes to the current track; and the list and share-text rules these rest on. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * The name pattern uses the first parameter, so each run is labelled with its screen's name.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// screen, title, track titles, share text of an item with artist "Ar", album "Al" and year "Y"
		return Arrays.asList(new Object[][] {
				{"Audio270113", R.string.Audio270113_activity_title, R.array.Audio270113_track_titles, "T (Ar, Al, Y)"},
				{"Audio270116", R.string.Audio270116_activity_title, R.array.Audio270116_track_titles, "T (Al, Ar, Y)"}});
	}

	/**
	 * A loopback URL used only as text in the share checks; nothing in this class fetches it.
	 */
	private static final String URL = "http://127.0.0.1/a.mp3";

	private final Class<? extends AndromoActivity> type;
	private final int titleRes;
	private final int tracksRes;
	private final String fullDetails;
	private Host host;

	public ScreensTest(String name, int titleRes, int tracksRes, String fullDetails) throws ClassNotFoundException {
		// asSubclass throws ClassCastException when the named class is not an AndromoActivity, so
		// a bad parameter fails the run at construction.
		this.type = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(AndromoActivity.class);
		this.titleRes = titleRes;
		this.tracksRes = tracksRes;
		this.fullDetails = fullDetails;
	}

	@Before
	public void setUp() {
		host = new Host();
	}

	@Test
	public void openShowsTitleOneRowPerTrackAndTheIdleBar() {
		AndromoActivity screen = host.open(type);
		assertEquals(screen.getString(titleRes), screen.getSupportActionBar().getTitle());
		String[] titles = screen.getResources().getStringArray(tracksRes);
		RecyclerView list = screen.findViewById(R.id.recycler);
		// The number of RecyclerView children must equal the number of track titles.
		assertEquals(titles.length, list.getChildCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], text(row(screen, i), R.id.item_title));
		}
		assertEquals("0:00", text(screen.findViewById(R.id.music_controls), R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

		// A screen left before its bind is answered unbinds all the same
		int bound = shadowOf(screen.getApplication()).getBoundServiceConnections().size();
		Robolectric.buildActivity(type).create().start().stop();
		assertEquals(bound, shadowOf(screen.getApplication()).getBoundServiceConnections().size());
	}

	/**
	 * Clicks on the indicators and on the options submenus write each mode both to the preferences
	 * and to the service's playlist, and a newly opened screen shows them again. Shuffle toggles
	 * between SHUFFLE and SEQUENTIAL with the active or inactive tint. Repeat steps through
	 * ONE_TRACK, ALL_TRACKS and OFF.
	 */
	@Test
	public void indicatorsAndSubmenusSetTheModesThatANewScreenKeeps() {
		AndromoActivity screen = host.open(type);
		// Modes are stored as enum names under PLAYLIST_MODE and REPEAT_MODE in this preferences
		// file.
		SharedPreferences prefs = screen.getSharedPreferences("com.solnorel.amalan.ibu.hamil.id.AudioActivity", Context.MODE_PRIVATE);
		Playlist list = host.service(AudioService.class).getPlaylist();	// the screen's list, handed over on binding
		ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
		ImageButton repeat = screen.findViewById(R.id.indicator_repeat);

		shuffle.performClick();
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
		assertTint(screen, R.color.toolbar_text, shuffle);
		shuffle.performClick();
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertTint(screen, R.color.toolbar_text_inactive, shuffle);

		for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
			repeat.performClick();
			assertEquals(mode.name(), prefs.getString("REPEAT_MODE", null));
			assertEquals(mode, list.repeatMode);
		}

		// The menu items set the same values as the indicators: shuffle on and repeat single.
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, list.repeatMode);

		// A second screen reads the stored modes: the repeat-one icon and the active shuffle tint.
		AndromoActivity next = host.open(type);
		ImageButton nextRepeat = next.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(nextRepeat.getDrawable()).getCreatedFromResId());
		assertTint(next, R.color.toolbar_text, (ImageButton) next.findViewById(R.id.indicator_shuffle));
	}

	/**
	 * Before any playback the share text uses the app label. While row 1 plays it uses only the
	 * service's track title. After stop it falls back to the list's current item with its details.
	 * A row's own share entry names that row.
	 */
	@Test
	public void shareSendsNowPlayingThenCurrentItemElseTheAppLabel() {
		AndromoActivity screen = host.open(type);
		String label = screen.getString(R.string.app_name);
		assertEquals("Listening to " + label, shareFromOptions(screen));

		AudioItem item = item(screen, 1);
		// Set before playing so the two texts differ: the title alone from the service, and the
		// title with " (Ar)" from the item.
		item.artist = "Ar";
		row(screen, 1).performClick();
		host.idle();
		assertEquals("Listening to " + item.title, shareFromOptions(screen));	// the service's track

		shadowOf(screen).clickMenuItem(R.id.stop);
		host.idle();
		assertEquals("Listening to " + item.title + " (Ar)", shareFromOptions(screen));	// the list's current item

		assertEquals("Listening to " + item(screen, 0).title, shareFromRow(screen, 0));
	}

	@Test
	public void gotoCurrentTrackShowsItsToast() {
		AndromoActivity screen = host.open(type);
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Row 1 becomes current by a click and only its title is bold. Row 0's description is emptied,
	 * so its description view is GONE while row 1's stays VISIBLE.
	 */
	@Test
	public void rowsBoldTheCurrentTitleAndHideAnEmptyDescription() {
		AndromoActivity screen = host.open(type);
		item(screen, 0).description = "";
		row(screen, 1).performClick();
		host.idle();
		for (int i = 0; i < 2; i++) {
			TextView title = row(screen, i).findViewById(R.id.item_title);
			// A null typeface counts as not bold.
			assertEquals(i == 1, title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD);
		}
		assertEquals(View.GONE, row(screen, 0).findViewById(R.id.item_description).getVisibility());
		assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.item_description).getVisibility());
	}

	/**
	 * Details that are present are listed in parentheses in the screen's order, and null or empty
	 * ones are dropped: "T (Al, Y)" and "T (Y)". A URL track adds its URL after the details, "T
	 * (Ar) " + URL. With an empty title only the URL is left, even though the artist is set.
	 */
	@Test
	public void shareTextJoinsTheDetailsThatAreThereAndTheUrlOfARemoteTrack() {
		AndromoActivity screen = host.open(type);
		AudioItem item = item(screen, 0);
		item.title = "T";
		assertEquals("Listening to " + fullDetails, shareWith(screen, item, "Ar", "Al", "Y"));
		assertEquals("Listening to T (Al, Y)", shareWith(screen, item, null, "Al", "Y"));
		assertEquals("Listening to T (Y)", shareWith(screen, item, "", "", "Y"));
		item.type = AudioItem.TrackType.URL;
		item.url = URL;
		assertEquals("Listening to T (Ar) " + URL, shareWith(screen, item, "Ar", null, null));
		item.title = "";
		assertEquals("Listening to " + URL, shareWith(screen, item, "Ar", null, null));
	}

	/**
	 * Sets all three details each time, so each case starts from known values; it then shares row
	 * 0.
	 */
	private String shareWith(AndromoActivity screen, AudioItem item, String artist, String album, String year) {
		item.artist = artist;
		item.album = album;
		item.year = year;
		return shareFromRow(screen, 0);
	}

	private static String shareFromOptions(AndromoActivity screen) {
		shadowOf(screen).clickMenuItem(R.id.share);
		return sentText(screen);
	}

	// A long press opens the row's context menu; its share entry is picked
	private String shareFromRow(AndromoActivity screen, int position) {
		// The long click must report it was handled; the menu then shows as the latest dialog, an
		// AlertDialog whose list holds the entries.
		assertTrue(row(screen, position).performLongClick());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView entries = menu.getListView();
		String share = screen.getString(R.string.audio_context_menu_share);
		for (int i = 0; i < entries.getCount(); i++) {
			if (share.equals(entries.getItemAtPosition(i).toString())) {
				shadowOf(entries).performItemClick(i);
				host.idle();
				return sentText(screen);
			}
		}
		// Reached only when no entry's text equals the share title.
		throw new AssertionError("no share entry");
	}

	private static String sentText(AndromoActivity screen) {
		// getNextStartedActivity takes the intent off the started list, so each share call reads
		// its own send.
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static AudioItem item(AndromoActivity screen, int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(position);
	}

	private static View row(AndromoActivity screen, int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void assertTint(Context context, int colorRes, ImageButton view) {
		// PorterDuffColorFilter compares by color and mode, so this matches a SRC_IN tint with the
		// resolved color.
		assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(context, colorRes), PorterDuff.Mode.SRC_IN), view.getColorFilter());
	}
}
