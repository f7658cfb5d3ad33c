/*
 * Runs playlist loading, expansion and saving as an IntentService, one queued intent at a time on
 * its worker thread, and reports each outcome through local broadcasts. The latest playlist is
 * held in a static field: ACTION_LOAD fills it from a file, ACTION_EXPAND builds a larger playlist
 * from it and replaces it, and ACTION_SAVE writes it to a file. Each step records a
 * PlaylistManagerStatus both in memory and in shared preferences, and the static
 * isLoading/isExpanding helpers read the stored copy. ACTION_CANCEL is acted on in onStartCommand
 * on the main thread, so it can reach a loader or expander while the worker is still busy with an
 * earlier intent.
 */
package com.solnorel.amalan.ibu.hamil.id;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio270116_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names start with this prefix, while extras use EXTRA_PREFIX, which
     * lacks the Audio270116 segment; senders and receivers must use these constants rather than
     * literal strings.
     */
    private static final String PREFIX = "com.solnorel.amalan.ibu.hamil.id.Audio270116.PlaylistManager.";

    // Prefix of the intent extras.
    private static final String EXTRA_PREFIX = "com.solnorel.amalan.ibu.hamil.id.PlaylistManager.";

    /**
     * Name of the private preferences file that stores the status under the STATUS_PREF key, so
     * the last status outlives this service instance.
     */
    private static final String PLAYLIST_MGR_PREF = "com.solnorel.amalan.ibu.hamil.id.Audio270116.PlaylistManager";

    private static final String STATUS_PREF = "STATUS";

    public static final String ACTION_LOAD = PREFIX + "action.LOAD";

    public static final String ACTION_SAVE = PREFIX + "action.SAVE";

    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    public static final String FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    public static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    public static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    public static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Static so the static accessors and later service instances see the same playlist. It is
     * written by a successful load or expand and by setLoadedPlaylist, and read by expand and
     * save.
     */
    private static Playlist loadedPlaylist;

    public static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    public static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    public static final String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public static final String PLAYLIST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String STATUS = EXTRA_PREFIX + "extra.STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status set by setStatus; broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    /**
     * Set only by ACTION_CANCEL and not cleared anywhere in this class, so later intents handled
     * by the same instance also see it.
     */
    private volatile boolean cancelled;

    public Audio270116_PlaylistManager() {
        super("Audio270116_PlaylistManager");
    }

    /**
     * The zero max age set here differs from the one-day default in onHandleIntent, so loads
     * started through this intent never report STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio270116_PlaylistManager.class);
        result.putExtra(FILENAME, filename);

        // A max age of zero disables the staleness check.
        result.putExtra(MAX_AGE_MILLISECS, 0L);

        return result;
    }

    /**
     * The loader is stored in the field before reading so a cancel request can mark it. Returns
     * the playlist only when the read succeeded and passed the age check; a cancelled read returns
     * null and sets no status here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader != null) {
            try {
                // The time is taken before reading so the age is measured against the moment the
                // load began.
                long now = System.currentTimeMillis();
                loader.readFile(this, filename);
                // A failed load that throws nothing ends in ERROR_LOADING; a cancelled one is
                // reported by the caller.
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    result = null;
                    // Example: now 100000000, fileDate 90000000 gives an age of 10000000 ms, under
                    // a one-day limit of 86400000, so loading goes on; a file date after now gives
                    // a negative age, which also counts as stale when a limit is set.
                    long age = now - loader.fileDate;
                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                        setStatus(PlaylistManagerStatus.STALE);
                        return null;
                    }
                    // AudioService is told of the new playlist here, before the caller broadcasts
                    // PLAYLIST_LOADED.
                    result = loader.createPlaylist(this);
                    setStatus(PlaylistManagerStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);

                } else {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    }
                    result = null;
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
                result = null;
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
                result = null;
            }
        }

        return result;
    }

    /**
     * Stored values are written by setStatus from name(), so valueOf maps them back to the same
     * constant; with no stored value the result is UNKNOWN.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper context) {
        PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MGR_PREF, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS_PREF))) {
            result = PlaylistManagerStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistManagerStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast; the success path returns early, so the code after the if runs only on bad input
     * or an IOException from writeFile.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistManagerStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.writeFile(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so once this returns, getStatus called from another component
     * sees the new value.
     */
    private void setStatus(PlaylistManagerStatus newStatus) {
        status = newStatus;
        SharedPreferences pref = getSharedPreferences(PLAYLIST_MGR_PREF, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF, newStatus.name());
                editor.commit();
                return;
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * Receivers tell failures apart by the STATUS extra, which holds the status set just before
     * this call; the filename and id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXPANDING counts as loading here, and also counts as saving in isSavingOrExpanding.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistManagerStatus playlistManagerStatus = getStatus(context);
        return ((playlistManagerStatus == PlaylistManagerStatus.LOADING) || (playlistManagerStatus == PlaylistManagerStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus playlistManagerStatus = getStatus(context);
        return ((playlistManagerStatus == PlaylistManagerStatus.SAVING) || (playlistManagerStatus == PlaylistManagerStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be set before any intent is
        // handled; onCreate runs before onStartCommand.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a load or a non-SAVING state leads to marking
        // the loader cancelled.
        if (status != PlaylistManagerStatus.SAVING) {
            if (loader != null) {
                if (((loader.isLoading()) || (loader.isSaving()))) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if ((expander.isPending()) || (expander.isRunning())) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch ends by setting a status and sending one broadcast, apart from
        // ACTION_CANCEL, which does nothing here.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // Defaults to one day.
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;

                // A missing or empty filename ends in ERROR_LOADING with an error broadcast rather
                // than PLAYLIST_NOT_LOADED.
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after loading, and an expander left from an earlier
                    // expand in this instance that was cancelled also makes this load count as
                    // cancelled.
                    if ((cancelled)
                            || ((loader != null) && (loader.isCancelled()))
                            || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        broadcast.putExtra(FILENAME, filename);
                        broadcast.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Stale, not-found and error results all end here; receivers read the STATUS
                    // extra to learn which one it was.
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(STATUS, status.name());
                    broadcast.putExtra(FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
                return;
            } else {
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistManagerStatus.EXPANDING);
                    // Expansion builds on whatever playlist the last load or expand stored; with
                    // none it ends in ERROR_EXPANDING with a null playlist id.
                    Playlist origPlaylist = loadedPlaylist;
                    String playlistId = null;

                    if (origPlaylist != null) {
                        playlistId = origPlaylist.id;

                        // All four array ids must be supplied; a missing one leaves 0, which is
                        // then passed to getStringArray as is.
                        int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                        int descResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                        int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                        String filename = intent.getStringExtra(FILENAME);
                        // A null filename passes the empty-string test, so saving can still be
                        // requested; savePlaylist then rejects it with ERROR_SAVING.
                        boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false)));
                        Playlist expandedPlaylist = null;

                        if (cancelled) {
                            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                            broadcastError(null, origPlaylist.id);
                            return;
                        } else if (origPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander keeps the original id and title, and the lines
                                // below copy the remaining metadata before the resource tracks are
                                // added and the playlist is built.
                                expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);

                                if (expander != null) {
                                    String[] fileArray = resources.getStringArray(filesResId);
                                    String[] titlesArray = resources.getStringArray(titlesResId);
                                    String[] descArray = resources.getStringArray(descResId);
                                    String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                                    expander.author = origPlaylist.author;
                                    expander.link = origPlaylist.link;
                                    expander.description = origPlaylist.description;
                                    expander.imageUrl = origPlaylist.imageUrl;
                                    expandedPlaylist = expander.addTracks(fileArray, titlesArray, descArray, trackTypesArray).build();
                                }
                            }
                        }

                        // Checked after building, because a cancel from onStartCommand can arrive
                        // while addTracks runs; a cancelled expansion is not stored or broadcast.
                        if ((expander != null) && (expander.isCancelled())) {
                            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        } else if (expandedPlaylist != null) {
                            setStatus(PlaylistManagerStatus.EXPANDED);
                            // The service is given the expanded playlist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the stored one, so a later
                                // ACTION_SAVE or ACTION_EXPAND works on it.
                                loadedPlaylist = expandedPlaylist;
                                broadcast.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING,
                            // so EXPANDED is not the final stored status in that case.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }

                        } else {
                            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                } else {
                    if (ACTION_SAVE.equals(action)) {
                        // savePlaylist sets SAVING again for valid input, and ERROR_SAVING for a
                        // null playlist or bad filename.
                        setStatus(PlaylistManagerStatus.SAVING);
                        String filename = intent.getStringExtra(FILENAME);
                        savePlaylist(loadedPlaylist, filename);
                    } else if (ACTION_CANCEL.equals(action)) {
                        // Cancelling is handled in onStartCommand.
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent joins the worker queue, which lets a cancel
        // reach work already in progress.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader's state is written directly so its read or write loop can see the
                    // cancel, and stopSelf then asks the service to stop.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, so onHandleIntent later receives
        // ACTION_CANCEL and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
