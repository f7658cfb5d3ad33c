/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * driven by intents that use the action and extra-key strings below. Each request records its
 * progress with setStatus, which also stores it in private shared preferences so other components
 * can poll it through readStatus and the status helpers. Each request then ends with a local
 * broadcast: loaded, not loaded, expanded, saved or error. A successful load puts its result in
 * the static currentPlaylist, which expand and save requests read, so a load has to succeed before
 * either has anything to work on. Cancel requests are acted on in onStartCommand, outside the
 * queue, by flagging the running loader or expander.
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

public class Audio270113_PlaylistManager extends IntentService 
{
  /**
   * Preference file that holds the last status name under PREF_KEY_STATUS, written by setStatus
   * and read by readStatus.
   */
  static final String 
    PREF_NAME = "com.solnorel.amalan.ibu.hamil.id.Audio270113.PlaylistManager";

  static final String 
    PREF_KEY_STATUS = "STATUS";

  /**
   * Request actions (LOAD, EXPAND, SAVE, CANCEL) are sent to this service; the broadcast actions
   * are sent back through LocalBroadcastManager, so receivers must register locally to get them.
   */
  static final String
    ACTION_PREFIX = "com.solnorel.amalan.ibu.hamil.id.Audio270113.PlaylistManager.",
    ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
    ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
    ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
    ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
    ACTION_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
    ACTION_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
    ACTION_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
    ACTION_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
    ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  /**
   * Intent extra keys; FILENAME is an input for load, expand and save requests and is also echoed
   * in the loaded, not-loaded, saved and error broadcasts.
   */
  static final String
    KEY_FILENAME = "com.solnorel.amalan.ibu.hamil.id.PlaylistManager.extra.FILENAME",
    KEY_PLAYLIST_ID = "com.solnorel.amalan.ibu.hamil.id.PlaylistManager.extra.PLAYLIST_ID",
    KEY_MAX_AGE_MILLISECS = "com.solnorel.amalan.ibu.hamil.id.PlaylistManager.extra.MAX_AGE_MILLISECS",
    KEY_FILES_RES_ID = "com.solnorel.amalan.ibu.hamil.id.PlaylistManager.extra.FILES_RES_ID",
    KEY_TITLES_RES_ID = "com.solnorel.amalan.ibu.hamil.id.PlaylistManager.extra.TITLES_RES_ID",
    KEY_TRACK_TYPES_RES_ID = "com.solnorel.amalan.ibu.hamil.id.PlaylistManager.extra.TRACK_TYPES_RES_ID",
    KEY_DESCRIPTIONS_RES_ID = "com.solnorel.amalan.ibu.hamil.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
    KEY_SAVE_AFTER_EXPANDING = "com.solnorel.amalan.ibu.hamil.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
    KEY_STATUS = "com.solnorel.amalan.ibu.hamil.id.PlaylistManager.extra.STATUS";

  /**
   * Static, so a loaded playlist outlives a single request and a single service instance, and
   * other components can read or replace it through getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist
    currentPlaylist;

  /**
   * Set on the main thread by a cancel request and read on the worker thread in onHandleIntent,
   * hence volatile.
   */
  private volatile boolean 
    cancelled;

  /**
   * Last value passed to setStatus; the error and not-loaded broadcasts report its name, and
   * onDestroy checks it for SAVING.
   */
  private volatile PlaylistManagerStatus 
    status = PlaylistManagerStatus.UNKNOWN;

  /**
   * Loader for the current load or save, kept in a field so that onStartCommand and onDestroy can
   * mark it CANCELLED from the main thread.
   */
  private volatile Playlist.PlaylistLoader
    loadTask;

  /**
   * Expander for the current expand request, kept in a field so it can be cancelled the same way
   * as loadTask.
   */
  private volatile Playlist.PlaylistExpander
    expandTask;

  /**
   * Created in onCreate; every broadcast this class sends goes through it.
   */
  private LocalBroadcastManager 
    broadcastManager;

  public Audio270113_PlaylistManager() 
  {
    // IntentService uses this name for the worker thread that runs onHandleIntent.
    super("Audio270113_PlaylistManager");
  }

  /**
   * Builds an explicit LOAD intent with a max age of 0. That value switches off the staleness
   * check in loadPlaylist, so a readable file is accepted however old it is.
   */
  @SuppressWarnings("SameParameterValue")
  static Intent createLoadIntent(Context context, String filename)
    {
    Intent intent = new Intent(Audio270113_PlaylistManager.ACTION_LOAD, null, context, Audio270113_PlaylistManager.class);

    intent.putExtra(Audio270113_PlaylistManager.KEY_FILENAME, filename);
    intent.putExtra(Audio270113_PlaylistManager.KEY_MAX_AGE_MILLISECS, 0L);

    return(intent);
    }

  static Playlist getCurrentPlaylist()
    {
    return(currentPlaylist);
    }

  static void setCurrentPlaylist(Playlist playlist)
    {
    currentPlaylist = playlist;
    }

  public static String getActionPrefix()
    {
    return(Audio270113_PlaylistManager.ACTION_PREFIX);
    }

  /**
   * Returns UNKNOWN until setStatus has stored a value. The stored string must be a constant name
   * of PlaylistManagerStatus, which is how setStatus writes it, for valueOf to map it back.
   */
  static PlaylistManagerStatus readStatus(ContextWrapper context)
    {
    PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;

    SharedPreferences prefs = context.getSharedPreferences(Audio270113_PlaylistManager.PREF_NAME, Context.MODE_PRIVATE);

    if (prefs != null)
      if (prefs.contains(Audio270113_PlaylistManager.PREF_KEY_STATUS))
        result = PlaylistManagerStatus.valueOf(prefs.getString(Audio270113_PlaylistManager.PREF_KEY_STATUS, PlaylistManagerStatus.UNKNOWN.name()));

    return(result);
    }

  /**
   * These helpers check the persisted status rather than the field, so any component can call
   * them, and they report whatever status was stored last.
   */
  static boolean isExpanding(ContextWrapper context)
    {
    PlaylistManagerStatus status = readStatus(context);

    return(status == PlaylistManagerStatus.EXPANDING);
    }

  static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    PlaylistManagerStatus status = readStatus(context);

    return(status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
    }

  static boolean isSavingOrExpanding(ContextWrapper context)
    {
    PlaylistManagerStatus status = readStatus(context);

    return(status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
    }

  /**
   * Reads the file, rejects it when it is older than maxAgeMillis, and otherwise builds the
   * playlist, hands it to AudioService and returns it. Every other outcome returns null, either
   * with STALE, NOT_FOUND or ERROR_LOADING, or with LOADING left in place when the loader was
   * cancelled without failing; onHandleIntent catches that last case through
   * loadTask.isCancelled().
   */
  private Playlist loadPlaylist(String inputFilename, long maxAgeMillis)
    {
    Playlist newPlaylist = null;

    this.loadTask = new Playlist.PlaylistLoader();

    if (this.loadTask != null)
      {
      try
        {
        // The time is taken before the file is read, so the time spent reading does not count
        // toward the file's age.
        long now = System.currentTimeMillis();
        // Load the underlying playlist file

        this.loadTask.readFile(this, inputFilename);

        // Only use the file if loading was neither cancelled nor failed

        if (!this.loadTask.isCancelled() && !this.loadTask.hasFailed())
          {
          long elapsed = (now - this.loadTask.fileDate);

          // Example: now 10,000, fileDate 4,000 and max age 5,000 give elapsed 6,000, which is
          // stale. A negative elapsed, meaning a file dated in the future, is also stale, and a
          // max age of 0 or less skips the check entirely.
          if (maxAgeMillis > 0L && (elapsed < 0L || elapsed > maxAgeMillis))
            {
            // Stale

            setStatus(PlaylistManagerStatus.STALE);

            return (null);
            }

          newPlaylist = this.loadTask.createPlaylist(this);

          setStatus(PlaylistManagerStatus.FRESH);

          // AudioService gets the playlist before this method returns; the caller stores it in
          // currentPlaylist and broadcasts afterwards.
          AudioService.onPlaylistLoaded(newPlaylist);
          }
        else if (this.loadTask.hasFailed())
          setStatus(PlaylistManagerStatus.ERROR_LOADING);
        }
        catch (FileNotFoundException e)
          {
          // A missing file gets its own NOT_FOUND status, separate from ERROR_LOADING, and the
          // not-loaded broadcast carries that status in KEY_STATUS.
          setStatus(PlaylistManagerStatus.NOT_FOUND);
          }
        catch (IOException e)
          {
          e.printStackTrace();
          setStatus(PlaylistManagerStatus.ERROR_LOADING);
          }
      }

    return (newPlaylist);
    }

  private void setStatus(PlaylistManagerStatus newStatus)
    {
    this.status = newStatus;
    // Save status in the preferences file in case a component queries
    // to see if this executing service is busy (with expanding or
    // loading) or if a load attempt generated an error.

    SharedPreferences prefs = this.getSharedPreferences(Audio270113_PlaylistManager.PREF_NAME, Context.MODE_PRIVATE);

    if (prefs != null)
      {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
        {
        editor.putString(Audio270113_PlaylistManager.PREF_KEY_STATUS, newStatus.name());
        // commit writes synchronously, so a readStatus call made right after this returns sees the
        // new value.
        editor.commit();
        }
      }
    }

  /**
   * Writes the playlist through a PlaylistLoader that wraps it, then broadcasts SAVED with the
   * filename. A null playlist, a null or empty filename, or an IOException from writeFile leaves
   * errorSaving true, so the status becomes ERROR_SAVING and an error broadcast carries the
   * filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
    {
    boolean errorSaving = true;

    if (playlist != null && filename != null && !"".equals(filename))
      {
      this.setStatus(PlaylistManagerStatus.SAVING);
      this.loadTask = new Playlist.PlaylistLoader(playlist);

      if (this.loadTask != null)
        {
        try
          {
          this.loadTask.writeFile(this, filename);
          this.setStatus(PlaylistManagerStatus.SAVED);
          errorSaving = false;

          Intent playlistSavedBroadcast = new Intent();

          playlistSavedBroadcast.setAction(Audio270113_PlaylistManager.ACTION_SAVED);
          playlistSavedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
          playlistSavedBroadcast.putExtra(Audio270113_PlaylistManager.KEY_FILENAME, filename);
          this.broadcastManager.sendBroadcast(playlistSavedBroadcast);
          }
          catch (IOException e)
            {
            e.printStackTrace();
            }
        }
      else
        {
        errorSaving = false;
        }
      }

    if (errorSaving)
      {
      this.setStatus(PlaylistManagerStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
      }
    }

  /**
   * The error broadcast always carries the current status name, so setStatus must run before this
   * method; the filename and playlist id are added only when they are non-null.
   */
  private void broadcastError(String inputFilename, String playlistId)
    {
    Intent errorBroadcast = new Intent();

    errorBroadcast.setAction(Audio270113_PlaylistManager.ACTION_ERROR);
    errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
    errorBroadcast.putExtra(Audio270113_PlaylistManager.KEY_STATUS, this.status.name());

    if (inputFilename != null)
      {
      errorBroadcast.putExtra(Audio270113_PlaylistManager.KEY_FILENAME, inputFilename);
      }

    if (playlistId != null)
      {
      errorBroadcast.putExtra(Audio270113_PlaylistManager.KEY_PLAYLIST_ID, playlistId);
      }

    this.broadcastManager.sendBroadcast(errorBroadcast);
    }

  @Override
  public void onCreate()
    {
    super.onCreate();
    // Set up Android Local Broadcast Manager

    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

  @Override
  public void onDestroy()
    {
    // A save in progress is not cancelled here, so a write that has started is left alone; a load
    // and a pending or running expansion are marked cancelled.
    if (this.status != PlaylistManagerStatus.SAVING)
      {
      if (this.loadTask != null)
        if (this.loadTask.isLoading() || this.loadTask.isSaving())
          this.loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }

    if (this.expandTask != null)
      {
      if (this.expandTask.isPending() || this.expandTask.isRunning())
        {
        this.expandTask.cancel();
        // Cancel expansion request through PlaylistExpander

        }
      }

    super.onDestroy();
    }

  /**
   * Runs on the worker thread, one queued intent at a time. Each branch first sets an in-progress
   * status and then ends with a final status and a broadcast.
   */
  @Override
  protected void onHandleIntent(Intent intent)
    {
    if (intent != null)
      {

      final String action = intent.getAction();

      if (Audio270113_PlaylistManager.ACTION_LOAD.equals(action))
        {
        setStatus(PlaylistManagerStatus.LOADING);

        String inputFilename = intent.getStringExtra(Audio270113_PlaylistManager.KEY_FILENAME);

        // Without the extra, playlists older than one day count as stale.
        long maxAgeMillis = intent.getLongExtra(Audio270113_PlaylistManager.KEY_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

        // A missing or empty filename skips loading entirely and reports ERROR_LOADING.
        if (inputFilename != null && !"".equals(inputFilename))
          {
          Playlist newPlaylist = this.loadPlaylist(inputFilename, maxAgeMillis);

          // Cancellation takes priority over the load result, whether it came through the service
          // flag, the loader or an expander. In that case the status becomes CANCELLED_LOADING and
          // an error broadcast is sent instead of a loaded or not-loaded one.
          if (!this.cancelled && (this.loadTask == null || !this.loadTask.isCancelled()) && (this.expandTask == null || !this.expandTask.isCancelled()))
            {
            if (newPlaylist != null)
              {
              if (newPlaylist != null)
                {
                Intent playlistLoadedBroadcast = new Intent();

                playlistLoadedBroadcast.setAction(Audio270113_PlaylistManager.ACTION_LOADED);
                playlistLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // currentPlaylist is replaced before the broadcast goes out, so a receiver that
                // calls getCurrentPlaylist sees the new playlist.
                currentPlaylist = newPlaylist;

                playlistLoadedBroadcast.putExtra(Audio270113_PlaylistManager.KEY_FILENAME, inputFilename);
                playlistLoadedBroadcast.putExtra(Audio270113_PlaylistManager.KEY_PLAYLIST_ID, newPlaylist.id);
                this.broadcastManager.sendBroadcast(playlistLoadedBroadcast);
                }
              }
            else
              {
              // Reached for a stale, missing or unreadable file; KEY_STATUS tells receivers which
              // of these happened.
              Intent playlistNotLoadedBroadcast = new Intent();

              playlistNotLoadedBroadcast.setAction(Audio270113_PlaylistManager.ACTION_NOT_LOADED);
              playlistNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
              playlistNotLoadedBroadcast.putExtra(Audio270113_PlaylistManager.KEY_STATUS, this.status.name());
              playlistNotLoadedBroadcast.putExtra(Audio270113_PlaylistManager.KEY_FILENAME, inputFilename);
              this.broadcastManager.sendBroadcast(playlistNotLoadedBroadcast);
              }
            }
          else
            {
            this.setStatus(PlaylistManagerStatus.CANCELLED_LOADING);

            this.broadcastError(inputFilename, null);
            }
          }
        else
          {
          this.setStatus(PlaylistManagerStatus.ERROR_LOADING);

          this.broadcastError(inputFilename, null);
          }
        }
      else if (Audio270113_PlaylistManager.ACTION_EXPAND.equals(action))
        {
        this.setStatus(PlaylistManagerStatus.EXPANDING);

        // Expansion works on the playlist from an earlier load; with none loaded, it reports
        // ERROR_EXPANDING with neither a filename nor an id.
        Playlist playlist = currentPlaylist;

        if (playlist != null)
          {
          String playlistId = playlist.id;

          // Callers must supply all four array extras, because the default of 0 names no resource
          // for getStringArray.
          int filesResId = intent.getIntExtra(Audio270113_PlaylistManager.KEY_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(Audio270113_PlaylistManager.KEY_TITLES_RES_ID, 0);
          int descsResId = intent.getIntExtra(Audio270113_PlaylistManager.KEY_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(Audio270113_PlaylistManager.KEY_TRACK_TYPES_RES_ID, 0);
          String outputFilename = intent.getStringExtra(Audio270113_PlaylistManager.KEY_FILENAME);
          // Saving after expansion needs the flag extra and a filename that is not empty;
          // savePlaylist then turns a null filename into ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(outputFilename) && intent.getBooleanExtra(Audio270113_PlaylistManager.KEY_SAVE_AFTER_EXPANDING, false));

          Playlist expandedPlaylist = null;

          // A cancel that arrived while this request was waiting in the queue stops it before any
          // resources are read.
          if (this.cancelled)
            {
            this.setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlist.id);
            return;
            }
          else if (playlist != null)
            {
            Resources resources = getResources();

            if (resources != null)
              {
              // The expander starts from the playlist's id and title, copies its author, link,
              // description and image URL, and then adds tracks from the four resource arrays.
              this.expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);

              if (this.expandTask != null)
                {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                this.expandTask.author = playlist.author;
                this.expandTask.link = playlist.link;
                this.expandTask.description = playlist.description;
                this.expandTask.imageUrl = playlist.imageUrl;

                expandedPlaylist = this.expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          // Report if the Service has been requested to cancel expanding

          if (this.expandTask != null && this.expandTask.isCancelled())
            {
            this.setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlistId);
            }
          else if (expandedPlaylist != null)
            {
            this.setStatus(PlaylistManagerStatus.EXPANDED);
            // The service is notified with the expanded playlist, which then replaces
            // currentPlaylist.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null)
              {
              Intent playlistExpandedBroadcast = new Intent();

              playlistExpandedBroadcast.setAction(Audio270113_PlaylistManager.ACTION_EXPANDED);
              playlistExpandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              playlistExpandedBroadcast.putExtra(Audio270113_PlaylistManager.KEY_PLAYLIST_ID, expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(playlistExpandedBroadcast);
              }

            // The save runs after the expanded broadcast, so receivers get EXPANDED before the
            // save's own SAVED or error broadcast.
            if (saveAfterExpanding)
              this.savePlaylist(expandedPlaylist, outputFilename);
            }
          else
            {
            this.setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistId);
            }
          }
        else
          {
          this.setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
          }
        }
      else if (Audio270113_PlaylistManager.ACTION_SAVE.equals(action))
        {
        // Saves whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING when nothing is
        // loaded or no filename is given.
        this.setStatus(PlaylistManagerStatus.SAVING);

        Playlist playlist = currentPlaylist;
        String outputFilename = intent.getStringExtra(Audio270113_PlaylistManager.KEY_FILENAME);

        this.savePlaylist(playlist, outputFilename);
        }
      else if (Audio270113_PlaylistManager.ACTION_CANCEL.equals(action))
        {
        // Cancelling is handled in onStartCommand
        }
      }
    }

  /**
   * Runs on the main thread for every startService call before the intent is queued, which is how
   * a cancel reaches work already running on the worker thread.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
    {
    // The service is starting, due to a call to startService().

    if (intent != null)
      {
      final String action = intent.getAction();

      if (Audio270113_PlaylistManager.ACTION_CANCEL.equals(action))
        {
        this.cancelled = true;

        if (this.loadTask != null)
          this.loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if (this.expandTask != null)
          {
          this.expandTask.cancel();
          // Cancel expansion request through PlaylistExpander

          }

        // Stopping the service leads to onDestroy, which repeats the cancellation for tasks that
        // are still active.
        this.stopSelf();
        }
      }

    // The intent still goes to super, which queues it for onHandleIntent like any other request.
    return super.onStartCommand(intent, flags, startId);
    }
}
