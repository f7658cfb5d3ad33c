/*
 * Drives the ringtone, notification and alarm entries of the two audio screens' row context menus
 * under Robolectric. It checks what the set-ringtone service leaves behind: the broadcast it
 * sends, the default sound URI that RingtoneManager then holds, and the media store row and bytes
 * behind that URI. TYPES, ITEMS, FOLDERS and FLAGS are indexed together, so index i names one
 * sound kind across menu title, RingtoneManager type, shared folder and media store flag. setUp
 * grants write-settings and storage permission and records each broadcast into heard. Each test
 * then clears heard, picks an entry, calls host.idle and asserts, once for each of the two screen
 * classes.
 */
package com.solnorel.amalan.ibu.hamil.id;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

	/**
	 * Ends with a dot; the receiver strips exactly this many characters, so the action SERVICE +
	 * "RINGTONE_SET" is recorded as "RINGTONE_SET".
	 */
	private static final String SERVICE = "com.solnorel.amalan.ibu.hamil.id.SetRingtoneService.";
	/**
	 * Kept in step with ITEMS, FOLDERS and FLAGS: index 0 is ringtone, 1 notification, 2 alarm.
	 * Reordering one array alone breaks assertSetToCopy.
	 */
	private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
	private static final int[] ITEMS = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
			R.string.audio_context_menu_alarm_sound};
	private static final String[] FOLDERS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
	private static final String[] FLAGS = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
			MediaStore.Audio.AudioColumns.IS_ALARM};

	private Host host;
	private Application app;
	/**
	 * Its toString gives the list form compared in the asserts, "[RINGTONE_SET]" for one success
	 * and "[]" when nothing was sent.
	 */
	private final List<String> heard = new ArrayList<>();	// the service's broadcasts, RINGTONE_SET or ERROR

	@Before
	public void setUp() {
		host = new Host();
		app = RuntimeEnvironment.getApplication();
		// Mounted storage, write-settings and storage permission are the starting state, so each
		// test only takes away what it checks.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeSettings(true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
		filter.addAction(SERVICE + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps only the part after SERVICE, so three failures read "[ERROR, ERROR,
				// ERROR]".
				heard.add(intent.getAction().substring(SERVICE.length()));
			}
		}, filter);
	}

	/**
	 * For every screen and each of the three kinds, one pick gives exactly one RINGTONE_SET
	 * broadcast. The kind's default sound then points at a copy of the first row's bundled asset,
	 * under that row's title.
	 */
	@Test
	public void eachItemSetsTheDefaultSoundOfItsTypeToACopyOfTheTrack() throws IOException {
		for (Class<? extends Activity> type : screens()) {
			Activity screen = host.open(type);
			for (int i = 0; i < TYPES.length; i++) {
				// Cleared for each kind so the assert sees only this pick's broadcast.
				heard.clear();
				pick(screen, ITEMS[i]);
				host.idle();
				assertEquals("[RINGTONE_SET]", heard.toString());
				assertSetToCopy(asset(screen), row(screen).title, i);
			}
		}
	}

	/**
	 * Without the write-settings app op, a pick opens a dialog. Its positive button starts the
	 * system write-settings screen for this package, and the service starts only once that screen
	 * returns with the op granted. The two refusals, negative button for refusal 0 and cancel for
	 * refusal 1, close the dialog without starting that screen.
	 */
	@Test
	public void withoutWriteSettingsTheDialogLeadsToTheSettingsScreenAndARefusalLeavesNothingPending() throws IOException {
		for (Class<? extends Activity> type : screens()) {
			Activity screen = host.open(type);
			ShadowActivity shadow = shadowOf(screen);
			writeSettings(false);
			Dialog dialog = pick(screen, ITEMS[1]);
			assertTrue(dialog.isShowing());
			((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			host.idle();
			ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
			assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
			assertEquals(Uri.parse("package:" + app.getPackageName()), settings.intent.getData());
			// No service has started yet; the notification pick is still waiting on the settings
			// screen's result.
			assertNull(shadowOf(app).peekNextStartedService());
			// The grant is made before the result is delivered, as if the user allowed it on that
			// screen; the notification set, index 1, then goes through.
			writeSettings(true);
			shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
			host.idle();
			assertSetToCopy(asset(screen), row(screen).title, 1);

			// Negative button or cancel: a later grant from the settings screen sets nothing
			for (int refusal = 0; refusal < 2; refusal++) {
				writeSettings(false);
				dialog = pick(screen, ITEMS[2]);
				if (refusal == 0) {
					((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
				} else {
					dialog.cancel();
				}
				host.idle();
				assertFalse(dialog.isShowing());
				assertNull(shadow.getNextStartedActivityForResult());
				writeSettings(true);
				// The earlier settings intent is replayed as a result; nothing from the refused
				// pick is pending, so no service starts.
				shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
				assertNull(shadowOf(app).peekNextStartedService());
			}
		}
	}

	/**
	 * A STREAM row is refused as alarm sound with a toast naming the kind. With telephony gone,
	 * the ringtone entry leaves the menu, yet an entry captured while the phone type was GSM is
	 * still refused with its own toast, and the default ringtone stays null.
	 */
	@Test
	public void liveStreamAndRingtoneWithoutTelephonyAreRefusedWithTheirToasts() {
		for (Class<? extends Activity> type : screens()) {
			Activity screen = host.open(type);
			AudioItem item = row(screen);
			item.type = AudioItem.TrackType.STREAM;
			pick(screen, ITEMS[2]);
			assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
					ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(app).peekNextStartedService());

			// The menu offers no ringtone without telephony; a ringtone picked before it went is refused
			item.type = AudioItem.TrackType.ASSET;
			// Captured before the phone type changes, so this stale item can still be passed to
			// onContextItemSelected after the menu stops offering it.
			MenuItem ringtone = menuItem(screen, ITEMS[0]);
			shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
			assertNull(menuItem(screen, ITEMS[0]));
			assertTrue(screen.onContextItemSelected(ringtone));
			assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(app).peekNextStartedService());
			host.idle();
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
			// Back to GSM so the next screen class gets a ringtone entry again.
			shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		}
	}

	/**
	 * With storage permission denied, there are four alarm picks. At i 0 the answer is denied and
	 * at i 1 it has empty results; both broadcast nothing. At i 2 and i 3 the answer is granted
	 * and each broadcasts RINGTONE_SET. Only the i 3 pick shows the explanation dialog first, and
	 * its positive button makes the request.
	 */
	@Test
	public void storagePermissionResultsDeniedEmptyAndGrantedWithAndWithoutExplanation() throws IOException {
		for (Class<? extends Activity> type : screens()) {
			Activity screen = host.open(type);
			shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// Read with min(i, 2), so i 3 reuses the granted answer.
			int[][] answers = {{PackageManager.PERMISSION_DENIED}, {}, {PackageManager.PERMISSION_GRANTED}};
			for (int i = 0; i < 4; i++) {
				heard.clear();
				Dialog explanation = pick(screen, ITEMS[2]);
				if (i < 3) {
					assertNull(explanation);
				} else {
					// After a refusal the screen first explains why it asks
					((AlertDialog) explanation).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
					host.idle();
				}
				ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
				assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
				assertNull(shadowOf(app).peekNextStartedService());
				answer(screen, request, answers[Math.min(i, 2)]);
				host.idle();
				assertEquals(i < 2 ? "[]" : "[RINGTONE_SET]", heard.toString());
				// Set after the answer, so it takes effect at the next pick; it is true only when
				// entering i 3.
				shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, i == 2);
			}
			assertSetToCopy(asset(screen), row(screen).title, 2);
		}
	}

	/**
	 * A FILE track of four bytes in the app's files becomes the notification sound as a
	 * byte-for-byte copy. Three failing picks then each broadcast ERROR: a file path that does not
	 * exist, an asset name that is not bundled, and an alarm copy whose folder name is taken by a
	 * plain file. The notification default stays as it was, no alarm default exists, and no row is
	 * left in Alarms/.
	 */
	@Test
	public void aFileTrackIsCopiedAndAFailedCopyBroadcastsErrorAndLeavesNoRow() throws IOException {
		for (Class<? extends Activity> type : screens()) {
			Activity screen = host.open(type);
			AudioItem item = row(screen);
			// Kept so the third failure uses a real asset and fails only on the folder.
			String bundled = item.url;

			// A track on the device's storage
			File track = new File(app.getFilesDir(), "own.wav");
			try (FileOutputStream out = new FileOutputStream(track)) {
				out.write(new byte[] {1, 2, 3, 4});
			}
			item.type = AudioItem.TrackType.FILE;
			item.url = track.getPath();
			heard.clear();
			pick(screen, ITEMS[1]);
			host.idle();
			assertEquals("[RINGTONE_SET]", heard.toString());
			assertSetToCopy(new byte[] {1, 2, 3, 4}, item.title, 1);

			// A file that is gone, a bundled track that is missing, a copy that cannot be written
			Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
			heard.clear();
			item.url = new File(app.getFilesDir(), "gone.wav").getPath();
			pick(screen, ITEMS[1]);
			host.idle();
			item.type = AudioItem.TrackType.ASSET;
			item.url = "missing.wav";
			pick(screen, ITEMS[1]);
			host.idle();
			item.url = bundled;
			// A file where the alarms folder should be
			Environment.getExternalStorageDirectory().mkdirs();
			// mkdirs first so the parent exists; createNewFile then puts a plain file at the
			// Alarms name under external storage.
			new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_ALARMS).createNewFile();
			pick(screen, ITEMS[2]);
			host.idle();
			assertEquals("[ERROR, ERROR, ERROR]", heard.toString());
			assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
			// The row made for the copy that failed is gone
			try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
					MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[] {Environment.DIRECTORY_ALARMS + "/"}, null)) {
				// Zero rows: the failed alarm copy left no media store row in Alarms/.
				assertEquals(0, rows.getCount());
			}
		}
	}

	/**
	 * Both screen classes; a generic array cannot be created directly, hence the raw Class array
	 * and the suppressed warning.
	 */
	@SuppressWarnings("unchecked")
	private static Class<? extends Activity>[] screens() {
		return new Class[] {Audio270113.class, Audio270116.class};
	}

	// Settings.System.canWrite asks the app op
	private void writeSettings(boolean allowed) {
		// MODE_ERRORED stands for refusal; the mode is set for this process's uid and the app's
		// package name.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	// The system's answer to the screen's permission request, delivered as a device does
	private static void answer(Activity screen, ShadowActivity.PermissionsRequest request, int[] results) {
		Intent data = new Intent();
		// With no results the names array is empty too, so names and results keep the same length;
		// otherwise the requested names pair with the results in order.
		data.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", results.length == 0 ? new String[0] : request.requestedPermissions);
		data.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
		// Sent through the activity's result dispatch with the screen's own request code and the
		// requestPermissions prefix, which the framework routes to onRequestPermissionsResult.
		shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
	}

	private static AudioItem row(Activity screen) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// The adapter's item at position 0; tests set its type, url and title to change what the
		// next pick acts on.
		return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0);
	}

	// The first row's context menu entry with that title, as the screen adds it; null when absent
	private static MenuItem menuItem(Activity screen, int title) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Measuring and laying out at 480 by 800 makes the RecyclerView create and bind its rows,
		// so findViewHolderForAdapterPosition(0) finds a holder.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// The row view fills the builder with its entries at this moment, so the menu reflects
		// current state such as the phone type.
		list.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	// Picks the entry; returns the dialog it opened, if any
	private static Dialog pick(Activity screen, int title) {
		// Reset so getLatestDialog gives null when this pick opens no dialog, rather than a dialog
		// from an earlier pick.
		ShadowDialog.reset();
		assertTrue(screen.onContextItemSelected(menuItem(screen, title)));
		return ShadowDialog.getLatestDialog();
	}

	// The first row's bundled track
	private static byte[] asset(Activity screen) throws IOException {
		// The asset path is the screen class's simple name as folder plus the row's url, for
		// example Audio270113/ followed by the url.
		try (InputStream in = screen.getAssets().open(screen.getClass().getSimpleName() + "/" + row(screen).url)) {
			return read(in);
		}
	}

	// The default sound of TYPES[i] is a media store row of a copy of the track, in the type's shared folder
	private void assertSetToCopy(byte[] track, String title, int i) throws IOException {
		// A null here means nothing was set for the kind.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[i]);
		assertNotNull(uri);
		try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals(title, row.getString(row.getColumnIndex(MediaStore.MediaColumns.TITLE)));
			assertEquals(FOLDERS[i] + "/", row.getString(row.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)));
			// IS_PENDING 0: the copy's row is no longer pending.
			assertEquals(0, row.getInt(row.getColumnIndex(MediaStore.MediaColumns.IS_PENDING)));
			for (int flag = 0; flag < FLAGS.length; flag++) {
				// Only the kind's own flag is 1; for i 1 that means IS_NOTIFICATION is 1 while
				// IS_RINGTONE and IS_ALARM are 0.
				assertEquals(flag == i ? 1 : 0, row.getInt(row.getColumnIndex(FLAGS[flag])));
			}
		}
		try (InputStream in = app.getContentResolver().openInputStream(uri)) {
			// The bytes read back through the URI must equal the source track's, so the copy is
			// complete.
			assertArrayEquals(track, read(in));
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads until -1 marks the end, appending only the n bytes each read filled.
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
