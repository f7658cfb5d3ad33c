/*
 * Hosts the screen for one fixed track list. It builds the Playlist or asks
 * Audio270113_PlaylistManager to load or expand it, shows it in a RecyclerView through
 * PlaylistAdapter, and drives playback by binding to AudioService and sending it action intents.
 * Service state comes back as local broadcasts, which AudioServiceReceiver turns into seek bar,
 * time, title and play/pause updates. PlaylistManagerReceiver takes loaded or expanded playlists
 * and hands them to the service through transferPlaylist. Binding and receiver registration happen
 * in onStart and are undone in onStop, so every service and broadcast callback runs between those
 * two calls.
 */
package com.solnorel.amalan.ibu.hamil.id;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio270113 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	// 	Debug
	private static boolean debugEnabled = true;

	// 	Parent checker
	private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();

	// 	Constants
	protected static final int CONTEXT_MENU_GROUP_PLAYLIST_PLAY = 15;
	/**
	 * Menu group ids: onItemContextMenu puts one of these in each item's group and the row
	 * position in its item id, and onContextItemSelected switches on the group to pick the action,
	 * so each value must be unique among the groups.
	 */
	protected static final int CONTEXT_MENU_GROUP_PLAYLIST_PAUSE = 16;
	protected static final int CONTEXT_MENU_GROUP_PLAYLIST_STOP = 17;
	protected static final int CONTEXT_MENU_GROUP_PLAYLIST_REPLAY = 18;
	protected static final int CONTEXT_MENU_GROUP_PLAYLIST_TRACK_INFO = 6;

	/**
	 * These numbers overlap the REQUEST_ codes below but belong to a different space; they only
	 * ever reach ContextMenu.add and item.getGroupId, never the permission calls.
	 */
	protected static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	protected static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	protected static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	protected static final int CONTEXT_MENU_GROUP_SHARE = 4;
	protected static final int CONTEXT_MENU_GROUP_DOWNLOAD_FOREGROUND = 11;
	protected static final int CONTEXT_MENU_GROUP_DOWNLOAD_BACKGROUND = 12;
	protected static final int CONTEXT_MENU_GROUP_DOWNLOAD_CANCEL = 13;
	protected static final int CONTEXT_MENU_GROUP_SOUND_CHOOSER = 14;
	protected static final int CONTEXT_MENU_GROUP_CACHE_DELETE = 19;

	/**
	 * Ids for the managed dialog calls; onCreateDialog builds and onPrepareDialog fills the dialog
	 * for each one, so a new dialog needs a case in both switches.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// 	Permission request codes
	private static final int REQUEST_SET_RINGTONE = 1;
	/**
	 * Each code is stored in pendingPermissionCode and passed as the requestCode to
	 * requestPermissions, so onRequestPermissionsResult can map the answer back to the sound type;
	 * 50 separately marks the return from the system write-settings screen in onActivityResult.
	 */
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// 	Sound types passed to the ringtone service
	private static final int SOUND_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
	/**
	 * Sent as the RINGTONE_TYPE extra to SetRingtoneService; getSoundTypeName accepts only these
	 * three values and throws IllegalArgumentException for any other.
	 */
	private static final int SOUND_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
	private static final int SOUND_TYPE_ALARM = RingtoneManager.TYPE_ALARM;

	// 	Inherited variables
	int defaultArtRes = -1;

	// 	Private variables
	private int toolbarColor;
	/**
	 * -1 means no request is in flight; requestStorageAndSave and requestWriteSettingsPermission
	 * set it, and resetPendingPermission, onActivityResult and onRequestPermissionsResult return
	 * it to -1.
	 */
	private int pendingPermissionCode = -1;
	/**
	 * Playlist row the pending permission request is for; it is read in onRequestPermissionsResult
	 * before that method resets it, so the reset must stay after the switch.
	 */
	private int pendingTrackIndex = -1;

	// UI-related
	private Toast toast = null;
	/**
	 * Starting tint values; applyThemeColors replaces them from the toolbar theme or from the
	 * swatch color given to onToolbarSwatchReady.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	// Audio Control buttons
	private ImageButton playButton;
	private ImageButton pauseButton;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private String statusText;

	//Boolean flags
	private boolean serviceBound = false;
	/**
	 * Set just before bindService so that onStart and playTrack do not start a second bind while
	 * one is waiting; onStop clears it together with serviceBound.
	 */
	private boolean serviceBinding = false;
	/**
	 * Tracks the cache service connection; cacheConnection sets it on connect and clears it on
	 * disconnect.
	 */
	private boolean cacheBound;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Phase of the paused-time blink; each blinkController tick applies it and then flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * When true, track 0 is played once both the service and the playlist exist, either in
	 * playerConnection or in refreshPlaylistView; onCreate starts it as false.
	 */
	private boolean startPlaybackPending;
	/**
	 * Records that the refresh animation was requested before the options menu had a refresh item,
	 * so onCreateOptionsMenu can start it later; it is also saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action; it is true whenever the
	 * playlist has placeholders that need expanding.
	 */
	private boolean needRefresh;
	/**
	 * True when the track resources hold placeholder entries, which switches the activity to
	 * loading, expanding and saving through the playlist manager instead of building the list
	 * directly.
	 */
	private boolean playlistExpandable;
	private boolean retainingConfig;
	/**
	 * Kept in saved state so that a recreated activity knows the track info dialog was open; both
	 * dialog listeners clear it when the user closes the dialog.
	 */
	boolean showingTrackInfo;

	//Intents and Intent Filters
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;

	// 	Tasks
	private CacheSyncTask cacheSyncTask;

	// 	Views and layout-related
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// 	Handlers
	private final Handler handler = new Handler();

	// 	Service-related
	private AudioService audioService;
	private AudioCacheApi cacheServiceHandle;
	private AudioCacheService audioCacheService;

	// 	Data-related
	private Playlist playlist;
	int trackInfoScrollY;

	// 	Track Info
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * URL of the last stream whose info lookup failed; isNewSource compares against it so the same
	 * failing stream is not queried again, and it survives recreation through the bundle.
	 */
	volatile String lastFailedSource;
	/**
	 * Item whose info is being fetched while the progress dialog shows; being parcelable lets it
	 * survive recreation, and its presence in saved state makes onCreate request a fresh playlist.
	 */
	AudioItem pendingAudioItem;
	/**
	 * Running info task; the progress dialog cancel listener and onDestroy cancel it, and
	 * showTrackInfo clears it once a result or an error arrives.
	 */
	InfoLoadTask pendingTask;
    private View trackInfoView;

	/**
	 * -1 until onCreate reads the default display rotation.
	 */
	private int displayRotation = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Row index requested through the AutoPlayTrack intent extra, -1 for none; it is consumed and
	 * reset by whichever of playerConnection or refreshPlaylistView first has both a service and a
	 * playlist.
	 */
	private int autoPlayTrack = -1;

	// 	Optional menu items
	private MenuItem refreshMenuItem;

	// 	Blinks the current time while playback is paused
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each tick shows or hides the current time and then flips blinkVisible: starting from
			// false, the first tick hides the view and the second shows it again, which gives an
			// on/off blink while paused.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = ! blinkVisible;
			}
		}
	});

	// 	Updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 means the service has none yet, so the time text falls back
					// to "0:00".
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					// Rescheduling only while isPlaying keeps the one-second loop alive during
					// playback and lets it end by itself after a pause or stop; updatePlaybackUi
					// starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/*
     * 	android.app.Activity override methods
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set here, because onStart registers all three receivers through it and onStop
		// unregisters them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio270113_activity_title);

		//Find the audio controls
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The controls stub may be missing from the layout, so inflation is attempted only when it
		// is found.
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, ViewStub leaves the id of the inflated root as its layout defines it
			// instead of overwriting it.
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflated = musicControlsStub.inflate();
			if (inflated == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Setup UI elements
		setupUi();

		//Find Playlist RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Rows do not change the RecyclerView's own size, so layout can skip remeasuring the list
		// when items change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// 	Get default album art
		if (defaultArtRes == -1) {
			// -1 marks the art as not yet resolved, so the lookup runs only once per instance.
			defaultArtRes = AppStrings.getDefaultArtRes(this);
		}

		// 	Initialize the state
		boolean restoringState = false;
		// The keys read here must match the ones written in onSaveInstanceState; a key that is
		// missing yields null, false or the default given.
		if (savedInstanceState != null) {

			// 	Track info
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedSource = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was in progress when the state was saved sets restoringState, which
			// later makes the playlist load accept no age at all.
			if (pendingAudioItem != null) {
				restoringState = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// 	Status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Restores the title text at once, before the service connects and
				// updatePlaybackUi refreshes it.
				setTrackTitleText(statusText);
			}

			// 	Progress and action state
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		// 	Get options from intent
		Intent intent = getIntent();
		if (intent != null) {
			// Defaults to -1 when the extra is absent, which means no track should start
			// automatically.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// 	Setup playlist
		startPlaybackPending = false;
		// While the manager is already loading or expanding, no new request is sent; the result
		// later arrives through PlaylistManagerReceiver.
		boolean isLoadOrExpand = Audio270113_PlaylistManager.isLoadingOrExpanding(this);

		if (!isLoadOrExpand) {

			// 	Check if playlist contains placeholders for dynamic content
			playlistExpandable = Playlist.hasResourceTracks(this, R.array.Audio270113_track_types, R.array.Audio270113_track_files);
			// Placeholder entries mean the playlist has to be produced by the manager, so it is
			// requested asynchronously and playlist stays null until PLAYLIST_LOADED or
			// PLAYLIST_EXPANDED arrives.
			if (playlistExpandable) {

				// 	Show expanding action in ActionBar
				needRefresh = true;

				// 	Load from playlist manager or expand if necessary
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				// The normal limit is DateUtils.DAY_IN_MILLIS, 86,400,000 ms; it drops to 0 when
				// track info was open or being fetched, and that value goes to the manager as
				// MAX_AGE_MILLISECS.
				if (showingTrackInfo || restoringState) {
					maxAgeMillis = 0L;
				}
				loadPlaylist(maxAgeMillis);
			} else {

				// 	Build the playlist
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The same key is assigned in expandPlaylist, so the list built here and the one
				// the manager expands carry the same key.
				builder.key = "Audio270113/playlist_753056_671848_270113";
				builder = builder.withResources(this,
						R.array.Audio270113_track_files,
						R.array.Audio270113_track_titles,
						R.array.Audio270113_track_descriptions,
						R.array.Audio270113_track_types);
				builder.playlistType = Playlist.PlaylistType.AUTOMATIC;
				// Shuffle and repeat come from the shared preferences, so the built playlist
				// starts in the modes the user last chose.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				this.playlist = builder.build();

				// 	Update the view
				refreshPlaylistView();
			}
		} else {

			// 	Instance state
			if (savedInstanceState == null) {
				// With no saved state these flags have to be worked out again; with saved state
				// they were already restored from the bundle above.
				playlistExpandable = Playlist.hasResourceTracks(this, R.array.Audio270113_track_types, R.array.Audio270113_track_files);
				needRefresh = playlistExpandable;
			}

			// 	Show the refresh animation while the playlist is expanding
			if (Audio270113_PlaylistManager.isExpanding(this)) {

				// 	Show expanding action in ActionBar
				startRefreshAnimation();
			}
		}

		// 	Setup volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// 	Setup ad view
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The banner goes into contentAdLayout; onDelayedAdLoad calls showBanner again for the
		// same layout.
		AdManager.showBanner(this, layout);

		// 	Initialize display rotation
		final WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		// getDefaultDisplay may return null, in which case displayRotation stays at -1.
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		//Apply Theme
		updateThemeStyleProperties();

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read again on each start so that a change made elsewhere is picked up when the user
		// returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// Both flags are checked so a bind already made, or one still waiting for its callback, is
		// not repeated; playerConnection.onServiceConnected completes it.
		if (! serviceBound && ! serviceBinding) {

			// 	Bind to the service
			serviceBinding = true;
			Intent bindIntent = new Intent("com.solnorel.amalan.ibu.hamil.id.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only if null, and onStop unregisters and nulls it, so each
		// start and stop pair leaves exactly one registration.
		if (audioServiceReceiver == null) {

			IntentFilter audioServiceFilter = new IntentFilter("com.solnorel.amalan.ibu.hamil.id.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.solnorel.amalan.ibu.hamil.id.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.solnorel.amalan.ibu.hamil.id.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.solnorel.amalan.ibu.hamil.id.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.solnorel.amalan.ibu.hamil.id.broadcast.ERROR");
			// The filter requires CATEGORY_DEFAULT, so a broadcast with these actions is delivered
			// here only if its categories are limited to that one.
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		// The ringtone service reports success or an error here; the receiver takes both and does
		// nothing with them.
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.solnorel.amalan.ibu.hamil.id.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.solnorel.amalan.ibu.hamil.id.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Load, not-loaded, saved, expanded and error results of the playlist manager all
			// arrive through this one receiver.
			IntentFilter playlistManagerFilter = new IntentFilter("com.solnorel.amalan.ibu.hamil.id.Audio270113.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.solnorel.amalan.ibu.hamil.id.Audio270113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.solnorel.amalan.ibu.hamil.id.Audio270113.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.solnorel.amalan.ibu.hamil.id.Audio270113.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.solnorel.amalan.ibu.hamil.id.Audio270113.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// Brings the controls into line with whatever service is already bound; if it is not
		// connected yet, the controls show the empty, no-track state.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Force refresh if it has been too long
		if (playlistExpandable) {
			AdManager.refresh();

			// Only a manager status of EXPANDED or SAVED triggers work: EXPANDED expands again
			// from the resources, SAVED reloads the file with a one-day limit, and any other
			// status leaves the list as it is.
			PlaylistManagerStatus status = Audio270113_PlaylistManager.readStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistManagerStatus.SAVED) {
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the scroll position and the player state on every pause, so refreshPlaylistView
		// can restore the scroll position later.
		savePlaybackState();
		this.retainingConfig = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStop() {
		super.onStop();

		//Save current playlist if necessary
		if (playlistExpandable && ! Audio270113_PlaylistManager.isSavingOrExpanding(this)) {
			// Skipped while the manager is still saving or expanding.
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			// cancel(true) makes isCancelled() true, which the task's loops check on each track,
			// and it interrupts the worker thread.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			// Unbinding here matches the bind in onStart, also one still waiting for its callback;
			// both flags are cleared so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		//Unregister from Broadcasts
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Free resources
		titleView = null;
		// These views are looked up again by setTrackTitle and updatePlaybackUi, so clearing them
		// costs only a findViewById call.
		seekBar = null;

		//Stop refresh animation
		stopRefreshAnimation();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Written only while a fetch is in progress; onCreate treats its presence as a sign that
		// state is being restored.
		if (pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		outState.putString("LastBad7Html", lastFailedSource);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Scroll position is recorded only while the dialog is open, so onPrepareDialog can scroll
		// back to it after recreation.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/*
	 * 	android.app.Activity results
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:

				// 	If the user returned from the settings screen, check if permission was granted
				if (canWriteSettings()) {
					// Both values must still be set, because a cancel or a negative answer in the
					// dialog resets them to -1 before the user could grant access.
					if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {

						// 	Re-do with new code
						requestStorageAndSave(pendingPermissionCode, pendingTrackIndex);
					}
				} else {

					// 	Reset pending
					pendingPermissionCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		// 	Pass on
		super.onActivityResult(requestCode, resultCode, data);
	}

	/*
	 * 	android.app.Activity permissions
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				// An empty grantResults array means the request was interrupted, and it is treated
				// like a denial, so nothing is set.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
				}
				break;

			case REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, SOUND_TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset pending action regardless
		pendingPermissionCode = -1;
		// Runs after every result, granted or not, so a later dialog cannot act on an old row.
		pendingTrackIndex = -1;
	}

	/*
     * 	android.view.View.OnClickListener
     */
	@Override
	public void onClick(View view) {

		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					// A play tap always hands over this activity's playlist; the start index sent
					// is the playlist's current index, or 0 when there is no playlist.
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
					playIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// When the service is on this playlist it moves to the previous track itself;
				// otherwise only the local cursor moves and the list is redrawn to show the new
				// highlight.
				if (isCurrentPlaylistPlaying()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						// MANUAL tells Playlist.advance that the user asked for the move, as
						// opposed to the end of a track.
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Tapping the indicator toggles between SEQUENTIAL and SHUFFLE, based on the saved
				// mode rather than the playlist field.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
				// a toast naming each new mode.
				switch (repeatMode) {
					case OFF:
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/*
	 * 	PlaylistAdapter.ItemClickListener
	 */
	@Override
	public void onItemClick(int position) {
		// A negative position, which the adapter can report for a row not bound to an item, is
		// ignored.
		if (position >= 0) {

			// 	Play the selected track
			playTrack(position);

			// 	Event tracking
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/*
	 * 	PlaylistAdapter.ItemContextMenuListener
	 */
	@Override
	public void onItemContextMenu(ContextMenu menu, int position) {

		// 	Sanity check
		if (playlist != null && playlist.isValidIndex(position)) {
			// The row position goes in as the menu item id so that onContextItemSelected can read
			// it back with getItemId.
			AudioItem item = playlist.getItem(position);

			// 	Title
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item, since that item is what the
				// dialog describes.
				menu.add(CONTEXT_MENU_GROUP_PLAYLIST_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// 	Menu options

			if (ringtoneEnabled && this.hasTelephony()) {
				// The ringtone entry also needs telephony, so devices without phone hardware never
				// see it.
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/*
	 * 	android.app.Activity
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Setup share action
		if (shareMenuEnabled) {
			// When sharing is off the item is removed, so onOptionsItemSelected never receives
			// R.id.share.
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Setup refresh action
		if (needRefresh) {
			// Kept so the refresh animation can find the item; if an animation was requested
			// before the menu existed, it is started now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			// With no refresh action the stored item is cleared, so startRefreshAnimation only
			// sets progressPending.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// This item always just shows the no-current-track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// Scroll and player state are saved before the list is rebuilt from the resources.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.share:
				// Text priority: the service's now-playing text plus the item URL if shareable,
				// then the playlist's current item, then the default label.
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					// A title equal to the no_track string is left out, so a stopped player does
					// not share a placeholder.
					if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareable()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						// Example: now-playing text "Song" and shareable URL u give the
						// listening_to text for "Song" followed by a space and u.
						nowPlayingText += audioItem.url;
					}
				} else if (playlist != null && playlist.currentIndex() != -1) {
					AudioItem audioItem = playlist.currentItem();
					nowPlayingText = buildNowPlayingText(audioItem);
				}
				// Both sources came up empty, so the default label built from defaultArtRes fills
				// the listening_to string.
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppStrings.getDefaultLabel(this, defaultArtRes));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				// handled stays false for the two shuffle items, so super.onOptionsItemSelected
				// also sees them after the mode is applied.
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}
		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Set shuffle mode menu item state
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {

			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {

				// Marks the submenu entry that matches the saved shuffle mode, so the menu shows
				// the current choice each time it opens.
				int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleOption = shuffleSubMenu.findItem(itemId);
				if (shuffleOption != null) {
					shuffleOption.setChecked(true);
				}
			}
		}

		// Set repeat mode menu item state
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {

			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {

				// Starts at repeat_mode_off so an unmatched mode still checks the off entry.
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
				}
				MenuItem repeatOption = repeatSubMenu.findItem(itemId);
				if (repeatOption != null) {
					repeatOption.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/*
	 * 	android.app.Activity context menus
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id carries the playlist row given in onItemContextMenu, and -1 means no row,
		// which goes straight to super.
		final int position = item.getItemId();
		if (position != -1) {

			// 	Handle the selected menu item based on its group
			Intent intent = null;
			// A known group whose case breaks without acting still reaches the final return true,
			// so the event is consumed either way.
			switch (item.getGroupId()) {

				case CONTEXT_MENU_GROUP_PLAYLIST_TRACK_INFO:

					// 	Show track info (retrieved when the dialog is prepared)
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// The item is stored first because onPrepareDialog reads
							// pendingAudioItem to decide which info task to start.
							pendingAudioItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				case CONTEXT_MENU_GROUP_RINGTONE:

					// 	Set as ringtone
					if (ringtoneEnabled) {
						// Without write-settings access the user is first sent to the system
						// settings screen; onActivityResult then resumes with
						// requestStorageAndSave.
						if (canWriteSettings()) {
							requestStorageAndSave(REQUEST_SET_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
						}
						return true;
					}
					break;

				case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:

					// 	Set as notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSave(REQUEST_SET_NOTIFICATION_SOUND, position);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
						}
						return true;
					}
					break;

				case CONTEXT_MENU_GROUP_ALARM_SOUND:

					// 	Set as alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSave(REQUEST_SET_ALARM, position);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
						}
						return true;
					}
					break;

				case CONTEXT_MENU_GROUP_SHARE:

					// 	Share (text)
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								// buildNowPlayingText always wraps its text in listening_to, so
								// the length check below only catches the case where getString
								// returns an empty string.
								String nowPlayingText = buildNowPlayingText(audioItem);

								// 	Default text
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, AppStrings.getDefaultLabel(this, defaultArtRes));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						// 	Launch share applications
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;

				// Both groups play the row right away, the same way a tap does.
				case CONTEXT_MENU_GROUP_PLAYLIST_PLAY:
				case CONTEXT_MENU_GROUP_SOUND_CHOOSER:
					// Play now
					playTrack(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;

				case CONTEXT_MENU_GROUP_PLAYLIST_PAUSE:
					// Pause
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the service holds this playlist and the row
						// can be played, so they never touch another screen's audio.
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (samePlaylist && playlist.isPlayable(position)) {

							// Set parameters for activity to resume
							audioService.startIndex = 0;
							audioService.setAutoResume(false);

							// Start service with pause action
							Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(audioIntent);
							return true;
						}
					}
					break;

				case CONTEXT_MENU_GROUP_PLAYLIST_STOP:
					// Stop
					if (audioService != null && playlist != null) {
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (samePlaylist && playlist.isPlayable(position)) {

							// Set parameters for activity to resume
							audioService.startIndex = 0;
							audioService.setAutoResume(false);

							// Start service with stop action
							Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(audioIntent);

							return true;
						}
					}
					break;

				case CONTEXT_MENU_GROUP_PLAYLIST_REPLAY:
					// Replay
					if (audioService != null && playlist != null) {
						// handled is true when either the service restarted at 0 or only the
						// cached progress for the URL was reset; both need the list redrawn.
						boolean handled = false;
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (samePlaylist && playlist.isPlayable(position)) {

							// Set parameters for activity to resume
							audioService.startIndex = 0;
							audioService.setAutoResume(false);

							// Force start at zero
							audioService.seekTo(0);

							// Set cached position if caching is enabled
							if (this.audioCacheService != null) {
								// Sets the cached position for the URL back to 0 as well, so a
								// cached resume point does not override the seek to 0.
								String url = playlist.urlAt(position);
								this.audioCacheService.setProgress(url, 0);
							}

							handled = true;

						} else if (this.audioCacheService != null) {

							// Set cached position if caching is enabled
							String url = playlist.urlAt(position);
							// With the service on another playlist only the cached progress is
							// reset, so the row starts from 0 the next time it plays.
							this.audioCacheService.setProgress(url, 0);

							handled = true;
						}

						// Refresh view
						if (handled) {
							// true is returned only when an adapter exists; otherwise the case
							// breaks and the method still returns true below.
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;

				case CONTEXT_MENU_GROUP_CACHE_DELETE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Uses the bound cache service when there is one; otherwise the same
							// request is sent as a DELETE intent to AudioCacheService.
							if (audioCacheService != null) {
								audioCacheService.deleteCached(audioItem.url);
								return true;
							}
							// The application context is used so the started service is not tied
							// to this activity.
							intent = new Intent("com.solnorel.amalan.ibu.hamil.id.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.FROM_URI", audioItem.url);
							startService(intent);
							return true;
						}
					}
					break;

				case CONTEXT_MENU_GROUP_DOWNLOAD_BACKGROUND:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Live streams are never downloaded, because they have no fixed length
							// to store.
							if (audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {

									//Download in Background
									audioCacheService.downloadSilently(audioItem.url);
									return true;
								}
								intent = new Intent("com.solnorel.amalan.ibu.hamil.id.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.AUTOPLAY", false);
								startService(intent);
								return true;
							}
						}
					}
					break;

				case CONTEXT_MENU_GROUP_DOWNLOAD_FOREGROUND:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isCacheable()) {
								boolean isStream = audioItem.type.isLiveStream();
								if ( ! isStream) {

									// 	Cache the item
									int autoPlayRequestCode = NotificationIds.nextId();
									String title = audioItem.title;

									//Prepare Intent to play newly cached sound
									Intent downloadedIntent = new Intent("com.solnorel.amalan.ibu.hamil.id.audio.action.PLAY", null, this, AudioService.class);
									// Row index for the play intent sent when the download
									// finishes; PLAYER_TYPE 0 is the same value onStart passes
									// when binding.
									downloadedIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.TRACK_INDEX", position);	// 	Play at new position
									downloadedIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.PLAYER_TYPE", 0);	// 	Default player
									if (playlist != null) {

										//Lazy load the playlist by id in the service
										downloadedIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.PLAYLIST_ID", playlist.id);
									}

									// The manager prefix and the separate load intent below go
									// along with the play intent, so the service can reload this
									// playlist if the activity is gone by then.
									downloadedIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.PLAYLIST_MANAGER_PREFIX", Audio270113_PlaylistManager.getActionPrefix());
									if (title != null && ! title.isEmpty()) {

										//Allow the service to possibly start without the playlist, in case it fails while loading
										downloadedIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.TITLE", title);
									}

									//Prepare intent to load current playlist
									Intent loadPlaylistIntent = Audio270113_PlaylistManager.createLoadIntent(this, "Audio270113_playlist.json");
									// Each PendingIntent gets its own request code from
									// NotificationIds.nextId(), so later downloads do not reuse an
									// earlier one that differs only in extras.
									PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, NotificationIds.nextId(), loadPlaylistIntent, 0);
									downloadedIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

									// A PendingIntent with flags 0 is returned as an existing
									// match if one exists, otherwise a new one.
									PendingIntent downloadedPendingIntent = PendingIntent.getService(this, autoPlayRequestCode, downloadedIntent, 0);

									//Autoplay intent sends a pending intent
									if (downloadedPendingIntent != null) {
										// A bound cache service gets the request directly;
										// otherwise the DOWNLOAD intent carries AUTOPLAY true and
										// the pending play intent.
										if (audioCacheService != null) {

											//Download and play
											audioCacheService.download(audioItem.url, false, true, downloadedPendingIntent);
										} else {
											intent = new Intent("com.solnorel.amalan.ibu.hamil.id.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											intent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.FROM_URI", audioItem.url);
											intent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.AUTOPLAY", true);
											intent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.AUTOPLAY_INTENT", downloadedPendingIntent);
											startService(intent);
										}
										getAnalyticsEventName();
										getActivityTitleForAnalytics();
										return true;
									} else {
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										return true;
									}
								}
							}
						}
					}
					break;

				case CONTEXT_MENU_GROUP_DOWNLOAD_CANCEL:
					// Cancel needs the bound cache service, because no intent form of cancel is
					// sent here.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {

							//Stop any download
							audioCacheService.cancelDownload(audioItem.url);
							return true;
						}
					}
					break;

				default:
					// Unknown groups go to super, which may return false and let other handlers
					// see the item.
					return super.onContextItemSelected(item);
			}
			return true;
		}

		//No match
		return super.onContextItemSelected(item);
	}

	/*
	 * 	android.app.Activity dialogs
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the title,
				// section and scroll views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setView(trackInfoView);
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the flag here, and in the cancel listener below, keeps
						// onPrepareDialog and saved state from treating a closed dialog as open.
						showingTrackInfo = false;
					}
				};
				builder.setPositiveButton(android.R.string.ok, dialogClickListener);
				DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};
				builder.setOnCancelListener(dialogCancelListener);
				dialog = builder.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog pdialog = new ProgressDialog(this);
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the running task and removes the dialog, so the next
						// showDialog builds a new one.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingAudioItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = pdialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
			case DIALOG_GETTING_TRACK_INFO:
				// The item comes from the field, which onContextItemSelected or onCreate set
				// before showDialog.
				final AudioItem audioItem = pendingAudioItem;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {

						// 	Check for changes in source
						if (isNewSource(audioItem.url)) {

							// Live streams are queried only when their URL differs from
							// lastFailedSource; the last failing URL gets the empty-info dialog
							// straight away.
							pendingAudioItem = audioItem;
							StreamInfoTask task = new StreamInfoTask(new TrackInfoListener() {

								// 	Success
								@Override
								public void onStartTaskWithResult(StreamMetadata result) {
									showTrackInfo(audioItem, result);
								}

								// 	Error
								@Override
								public void onStartTaskWithError(String errorMessage) {
									// Remembering the failed URL makes the next request for it
									// skip the network lookup.
									lastFailedSource = audioItem.url;
									showTrackInfo(audioItem, StreamMetadata.empty());
									Toast.makeText(Audio270113.this, errorMessage, Toast.LENGTH_LONG).show();
								}
							});
							pendingTask = task;
							task.execute(new String[] {audioItem.url});

						} else {
							// 	Just show dialog with error notice
							showTrackInfo(audioItem, StreamMetadata.empty());
						}
					} else {
						// Assets and files share one listener; unlike the stream listener, an
						// error here does not record lastFailedSource.
						pendingAudioItem = audioItem;

						// 	Shared by the asset and the file info tasks
						TrackInfoListener listener = new TrackInfoListener() {

							// 	Success
							@Override
							public void onStartTaskWithResult(StreamMetadata result) {
								showTrackInfo(audioItem, result);
							}

							// 	Error
							@Override
							public void onStartTaskWithError(String errorMessage) {
								showTrackInfo(audioItem, StreamMetadata.empty());
								Toast.makeText(Audio270113.this, errorMessage, Toast.LENGTH_LONG).show();
							}
						};

						if (audioItem.isAsset()) {

							// 	Retrieve asset track info
							AssetInfoTask task = new AssetInfoTask(listener);
							pendingTask = task;
							try {
								String url = audioItem.url;
								// A playlist still loading, as after a restore, gives no folder.
								String folder = (playlist != null) ? playlist.folder : null;
								String fullPath = url;
								// Asset paths are relative to the playlist folder: folder "audio"
								// and url "a.mp3" give "audio/a.mp3", while a null or empty folder
								// leaves "a.mp3".
								if (folder != null && ! "".equals(folder)) {
									fullPath = folder + "/" + url;
								}

								// openFd throws IOException for a missing asset, and also for one
								// stored compressed in the package.
								AssetFileDescriptor descriptor = getAssets().openFd(fullPath);
								task.execute(new AssetFileDescriptor[] {descriptor});
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingAudioItem = null;
								// The fallback is posted so the info dialog opens after this
								// prepare call has returned, rather than from inside it.
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(audioItem, StreamMetadata.empty());
										}
									});
								}
							}
						} else {

							// 	Retrieve file info
							FileInfoTask task = new FileInfoTask(listener);
							pendingTask = task;
							task.execute(new String[] {audioItem.url});
						}
					}
				}
				else {
					// With no item there is nothing to look up, so only a toast is posted.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(Audio270113.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;

			case DIALOG_TRACK_INFO:

				//Set the layout
				if (showingTrackInfo) {
					// Fields are filled only while showingTrackInfo is true and the view exists;
					// otherwise the dialog keeps what it last showed.
					if (trackInfoView != null) {

						//Title
						TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleView != null) {
							titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)? trackInfoTitle : getString(R.string.track_has_no_title));
						}

						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						// Each optional section shows its heading, line and text together when the
						// value is non-empty and hides all three otherwise; album, year, web radio
						// info and description below follow the same rule.
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistView != null) {
								artistView.setText(trackInfoArtist);
								artistView.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if (artistView != null) {
								artistView.setVisibility(View.GONE);
							}
						}

						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumView != null) {
								albumView.setText(trackInfoAlbum);
								albumView.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (albumView != null) {
								albumView.setVisibility(View.GONE);
							}
						}

						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearView != null) {
								yearView.setText(trackInfoYear);
								yearView.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (yearView != null) {
								yearView.setVisibility(View.GONE);
							}
						}

						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastView != null) {
								shoutcastView.setText(trackInfoShoutcast);
								shoutcastView.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcastView != null) {
								shoutcastView.setVisibility(View.GONE);
							}
						}

						View descHeading = trackInfoView.findViewById(R.id.description_heading);
						View descLine = trackInfoView.findViewById(R.id.description_line);
						TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descHeading != null) {
								descHeading.setVisibility(View.VISIBLE);
							}
							if (descLine != null) {
								descLine.setVisibility(View.VISIBLE);
							}
							if (descView != null) {
								descView.setText(trackInfoDescription);
								descView.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// Scrolling is posted so it runs after the new text has been
									// laid out; trackInfoScrollY is the saved offset, or 0 after a
									// new fetch.
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (descHeading != null) {
								descHeading.setVisibility(View.GONE);
							}
							if (descLine != null) {
								descLine.setVisibility(View.GONE);
							}
							if (descView != null) {
								descView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
		}
	}

	/*
     * 	android.app.Activity
     */
	@Override
	protected void onDestroy() {

		// 	Safely cancel task
		if (pendingTask != null) {
			// A task still running could call showTrackInfo on a destroyed activity, so it is
			// cancelled before super.onDestroy.
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingAudioItem = null;
		// Only the reference is dropped here; the unbind already happened in onStop.
		audioService = null;

		// 	Cleanup the parent
		super.onDestroy();
	}

	/*
	 * 	AndromoActivity
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio270113_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int mainColor) {

		//Update Bottom Music Player
		if (toolbarColor != -1) {
			// -1 means the swatch has no toolbar color, which leaves the player bar background as
			// it was.
			this.toolbarColor = toolbarColor;
			LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicLayout != null) {
				musicLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		//Update custom theme widget colors
		this.applyThemeColors(mainColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/*
	 * Navigation
	 */
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" argument.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/*
	 * 	Service connection
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder audioBinder = (ServiceBinder) service;
			// The binder holds the service through a reference whose get() may return null, so
			// later steps check audioService before use.
			audioService = (AudioService) audioBinder.serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();
			if (audioService != null && isCurrentPlaylistPlaying()) {
				// A service already paused on this playlist starts the blink at once, matching
				// what a Paused broadcast would do.
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkController != null) {
					blinkController.start();
				}
			}

			// 	Start playback if at least one item is playable
			if (playlist != null && audioService != null) {

				// If the service has no playlist or an empty one it receives this activity's
				// playlist; if it has this playlist the activity takes the service's instance, so
				// both share one index and state.
				Playlist servicePlaylist = audioService.getPlaylist();

				//Update the service's playlist, and orient current position
				if (servicePlaylist == null || servicePlaylist.size() == 0) {

					// Load the playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);

				} else if (playlist.isSamePlaylist(servicePlaylist)) {

					// 	Set the service's playlist
					playlist = servicePlaylist;
					// startIndex 0 and autoResume false on both paths keep the service from
					// jumping to a resume point when play is next requested.
					audioService.startIndex = 0;
					audioService.setAutoResume(false);

					//Update adapter in case state has changed
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A requested single track takes precedence over play-all, and both flags are
				// cleared so that neither fires again when the service reconnects.
				if (autoPlayTrack >= 0) {

					// 	Play single track (possibly fulfilling notification action)
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;

					// 	Cancel pending play all
					startPlaybackPending = false;

				} else if (startPlaybackPending) {

					// 	Start all tracks
					playTrack(0);
					// Reached only if startPlaybackPending was set before the service connected
					// and no single track was requested.
					startPlaybackPending = false;
				}
			}

			// 	Update the shuffle and repeat indicators
			updateShuffleIndicator(getShuffleMode());
			// Indicators are refreshed after the playlists are matched, so they show the saved
			// modes.
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder audioBinder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) audioBinder.serviceReference.get();
			cacheBound = true;

			// The file names are passed to selectFile and preloadFile right after connecting,
			// before any other cache call made through this activity.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preloadFile("Audio270113_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheServiceHandle = null;
		}
	};

	/*
	 * 	Widget Initialization
	 */
	private void setupUi() {

		// The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
		// them; the other controls only need a click listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

	}

	private void updateThemeStyleProperties() {

		// 	Update widget colors with default values
		this.applyThemeColors(-1);
	}

	/**
	 * -1 means no swatch color: activeColor then comes from the toolbar theme if there is one, and
	 * otherwise keeps its earlier value. The transport controls get activeColor, and the shuffle
	 * and repeat indicators get inactiveColor.
	 */
	private void applyThemeColors(int primaryColor) {

		// 	Check if the primary color was fetched from the swatch
		if (primaryColor == -1) {

			// 	Check if a toolbar theme is used
			int toolbarTheme = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {

				// 	Apply theme properties
				this.activeColor  = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeValues(this, toolbarTheme));
			}
		} else {
			this.activeColor = primaryColor;
		}

		// 	Inactive color follows the toolbar theme if there is one
		this.inactiveColor = this.activeColor;
		// inactiveColor starts equal to activeColor and changes only when a toolbar theme supplies
		// an inactive shade.
		int toolbarTheme = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {

			// 	Apply theme properties
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeValues(this, toolbarTheme), this.activeColor);
		}

		// 	Set foreground color for transport controls
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.activeColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.activeColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		// 	Shuffle and repeat indicators
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.activeColor);
		}
	}

	/*
	 * 	Playlist methods
	 */
	private void refreshPlaylistView() {

		// Called from onCreate after the recycler is set up and from PlaylistManagerReceiver; the
		// check covers a call made before the recycler exists.
		if (recyclerView == null) {
			return;
		}

		// 	Row layout
		int rowLayoutRes = R.layout.audio_list_row_audio270113;

		// 	Create the Adapter
		if (recyclerView.getAdapter() == null) {
			// The adapter is created once; later calls only swap its playlist, which keeps the
			// same adapter attached.
			final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, rowLayoutRes);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// 	Restore the playlist state
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {

			// Restore the scroll position
			int listIndex = preferences.getInt("listIndex", 0);
			// listIndex is the row savePlaybackState wrote on the last pause, or 0 if none was
			// saved.
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {

			// Start playback, or update playing song if already playing
			if (autoPlayTrack >= 0) {

				//Are they the same?
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// The track starts when the service is idle, or when it is paused on another
				// playlist; a service paused on this playlist is left alone. The pending flags are
				// cleared in every case.
				if (audioService.isIdle() || (audioService.isPaused() && ! samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				startPlaybackPending = false;
			} else if (startPlaybackPending) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle() || (audioService.isPaused() && ! samePlaylist)) {
					playTrack(0);
				}
				startPlaybackPending = false;
			}
		}
	}

	/*
	 * 	Action Bar
	 */

	//Read Current From Preferences or use default
	private SharedPreferences getAudioPrefs() {
		// Shuffle and repeat modes live in this named store, so they are shared by every activity
		// that opens it; listIndex and the player state use getPreferences, which is private to
		// this activity.
		return getSharedPreferences("com.solnorel.amalan.ibu.hamil.id.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		//Read saved shuffle state
		SharedPreferences preferences = getAudioPrefs();
		if (preferences != null) {
			// Enum valueOf never returns null and throws for an unknown stored name, so the
			// fallback chain below runs only if preferences is null.
			String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		//Default to sequential
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		// 	Read saved value
		SharedPreferences preferences = getAudioPrefs();
		if (preferences != null) {
			// Same rule as the shuffle mode: the default is OFF, and the stored name must be a
			// RepeatMode constant.
			String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
		}

		// 	Default to global state
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private void applyShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {

		// 	Show in UI
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			// Switching to SHUFFLE reshuffles the local playlist each time; switching to
			// SEQUENTIAL only changes the flag.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		// 	Set for the service
		Playlist servicePlaylist = this.audioService != null? this.audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service playlist is shuffled only when it does not match the local one, so a
				// matching list is not shuffled a second time.
				if (playlist == null || ! servicePlaylist.matches(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		// 	Refresh UI indicator for shuffle mode
		updateShuffleIndicator(mode);

		SharedPreferences preferences = getAudioPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a getShuffleMode call right after this sees the
				// new mode.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void applyRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

		// 	Show in UI
		if (this.audioService != null) {
			// The service is told directly, while the playlist field is set below, so both hold
			// the new mode.
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		// 	Refresh UI indicator
		updateRepeatIndicator(mode);

		// 	Save preference
		SharedPreferences preferences = getAudioPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// 	Notify user
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					// SHUFFLE keeps the current drawable and only switches to the active tint.
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					// Of the two filters applied here, the later SRC_IN filter with activeColor is
					// the one that stays.
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/*
	 * 	Actions and toolbar
	 */
	private void startRefreshAnimation() {
		// Without a refresh menu item the request is only recorded in progressPending, and
		// onCreateOptionsMenu starts the animation once the item exists.
		boolean startAnimation = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startAnimation = false;
		}

		//Require later if asynch task starts before option menu ready
		progressPending = startAnimation;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		// Cleared even when the menu item is missing, so a pending start is dropped as well.
		progressPending = false;
	}

	/*
	 * 	Playback
	 */
	private void updatePlaybackUi() {
		// Looked up on every call, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The full controls are shown only when the service holds this playlist; in every
			// other case the controls show the empty, no-track state.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {

					// 	Set seek bar maximum value
					seekBar.setMax(audioService.getDuration());

					//Preserve track grouping of current track
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) ) {
						// The service's now-playing text replaces the title only when no text is
						// set yet or it reads no_track, so a grouping title already shown stays.
						setTrackTitleText(audioService.getNowPlayingText());
					}

					// 	Set seek bar position
					int currentPosition = audioService.getPosition();
					String currentTimeValue;
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentTimeValue = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						currentTimeValue = "0:00";
					}

					setCurrentTimeText(currentTimeValue);

					int total = audioService.getDuration();
					String durationTimeValue = (total != -1)?TimeFormatter.format(total) : "0:00";
					this.setTotalTimeText(durationTimeValue);

					// 	Keep the progress updated while playing
					if (audioService.isPlaying()) {
						// Starts the once-a-second progress loop, which keeps running as long as
						// the service reports playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}

				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only on this playlist; progress set
						// from code, such as by progressUpdater, does not seek.
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));

							}
						}
					}
				});

				// 	Update the play/pause button
				updatePlayPauseButtons(audioService.isPlaying());

			}
			else {
				// 	No activePlaylist
				seekBar.setEnabled(false);
				// Resetting also stops the blink, so the time is not left hidden while no track is
				// loaded.
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitleText(getString(R.string.no_track));

				stopBlinking();

				// 	Dynamically check availability/enable options
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {

		// 	Just check if this is the current playlist playing
		boolean isPlaying = playing && isCurrentPlaylistPlaying();
		// Exactly one of the two buttons is visible: pause while this playlist plays, play
		// otherwise.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String grouping) {
		// statusText mirrors the shown title; it is saved across recreation and compared with
		// no_track by the title-preserving checks.
		statusText = grouping;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(grouping);
		}
	}

	private void setTrackTitleText(String trackTitle) {
		setTrackTitle(trackTitle);
	}

	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private boolean isCurrentPlaylistPlaying() {
		// 	True if the current playlist is playing
		return (this.audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(this.audioService.getPlaylist()));
	}

	private void playTrack(int trackNumber) {

		//Consider current index of the playlist, since that is used by the service when selecting an item
		if (playlist != null) {
			// The index is set before the service gets the playlist, since the service reads the
			// playlist's current index when choosing an item.
			playlist.setCurrentIndex(trackNumber);
		}

		//Ensure the selected item is playable
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter; with no adapter or an index it does not return an item
		// for, nothing is sent to the service.
		AudioItem currentItem = adapter != null ? (AudioItem) adapter.getItem(trackNumber) : null;
		if (currentItem != null && audioService != null) {

			// 	Set the service's playlist
			audioService.setPlaylist(playlist);
			// Setting startIndex 0 and turning auto-resume off makes the play intent's TRACK_INDEX
			// decide the track to play.
			audioService.startIndex = 0;
			audioService.setAutoResume(false);

			//Play new item
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.TRACK_INDEX", trackNumber);

			startService(playIntent);

			//Reset the reference, as it will not be accurate when binding
			titleView = null;

			// 	Bind (in case necessary) after starting so the service lives in background
			if (! serviceBound) {
				// Binding with the same intent after starting the service keeps the service
				// running as a started service after an unbind.
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void savePlaylist() {

		//Send Intent for PlaylistManager to save current playlist
		Intent saveIntent = new Intent("com.solnorel.amalan.ibu.hamil.id.Audio270113.PlaylistManager.action.SAVE", null, this, Audio270113_PlaylistManager.class);
		saveIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.PlaylistManager.extra.FILENAME", "Audio270113_playlist.json");
		// The playlist goes to the manager through its static current-playlist slot before the
		// save intent starts, since the intent carries only the file name.
		Audio270113_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(saveIntent);
	}

	private void loadPlaylist(long maxAgeMillis) {

		//Send Intent to make PlaylistManager load the saved playlist, if it exists and not too old
		Intent loadIntent = new Intent("com.solnorel.amalan.ibu.hamil.id.Audio270113.PlaylistManager.action.LOAD", null, this, Audio270113_PlaylistManager.class);
		loadIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.PlaylistManager.extra.FILENAME", "Audio270113_playlist.json");
		// The manager receives the limit as MAX_AGE_MILLISECS and answers with PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED.
		loadIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private void expandPlaylist() {

		// 	Expand placeholders into full playlist
		Intent expandIntent = new Intent("com.solnorel.amalan.ibu.hamil.id.Audio270113.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio270113_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio270113/playlist_753056_671848_270113";
		builder.playlistType = Playlist.PlaylistType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		// Only the playlist's identity and modes are set here; the track resources travel as
		// resource ids in the extras below.
		Audio270113_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.PlaylistManager.extra.FILES_RES_ID", R.array.Audio270113_track_files);
		expandIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio270113_track_titles);
		expandIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio270113_track_descriptions);
		expandIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio270113_track_types);
		expandIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.PlaylistManager.extra.FILENAME", "Audio270113_playlist.json");
		// Requests a save after expansion, which is why the PLAYLIST_EXPANDED handler does not
		// call savePlaylist itself.
		expandIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// 	Show progress
		startRefreshAnimation();
	}

	private void savePlaybackState() {

		// 	Save playlist manager information
		if (this.layoutManager != null) {
			int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION is returned when no row is fully visible, for example with an empty list,
			// so 0 is stored instead.
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					//Save playlist state
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void stopBlinking() {
		// Forces the time text visible after stopping, because the blink may have left it hidden;
		// with no time view there is nothing to restore.
		if (blinkController != null) {
			if (currentTimeView != null) {
				blinkController.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/*
	 * 	Track Info
	 */
	private boolean isNewSource(String source) {
		//Used for streams to determine if the current input source is new or has failed
		return (source != null && !source.equals(lastFailedSource));
	}

	private void showTrackInfo(final AudioItem audioItem, final StreamMetadata resultingMetadata) {

		// 	Dismiss getting stream info dialog
		this.pendingTask = null;
		this.pendingAudioItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {

					// 	Dismiss dialog
					removeDialog(Audio270113.DIALOG_GETTING_TRACK_INFO);

					// 	Track info title/details
					if (resultingMetadata != null && resultingMetadata != StreamMetadata.empty()) {
						String lineSeparator = System.getProperty("line.separator");

						//If there is a description, use it, otherwise track name only
						String description = resultingMetadata.getDescription();
						// With a description the title becomes the track title, two line
						// separators and the description; an empty description keeps only the
						// track title. getDescription must not return null.
						String descriptionInfo = (description.length() > 0)? audioItem.title + lineSeparator + lineSeparator + resultingMetadata.getDescription() : audioItem.title;
						Audio270113.this.trackInfoTitle = descriptionInfo;

						// Any non-zero online value picks the online text; the four listener and
						// bitrate values fill the format arguments of the status strings.
						int statusResId = resultingMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						String serverStatus = getString(statusResId);
						String shoutcastInfo = serverStatus + lineSeparator
								+ getString(R.string.metadata_current_listeners, resultingMetadata.currentListeners, resultingMetadata.uniqueListeners) + lineSeparator
								+ getString(R.string.metadata_peak_listeners, resultingMetadata.peakListeners) + lineSeparator
								+ getString(R.string.metadata_max_listeners, resultingMetadata.maxListeners) + lineSeparator
								+ getString(R.string.metadata_bitrate, resultingMetadata.bitrate);
						Audio270113.this.trackInfoShoutcast = shoutcastInfo;

					} else {
						// Empty or failed lookups show just the item title, and the web radio
						// section gets an empty string so it is hidden.
						Audio270113.this.trackInfoTitle = audioItem.title;
						Audio270113.this.trackInfoShoutcast = "";
					}

					// 	Albums, artist, year, description
					Audio270113.this.trackInfoArtist = "";
					// Artist, album and year are always blanked here, so after this method those
					// three sections of the dialog stay hidden.
					Audio270113.this.trackInfoAlbum = "";
					Audio270113.this.trackInfoYear = "";
					Audio270113.this.trackInfoDescription = audioItem.description;

					// 	Scroll description
					Audio270113.this.trackInfoScrollY = 0;

					// 	Flag to resume showing track info after a configuration change
					Audio270113.this.showingTrackInfo = true;

					// 	Show track info
					showDialog(Audio270113.DIALOG_TRACK_INFO);

					isNewSource(audioItem.url);
				}
			});
		}
	}

	/*
	 * 	Sharing
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// 	Append the details in parentheses
				if (hasArtist || hasAlbum || hasYear) {
					// Example: title "Rain", artist "Ann", no album and year "Y" give "Rain (Ann,
					// Y)"; album "Live" alone gives "Rain (Live)".
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (! hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				if (audioItem.isShareable()) {
					// A shareable item adds a space and its URL after the title, and the whole
					// text then goes through the listening_to string.
					text = (title.length() > 0 ? title + " " : title) + audioItem.url;
				} else {
					text = title;
				}
			} else {
				String url = audioItem.url;
				// An item with no title falls back to its URL, and with neither the text is empty
				// before formatting.
				if (url != null && url.length() > 0) {
					text = audioItem.url;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so a rapid series of mode changes updates a single message
			// instead of queueing several.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/*
	 * 	Ringtones and permissions
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// The same clickListener is passed twice, so the callers must branch on which themselves;
		// they act only on BUTTON_POSITIVE.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void resetPendingPermission() {
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	private void requestStorageAndSave(int requestCode, int trackIndex) {
		this.pendingPermissionCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		// Without storage access the flow stops here; the answer arrives in
		// onRequestPermissionsResult under the same code, which then calls setTrackAsSound.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// 	Explain why the permission is needed before asking
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									// pendingPermissionCode is read when the user answers, which
									// is the same value as requestCode because it was set at the
									// start of this method.
									ActivityCompat.requestPermissions(Audio270113.this,
											new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
								} else {
									resetPendingPermission();
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								resetPendingPermission();
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		// Access is already granted, so the sound is set at once and the pending state cleared.
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				setTrackAsSound(trackIndex, SOUND_TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				setTrackAsSound(trackIndex, SOUND_TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM:
				setTrackAsSound(trackIndex, SOUND_TYPE_ALARM);
				break;
			default:
				break;
		}
		resetPendingPermission();
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		this.pendingPermissionCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							settingsIntent.setData(Uri.parse("package:com.solnorel.amalan.ibu.hamil.id"));
							// The system screen returns to onActivityResult with
							// REQUEST_WRITE_SETTINGS, where canWriteSettings is checked again.
							startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
						} else {
							resetPendingPermission();
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						resetPendingPermission();
					}
				});
	}

	private void setTrackAsSound(int trackIndex, int soundType) {
		// External storage must be mounted; otherwise a toast names the sound type that could not
		// be set.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}
					// A ringtone needs telephony; the notification and alarm types skip this
					// check.
					if (! hasTelephony() && soundType == SOUND_TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The item, the playlist folder and the type go to SetRingtoneService, which
					// reports back through SetRingtoneReceiver.
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.SetRingtoneService.AUDIO_ITEM", audioItem);
					ringtoneIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(ringtoneIntent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

	private String getSoundTypeName(int soundType) {
		int nameResId;
		// Maps each sound type to its name; any other value throws.
		if (soundType != SOUND_TYPE_ALARM) {
			switch (soundType) {
				case SOUND_TYPE_RINGTONE:
					nameResId = R.string.ringtone;
					break;
				case SOUND_TYPE_NOTIFICATION:
					nameResId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		} else {
			nameResId = R.string.alarm_sound;
		}
		return getString(nameResId);
	}

	/*
	 * 	Download
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/*
	 * 	Ringtone
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String actionName = intent.getAction();
			// Both the success and the error broadcast are received, and neither triggers any
			// action here.
			if ("com.solnorel.amalan.ibu.hamil.id.SetRingtoneService.RINGTONE_SET".equals(actionName)) {

				// 	Nothing to do
			}
			else if ("com.solnorel.amalan.ibu.hamil.id.SetRingtoneService.ERROR".equals(actionName)) {

				// 	Nothing to do
			}
		}
	}

	/*
	 *	Receivers 
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// 	Check for a status or action indicator from the service
			String actionName = intent.getAction();

			// 	Check if the activePlaylist is set or still playing
			boolean samePlaylist = isCurrentPlaylistPlaying();
			// Broadcasts about another playlist are dropped, so a different screen's playback
			// never changes these controls.
			if (! samePlaylist) {
				return;
			}

			// 	Broadcast receiver
			if ("com.solnorel.amalan.ibu.hamil.id.broadcast.STATE_CHANGED".equals(actionName)) {

				// 	Retrieve intent information
				String stateName = intent.getStringExtra("com.solnorel.amalan.ibu.hamil.id.extra.STATE");
				intent.getIntExtra("com.solnorel.amalan.ibu.hamil.id.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState constant name; valueOf throws for a
				// null or unknown name.
				AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(stateName);
				switch (currentState) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						//Reset the track title text, preserving grouping if possible
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							// On stop the title is blanked unless it already reads no_track, which
							// keeps the placeholder text.
							setTrackTitleText("");
						}

						break;

					case Preparing:
						// While preparing, the pause button shows and the time resets, so the
						// controls look busy before audio starts.
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							// Paused starts the blink on the time text; Playing, Preparing and
							// Stopped all stop it.
							blinkController.start();
						}
						break;

					default:
						break;
				}
				// Every state change redraws the list so row indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.solnorel.amalan.ibu.hamil.id.broadcast.POSITION_CHANGED".equals(actionName)) {
				// Update seek position
				if (seekBar != null) {
					// A missing SEEK_POSITION extra defaults to 0; the update is skipped while
					// seekBar is null after onStop.
					int seekPos = intent.getIntExtra("com.solnorel.amalan.ibu.hamil.id.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.solnorel.amalan.ibu.hamil.id.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
				String nowPlayingText = intent.getStringExtra("com.solnorel.amalan.ibu.hamil.id.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows no_track; a service that has stopped blanks real
				// text instead, so a stale title does not linger.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null) {
						AudioService.PlaybackState state = audioService.getPlaybackState() ;
						if (state == AudioService.PlaybackState.Stopped) {
							if (statusText != null && (! statusText.equals(getString(R.string.no_track)))) {
								nowPlayingText = "";
							}
						}
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitleText(nowPlayingText);
			} else if ("com.solnorel.amalan.ibu.hamil.id.broadcast.TRACK_CHANGED".equals(actionName)) {
				// 	Nothing to do
			} else if ("com.solnorel.amalan.ibu.hamil.id.broadcast.ERROR".equals(actionName)) {
				String errorMessage = intent.getStringExtra("com.solnorel.amalan.ibu.hamil.id.extra.ERROR_MESSAGE");
				// A service error message replaces the track title.
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	/*
	 * 	Hands a newly loaded playlist to the service, carrying over the current position
	 */
	private void transferPlaylist(Playlist newPlaylist) {
		// Moves a freshly loaded or expanded playlist into the service while keeping its place in
		// the list.
		if (audioService != null && newPlaylist != null) {

			// 	Check if currently service has a playlist
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service's playlist is identical to this activity's, the index search is
				// skipped, but the player state is still copied across.
				if (! servicePlaylist.isIdentical(this.playlist)) {

					// 	Leave the service alone if it holds another playlist
					if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
						// A service holding a different playlist is left alone, so another
						// screen's playback keeps its list.
						return;
					}

					// 	Copy the current index if not already done
					int location = servicePlaylist.currentIndex();
					// The search runs when the service has no index or its index no longer points
					// at the playing item; it tries the item first and then its URL.
					if (location == -1 || ! AudioItem.isSameItem(servicePlaylist.getItem(location), audioService.getCurrentItem())) {

						// 	Find the current item (if any) in the new playlist, or try the current URL
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {

							// 	Find the track in the new playlist instance
							location = newPlaylist.indexOf(currentItem);
							if (location == -1) {
								location = newPlaylist.indexOf(currentItem.url);
							}
						} else {
							location = -1;
						}
					}
					// Only a valid index is applied; -1 leaves the new playlist's own current
					// index in place.
					if (newPlaylist.isValidIndex(location)) {
						newPlaylist.setCurrentIndex(location);
					}
				}

				// 	Update the player state
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			// 	Transfer the playlist to the service
			audioService.setPlaylist(newPlaylist);
			// The service always ends with the new playlist here, and startIndex 0 matches the
			// other hand-over points.
			audioService.startIndex = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionName = intent.getAction();
			if ("com.solnorel.amalan.ibu.hamil.id.Audio270113.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName)) {

				// 	Check if the service holds this activity's playlist (or none)
				boolean updateService = true;
				// updateService is worked out before playlist is replaced, since it compares the
				// service with the old list; it is true only for a bound service that holds no
				// playlist or this one.
				if (audioService == null
						|| audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}

				// 	Retrieve shuffle and repeat modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// 	Make the managed playlist the current playlist for this activity
				Playlist loadedPlaylist = Audio270113_PlaylistManager.getCurrentPlaylist();
				// The loaded playlist takes the saved modes, because the stored file may hold
				// older ones.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Handed to the service before the view refresh, so refreshPlaylistView sees
					// the service already on this list when it checks for autoplay.
					transferPlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// 	Save to storage
					savePlaylist();

					// updateService implies audioService is non-null, so this second hand-over
					// cannot dereference null.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("com.solnorel.amalan.ibu.hamil.id.Audio270113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName)) {

				// 	The playlist has no tracks yet and will be expanded automatically
				expandPlaylist();
			} else if ("com.solnorel.amalan.ibu.hamil.id.Audio270113.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName)) {

				// 	Check if the service holds this activity's playlist (or none)
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}

				//Retrieve shuffle and repeat modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				//Make the managed playlist the current playlist for this activity
				Playlist loadedPlaylist = Audio270113_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					transferPlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Same steps as a load, except the save, which the manager does after
					// expanding.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// 	Hide expand indicator in ActionBar
				stopRefreshAnimation();

			} else if ("com.solnorel.amalan.ibu.hamil.id.Audio270113.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName)) {
				// 	Nothing yet
			} else if ("com.solnorel.amalan.ibu.hamil.id.Audio270113.PlaylistManager.broadcast.ERROR".equals(actionName)) {

				//Check for a status or action indicator from the service
				String statusString = intent.getStringExtra("com.solnorel.amalan.ibu.hamil.id.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must be a PlaylistManagerStatus name; only ERROR_EXPANDING
					// changes anything, by stopping the refresh animation.
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**	Methods **/
	private static String getAnalyticsEventName() {
		// Lowercases "Audio" and appends a suffix, giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private boolean canWriteSettings() {

		// 	Requirements
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// From API 23 write-settings access is a separate user grant; earlier versions have no
			// such check, so true is returned.
			return Settings.System.canWrite(this);
		}

		// 	No such restriction before Marshmallow
		return true;
	}

	private boolean hasTelephony() {

		// 	Check the phone type
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony available; only PHONE_TYPE_NONE reports
		// none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/*
     * 	Inner classes
     */

	/*
	 * 	Synchronizes the cache state of the playlist's tracks
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {

		/**
		 * The task reads the playlist and both services through this reference, from its worker
		 * thread.
		 */
		Audio270113 activity;

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// No redraw happens after a cancel, since the activity may already be stopped.
			if (! isCancelled() && changed) {
				if (this.activity.recyclerView != null) {
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected Object doInBackground(Object[] args) {

			// 	Load cache state
			boolean changed = false;

			// Nothing runs without both a playlist and a cache service, and the result is then
			// false.
			Playlist playlist = this.activity.playlist;
			if (playlist != null && this.activity.audioCacheService != null) {

				// With caching disabled every fileExists check below is false, so pinned items are
				// unpinned and unpinned DOWNLOADED items are set to NONE.
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean autoRemove = CacheSettings.isAutoRemove();

				// 	Set download state for paused/playing/streaming tracks in the list, or for all cached tracks if not playing
				if (this.activity.audioService != null) {
					//Update cached status, considering playlist order
					boolean inService = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					AudioItem currentItem;
					// A service on another playlist makes currentItem the empty item, so no row
					// counts as the current track.
					if (inService) {
						currentItem = this.activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int size = this.activity.playlist.size();

					for (int i = 0; i < size; i++) {
						// Checked once per track, so a cancel made in onStop ends the loop at the
						// next item.
						if (this.isCancelled()) {
							break;
						}
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean currentTrack = item.isSameAs(currentItem);
							if (this.activity.audioCacheService.isDownloaded(url)) {

								// 	Check pinned status
								CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
								if (cacheItem.pinned) {

									// 	Unpin it if the file no longer exists
									boolean fileExists = cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists();
									// A pinned item whose local file is gone is unpinned, and the
									// list is marked changed.
									if (! fileExists) {
										this.activity.audioCacheService.setPinned(url, false);
										changed = true;
									}
								} else {

									// 	Check download
									if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED) {

										// 	Pin it if the file exists
										boolean fileExists = cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists();
										// An unpinned item that reports DOWNLOADED is pinned when
										// its file exists and reset to NONE when it does not;
										// either way the list is marked changed.
										if (fileExists) {
											this.activity.audioCacheService.setPinned(url, true);
										} else {
											this.activity.audioCacheService.setStatus(url, CacheItem.DownloadState.NONE);
										}
										changed = true;
									}
								}
								CacheItem.DownloadState state = cacheItem.state;
								// With auto-remove on, a QUEUED item is downloaded again silently
								// if it is cacheable and not a live stream; a PLAYING or STREAMING
								// item that is not the current track is set to STOPPED.
								if (autoRemove && state == CacheItem.DownloadState.QUEUED) {

									// 	Add download for tracks that stopped downloading
									if (item.isCacheable() && ! item.type.isLiveStream()) {
										this.activity.audioCacheService.downloadSilently(item.url);
									}
								} else if ((state == CacheItem.DownloadState.PLAYING || state == CacheItem.DownloadState.STREAMING)
										&& (! inService || ! currentTrack)) {

									// 	The item is no longer playing
									this.activity.audioCacheService.setStatus(url, CacheItem.DownloadState.STOPPED);
									changed = true;
								}
							}
							// The current track of this playlist gets STREAMING or PLAYING while
							// playing and PAUSED while paused; when neither applies it keeps its
							// stored state.
							if (inService && currentTrack) {
								// 	The item is playing
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setStatus(url, CacheItem.DownloadState.STREAMING);
									} else {
										this.activity.audioCacheService.setStatus(url, CacheItem.DownloadState.PLAYING);
									}
									changed = true;
								} else if (this.activity.audioService.isPaused()) {
									// 	The item is paused
									this.activity.audioCacheService.setStatus(url, CacheItem.DownloadState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {

					//Check for cached files without audio service reference
					int size = this.activity.playlist.size();
					// Without a service only the pin and file reconciliation runs; play states are
					// left as stored.
					for (int i = 0; i < size; i++) {
						if (this.isCancelled()) {
							break;
						}
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (this.activity.audioCacheService.isDownloaded(url)) {

								// 	Check pinned status
								CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
								if (cacheItem.pinned) {
									boolean fileExists = cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists();
									if (! fileExists) {

										// 	Fix unpinned state (missing file)
										this.activity.audioCacheService.setPinned(url, false);
										changed = true;
									}
								} else {

									// 	Check download
									if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED) {

										// 	Pin it if the file exists
										boolean fileExists = cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists();
										if (fileExists) {
											this.activity.audioCacheService.setPinned(url, true);
										} else {
											this.activity.audioCacheService.setStatus(url, CacheItem.DownloadState.NONE);
										}
										changed = true;

									}
								}
							}
						}
					}
				}
			}

			// The Boolean result is unboxed by onPostExecute, which redraws the list only when
			// something changed.
			return new Boolean(changed);
		}
	}

}
