/*
 * Shows one playlist as a scrolling list with transport controls, and drives playback by binding
 * to AudioService and sending it action intents. onCreate either builds the list directly from
 * resource arrays or asks Audio270116_PlaylistManager to load or expand it. The manager answers
 * with local broadcasts, and PlaylistManagerReceiver swaps in the new list, syncs it with the
 * service and redraws. onStart binds the service and registers three local receivers; onStop
 * undoes both and saves, so these steps must stay paired. Shuffle and repeat modes persist in
 * SharedPreferences. Setting a track as a sound passes through write-settings and storage
 * permission prompts, which share the pending code and index fields.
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

import com.solnorel.amalan.ibu.hamil.id.AudioService.PlaybackState;
import com.solnorel.amalan.ibu.hamil.id.CacheItem.DownloadState;
import com.solnorel.amalan.ibu.hamil.id.Playlist.RepeatMode;
import com.solnorel.amalan.ibu.hamil.id.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Lists the tracks of this module's playlist and controls their playback
 * through the background AudioService.
 */
public class Audio270116 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    /**
     * Named preferences file for repeat and shuffle modes only. List scroll position and player
     * state go to the separate per-activity file from getPreferences(MODE_PRIVATE), so the two
     * must not be confused when reading back.
     */
    private static final String AUDIO_PREFS_NAME = "com.solnorel.amalan.ibu.hamil.id.AudioActivity";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * The stored key text differs from the constant's name. Changing the string would make every
     * saved shuffle mode read back as the SEQUENTIAL default.
     */
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Ids passed to showDialog, onCreateDialog and onPrepareDialog. DIALOG_GETTING_TRACK_INFO is
     * the indeterminate progress shown while an info task runs; DIALOG_TRACK_INFO shows the
     * result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * True while the info dialog is open. It is saved in the bundle so that, after recreation,
     * onPrepareDialog refills the views and onCreate asks the manager for a load with a zero age
     * limit.
     */
    boolean showingTrackInfo;

    /**
     * Scroll offset of the info dialog's ScrollView. It is captured only in onSaveInstanceState
     * and reapplied by updateTrackInfoViews through a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings feed the sections of the info dialog. Each is saved under its
     * KEY_TRACKINFO_* key, and a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. The context menu sets it before the progress dialog opens,
     * and it is parcelled across recreation so the load can restart.
     */
    AudioItem pendingItem;
    /**
     * Running info task. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by resetTrackInfo once results arrive.
     */
    InfoLoadTask pendingTask;
    /**
     * Read by isNewUrl. A stream whose url equals it skips the network lookup. It is volatile so a
     * write made on another thread is seen on the main thread.
     */
    volatile String lastUrl;

    /**
     * Resolved once in onCreate. It also feeds AppStrings.getDefaultLabel for the fallback share
     * text.
     */
    int defaultArtRes = -1;
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; only isParentReachable uses it.
     */
    private static AndromoActivity.NavigationChecker appHelper = new AndromoActivity.NavigationChecker();
    /**
     * Bundle keys written by onSaveInstanceState and read in onCreate. The string values are what
     * is stored, so changing a value drops state saved under the old text.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_SHOWING_TRACKINFO = "ShowingTrackInfo";
    private static final String KEY_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String KEY_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACKINFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_TRACK_ITEM = "GettingTrackInfo";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_LAST_INFO_URL = "LastBad7Html";
    /**
     * A launching-intent extra, not a bundle key. It holds the index of a track to start
     * automatically; the default of -1 means none.
     */
    private static final String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    private MenuItem refreshItem;
    /**
     * Set when a refresh spinner is requested before the options menu exists (refreshItem still
     * null). onCreateOptionsMenu then starts it, and the flag survives recreation.
     */
    private boolean progressPending;
    /**
     * These two fields carry the chosen sound type and track index across the asynchronous
     * write-settings and storage prompts. The value -1 means nothing is pending; onActivityResult
     * continues only when both differ from -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Keeps the refresh item in the options menu. It is set only on the path where the playlist is
     * managed by Audio270116_PlaylistManager.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.hasResourceTracks reports tracks that need the manager. It selects
     * manager loading in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * A request to play from track 0 once both the playlist and the service exist.
     * refreshPlaylistView and onServiceConnected consume it.
     */
    private boolean startPlaybackPending;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Both buttons are looked up lazily. updatePlayPauseButtons keeps exactly one of them visible.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    private CacheSyncTask cacheTask;
    /**
     * A single Toast is reused, so a new message replaces the shown text instead of queueing
     * behind it.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Opaque-ish white: alpha 0xDF is 223 of 255, about 87%. applyThemeColors replaces both colors
     * once the theme or toolbar swatch is known.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Last text passed to setTrackTitle, saved across recreation. updateControls and the receivers
     * compare it with the no_track string to decide whether service text may overwrite it.
     */
    private String statusText;
    private int activeColor = 0xDFFFFFFF;
    /**
     * The list shown by the adapter. onServiceConnected may replace it with the service's own
     * instance when both describe the same playlist, so index changes are then shared.
     */
    private Playlist playlist;
    private boolean retainingInstance;
    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop. serviceStarting is
     * true from each bindService call until onStop, which stops onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Taken from the binder in onServiceConnected. It stays set after onStop and is cleared only
     * in onDestroy, so a restarted activity can use it before reconnecting.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheApi cacheBinder;
    private boolean cacheBound;
    /**
     * Set only by cacheConnection. Several context actions fall back to sending intents to
     * AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * These flags gate which context entries onItemContextMenu adds, and are checked again when an
     * entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the share item is forced into the toolbar or removed from the menu.
     */
    private boolean showShareAction = true;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private View trackInfoView;

    /**
     * Visibility to apply on the next blink tick. Each tick applies it and then flips it.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from the info callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Taken from the launching intent in onCreate. It is consumed once, by whichever of
     * refreshPlaylistView and onServiceConnected first has both a playlist and a service, then
     * reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Controller for handling the blinking of the elapsed time text
     * view when the music is paused.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Skipped until the time view has been looked up. After that, alternating calls show
            // and hide it, which makes the paused time blink.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Builds share text from an item's metadata. Example: title "Song", no album, artist "Ann",
     * year "2001", not shareable gives "Song (Ann, 2001)", which is then placed into the
     * listening_to resource.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one part exists. Parts are joined with
                // ", " in album, artist, year order. Example: album "A" and year "1999" give "Song
                // (A, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    String info = title + " (";
                    if (hasAlbum) {
                        info += album;
                        if (hasArtist) {
                            info += ", " + artist;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasArtist) {
                        info += artist;
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    title = info + ")";
                }

                // Only items that report isShareable get their url appended after a space.
                // Example: "Song (Ann)" with url u becomes "Song (Ann) u".
                if (item.isShareable()) {
                    String url = item.url;
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += url;
                }

                result = title;
            } else {
                // With no title the url stands alone. If both are missing the result stays "", and
                // the resource still supplies its fixed text.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    result = item.url;
                }
            }
        }

        // Every path goes through listening_to. An item that is null or has neither title nor url
        // still yields the resource text with an empty substitution.
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Records which sound type and track are pending before any prompt, since the permission
     * result arrives later through a callback. The ringtone, notification and alarm codes map to
     * those sound types. Any other code leads to no sound change. Both pending fields return to -1
     * on every outcome.
     */
    private void requestStoragePermission(final int requestCode, int itemIndex) {
        // Both fields are stored before any prompt, because the system result reaches
        // onRequestPermissionsResult later with only the request code.
        permissionRequestCode = requestCode;
        pendingTrackIndex = itemIndex;
        int checkSelfPermissionResult = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (checkSelfPermissionResult != PackageManager.PERMISSION_GRANTED) {
            // Rationale path: the explanation dialog comes first, and only its positive button
            // reaches the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the field rather than the parameter. It still
                                        // holds the code stored on entry unless another request
                                        // replaced it while the dialog was open.
                                        ActivityCompat.requestPermissions(
                                                Audio270116.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the system prompt appears directly. Its answer
                // arrives in onRequestPermissionsResult under the same requestCode.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already held, so the sound is set at once. For example,
            // PERMISSION_REQUEST_ALARM (3) maps to RingtoneManager.TYPE_ALARM.
            int type = -1;
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    type = RingtoneManager.TYPE_RINGTONE;
                    break;

                case PERMISSION_REQUEST_NOTIFICATION:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    break;

                case PERMISSION_REQUEST_ALARM:
                    type = RingtoneManager.TYPE_ALARM;
                    break;
            }

            if (type != -1) {
                setAsSound(itemIndex, type);
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Load the playlist via the background PlaylistManager.
    private void loadPlaylist(long maxAgeMillis) {
        // Explicit intent to the manager service. The outcome comes back as the PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles.
        Intent i = new Intent("com.solnorel.amalan.ibu.hamil.id.Audio270116.PlaylistManager.action.LOAD",
                null, this, Audio270116_PlaylistManager.class);
        i.putExtra("com.solnorel.amalan.ibu.hamil.id.PlaylistManager.extra.FILENAME",
                "Audio270116_playlist.json");
        // Callers pass either 0 or 24*60*60*1000 = 86,400,000 ms (one day); the manager alone
        // interprets it.
        i.putExtra("com.solnorel.amalan.ibu.hamil.id.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(i);
    }

    /**
     * Shows stream metadata, or the item's own text when metadata is absent. The work is posted to
     * the handler, so it runs on the main thread in a later loop pass.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clears the task and item first. A later cancel of the progress dialog then finds no task
        // and leaves this result alone.
        resetTrackInfo();
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog instance, so the next showDialog
                    // builds a fresh one with a new cancel listener.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String status = "";
                    // StreamMetadata.empty() is compared by identity as the "no data" marker. Any
                    // other non-null object is formatted.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        String description = metadata.getDescription();
                        // A non-empty station description follows the title after one blank line,
                        // made of two platform line separators.
                        trackInfoTitle = description.length() > 0 ?
                                item.title + separator + separator + metadata.getDescription() :
                                item.title;

                        // Builds a five-line status block: online or offline, current and unique
                        // listeners, peak listeners, max listeners, and bitrate. It is shown only
                        // in the shoutcast section.
                        status = getString(
                                metadata.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are blanked, so updateTrackInfoViews hides those
                    // sections for stream info.
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    updateTrackInfoViews();
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog, because onPrepareDialog refills
                    // the views only while it is true.
                    showDialog(DIALOG_TRACK_INFO);
                    // A stream whose lookup failed (TrackLoadCallback recorded it) gets a toast too.
                    if (!isNewUrl(item.url)) {
                        handler.post(new TrackInfoErrorRunnable(Audio270116.this));
                    }
                }
            });
        }
    }

    /**
     * Clears the finished info task and its item; the next info dialog opens scrolled to the top.
     */
    void resetTrackInfo() {
        pendingTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Inflates the track-info view that the info dialog shows, once.
     */
    void prepareTrackInfoDialog() {
        // Inflated once and kept, so the dialog created by onCreateDialog and later refills by
        // updateTrackInfoViews use the same view tree.
        if (trackInfoView == null) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses activeColor. SEQUENTIAL resets the icon and uses
     * inactiveColor, and any other mode resets the icon and keeps inactiveColor.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = inactiveColor;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

            }
            // SRC_IN replaces the drawable's colors with the tint while keeping its alpha shape,
            // so the icon outline survives.
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list separately, updates the
     * indicator, persists it, and optionally shows a toast.
     */
    private void setShuffleMode(ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // This local shadows the field; the field is reached through this.playlist.
        Playlist playlist = (audioService != null ? audioService.getPlaylist() : null);
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service list is not shuffled again when it matches the list just shuffled
                // above.
                if ((this.playlist == null) || !playlist.matches(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Stored by enum name. commit() writes synchronously, so getSavedShuffleMode reads the new
        // value at once.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        // Menu handlers pass null, so changes made from the options menu show no toast; the
        // indicator buttons pass text.
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * OFF uses the plain icon with inactiveColor. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending with activeColor from the final filter.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color = inactiveColor;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    view.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service, the activity's list, the indicator and the preferences. Any
     * of the first two may be absent.
     */
    private void setRepeatMode(RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument. Back
     * or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String text,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The pause button shows only when playing is true and the service plays this activity's list.
     * While another list plays, this screen shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean isPlaying = playing && isPlayingCurrentPlaylist();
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

    /**
     * True only for a non-null url that differs from lastUrl. Example: lastUrl null and url "x"
     * gives true; a url equal to lastUrl, or a null url, gives false.
     */
    private boolean isNewUrl(String url) {
        boolean result = false;
        if (url != null) {
            if (!url.equals(lastUrl)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Step one of the sound flow on API 23 and above. It explains the request, then opens the
     * system write-settings screen for this package.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The result returns to onActivityResult under
                                // PERMISSION_REQUEST_WRITE_SETTINGS, which then runs the storage
                                // step with the stored code and index.
                                Intent i = new Intent(ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:com.solnorel.amalan.ibu.hamil.id"));
                                startActivityForResult(i, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text and then only
     * has its text replaced.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Computes activeColor and inactiveColor, then tints the transport buttons, indicators and
     * time and title texts.
     */
    private void applyThemeColors(int color) {
        ImageView imageView;
        TextView textView;

        // A color of -1 means use the toolbar theme's text colour. activeColor colors the transport
        // controls, the text and an indicator that is on; inactiveColor an indicator that is off.
        if (color == -1) {
            int attr = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
            if (attr != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeValues(this, attr));
            }
        } else {
            this.activeColor = color;
        }
        // The inactive color falls back to the active one when no toolbar theme resolves.
        this.inactiveColor = activeColor;

        // The toolbar theme is resolved again here, because the branch above may have taken the
        // explicit color and skipped it.
        int attr = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
        if (attr != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeValues(this, attr),
                    activeColor);
        }

        // Play, pause, prev and next take activeColor. The indicators start at inactiveColor until
        // updateShuffleIndicator and updateRepeatIndicator run.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order, external storage, playlist, valid item, not a live stream, and telephony
     * for ringtones. Each failed check shows its own long toast; otherwise SetRingtoneService does
     * the work.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds need no telephony. Only a ringtone on a
                        // device without phone service is refused.
                        if ((hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent i = new Intent(Audio270116.this, SetRingtoneService.class);
                            // The service gets the item, the playlist's asset folder and the
                            // RingtoneManager type. Its RINGTONE_SET or ERROR broadcast reaches
                            // SetRingtoneReceiver.
                            i.putExtra("com.solnorel.amalan.ibu.hamil.id.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.solnorel.amalan.ibu.hamil.id.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            i.putExtra("com.solnorel.amalan.ibu.hamil.id.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(i);
                        } else {
                            Toast.makeText(Audio270116.this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        // getSoundTypeName throws for unknown types. Callers here pass only the
                        // three RingtoneManager types they map from the request codes.
                        Toast.makeText(Audio270116.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the activity list's cursor, then makes the service play that index from this list.
     * Without a service or an adapter item, only the cursor moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Zero startIndex and no auto-resume are set before the play intent, so the
                // service starts the requested track fresh.
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                Intent i = new Intent(audioService.getPlayAction(), null,
                        Audio270116.this, audioService.getClass());
                i.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.TRACK_INDEX", index);
                // startService keeps the service running on its own, not only while bound. The
                // TRACK_INDEX extra selects the track.
                startService(i);
                // Dropping the cached title view makes updateControls treat the title as unset and
                // take the service's now-playing text.
                trackTitleView = null;
                // Binding only when not bound. onServiceConnected then refreshes the controls;
                // otherwise they are refreshed immediately.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int index) {
        // A negative index from the adapter, such as a row with no position, is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId = -1;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Also records the text in statusText, which is saved across recreation and compared against
     * no_track elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. The result arrives as
     * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both stop the spinner.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.solnorel.amalan.ibu.hamil.id.Audio270116.PlaylistManager.action.EXPAND",
                null, Audio270116.this.getApplicationContext(), Audio270116_PlaylistManager.class);
        // The seed carries the playlist key, type, saved modes and this activity's class name, but
        // no tracks. The manager fills it from the array ids below.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio270116/playlist_753056_671848_270116";
        expander.playlistType = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Playlist seed = expander.build();

        // The seed is handed over through a static setter before startService, so it is in place
        // when the manager handles EXPAND.
        Audio270116_PlaylistManager.setLoadedPlaylist(seed);
        i.putExtra("com.solnorel.amalan.ibu.hamil.id.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio270116_track_files);
        i.putExtra("com.solnorel.amalan.ibu.hamil.id.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio270116_track_titles);
        i.putExtra("com.solnorel.amalan.ibu.hamil.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio270116_track_descriptions);
        i.putExtra("com.solnorel.amalan.ibu.hamil.id.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio270116_track_types);
        i.putExtra("com.solnorel.amalan.ibu.hamil.id.PlaylistManager.extra.FILENAME",
                "Audio270116_playlist.json");
        // This asks the manager to write the expanded list to the JSON file, which is why the
        // EXPANDED branch of the receiver does not save again.
        i.putExtra("com.solnorel.amalan.ibu.hamil.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(i);

        // The spinner waits for the manager's broadcast. If the menu is not built yet,
        // progressPending defers it.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as both click and context-menu
     * listener. Later calls only swap the list. Both then restore the saved scroll row and handle
     * any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio270116));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // "listIndex" is written by savePlaybackState and defaults to row 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        int position = 0;
        if (preferences != null) {
            position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        if (playlist != null && audioService != null) {
            // Auto-play waits here until both the playlist and the service exist. The track is
            // played only if the service is idle, or paused on a different list. This avoids
            // interrupting a list that is already playing.
            if (autoPlayTrack >= 0) {
                // Example: autoPlayTrack 2, with the service paused on a different list, plays
                // track 2. With the service playing any list, nothing starts, but the request is
                // still dropped.
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isIdle() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isIdle() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            } else {
                // While nothing is pending, startPlaybackPending is left as it is.
                return;
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Adds entries only for a valid index. The track-info entry needs a non-null item, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(SHOW_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(SET_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(SET_AS_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(SET_AS_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_ITEM, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Context-menu group ids. The SET_AS_* values 1 to 3 equal the PERMISSION_REQUEST_* values,
     * but they are used in separate places, menu groups versus permission request codes.
     */
    private static final int SHOW_TRACK_INFO = 6;
    private static final int SET_AS_RINGTONE = 1;
    private static final int SET_AS_NOTIFICATION_SOUND = 2;
    private static final int SET_AS_ALARM = 3;
    private static final int SHARE_ITEM = 4;
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int ADD_TO_LIBRARY = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY_TRACK = 14;
    private static final int PLAY_TRACK_NEW = 15;
    private static final int PAUSE_TRACK = 16;
    private static final int STOP_TRACK = 17;
    private static final int RESET_PROGRESS = 18;
    private static final int REMOVE_FROM_CACHE = 19;
    /**
     * Same text as the platform's Settings.ACTION_MANAGE_WRITE_SETTINGS action.
     */
    private static final String ACTION_MANAGE_WRITE_SETTINGS = "android.settings.action.MANAGE_WRITE_SETTINGS";
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Kept apart from codes 1 to 3, which go through onRequestPermissionsResult; this code goes
     * through onActivityResult.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio270116_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return appHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * responseCode is not consulted. canWriteSettings re-reads the real setting, because the
     * settings screen reports no useful result.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Continues to the storage step with the stored type and track. If either field
                // was already cleared, nothing runs.
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, responseCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each button turns into an action intent for the service, except prev and next while another
     * list plays and the two indicator toggles.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play resumes at the list's current index, or at 0 without a list, after handing
                // this list to the service.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null,
                            Audio270116.this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.currentIndex();
                    }
                    i.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.TRACK_INDEX", index);
                    i.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null,
                            Audio270116.this, audioService.getClass());
                    startService(i);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null,
                            Audio270116.this, audioService.getClass());
                    startService(i);
                }

            } else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist ensures audioService is non-null before it is used
                // here.
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getPrevAction(), null,
                            Audio270116.this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null,
                            Audio270116.this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved mode, not the playlist's field, so it follows
                // whatever was last persisted.
                ShuffleMode mode = getSavedShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist index and the group id carries the action. These match
        // the constants used in onItemContextMenu.
        int index = item.getItemId();
        // The item id carries the index, so -1 marks an entry from another menu, which goes to
        // super.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Sound flow: without write-settings access the settings prompt comes first; otherwise
            // the storage step runs. true is returned while the prompts are still pending.
            case SET_AS_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
                    }
                    return true;
                }
                // A disabled action breaks out of the switch and still ends at the final return
                // true.
                break;

            case SET_AS_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
                    }
                    return true;
                }
                break;

            case SET_AS_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
                    }
                    return true;
                }
                break;

            // Builds plain-text share content from the item. The fallback uses the app's default
            // label when the description is empty.
            case SHARE_ITEM:
                if (shareEnabled) {
                    String text = "";
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            text = describeItem(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppStrings.getDefaultLabel(this, defaultArtRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            case DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null) {
                        // Only cacheable items that are not live streams can be downloaded. Others
                        // fall through to the final return true.
                        if (ai.isCacheable() && !ai.type.isLiveStream()) {
                            // Builds two PendingIntents: one that reloads the playlist file, and
                            // one that plays the track. Each uses a distinct request code from
                            // NotificationIds.nextId() so they don't overwrite each other. The play
                            // intent is fired once the download finishes.
                            int pendingIntentId = NotificationIds.nextId();
                            // An empty or null title is left out of the play intent.
                            String title = ai.title;
                            Intent playIntent = new Intent("com.solnorel.amalan.ibu.hamil.id.audio.action.PLAY", null,
                                    Audio270116.this, AudioService.class);
                            playIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio270116_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.TITLE", title);
                            }
                            // The play intent also carries a PendingIntent wrapping the manager's
                            // load of this playlist file, plus the playlist id and manager prefix.
                            Intent loadIntent = Audio270116_PlaylistManager.createLoadIntent(Audio270116.this,
                                    "Audio270116_playlist.json");
                            playIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Audio270116.this,
                                            NotificationIds.nextId(), loadIntent, 0));
                            // Flags 0 with a fresh request code. Existing PendingIntents for other
                            // codes stay separate.
                            PendingIntent serviceIntent = PendingIntent.getService(Audio270116.this,
                                    pendingIntentId, playIntent, 0);
                            if (serviceIntent != null) {
                                // A bound cache service takes the call directly. Otherwise a
                                // DOWNLOAD intent carries the url and the autoplay PendingIntent
                                // to AudioCacheService.
                                if (cacheService != null) {
                                    cacheService.download(ai.url, false, true, serviceIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.solnorel.amalan.ibu.hamil.id.AudioCache.action.DOWNLOAD",
                                            null, Audio270116.this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.FROM_URI", ai.url);
                                    downloadIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.AUTOPLAY_INTENT",
                                            serviceIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(Audio270116.this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                }
                break;

            // Downloads without playing: directly when the cache service is bound, or through a
            // DOWNLOAD intent with AUTOPLAY false.
            case ADD_TO_LIBRARY:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null) {
                        if (ai.isCacheable() && !ai.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadSilently(ai.url);
                                return true;
                            }

                            Intent downloadIntent = new Intent("com.solnorel.amalan.ibu.hamil.id.AudioCache.action.DOWNLOAD",
                                    null, Audio270116.this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.FROM_URI", ai.url);
                            downloadIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback for it.
            case CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;

            // While this list plays a playable track, the service seeks to 0 and the cached
            // progress resets. For another list only the cached progress resets, which needs the
            // cache service.
            case RESET_PROGRESS: {
                boolean shouldRefresh = false;
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (sameList && playlist.isPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.urlAt(index), 0);
                        }
                        shouldRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.urlAt(index), 0);
                        shouldRefresh = true;
                    }
                    if (shouldRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            // Pause and stop act only when the service plays this list and the index is playable.
            // Otherwise they fall through.
            case PAUSE_TRACK: {
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (sameList
                            && playlist.isPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent i = new Intent(audioService.getPauseAction(), null,
                                Audio270116.this, audioService.getClass());
                        startService(i);
                        return true;
                    }
                }
                break;
            }

            case STOP_TRACK: {
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (sameList
                            && playlist.isPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent i = new Intent(audioService.getStopAction(), null,
                                Audio270116.this, audioService.getClass());
                        startService(i);
                        return true;
                    }
                }
                break;
            }

            // Both play ids share one path: the track is played from this list.
            case PLAY_TRACK:
            case PLAY_TRACK_NEW: {
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Deletes the cached copy of the track: directly through the bound service, or through
            // a DELETE intent to AudioCacheService.
            case REMOVE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(ai.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.solnorel.amalan.ibu.hamil.id.AudioCache.action.DELETE",
                                null, Audio270116.this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.FROM_URI", ai.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            case SHOW_TRACK_INFO:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null) {
                        ai.type.isLiveStream();
                        // Setting pendingItem before showDialog matters, because onPrepareDialog
                        // picks the info task from it.
                        pendingItem = ai;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the controls, wires the listeners and restores saved state. It then obtains the
     * playlist: directly from resources, through the manager, or by waiting for a manager job
     * already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before any receiver registration, which happens in onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio270116_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Every control routes to onClick, which tells them apart by view id.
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Audio270116.this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.defaultArtRes == -1) {
            this.defaultArtRes = AppStrings.getDefaultArtRes(this);
        }

        // This local copy of the restored flag feeds the load's age limit below.
        boolean showingTrackInfo = false;
        // A null bundle means a fresh start, and all of these fields keep their defaults.
        if (savedInstanceState != null) {
            this.showingTrackInfo = showingTrackInfo =
                    savedInstanceState.getBoolean(KEY_SHOWING_TRACKINFO);
            lastUrl = savedInstanceState.getString(KEY_LAST_INFO_URL);
            pendingItem = savedInstanceState.getParcelable(KEY_TRACK_ITEM);
            trackInfoTitle = savedInstanceState.getString(KEY_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACKINFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(KEY_PROGRESS_PENDING);
            needRefreshAction = savedInstanceState.getBoolean(KEY_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }

        // The launching intent can request auto-play of one track; the actual play happens once
        // playlist and service both exist.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;
        // The manager is idle. Manager-backed tracks load asynchronously, and the receiver shows
        // them. Otherwise the list is built from the resource arrays now and shown at once.
        if (!Audio270116_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasResourceTracks(Audio270116.this,
                    R.array.Audio270116_track_types, R.array.Audio270116_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A zero age limit is used while info is showing or pending. Otherwise the limit
                // is 24*60*60*1000 = 86,400,000 ms.
                long maxAge = (showingTrackInfo || pendingItem != null ? 0 : 24 * 60 * 60 * 1000);
                loadPlaylist(maxAge);
            } else {

                // Resource-only path. The same key and saved modes as expandPlaylist are used, so
                // both paths describe the same playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio270116.this);
                expander.key = "Audio270116/playlist_753056_671848_270116";
                expander = expander.withResources(Audio270116.this,
                        R.array.Audio270116_track_files,
                        R.array.Audio270116_track_titles,
                        R.array.Audio270116_track_descriptions,
                        R.array.Audio270116_track_types);

                expander.playlistType = Playlist.PlaylistType.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.activityClassName = this.getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // A manager job is already running, for example after rotation, so none is started.
            // Its broadcast will reach the receiver that onStart registers.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.hasResourceTracks(Audio270116.this,
                        R.array.Audio270116_track_types, R.array.Audio270116_track_files);
            }
            // The spinner is restarted only for an expansion, since only expansion is shown with
            // it.
            if (Audio270116_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's color; onToolbarSwatchReady may later apply a swatch
        // color.
        applyThemeColors(-1);
    }

    /**
     * Builds the two info dialogs on first showDialog. onPrepareDialog then runs on every show and
     * does the loading and filling.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress stops a running task and drops the dialog. If
                        // the task already finished, resetTrackInfo has cleared pendingTask and
                        // nothing happens.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            }

            case DIALOG_TRACK_INFO: {
                prepareTrackInfoDialog();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Both OK and cancel clear showingTrackInfo, so a later recreation does not reopen
                // the dialog or force a zero-age load.
                dialog = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Share is forced into the toolbar or removed. Refresh is kept only for manager-backed lists,
     * and its reference is stored so the spinner can attach later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now. startRefreshAnimation clears
            // progressPending.
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, layout);
    }

    /**
     * The info task is cancelled and the service reference dropped here. Unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here return true. Unhandled ones, and the repeat items when there is no
     * playlist, are offered to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The scroll row and state are saved before expansion replaces the list.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.share: {
                String text = "";
                // The service's now-playing text is preferred when it has a track. The no_track
                // placeholder is not shared, and a shareable current item adds its url.
                if (audioService != null && audioService.hasTrack()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0
                            && !audioTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, audioTitle);
                    }

                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += ai.url;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    // Without a service track, the activity list's current item is described
                    // instead.
                    text = describeItem(playlist.currentItem());
                }

                // An empty text falls back to the app's default label.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppStrings.getDefaultLabel(this, defaultArtRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null,
                            Audio270116.this, audioService.getClass());
                    startService(i);
                }
                break;

            default:
                handled = false;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Runs each time the screen leaves the foreground, so the scroll row survives even if the
     * process is later killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. It refills the info dialog or starts the right loader for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                updateTrackInfoViews();
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Dispatch by kind: live streams use StreamInfoTask, assets use AssetInfoTask, and
                // everything else uses FileInfoTask. Each stores pendingTask so cancel and
                // onDestroy can stop it.
                boolean notLiveStream = !item.type.isLiveStream();

                if (!notLiveStream) {
                    // Is this a stream? Get details of current song and/or station details.
                    if (isNewUrl(item.url)) {
                        pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new TrackLoadCallback(this, item));
                        pendingTask = task;
                        task.execute(item.url);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else if (item.isAsset()) {
                    // Asset file
                    pendingItem = item;
                    // Asset info is read from a file descriptor opened below, not from the url
                    // string.
                    AssetInfoTask task = new AssetInfoTask(new TrackInfoLoadCallback(this, item));
                    pendingTask = task;
                    try {
                        String assetName = item.url;
                        // A folder of null or "" means the asset is at the asset root. Otherwise
                        // the name becomes "folder/url".
                        // A playlist still loading, as after a restore, gives no folder.
                        String folder = (playlist != null) ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            assetName = folder + "/" + assetName;
                        }
                        // openFd throws IOException for a missing asset, and for one stored
                        // compressed in the package.
                        AssetFileDescriptor afd = Audio270116.this.getAssets().openFd(assetName);
                        task.execute(afd);
                    } catch (IOException ex) {
                        // On failure both pending fields are cleared and the reset runnable is
                        // posted. Nothing is left waiting on a task that never started.
                        ex.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new TrackInfoResetRunnable(this, item));
                        }
                    }
                } else {
                    // File
                    pendingItem = item;
                    // The item's url is given to the task as the path to read.
                    FileInfoTask task = new FileInfoTask(new TrackInfoLoadCallback(this, item));
                    pendingTask = task;
                    task.execute(item.url);
                }
            } else {
                // With nothing pending, the progress dialog is dismissed on the next loop pass,
                // not during preparation, with a toast.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Fills the track-info views from the trackInfo fields. Each section of the dialog is hidden
     * when its field is null or empty.
     */
    void updateTrackInfoViews() {
        if (trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // With no title, the track_has_no_title string is shown.
                String title = getString(R.string.track_has_no_title);
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    title = trackInfoTitle;
                }
                titleText.setText(title);
            }

            // Artist, album, year, shoutcast and description each hide their heading, divider and
            // text together when the field is empty, so no stray headings remain.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // Posted so the scroll runs after layout. Run earlier, it would be clamped
                    // against a view that has no height yet.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The checked sub-items are set from the saved preferences each time the menu is prepared, not
     * from the playlist's fields.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final ShuffleMode shuffleMode = getSavedShuffleMode();
                MenuItem option = subMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (option != null) {
                    option.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Starts from OFF's id, so a mode without a case still checks "off".
                RepeatMode mode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem option = subMenu.findItem(id);
                if (option != null) {
                    option.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles only the storage prompt started by requestStoragePermission. Only the first result
     * counts, and an empty array, as on an interrupted prompt, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            // Other request codes belong to the base activity.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Both pending fields are cleared whatever the outcome, including denial.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only manager-backed lists reload on restart. An EXPANDED status re-runs the expansion, SAVED
     * reloads with a one-day age limit, and other statuses leave the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistManagerStatus status = Audio270116_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Everything onCreate reads back is written here. pendingItem is written only when non-null,
     * and it restores as null otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingItem != null) {
            bundle.putParcelable(KEY_TRACK_ITEM, pendingItem);
        }
        bundle.putString(KEY_LAST_INFO_URL, lastUrl);
        bundle.putBoolean(KEY_SHOWING_TRACKINFO, showingTrackInfo);
        // The scroll offset is saved only while the dialog is showing. Otherwise onCreate's
        // default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(KEY_TRACKINFO_SCROLLY, trackInfoScrollY);
            }
        }
        bundle.putString(KEY_TRACKINFO_TITLE, trackInfoTitle);
        bundle.putString(KEY_TRACKINFO_ALBUM, trackInfoAlbum);
        bundle.putString(KEY_TRACKINFO_ARTIST, trackInfoArtist);
        bundle.putString(KEY_TRACKINFO_YEAR, trackInfoYear);
        bundle.putString(KEY_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(KEY_TRACKINFO_DESCRIPTION, trackInfoDescription);

        bundle.putBoolean(KEY_PROGRESS_PENDING, progressPending);
        bundle.putBoolean(KEY_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        bundle.putString(KEY_STATUS_TEXT , statusText);
    }

    /**
     * Binds the playback service once, registers the three local receivers once each, and
     * refreshes the controls. onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on each start, so a preference change made elsewhere applies when the user
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting stops a second bind while the first is still pending.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // BIND_AUTO_CREATE creates AudioService if it is not running. The connection then
            // fires onServiceConnected.
            Intent i = new Intent("com.solnorel.amalan.ibu.hamil.id.audio.action.START", null,
                    Audio270116.this, AudioService.class);
            i.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.PLAYER_TYPE", 0);
            bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // LocalBroadcastManager delivers only broadcasts sent inside this app process.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solnorel.amalan.ibu.hamil.id.broadcast.STATE_CHANGED");
            filter.addAction("com.solnorel.amalan.ibu.hamil.id.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solnorel.amalan.ibu.hamil.id.broadcast.POSITION_CHANGED");
            filter.addAction("com.solnorel.amalan.ibu.hamil.id.broadcast.TRACK_CHANGED");
            filter.addAction("com.solnorel.amalan.ibu.hamil.id.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Ringtone results are received here, though the handler currently ignores both actions.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.solnorel.amalan.ibu.hamil.id.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solnorel.amalan.ibu.hamil.id.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // These five actions are the manager's replies to the load, save and expand requests.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.solnorel.amalan.ibu.hamil.id.Audio270116.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.solnorel.amalan.ibu.hamil.id.Audio270116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.solnorel.amalan.ibu.hamil.id.Audio270116.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.solnorel.amalan.ibu.hamil.id.Audio270116.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.solnorel.amalan.ibu.hamil.id.Audio270116.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the first connection audioService is null, and the controls show the idle state.
        updateControls();
    }

    /**
     * Saves a manager-backed list unless the manager is busy, then releases the bind, receivers,
     * background task and cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding, since a SAVE now could interleave with
        // its own write.
        if (playlistExpandable && !Audio270116_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending, or one whose service disconnected, is unbound too. Both flags are
        // reset so the next onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // Each receiver is unregistered and nulled, so onStart registers a fresh one next time.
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

        // Nulling seekBar also ends progressRunnable's one-second loop, which stops when seekBar
        // is null.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressPending, so a spinner does not resume after returning.
        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch color; the controls then keep their background. textColor goes to
     * applyThemeColors, where -1 selects the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The list is handed over through the static setter before startService, so the manager saves
     * this exact object. The PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.solnorel.amalan.ibu.hamil.id.Audio270116.PlaylistManager.action.SAVE",
                null, Audio270116.this, Audio270116_PlaylistManager.class);
        intent.putExtra("com.solnorel.amalan.ibu.hamil.id.PlaylistManager.extra.FILENAME",
                "Audio270116_playlist.json");
        Audio270116_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Below API 23 (M) there is no runtime check, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Writes the first fully visible row to the per-activity preferences, plus the list's player
     * state and current index when a list exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION (-1), returned when no row is fully visible, is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE, as on a
     * Wi-Fi-only device, counts as none.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh item with a progress view. Without the item yet, it records the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Removing the action view restores the normal refresh icon.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    /**
     * Two states: if the service is absent or plays another list, everything resets to idle.
     * Otherwise the seek bar, times, title and buttons follow the service.
     */
    private void updateControls() {
        // Looked up each call, because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlinker();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // The seek bar's maximum is the service's duration, so progress values use the
                // same units as seekTo and getPosition.
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service title is used only when no title is set, or the title shows
                    // no_track. An error or custom text already shown is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 means the position is unknown; it shows as "0:00". The duration below
                    // handles -1 the same way.
                    int position = audioService.getPosition();
                    String timeString = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        position = 0;
                        seekBar.setProgress(position);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    int duration = audioService.getDuration();
                    timeString = "0:00";
                    if (duration != -1) {
                        timeString = TimeFormatter.format(duration);
                    }
                    setTotalTime(timeString);
                    // While playing, a one-second poll starts to move the bar between service
                    // broadcasts.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags count. Seeking happens only while this list plays, but
                        // the time text follows the thumb in every case.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Stops blinking and forces the time visible, so it cannot be left hidden mid-blink.
     */
    private void resetTimeBlinker() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes position and time, then re-posts itself every 1000 ms while playing. The chain
     * ends when playback stops, the service is gone, or onStop nulls seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int trackPosition = audioService.getPosition();
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        setCurrentTime(TimeFormatter.format(trackPosition));
                    } else {
                        // SeekBar clamps a -1 progress to its minimum, so the bar sits at the
                        // start.
                        seekBar.setProgress(trackPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * The same named file is used by getSavedRepeatMode, getSavedShuffleMode and both setters.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_PREFS_NAME, Context.MODE_PRIVATE);
    }

    private RepeatMode getSavedRepeatMode() {
        {
            SharedPreferences prefs = getPrefs();
            RepeatMode mode = null;
            if (prefs != null) {
                // A missing key reads as "OFF". Enum.valueOf throws IllegalArgumentException for a
                // stored name that is no longer a constant.
                String modeString = prefs.getString(REPEAT_MODE_KEY,
                        RepeatMode.OFF.name());
                mode = RepeatMode.valueOf(modeString);
            }
            if (mode == null) {
                if (playlist != null) {
                    mode = playlist.repeatMode;
                } else if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = RepeatMode.OFF;
                }
            }
            return mode;
        }
    }

    private ShuffleMode getSavedShuffleMode() {
        {
            SharedPreferences prefs = getPrefs();
            ShuffleMode mode = null;
            if (prefs != null) {
                String modeString = prefs.getString(SHUFFLE_MODE_KEY,
                        ShuffleMode.SEQUENTIAL.name());
                mode = ShuffleMode.valueOf(modeString);
            }

            if (mode == null) {
                if (playlist != null) {
                    mode = playlist.shuffleMode;
                } else if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                }
            }
            return mode;
        }
    }

    // Whether the given cached file name resolves to an existing local file.
    private boolean hasCachedFile(String fileName) {
        // The path comes from the bound cache service. A null or empty name counts as not cached.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getLocalPath(fileName)).exists();
    }

    // Carries the service's current track and state over to the given playlist and hands it to the service.
    private void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // The index is carried over only when the service holds a list other than the
                // activity's current one, and that list describes the same playlist as
                // newPlaylist. A different playlist leaves the service untouched.
                if (!serviceList.isIdentical(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only if its item matches the one the
                    // service reports as current.
                    int currentIndex = serviceList.currentIndex();
                    if (currentIndex == -1
                            || !AudioItem.isSameItem(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Otherwise the current item is searched in the new list, first as an item
                        // and then by url. Example: index 3 points elsewhere, the url is found at
                        // 5, and the new list moves to 5.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied even when the index stays as it was.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // From here the service plays from the new list object.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Background pass that reconciles each track's cache record with cache settings, file presence
     * and current playback. onPostExecute redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio270116 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist;
            AudioCacheService service;

            playlist = activity.playlist;
            service = activity.cacheService;
            boolean hasChanges = false;
            if (playlist != null && service != null) {
                // Cache settings are read once per pass, so a change made during the pass is seen
                // only on the next one.
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoRemove = CacheSettings.isAutoRemove();
                boolean inService = false;
                AudioItem current = null;
                // With a service, tracks also get playback states. When another list plays,
                // AudioItem.empty() serves as the comparison item.
                if (activity.audioService != null) {
                    inService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (inService) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }

                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks; i++) {
                        // Cancellation is checked per track, so a cancel from onStop ends the loop
                        // at the next track.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            boolean isPlayingItem = item.isSameAs(current);
                            // Cache reconciliation is per track. A pinned track stays pinned only
                            // if caching is on and its local file exists. A DOWNLOADED
                            // track is pinned or reset to NONE by the same test.
                            if (activity.cacheService.isDownloaded(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                boolean isAvailable = false;
                                if (cacheItem.pinned) {
                                    isAvailable = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                                    if (!isAvailable) {
                                        activity.cacheService.setPinned(key, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == DownloadState.DOWNLOADED) {
                                    isAvailable = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                                    if (isAvailable) {
                                        activity.cacheService.setPinned(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, DownloadState.NONE);
                                    }
                                    hasChanges = true;
                                }

                                DownloadState state = cacheItem.state;
                                // With auto-remove on, tracks still queued are downloaded silently,
                                // except live or uncacheable ones.
                                if (autoRemove && state == DownloadState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadSilently(item.url);
                                    }
                                } else if ((state == DownloadState.PLAYING || state == DownloadState.STREAMING)
                                        && (!inService || !isPlayingItem)) {
                                    // A PLAYING or STREAMING record for a track that is not the
                                    // current one in this list becomes STOPPED.
                                    activity.cacheService.setStatus(key, DownloadState.STOPPED);
                                    hasChanges = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, PAUSED
                            // while paused, and is left unchanged when stopped.
                            if (inService && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, DownloadState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(key, DownloadState.PLAYING);
                                    }
                                    hasChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, DownloadState.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only pinned and downloaded records are reconciled;
                    // playback states stay unchanged.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            if (activity.cacheService.isDownloaded(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                boolean isAvailable = false;
                                if (cacheItem.pinned) {
                                    isAvailable = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                                    if (!isAvailable) {
                                        activity.cacheService.setPinned(key, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == DownloadState.DOWNLOADED) {
                                    isAvailable = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                                    if (isAvailable) {
                                        activity.cacheService.setPinned(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, DownloadState.NONE);
                                    }
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed, because the raw AsyncTask type returns Object.
            return new Boolean(hasChanges);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task skips the redraw even if it changed records before stopping.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanges = (Boolean) result;
            if (!isCancelled()) {
                if (hasChanges && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * True only when both exist and the service's list is the same playlist as this one. Most
     * control paths key off this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another list are ignored, so its state never reaches this screen's
            // controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.solnorel.amalan.ibu.hamil.id.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.solnorel.amalan.ibu.hamil.id.extra.STATE");
                intent.getIntExtra("com.solnorel.amalan.ibu.hamil.id.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws for a null or unknown state string.
                PlaybackState state = PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped: the bar and time reset and the play button shows. A real title is
                    // blanked; a no_track title is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlinker();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing already shows the pause button and the new title, before any sound
                    // plays.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Playing does a full refresh, which also starts the one-second poll.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetTimeBlinker();
                        break;

                    // Paused starts the blinker; resetTimeBlinker ends it on the next state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                }
                // Rows redraw after every state change, so per-track state icons update.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.solnorel.amalan.ibu.hamil.id.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.solnorel.amalan.ibu.hamil.id.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.solnorel.amalan.ibu.hamil.id.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.solnorel.amalan.ibu.hamil.id.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real title arriving while the service is stopped
                // and a title is shown blanks it instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() ==
                        PlaybackState.Stopped && statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.solnorel.amalan.ibu.hamil.id.broadcast.TRACK_CHANGED".equals(action)) {
                // No action needed.
            } else if ("com.solnorel.amalan.ibu.hamil.id.broadcast.ERROR".equals(action)) {
                // The error message replaces the title. A broadcast without a message changes
                // nothing.
                String error = intent.getStringExtra("com.solnorel.amalan.ibu.hamil.id.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the service reference, aligns playlists between activity and service, and performs
     * any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder is the app's ServiceBinder, and the service is read from its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updateControls();
            // A service that was already paused on this list resumes the blink at once, since no
            // state broadcast will come.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this list. A service playing the same playlist instead
                // gives its instance to the activity and adapter, so both share one object.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An auto-play track index from the launching intent takes priority over a pending
                // play from the first track. Both flags are cleared once acted on, so playback
                // starts only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * On connect it selects the shared cache file and preloads this activity's cache file; both
     * names are fixed strings.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.preloadFile("Audio270116_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheBinder = null;
        }
    };

    /**
     * Both ringtone result actions are currently accepted without any UI change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solnorel.amalan.ibu.hamil.id.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.solnorel.amalan.ibu.hamil.id.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Applies the manager's replies. A load or expansion swaps in the new list; a failed load
     * triggers an expansion; errors stop the spinner where relevant.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solnorel.amalan.ibu.hamil.id.Audio270116.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // updateService is worked out before the playlist field is replaced. Comparing
                // after the swap would compare the service's list with the loaded one instead of the
                // old list.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // The saved modes override whatever the loaded file recorded.
                RepeatMode repeatMode = getSavedRepeatMode();

                ShuffleMode shuffleMode = getSavedShuffleMode();
                // The manager passes the list through a static field, not through the intent.
                Playlist loadedPlaylist = Audio270116_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync current state with service.
                    syncWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The list, with modes applied, goes back to the manager for saving.
                    savePlaylist();
                    // Computed before the swap. The service takes the new list if it had none or
                    // held the old one.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();

                    // A paused service on this list resumes the blink, as in onServiceConnected.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.solnorel.amalan.ibu.hamil.id.Audio270116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved file could be loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.solnorel.amalan.ibu.hamil.id.Audio270116.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as the load branch, without the save, because the expansion request
                // already asked the manager to save.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getSavedRepeatMode();

                ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio270116_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync current state with service.
                    syncWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no list came back.
                stopRefreshAnimation();
            } else if ("com.solnorel.amalan.ibu.hamil.id.Audio270116.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do here.
            } else if ("com.solnorel.amalan.ibu.hamil.id.Audio270116.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.solnorel.amalan.ibu.hamil.id.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING changes the UI by stopping the spinner. Loading and
                    // saving errors leave the current list shown.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
