package com.solnorel.amalan.ibu.hamil.id;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the current item of a playlist with a MediaPlayer: a bundled asset, a file or a remote
 * URL or live stream. The screens bind it, send it action intents and follow its local
 * broadcasts. At a track's end the playlist decides the next one from its repeat mode and play
 * order. A PLAY intent for a playlist the service does not hold asks that playlist's manager to
 * load it and plays once the manager hands it over.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION_PREFIX = "com.solnorel.amalan.ibu.hamil.id.audio.action.";
	private static final String BROADCAST_PREFIX = "com.solnorel.amalan.ibu.hamil.id.broadcast.";
	private static final String EXTRA_PREFIX = "com.solnorel.amalan.ibu.hamil.id.extra.";
	// The playlist managers put the id of the playlist they loaded under their own extra prefix
	private static final String MANAGER_PLAYLIST_ID = "com.solnorel.amalan.ibu.hamil.id.PlaylistManager.extra.PLAYLIST_ID";

	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	// The running service, if any; set and read on the main thread only
	private static AudioService instance;
	// The playlist a manager handed over last; written on the manager's worker thread
	private static volatile Playlist handedOver;

	// The play order position a PLAY intent plays when it names no valid track index; 0 = from the start
	int startIndex;
	// When set, a PLAY while paused resumes the paused track whatever index it names
	private boolean autoResume;

	private Playlist playlist;
	private MediaPlayer player;
	private boolean prepared;
	// The item loaded in the player, null when none
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private int lastStartId;

	// A PLAY intent's playlist that is being loaded by its manager, with the track and title to show
	private String pendingPlaylistId;
	private String pendingTitle;
	private int pendingIndex;
	private BroadcastReceiver managerReceiver;

	private LocalBroadcastManager broadcaster;

	/*
	 * 	Hand-over from the playlist managers (called on their worker threads)
	 */
	static void onPlaylistLoaded(Playlist loaded) {
		handOver(loaded);
	}

	static void onPlaylistExpanded(Playlist expanded) {
		handOver(expanded);
	}

	private static void handOver(final Playlist newPlaylist) {
		handedOver = newPlaylist;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (instance != null) {
					instance.takePlaylist(newPlaylist);
				}
			}
		});
	}

	/*
	 * 	Service lifecycle
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcaster = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			onPlayIntent(intent);
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPrevAction().equals(action)) {
			if (playlist != null && playlist.previous()) {
				startTrack();
			}
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				startTrack();
			}
		}
		// START (the bind intent) asks for nothing; its PLAYER_TYPE is not used
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		cancelPendingLoad();
		releasePlayer();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/*
	 * 	Actions
	 */
	String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	String getPrevAction() {
		return ACTION_PREFIX + "PREV";
	}

	String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}

	private void onPlayIntent(Intent intent) {
		int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
		// A new PLAY replaces any playlist still being waited for
		cancelPendingLoad();
		if (playlistId != null && (playlist == null || ! playlistId.equals(playlist.id))) {
			loadAndPlay(intent, playlistId, index);
		} else {
			play(index);
		}
	}

	private void play(int index) {
		if (playlist == null) {
			fail(getString(R.string.error_no_playlist));
			return;
		}
		if (! playlist.isValidIndex(index)) {
			index = playlist.isValidIndex(startIndex) ? playlist.itemAt(startIndex) : startIndex;
		}
		// A PLAY of the paused track (or any PLAY with auto-resume) goes on where it paused
		if (prepared && state == PlaybackState.Paused
				&& (autoResume || (index == playlist.currentIndex() && AudioItem.isSameItem(currentItem, playlist.getItem(index))))) {
			resume();
			return;
		}
		playlist.setCurrentIndex(index);
		startTrack();
	}

	private void pause() {
		if (prepared && state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void resume() {
		player.start();
		setState(PlaybackState.Playing);
		showNotification();
	}

	private void stop() {
		cancelPendingLoad();
		halt();
		stopSelf(lastStartId);
	}

	/*
	 * 	Playback of the playlist's current item
	 */
	private void startTrack() {
		AudioItem item = playlist.currentItem();
		releasePlayer();
		boolean changed = ! AudioItem.isSameItem(currentItem, item);
		currentItem = item;
		if (changed) {
			send(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
		}
		sendNowPlayingText();
		if (item == null || TextUtils.isEmpty(item.url)) {
			fail(getString(R.string.error_could_not_get_selected_item));
			return;
		}

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Bundled audio lies in the playlist's asset folder
				String path = TextUtils.isEmpty(playlist.folder) ? item.url : playlist.folder + "/" + item.url;
				AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
			} else {
				// A file path, or an http(s) URL of a file or a live stream
				player.setDataSource(item.url);
			}
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			fail(getString(R.string.unable_to_play, getNowPlayingText()));
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		if (mediaPlayer == player) {
			prepared = true;
			player.start();
			setState(PlaybackState.Playing);
			showNotification();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// The playlist applies the repeat mode and play order; false means the list has ended
		if (mediaPlayer == player) {
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
				startTrack();
			} else {
				stop();
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		if (mediaPlayer == player) {
			fail(getString(R.string.unable_to_play, getNowPlayingText()));
		}
		// Handled, so no completion follows
		return true;
	}

	// The track cannot play: stop, then say why (after Stopped, which blanks the screens' title)
	private void fail(String message) {
		halt();
		Intent error = new Intent(BROADCAST_PREFIX + "ERROR");
		error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		send(error);
		stopSelf(lastStartId);
	}

	private void halt() {
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		stopForeground(true);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	void seekTo(int ms) {
		if (prepared) {
			player.seekTo(ms);
			Intent position = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
			position.putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms);
			send(position);
		}
	}

	/*
	 * 	Loading a playlist the service does not hold (the PLAY intent of a finished download)
	 */
	private void loadAndPlay(Intent intent, String playlistId, int index) {
		halt();
		pendingPlaylistId = playlistId;
		pendingIndex = index;
		pendingTitle = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
		sendNowPlayingText();

		String prefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");
		if (prefix != null) {
			IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
			filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(prefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			managerReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent broadcast) {
					// A loaded playlist has come through onPlaylistLoaded just before this
					Playlist loaded = handedOver;
					String loadedId = broadcast.getStringExtra(MANAGER_PLAYLIST_ID);
					if (broadcast.getAction().endsWith("broadcast.PLAYLIST_LOADED")
							&& pendingPlaylistId != null && pendingPlaylistId.equals(loadedId)
							&& loaded != null && pendingPlaylistId.equals(loaded.id)) {
						playPending(loaded);
					} else {
						// Not loaded, failed, or another playlist
						giveUp();
					}
				}
			};
			broadcaster.registerReceiver(managerReceiver, filter);
		}

		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
		if (loadIntent != null) {
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				giveUp();
			}
		}
	}

	private void giveUp() {
		cancelPendingLoad();
		sendNowPlayingText();
		stop();
	}

	private void cancelPendingLoad() {
		pendingPlaylistId = null;
		pendingTitle = null;
		if (managerReceiver != null) {
			broadcaster.unregisterReceiver(managerReceiver);
			managerReceiver = null;
		}
	}

	private void playPending(Playlist loaded) {
		int index = pendingIndex;
		cancelPendingLoad();
		playlist = loaded;
		play(index);
	}

	// A new instance of the playlist: the pending one plays, the one playing is replaced in place
	private void takePlaylist(Playlist newPlaylist) {
		if (newPlaylist == null) {
			return;
		}
		if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id)) {
			playPending(newPlaylist);
			return;
		}
		if (playlist == null || playlist == newPlaylist || ! playlist.isSamePlaylist(newPlaylist)) {
			return;
		}
		// Keep the current track, found by item and then by url, and the modes and state
		int index = playlist.currentIndex();
		if (currentItem != null) {
			index = newPlaylist.indexOf(currentItem);
			if (index == -1) {
				index = newPlaylist.indexOf(currentItem.url);
			}
		}
		if (newPlaylist.isValidIndex(index)) {
			newPlaylist.setCurrentIndex(index);
		}
		newPlaylist.repeatMode = playlist.repeatMode;
		newPlaylist.shuffleMode = playlist.shuffleMode;
		newPlaylist.playerState = state;
		playlist = newPlaylist;
	}

	/*
	 * 	Notification
	 */
	private void showNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getNowPlayingText())
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.setShowWhen(false);
		// A tap opens the screen that gave the playlist
		if (playlist != null && ! TextUtils.isEmpty(playlist.activityClassName)) {
			Intent open = new Intent().setClassName(this, playlist.activityClassName);
			open.putExtra("fromNotification", true);
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				flags |= PendingIntent.FLAG_IMMUTABLE;
			}
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
		}
		Notification notification = builder.build();
		startForeground(NOTIFICATION_ID, notification);
	}

	/*
	 * 	Broadcasts
	 */
	private void setState(PlaybackState newState) {
		if (state != newState) {
			state = newState;
			if (playlist != null) {
				playlist.playerState = newState;
			}
			Intent stateChanged = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
			stateChanged.putExtra(EXTRA_PREFIX + "STATE", newState.name());
			stateChanged.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
			send(stateChanged);
		}
	}

	private void sendNowPlayingText() {
		Intent text = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
		text.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
		send(text);
	}

	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	/*
	 * 	State read by the screens
	 */
	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	// The item's title, or its url when it has none; a playlist still loading shows its TITLE
	String getNowPlayingText() {
		if (pendingPlaylistId != null && pendingTitle != null) {
			return pendingTitle;
		}
		if (currentItem == null) {
			return "";
		}
		return TextUtils.isEmpty(currentItem.title) ? currentItem.url : currentItem.title;
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	PlaybackState getPlaybackState() {
		return state;
	}

	int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	// Stopped, with no track or playlist on the way
	boolean isIdle() {
		return state == PlaybackState.Stopped && pendingPlaylistId == null;
	}

	boolean hasTrack() {
		return player != null && currentItem != null;
	}

	// A remote file or live stream, as opposed to a bundled asset or a file
	boolean isStreaming() {
		return currentItem != null && (currentItem.type == AudioItem.TrackType.URL
				|| (currentItem.type != null && currentItem.type.isLiveStream()));
	}

	Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}
}
